package com.dorbeno.csui;

import com.dorbeno.mgmt.R;

/** View ids used by the csshared screens. */
public final class Ids
{
    public static final int app_name = R.id.app_name;
    public static final int package_name = R.id.package_name;
}
