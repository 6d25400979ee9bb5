package com.dorbeno.api;

/**
 * Vpn profile configuration and certificate.
 */
public class VpnConfiguration extends Cmd {
    /**
     * Public fields, so any code holding the object reads and sets these directly.
     */
    public String version;
    public String vpn_client_cert;

    @Deprecated
    public String cert;

}
