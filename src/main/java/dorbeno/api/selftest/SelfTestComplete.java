/*
 * Message reporting a result through a failure reason or a disconnected flag; each argument
 * constructor sets one field, so SelfTestComplete(true) has failure_reason null and
 * SelfTestComplete("x") has disconnected false.
 */
package dorbeno.api.selftest;

import com.dorbeno.api.Msg;

public class SelfTestComplete extends Msg
{
    public SelfTestComplete()
    {
        super();
    }

    public SelfTestComplete(String failure_reason)
    {
        super();
        this.failure_reason = failure_reason;
    }

    public SelfTestComplete(boolean disconnected)
    {
        super();
        this.disconnected = disconnected;
    }

    public String failure_reason;
    public boolean disconnected;
}
