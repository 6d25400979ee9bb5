package com.dorbeno.api;

/**
 * Action taken when a policy is violated.
 */
public enum ViolationAction {
    /**
     * Ordinals follow declaration order, so new actions belong after clear.
     */
    notify, // Notify on violation.

    allow, // Allow the violation to continue

    block,  // Block use of the application on the user's device
    // until the user takes a conforming action.

    wipe, // Wipe the device.

    lock, // Lock all enterprise functionality on the device.

    clear; // Clear all app data, certificates, etc on the device.
}
