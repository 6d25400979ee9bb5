package dorbeno.api.vpn;

import com.dorbeno.api.Msg;

/**
 * Message carrying one version string, left null by the no-argument constructor.
 */
public class VpnCertificateSetMsg extends Msg
{

    public VpnCertificateSetMsg()
    {
        super();
    }

    public VpnCertificateSetMsg(String version)
    {
        super();
        this.version = version;
    }

    public String version;
}
