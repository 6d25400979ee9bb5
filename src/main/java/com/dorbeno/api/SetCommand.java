package com.dorbeno.api;

/**
 * Broadcast action of the SET command.
 */
public final class SetCommand {
    /**
     * Sender and receiver must use this exact action string for the intent to match.
     */
    public static String SET_COMMAND_ACTION = "tdservice.setcommand";
}
