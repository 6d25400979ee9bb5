package com.dorbeno.api;

/**
 * Broadcast action of the WIPE command.
 */
public final class WipeCommand {
    /**
     * Sender and receiver must use this exact action string for the intent to match.
     */
    public static String WIPE_ACTION = "tdservice.wipe";

}
