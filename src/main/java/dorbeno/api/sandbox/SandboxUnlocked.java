/*
 * Message carrying an app name string, null when built with the no-argument constructor.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxUnlocked extends Msg
{

    public SandboxUnlocked()
    {
        super();
    }

    public SandboxUnlocked(String appName)
    {
        super();
        this.appName = appName;
    }

    public String appName;
}
