package com.dorbeno.csui;

import com.dorbeno.mgmt.R;

/** Layouts used by the csshared screens. */
public final class Layouts
{
    public static final int check_apk = R.layout.check_apk;
}
