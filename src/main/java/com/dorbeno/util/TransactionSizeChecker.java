/*
 * Works out the largest binder transaction size to use, in bytes. runTestService measures it
 * through CheckTransactionSizeService and keeps the highest value ever measured in Prefs.
 * getMaxTransactionSize starts from that measurement, or from its previous result, and lets the
 * first device-matching rule in GlobalProps override it. Kilobyte figures from both sources are
 * multiplied by 1000.
 */
package com.dorbeno.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dorbeno.csshared.Prefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TransactionSizeChecker {
    /**
     * Last measured size in bytes; -1 until a measurement completes.
     */
    protected static int calculatedMaxSize = -1;
    private static long lastTestTime;
    /**
     * GlobalProps modification time recorded after the last rule scan, reset to -1 after a new
     * measurement; in this class it is only logged.
     */
    private static long lastPropsTime = -2;
    /**
     * Result kept between calls. Without a measurement, a rule value set by an earlier scan stays
     * in effect until another rule matches.
     */
    private static int maxTransactionSize = 1022000;

    /**
     * Runs the test on a new thread and waits up to maxDelay ms. Zero or negative returns at once
     * and leaves the test running; an interrupt just ends the wait.
     */
    public static void runTestServiceAndWait(final Context context, int maxDelay) {
        Thread th = new Thread() {
            @Override
            public final void run() {
                TransactionSizeChecker.runTestService(context);
            }
        };
        th.start();
        if (maxDelay > 0) {
            try {
                th.join((long) maxDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Does nothing if the last attempt started less than 10 s ago, whether that attempt succeeded
     * or failed. The class lock serializes concurrent calls.
     */
    static synchronized void runTestService(Context ctx) {
        CsLogger.logDebug("maxtrans", "runTestService - starting CheckTransactionSizeService");
        ServiceFuture sf;
        long timeNow = System.currentTimeMillis();
        long testDelays = timeNow - lastTestTime;
        if (testDelays < 10000) {
            CsLogger.logDebug("maxtrans", "CheckTransactionSizeService.runTestService - already called %s seconds ago, result: calculated=%s", Long.valueOf(testDelays / 1000), Integer.valueOf(calculatedMaxSize));
            return;
        }
        lastTestTime = System.currentTimeMillis();
        sf = null;
        try {
            sf = ServiceFuture.bind(ctx, new Intent(ctx, CheckTransactionSizeService.class));

            int calculatedKb = CheckTransactionSizeService.findMaxTransactionSizeKb(ICheckTransactionSize.Stub.asInterface((IBinder) sf.get()));
            // Example: 600 KB from the service gives 600000 bytes. With 500000 stored in Prefs,
            // 600000 is kept and saved; a stored 700000 would be kept instead and not rewritten.
            int calculatedBytes = calculatedKb * 1000;
            int curMax = Prefs.getPrefs().getInt("inst.transactionsize.max", -1);
            calculatedMaxSize = Math.max(curMax, calculatedBytes);
            if (calculatedMaxSize != curMax) {
                Prefs.getPrefs().putInt("inst.transactionsize.max", calculatedMaxSize);
            }
            lastPropsTime = -1L;
        } catch (Throwable t) {
            CsLogger.logDebug("maxtrans", "CheckTransactionSizeService service: ", t);
        } finally {
            CsLogger.logInfoFormatted("maxtrans", "runTestService - calculatedTransSize=%d", Integer.valueOf(calculatedMaxSize));
            if (sf != null) {
                sf.unbind();
            }
        }
    }

    public static int getMaxTransactionSize() {
        int ret = computeMaxTransactionSize();
        CsLogger.logDebug("maxtrans", "getMaxTransactionSize ret=%s", Integer.valueOf(ret));
        return ret;
    }

    /**
     * Scans inst.transactionsize.limit.1, .2 and so on up to 999 and stops at the first missing
     * key, so a gap in the numbering hides later rules. Each value is
     * "manufacturer,model,release,kb". The first rule matching Build.MANUFACTURER, Build.MODEL and
     * Build.VERSION.RELEASE sets kb times 1000. Example: ",,4\\..*,256" on release 4.4 gives
     * 256000. A value with fewer than four fields or a non-numeric kb is logged and skipped.
     */
    private static int computeMaxTransactionSize() {
        if (calculatedMaxSize > 0) {
            maxTransactionSize = calculatedMaxSize;
            CsLogger.logInfoFormatted("maxtrans", "getMaxTransactionSize: default from calculated=%s", Integer.valueOf(calculatedMaxSize));
        }
        CsLogger.logVerbose("maxtrans", "scanning globalprops: " + MapFormatter.formatMap(GlobalProps.getProps()));
        int idx = 1;
        while (idx < 1000) {
            int nextIdx = idx + 1;
            String key = "inst.transactionsize.limit." + idx;
            String prop = GlobalProps.getProperty(key);
            if (prop != null) {
                try {
                    CsLogger.logInfoFormatted("maxtrans", "getMaxTransactionSize: got %s - %s", key, prop);
                    String[] segments = prop.split(",");
                    String manufacturerPattern = segments[0];
                    String devicePattern = segments[1];
                    String versionPattern = segments[2];
                    String lmax = segments[3];
                    if (matchesRule(manufacturerPattern, Build.MANUFACTURER) && matchesRule(devicePattern, Build.MODEL) && matchesRule(versionPattern, Build.VERSION.RELEASE)) {
                        maxTransactionSize = Integer.parseInt(lmax) * 1000;
                        CsLogger.logInfoFormatted("maxtrans", "getMaxTransactionSize: saved %s from %s", Long.valueOf(lastPropsTime), prop);
                        break;
                    }
                } catch (Exception e) {
                    prop = "failed to parse: " + prop;
                    CsLogger.logErrorWithThrowable("maxtrans", prop, e);
                }
                idx = nextIdx;
            } else {
                lastPropsTime = GlobalProps.getLastModified();
                return maxTransactionSize;
            }
        }
        lastPropsTime = GlobalProps.getLastModified();
        return maxTransactionSize;
    }

    // A leading "!" negates the rule; an empty rule matches anything.
    private static boolean matchesRule(String rule, String value) {
        boolean positiveMatch = true;
        if (rule != null) {
            if (rule.startsWith("!")) {
                positiveMatch = false;
            }
            if (rule.trim().length() == 0) {
                return positiveMatch;
            }
            Matcher filterMatcher = Pattern.compile((positiveMatch ? rule : rule.substring(1)).trim(), 2).matcher(value.trim());
            if (filterMatcher.matches()) {
                return positiveMatch;
            }
            if (positiveMatch) {
                return false;
            }
            return true;
        }
        return true;
    }
}
