package com.dorbeno.policy;

/**
 * Enums serialize by constant name, so renaming a constant breaks stored commands.
 */
public enum InstallCommand$CommandType {
    LOADER, OFF_MARKET, UNINSTALL, SANDBOX, MGMT, MDM
}
