/*
 * A Msg subclass whose payload is an array of CSAPackageInfo records.
 */
package dorbeno.api.net;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.Msg;

public class SendAppsInstalled extends Msg
{
    public CSAPackageInfo[] pkgInfos;
}
