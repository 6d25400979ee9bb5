package dorbeno.api.vpn;

import com.dorbeno.api.Msg;

/**
 * Message carrying a version string and a cert string, set together by the two-argument
 * constructor or left null.
 */
public class VpnSetCertificateMsg extends Msg
{
    public VpnSetCertificateMsg()
    {
        super();
    }

    public VpnSetCertificateMsg(String version, String cert)
    {
        super();
        this.version = version;
        this.cert = cert;
    }

    public String version;
    public String cert;
}
