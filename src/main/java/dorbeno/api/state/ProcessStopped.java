/*
 * Message describing a stopped process by pid and uid, with an optional crash marker.
 */
package dorbeno.api.state;

import com.dorbeno.api.Msg;

public class ProcessStopped extends Msg
{
    public ProcessStopped()
    {
        super();
    }

    public ProcessStopped(int pid, int uid, boolean isCrash)
    {
        super();
        this.pid = pid;
        this.uid = uid;
        // crash is set only when true, so it holds TRUE or null and never FALSE; test it against
        // TRUE, because unboxing null throws.
        if (isCrash) {
            this.crash = isCrash;
        }
    }

    public int pid;
    public int uid;
    public Boolean crash;
}
