package com.dorbeno.api;

/**
 * Application to VPN routing mode.
 */
public enum RoutingMode {
    block,

    direct,

    optional_vpn,

    require_vpn,

    require_junos,

    error;

    static RoutingMode defaultMode = direct;

    static RoutingMode requiredMode = require_vpn;
    static RoutingMode optionalMode = optional_vpn;

    /**
     * Returns the RoutingMode corresponding to the mode parameter, or
     * {@link #block} if it is unknown.
     */
    public static RoutingMode fromString(String mode) {
        try {
            // "bypass" and "optional" are accepted as aliases of direct and optional_vpn.
            if ("bypass".equals(mode))
                mode = "direct";
            if ("optional".equals(mode))
                mode = "optional_vpn";
            // valueOf throws on null or an unknown name, so both fall back to block.
            return RoutingMode.valueOf(mode);
        } catch (Exception e) {
            return block;
        }
    }
}
