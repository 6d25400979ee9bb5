package com.dorbeno.api;

/**
 * Broadcast action of the CLEAN_PREF command.
 */
public final class CleanPrefCommand {
    /**
     * Sender and receiver must use this exact action string for the intent to match.
     */
    public static String CLEAN_PREF_ACTION = "tdservice.cleanpref";

}
