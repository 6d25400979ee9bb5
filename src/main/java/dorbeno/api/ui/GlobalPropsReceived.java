package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Payload-free message type identified only by its class.
 */
public class GlobalPropsReceived extends Msg
{
    public GlobalPropsReceived()
    {
        super();
    }
}
