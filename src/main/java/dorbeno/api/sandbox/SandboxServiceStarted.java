/*
 * Message carrying one process id; the no-argument constructor leaves sandbox_pid at 0, which
 * looks the same as an explicit 0.
 */
package dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

public class SandboxServiceStarted extends Msg
{
    public SandboxServiceStarted()
    {
        super();
    }

    public SandboxServiceStarted(int sandbox_pid)
    {
        super();
        this.sandbox_pid = sandbox_pid;
    }

    public int sandbox_pid;
}
