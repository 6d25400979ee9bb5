package dorbeno.api.vpn;

import com.dorbeno.api.Msg;

/**
 * Message carrying one msg string, null when built with the no-argument constructor.
 */
public class VpnAuthenticationFailedMsg extends Msg
{
    public VpnAuthenticationFailedMsg()
    {
        super();
    }

    public VpnAuthenticationFailedMsg(String msg)
    {
        super();
        this.msg = msg;
    }

    public String msg;
}
