/*
 * Message carrying one boolean, isUninstall; it adds no logic to Msg.
 */
package dorbeno.api.app;

import com.dorbeno.api.Msg;

public class SandboxUninstall extends Msg
{
    public boolean isUninstall;
}
