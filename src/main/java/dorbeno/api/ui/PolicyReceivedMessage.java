package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message with two flags, success and isFianlPolicy, both false until assigned directly.
 */
public class PolicyReceivedMessage extends Msg
{

    public PolicyReceivedMessage()
    {
        super();
    }

    public boolean success;
    public boolean isFianlPolicy;

}
