/*
 * A Msg whose only payload is an array of package-name strings.
 */
package dorbeno.api.pkg;

import com.dorbeno.api.Msg;

public class ClearPackageCache extends Msg
{
    public String[] pkgs;
}
