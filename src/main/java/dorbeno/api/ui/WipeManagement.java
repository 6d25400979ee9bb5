package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Payload-free message type whose meaning lies in its class.
 */
public class WipeManagement extends Msg
{

    public WipeManagement()
    {
        super();
    }

}
