/*
 * Logs every stored lock statistic through CsLogger, with each entry's stack, count and duration.
 * The database helper is created on first use and reused; both methods lock the class, so
 * concurrent first calls create only one helper.
 */
package com.dorbeno.util;

import android.content.Context;

import java.util.Collection;

public final class LockStatsReporter {
    private static LockStatsEntry cachedEntry = null;
    private static LockStatsDatabase statsDatabase;

    // -----== Public methods ==-----

    public static synchronized void dumpLockStats(Context context) {
        for (LockStatsEntry entry : (Collection<LockStatsEntry>) getStatsDatabase(context).queryEntries()) {
            CsLogger.logInfo("lockstats", entry.stack + "\ncount - " + entry.count + "\nduration - " + entry.duration);
        }
    }

    // -----== Private methods ==-----

    private static synchronized LockStatsDatabase getStatsDatabase(Context context) {
        if (statsDatabase == null) {
            statsDatabase = new LockStatsDatabase(context, (byte) 0);
        }
        return statsDatabase;
    }
}
