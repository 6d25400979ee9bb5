package com.dorbeno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;

import com.dorbeno.csshared.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;
import android.os.BatteryManager;

/**
 * Appends timestamped battery, lock, network and server lines to bat.log in the files dir. It is
 * active only in the process whose name ends with "netui", and only while the preference is on.
 */
public final class BatterytLog {
    private static FileOutputStream logStream;
    private static Context context;

    private static boolean enabled = false;
    private static BroadcastReceiver batteryReceiver;

    /**
     * Both formats use UTC, so line stamps and archive names do not depend on the device time
     * zone. Both are used only from the synchronized writeLog path.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("ddMMyyyy-HHmmss");

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        fileNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static void init(Context context) {
        CsLogger.logVerbose("batlog", "init");
        // Other processes never open the file, so enabled stays false there and every log call
        // does nothing.
        if (CsUtils.currentProcessName() != null && CsUtils.currentProcessName().endsWith("netui")) {
            BatterytLog.context = context;
            File file = getLogFile();
            try {
                logStream = new FileOutputStream(file, true);
            } catch (IOException e) {
                CsLogger.logErrorWithThrowable("batlog", "failed opening log file", e);
                logStream = null;
                return;
            }

            // isEnabled also requires an open stream, so a failed open keeps logging off whatever
            // the preference says.
            enabled = isEnabled();
            if (enabled) {
                registerBatteryReceiver();
            }
        }
    }

    private static void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, filter);
    }

    private static File getLogFile() {
        return new File(context.getFilesDir(), "bat.log");
    }

    public static boolean isEnabled() {
        return logStream != null && Prefs.getPrefs().getBoolean("bat_log_enabled", false);
    }

    public static void setEnabled(boolean enabled) {
        CsLogger.logVerbose("batlog", "setEnabled - " + enabled);
        Prefs.getPrefs().putBoolean("bat_log_enabled", enabled);

        // The preference is saved first and then re-read through isEnabled, so turning logging on
        // has no effect while the stream is null.
        BatterytLog.enabled = isEnabled();
        if (BatterytLog.enabled) {
            if (batteryReceiver == null) {
                registerBatteryReceiver();
            }
        } else {
            if (batteryReceiver != null) {
                context.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            }
        }
    }

    public static void logLock(boolean lock) {
        if (enabled) {
            writeLog(String.format("Lock: %s", lock ? "lock" : "release"));
        }
    }

    public static void logServer(String hostname) {
        if (enabled) {
            writeLog(String.format("Server: %s", hostname));
        }
    }

    public static void logBattery(boolean plugged, float level) {
        if (enabled) {
            writeLog(String.format("Battery: %b, %f", plugged, level));
        }
    }

    public static void logNetwork(int type) {
        if (enabled) {
            writeLog(String.format("Network: %d", type));
        }
    }

    private static synchronized void writeLog(String msg) {
        CsLogger.logVerbose("batlog", "log " + msg);
        // The limit is 4 * 1024 * 1024 = 4194304 bytes. It is checked before each write, so the
        // file can pass it by one line.
        if (getLogFile().length() > 4 * 1024 * 1024) {
            rotateLogs();
        }
        if (logStream == null) {
            return;
        }

        StringBuffer line = new StringBuffer().append(dateFormat.format(new Date())).append(" ").append(msg).append("\n");
        try {
            logStream.write(line.toString().getBytes());
            logStream.flush();
        } catch (IOException e) {
            CsLogger.logErrorWithThrowable("batlog", "failed writing to log", e);
        }
    }

    private static void rotateLogs() {
        // Archives a week old or older are deleted before the current file is archived.
        for (File file : context.getFilesDir().listFiles()) {
            if (!file.isDirectory() && file.getName().startsWith("arcbat")) {
                if (new Date().getTime() - file.lastModified() >= DateUtils.WEEK_IN_MILLIS) {
                    file.delete();
                }
            }
        }

        try {
            logStream.close();
            // The archive name is "arcbat" followed by the UTC time as ddMMyyyy-HHmmss.
            getLogFile().renameTo(new File(context.getFilesDir(), "arcbat" + fileNameFormat.format(new Date())));
            getLogFile().createNewFile();
            // Opened without append because the file was just created empty.
            logStream = new FileOutputStream(getLogFile());
        } catch (IOException e) {
            CsLogger.logErrorWithThrowable("batlog", "failed rotating log files", e);
            logStream = null;
        }
    }

    /**
     * All archives and then bat.log go into one zip entry. listFiles gives no set order, so
     * archives appear in directory order. Nothing is exported when bat.log is missing, even if
     * archives exist.
     */
    public static void exportLogs(Context context, ZipOutputStream logsZip) throws IOException {
        if (!getLogFile().exists()) {
            return;
        }

        ZipEntryOutputStream entryOutputStream = null;
        try {
            entryOutputStream = new ZipEntryOutputStream(logsZip, "bat.log");
            for (File file : context.getFilesDir().listFiles()) {
                if (!file.isDirectory() && file.getName().startsWith("arcbat")) {
                    FileInputStream oldLogStream = null;
                    try {
                        oldLogStream = new FileInputStream(file);
                        // Passing false keeps the shared zip entry open for the files that follow.
                        CsUtils.copyStream(oldLogStream, entryOutputStream, false /* do not close streams */);
                    } finally {
                        if (oldLogStream != null) {
                            oldLogStream.close();
                        }
                    }
                }
            }

            FileInputStream in = new FileInputStream(getLogFile());
            CsUtils.copyStream(in, entryOutputStream, true /* close streams */);
        } finally {
            if (entryOutputStream != null) {
                entryOutputStream.close();
            }
        }
    }

    public static class BatteryReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		CsLogger.logVerbose("batlog", "batteryReceiver.onReceive");

    		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    		// A full battery counts as charging.
    		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
    				|| status == BatteryManager.BATTERY_STATUS_FULL;
    		// The level becomes a fraction, e.g. 45 / 100 = 0.45. If both extras are missing, -1 / -1
    		// gives 1.0.
    		float batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    		BatterytLog.logBattery(isCharging, batteryLevel);
    	}
    }
}
