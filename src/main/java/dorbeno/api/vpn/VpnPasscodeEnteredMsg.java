package dorbeno.api.vpn;

import com.dorbeno.api.Msg;

/**
 * Message carrying a username and password pair; the no-argument constructor leaves both null
 * until they are assigned directly.
 */
public class VpnPasscodeEnteredMsg extends Msg
{
    public VpnPasscodeEnteredMsg()
    {
        super();
    }

    public VpnPasscodeEnteredMsg(String username, String password)
    {
        super();
        this.username = username;
        this.password = password;
    }

    public String username;
    public String password;
}
