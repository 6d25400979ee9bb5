package com.dorbeno.util;

/**
 * The usage tracker that AppInitializer starts once the backend session is started;
 * nothing else in the app names it or reads what it would track, so starting it only logs.
 */
public final class Tracker {

    public static void start() {
        CsLogger.logDebug("tracker", "start");
    }
}
