package dorbeno.api.ui;

import com.dorbeno.api.Msg;

/**
 * Message type with no payload beyond its class.
 */
public class ManagementLogoutMsg extends Msg
{

    public ManagementLogoutMsg()
    {
        super();
    }

}
