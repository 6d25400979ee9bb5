package com.dorbeno.policy;

/**
 * Serialized by constant name, so renaming a constant breaks stored commands.
 */
public enum InstallCommand$InstallOp {
    INSTALL, UNINSTALL, FILEINSTALL, DIALOG, RUN, WAIT, DONE, FAILURE
}
