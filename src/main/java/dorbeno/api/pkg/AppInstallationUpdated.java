/*
 * A Msg naming one package and whether it is now installed.
 */
package dorbeno.api.pkg;

import com.dorbeno.api.Msg;

public class AppInstallationUpdated extends Msg
{
    public String package_name;
    public boolean installed;
}
