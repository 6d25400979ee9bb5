/*
 * Detects a change in the device build fingerprint and snapshots mount information for it in a
 * private preference file. A first run only records the fingerprint; a later change returns the
 * old and new fingerprints mapped to their stored dumps and leaves the saved fingerprint as it
 * was, so saveFingerprint must be called to accept the new one.
 */
package com.dorbeno.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dorbeno.util.CsUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

public final class FingerprintStore
{
  private SharedPreferences prefs;

  public FingerprintStore(Context paramContext)
  {
    this.prefs = paramContext.getSharedPreferences("storage", 0);
  }

  /**
   * Returns null when the fingerprint is unchanged or on first run.
   */
  final HashMap checkFingerprintChange()
  {
    HashMap hashMap = null;
    String str1 = Build.FINGERPRINT;
    String str2 = this.prefs.getString("fingerprint", null);
    if (!str1.equals(str2))
    {
      // The dump is stored under a key that is the fingerprint itself, separate from the
      // fingerprint key.
      this.prefs.edit().putString(str1, dumpSystemMounts()).commit();
      if (str2 == null)
      {
        saveFingerprint();
      }
      else
      {
        hashMap = new HashMap(2);
        // The old value is null if no dump was ever stored under the old fingerprint.
        hashMap.put(str2, this.prefs.getString(str2, null));
        hashMap.put(str1, this.prefs.getString(str1, null));
      }
    }
    return hashMap;
  }

  public final void saveFingerprint()
  {
    this.prefs.edit().putString("fingerprint", Build.FINGERPRINT).commit();
  }

  private static String dumpSystemMounts()
  {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try
    {
      String[] arrayOfString = { "cat /proc/mounts", "ls -al /mnt", "ls -al /storage" };
      String str = "echo == " + Build.FINGERPRINT;
      for (int i = 0; i < arrayOfString.length; i++)
      {
        String str2 = arrayOfString[i];
        // With the three commands the script becomes echo == FP;echo "=== cat /proc/mounts :";cat
        // /proc/mounts and likewise for the two ls commands, run in one shell.
        str = str + ";echo \"=== " + str2 + " :\";" + str2;
      }
      ProcessBuilder processBuilder = new ProcessBuilder(new String[] { "/system/bin/sh", "-c", str });
      // Merges stderr so errors, such as unreadable directories, appear in the same dump.
      processBuilder.redirectErrorStream(true);
      CsUtils.copyStream(processBuilder.start().getInputStream(), byteArrayOutputStream, true);
    }
    catch (Exception localException)
    {
      // Exception traces go into the same buffer, so a string is returned even when the shell
      // fails.
      localException.printStackTrace(new PrintStream(byteArrayOutputStream));
    }
    return new String(byteArrayOutputStream.toByteArray());
  }
}
