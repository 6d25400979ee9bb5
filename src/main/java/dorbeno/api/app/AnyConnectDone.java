/*
 * Message carrying a version string and a success flag, nothing more.
 */
package dorbeno.api.app;

import com.dorbeno.api.Msg;

public class AnyConnectDone extends Msg
{
    public String version;
    public boolean success;
}
