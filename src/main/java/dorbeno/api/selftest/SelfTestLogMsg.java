/*
 * Message carrying a log line as tag, text and process id. The constructor takes the tag from its
 * caller, so TAG appears in the message only where a caller passes it in.
 */
package dorbeno.api.selftest;

import com.dorbeno.api.Msg;

public class SelfTestLogMsg extends Msg
{
    public static final String TAG = "CsSelfTestTag";

    public SelfTestLogMsg()
    {
        super();
    }

    public SelfTestLogMsg(String tag, String msg, int pid)
    {
        super();
        this.pid = pid;
        this.tag = tag;
        this.msg = msg;
    }

    public int pid;
    public String tag;
    public String msg;
}
