/*
 * Eleven security check identifiers; valueOf and name() map each constant to its exact spelling.
 */
package com.dorbeno.api;

public enum SecurityCheck {
    usb_debugging,
    rooted_detection,
    device_encryption,
    allow_unknown_market_install,
    allow_process_debugging,
    device_admin,
    full_device_passcode,
    device_mdm,
    td_non_policy_config,
    art_enabled,
    marshmallow,
}
