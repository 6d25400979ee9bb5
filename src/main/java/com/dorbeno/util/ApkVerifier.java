/*
 * Checks the sandbox package's installed archive whenever that package is installed or changed,
 * and locks the sandbox down when the check fails. handlePackageChange filters the event and calls
 * verifyInstalledApk, which resolves the archive path and hands it to verifyApk. Any
 * VerifyException or IOException from there starts the lockdown steps and records the package in
 * failedPackages. verifyApk reads the archive twice, once through its central directory and once
 * as a stream of local entries, and rejects any disagreement between the two. The lockdown
 * persists a flag through setSandboxKidnapped, which isSandboxKidnapped reads back, possibly from
 * another process.
 */
package com.dorbeno.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import dorbeno.api.sandbox.SandboxAdminLock;
import dorbeno.api.sandbox.SandboxLoggedOut;
import dorbeno.api.sandbox.SandboxLogout;

import com.dorbeno.ipc.MsgHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ApkVerifier
{
  /**
   * Package names that failed verification, each recorded once.
   */
  private static Vector failedPackages = new Vector();

  public static boolean isBeforeAndroid43()
  {
    // Only SDK levels below JELLY_BEAN_MR2 (API 18) get the archive checks in verifyApk.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  public static void handlePackageChange(String pkg, boolean installed, boolean replacing, Context context)
  {
    // Events for any other package return here, so the lockdown below only ever concerns the
    // sandbox package.
    if (!"com.dorbeno.sandbox".equals(pkg)) {
      return;
    }

    CsLogger.logDebug("verifyapk", "installremove pkg=" + pkg + " install=" + installed + " replace=" + replacing, new Object[0]);

    // Only the removal half of a replacement (installed false, replacing true) is skipped; a fresh
    // install, the install half of an update and a plain removal all go on.
    if ((installed) || (!replacing)) {
      // On a plain removal, any open alert is dismissed first. Verification then finds no
      // installed package, getApplicationInfo throws NameNotFoundException, and handling ends
      // without action.
      if (!installed) {
        Intent dismiss = new Intent("dismiss.alert");
        CsLogger.logDebug("verifyapk", "sending " + dismiss, new Object[0]);
        context.sendBroadcast(dismiss);
      }
      try {
        verifyInstalledApk(context, pkg);
      } catch (VerifyException | IOException e) {   // an archive that cannot be read is not verified either
        CsLogger.logErrorWithThrowable("verifyapk", "error", e);
        // Locking the vector makes the contains-then-add pair one step, so concurrent events in
        // this method cannot record the package twice.
        synchronized (failedPackages) {
          if (!failedPackages.contains(pkg)) {
            failedPackages.add(pkg);
          }
        }

        if ("com.dorbeno.sandbox".equals(pkg)) {
          setSandboxKidnapped(context, true);
        }

        Intent upload = new Intent("dorbeno.action.CMD");
        upload.putExtra("cmd", "upload_log_after_crash");
        upload.putExtra("pkg", "duplicate_entry_exploit package_name=" + pkg);
        context.sendBroadcast(upload);

        MsgHandler.send(context, new SandboxAdminLock());

        // Clearing the key runs on its own thread, so the remaining broadcasts and messages do not
        // wait for the service call.
        new KeyClearThread("verifyapk.clearkey", context).start();

        Intent exitCmd = new Intent("com.dorbeno.sandbox.RUNNING_CMD");
        exitCmd.putExtra("command", "exit");
        context.sendBroadcast(exitCmd);

        MsgHandler.send(context, new SandboxLogout());
        MsgHandler.send(context, new SandboxLoggedOut());

        CsLogger.logDebug("verifyapk", "show dialog pkg=" + pkg, new Object[0]);

        Intent alertActivity = new Intent();
        alertActivity.setComponent(new ComponentName(context.getPackageName(), "com.dorbeno.csshared" + ".CheckApkActivity"));
        // NEW_TASK is needed because the activity is started from a plain Context rather than from
        // an Activity.
        alertActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertActivity.putExtra("pkg", pkg);

        context.startActivity(alertActivity);
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    }
  }

  public static void setSandboxKidnapped(Context context, boolean kidnapped)
  {
    // MODE_MULTI_PROCESS lets other processes reading this file see the change. commit writes
    // synchronously, so the flag is stored before the caller continues.
    SharedPreferences.Editor editor = context.getSharedPreferences("sandbox-kidnapped", Context.MODE_MULTI_PROCESS).edit();
    editor.putBoolean("sandbox_kidnapped", kidnapped);
    editor.commit();
  }

  public static boolean isSandboxKidnapped(Context context)
  {
    SharedPreferences prefs = context.getSharedPreferences("sandbox-kidnapped", Context.MODE_MULTI_PROCESS);
    // Reads false when the flag was never written.
    return prefs.getBoolean("sandbox_kidnapped", false);
  }

  public static void verifyInstalledApk(Context context, String packageName)
    throws PackageManager.NameNotFoundException, VerifyException, IOException
  {
    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
    verifyApk(new File(appInfo.publicSourceDir));
  }

  /**
   * Compares the central directory of the archive with its local entries, so that
   * entries seen by only one of the two readers, or duplicates with different content, are rejected.
   */
  private static void verifyApk(File apkFile)
    throws VerifyException, IOException
  {
    // On API 18 and above, or when the debug stub is enabled, the method returns without reading
    // the file, so every archive passes.
    if ((isBeforeAndroid43()) && (!DebugPrefs.isStubEnabled())) {
      CsLogger.logDebug("verifyapk", "verify apk " + apkFile, new Object[0]);
      ZipFile zipFile = null;
      ZipInputStream zipStream = null;
      try {
        zipFile = new ZipFile(apkFile);
        zipStream = new ZipInputStream(new FileInputStream(apkFile));
        Enumeration entries = zipFile.entries();
        HashMap indexEntries = new HashMap();
        while (entries.hasMoreElements()) {
          ZipEntry indexEntry = (ZipEntry)entries.nextElement();
          String name = indexEntry.getName();
          // The map keeps the last central entry under each name; two central entries with one
          // name pass only when their CRCs match.
          ZipEntry previous = (ZipEntry)indexEntries.put(name, indexEntry);
          if ((previous != null) && (previous.getCrc() != indexEntry.getCrc())) {
            throw new VerifyException("duplicate entry " + name);
          }
          for (int n = 0; n < name.length(); n++) {
            // A NUL inside a name is rejected because a reader that treats names as NUL-terminated
            // would see a shorter name than the Java string holds.
            if (name.charAt(n) == 0) {
              throw new VerifyException("null in filename: " + name);
            }
          }
        }

        byte[] buf = new byte[8192];
        HashMap streamEntries = new HashMap();
        HashMap streamHashes = new HashMap();
        MessageDigest sha256 = null;
        try {
          sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
          throw new VerifyException("WTF - device does not support SHA-256 algorithm");
        }
        while (true)
          {
            ZipEntry streamEntry = zipStream.getNextEntry();
            if (streamEntry == null) {
              break;
            }
            String entryName = streamEntry.getName();
            sha256.reset();
            int read;
            // Each entry is read to its end before any comparison, so its CRC is set even when it
            // is stored after the data, and the SHA-256 covers the uncompressed bytes.
            while ((read = zipStream.read(buf)) > 0) {
              sha256.update(buf, 0, read);
            }
            String hash = bytesToHex(sha256.digest());
            ZipEntry indexed = (ZipEntry)indexEntries.get(entryName);
            if (indexed == null) {
              throw new VerifyException("missing index entry for " + entryName);
            }
            // The comment field marks that the stream reached this central entry; the final loop
            // looks for this mark to find entries the stream never reached.
            indexed.setComment("found");
            // A name seen twice in the stream must match the first copy in both CRC and SHA-256;
            // otherwise the two readers could load different content under one name.
            if (streamEntries.containsKey(entryName)) {
              CsLogger.logDebug("verifyapk", "duplicate entries found, checking for malicious content", new Object[0]);
              ZipEntry earlier = (ZipEntry)streamEntries.get(entryName);
              if (earlier != null) {
                if (earlier.getCrc() != streamEntry.getCrc()) {
                  throw new VerifyException("duplicate entry with different CRCs: " + entryName + " " + earlier.getCrc() + "!=" + streamEntry.getCrc());
                }
                if (!((String)streamHashes.get(entryName)).equals(hash)) {
                  throw new VerifyException("duplicate entry with different SHA256-s: " + entryName + " " + (String)streamHashes.get(entryName) + "!=" + hash);
                }
              }
              CsLogger.logDebug("verifyapk", "duplicate entries were found to be identical", new Object[0]);
            }
            else {
              // Only the first stream copy of each name is kept, as the reference for later
              // duplicates.
              streamEntries.put(entryName, streamEntry);
              streamHashes.put(entryName, hash);
            }
          }

        // Every central entry must have been reached from the stream; one that was not exists only
        // in the index.
        for (ZipEntry indexEntry : (Collection<ZipEntry>) indexEntries.values()) {
          if (indexEntry.getComment() != "found") {
            throw new VerifyException("orphan index entry: " + indexEntry.getName());
          }

        }
      }
      finally
      {
        try
        {
          zipStream.close();
        } catch (Exception ignored) {
        }
        try {
          zipFile.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Emits two lowercase hex digits per byte, zero-padded. Masking with 0xFF maps a signed byte
   * such as -1 to 255, giving "ff", while 0x0a gives "0a". A 32-byte SHA-256 digest therefore
   * becomes 64 characters.
   */
  private static String bytesToHex(byte[] bytes)
  {
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      if ((bytes[i] & 0xFF) < 16) {
        hex.append("0" + Integer.toHexString(bytes[i] & 0xFF));
      }
      else {
        hex.append(Integer.toHexString(bytes[i] & 0xFF));
      }
    }

    return hex.toString();
  }
}
