/*
 * Enumerates the policy actions, from WrongDevkey and DisableInput through the install steps to
 * Remove.
 */
package com.dorbeno.policy;

public enum PolicyAction {
    WrongDevkey,
    DisableInput,
    Install,
    InstallLoader,
    PendingInstall,
    UpdateLoader,
    Remove
}
