package com.dorbeno.util;

/**
 * Stand-in for the usage tracker that AppInitializer starts once the backend session is started;
 * its class is not in this tree and nothing else names it, so starting it only logs.
 */
public final class Tracker {

    public static void start() {
        CsLogger.logDebug("tracker", "start");
    }
}
