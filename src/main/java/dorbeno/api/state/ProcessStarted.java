/*
 * Message describing a started process by package, process name, pid and uid. The proc_name
 * argument lands in the procName field, and the no-argument form leaves the strings null and the
 * ids 0.
 */
package dorbeno.api.state;

import com.dorbeno.api.Msg;

public class ProcessStarted extends Msg
{
    public ProcessStarted()
    {
        super();
    }

    public ProcessStarted(String pkg, String proc_name, int pid, int uid)
    {
        super();
        this.pkg = pkg;
        this.procName = proc_name;
        this.pid = pid;
        this.uid = uid;
    }

    public String pkg;
    public String procName;
    public int pid;
    public int uid;
}
