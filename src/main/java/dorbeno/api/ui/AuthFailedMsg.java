package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Payload-free message type; the class is the signal.
 */
public class AuthFailedMsg extends Msg
{

    public AuthFailedMsg()
    {
        super();
    }

}
