package dorbeno.api.vpn;

import com.dorbeno.api.Msg;

/**
 * Message type with no fields; only its class matters to receivers.
 */
public class VpnAuthenticationSucceededMsg extends Msg
{

    public VpnAuthenticationSucceededMsg()
    {
        super();
    }

}
