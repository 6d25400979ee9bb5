/*
 * A Msg with four string fields describing one package's install error.
 */
package dorbeno.api.pkg;

import com.dorbeno.api.Msg;

public class InstallErrorMsg extends Msg
{
    public String packageName;
    public String reason;
    public String details;
    public String message;
}
