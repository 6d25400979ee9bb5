/*
 * Remembers every message passed to isRepeatedMessage for the life of the process and reports
 * whether it was seen before. Only the first 100 characters are compared, so two messages sharing
 * that prefix count as the same message.
 */
package com.dorbeno.util;

import java.util.HashSet;
import java.util.Set;

public final class LoggerEntryCache {
    static LoggerEntryCache instance = null;
    private Set entries;

    public static LoggerEntryCache getInstance() {
        if (instance == null) {
            instance = new LoggerEntryCache();
        }
        return instance;
    }

    private LoggerEntryCache() {
        CsLogger.logDebug("LoggerEntryCache", "Instantiating LoggerEntryCache");
        entries = new HashSet();
    }

    /**
     * Returns false and records the message the first time it is seen, and true on every later
     * call.
     */
    public final boolean isRepeatedMessage(String msg) {
        boolean retval = true;
        if (msg.length() >= 100) {
            msg = msg.substring(0, 100);
        }
        CsLogger.logDebug("LoggerEntryCache", "msg=%s", msg);
        if (!entries.contains(msg)) {
            CsLogger.logDebug("LoggerEntryCache", "msg is new, adding to queue");
            entries.add(msg);
            retval = false;
        }
        return retval;
    }
}
