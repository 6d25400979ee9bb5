/*
 * Keeps a database-backed cache of per-package details (version code, system flags, a certificate
 * digest and an "mhash") and rebuilds an entry only when it looks stale. getCachedPackageInfo
 * reads the cached row and checks it in order: missing, no mhash when one is needed, a sideloaded
 * package whose file is outside the sandbox APK directory, or a changed file time whose
 * computeContentHash result also differs. For a rebuild it queries the package manager and takes
 * the mhash from the loader's string resources or from extractPackageInfo. extractPackageInfo
 * dumps the manifest into a temporary directory, zips it through a digest to get the hash, and
 * appends entries that record the hash; readHashFromApk later reads that hash back. All cache
 * access goes through one lazily created PackageCacheDb.
 */
package com.dorbeno.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.state.AppState;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class PkgUtils {
  public static boolean enabled = false;
  /**
   * Created by the first getCacheHelper call and shared by every cache method afterwards.
   */
  private static PackageCacheDb cacheHelper;
  static String hashSalt = null;

  /**
   * Matches any path under META-INF/ and any name ending in .dex or .so, so "classes.dex" and
   * "lib/arm64/libx.so" are left out of computeContentHash.
   */
  public static final Pattern ignoredEntryPattern = Pattern.compile("^(?:META-INF/.*|.*\\.(?:dex|so))$");

  /**
   * extractPackageInfo sorts the keys and casts each value to String, so keys and values must both
   * be Strings.
   */
  static Map extraInfo = null;

  public static void setExtraInfo(Map info) {
    extraInfo = info;
  }

  public static void clearHashSalt() {
    CsLogger.logDebug("PkgUtils", "hash salt=%s", new Object[] { null });
    hashSalt = null;
  }

  /* package */ static void removeFromCache(Context context, String pkgName) {
    CsLogger.logDebug("PkgUtils", "removeFromCache(%s)", pkgName);

    // Each call opens a writable database and closes it in finally, even if the delete throws.
    SQLiteDatabase db = getCacheHelper(context).getWritableDatabase();
    try {
      PackageCacheDb.deleteByName(db, pkgName);
    } finally {
      db.close();
    }
  }

  /* package */ static void clearAllCache(Context context) {
    CsLogger.logDebug("PkgUtils", "clearAllCache()");
    SQLiteDatabase db = getCacheHelper(context).getWritableDatabase();
    try {
      PackageCacheDb.deleteAll(db);
    } finally {
      db.close();
    }
  }

  static List listCachedPackages(Context context) {
    return getCacheHelper(context).listAllPackages();
  }

  /**
   * 
   * @param pkgName
   *          is the name of the package
   * @param needMhash
   *          says if the caller needs th hash of the package
   * @return the package info, taken from the cache while it is still valid
   */
  static CSAPackageInfoEx getCachedPackageInfo(Context context, String pkgName, boolean needMhash) throws PackageManager.NameNotFoundException,
      IOException {
    CSAPackageInfoEx result = getCacheHelper(context).findPackage(pkgName);
    // A cached entry for a sideloaded package whose file does not lie under the sandbox
    // "app_csapks" directory is dropped here, which forces a rebuild below.
    if (SideLoadManager.isSideLoaded(pkgName) && result != null && result.filename != null
        && !result.filename.startsWith(CsUtils.getSandboxDataDir(context) + "/app_csapks")) {
      CsLogger.logDebug("PkgUtils", "need to side load package " + pkgName);
      result = null;
    }
    PackageInfo pkgInfo = null;
    boolean needUpdate = false;

    if (SideLoadManager.isSideLoaded(pkgName)) {
      // A sideloaded GMS package with no APK on disk gets a made-up entry: version code 2, the
      // fake hash and "/sdcard" as its file. It is returned at once and never written to the
      // cache.
      if (SideLoadManager.isGmsPackage(pkgName) && SideLoadManager.findApkPath(pkgName) == null) {
        // no APK available: return faked package info
        result = new CSAPackageInfoEx();
        result.versioncode = 2;
        result.package_name = pkgName;
        result.m_hash = SideLoadManager.getFakeHash();
        result.filename = "/sdcard";
        CsLogger.logDebug("PkgUtils", "faked package info for " + pkgName);
        return result;
      } else {
        pkgInfo = SideLoadManager.correctPackageInfo(context.getPackageManager(), pkgName);
      }
    } else {
      // For an installed package a missing name surfaces as NameNotFoundException to the caller.
      pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
    }

    // The APK's modification time is a cheap staleness test; only when it differs from the cached
    // value is the costlier content hash computed.
    long lastModified = new File(pkgInfo.applicationInfo.publicSourceDir).lastModified();
    // The branches are tested in order and the first match decides; a cached entry that passes
    // every test is returned as is.
    if (result == null) {
      CsLogger.logDebug("PkgUtils", "need update  no cached entry");
      needUpdate = true;
    } else if (needMhash && result.m_hash == null) {
      CsLogger.logDebug("PkgUtils", "pkg %s no mhash in cache", pkgName);
      needUpdate = true;
    } else if (SideLoadManager.isSideLoaded(pkgName) && result.filename != null
        && !result.filename.startsWith(CsUtils.getSandboxDataDir(context) + "/app_csapks/")) {
      CsLogger.logDebug("PkgUtils", "pkg %s became sideloaded", pkgName);
      needUpdate = true;
    } else if (result.cache_last_modified != lastModified) {
      // the file has been modified, this could indicate a software upgrade
      // check also if the CRC of the content has changed
      String crc = computeContentHash(context, pkgName);
      if (crc.equals(result.cache_crc)) {
        // it's the same version
        CsLogger.logDebug("PkgUtils", "modified " + pkgName + " but CRC not changed just write cache");
        result.cache_last_modified = lastModified;
        writeCachedPackageInfo(context, result);
      } else {
        CsLogger.logDebug("PkgUtils", "need update cached crc %s != file %s", result.cache_crc, crc);
        needUpdate = true;
      }
    }

    if (needUpdate) {
      long startTime = System.currentTimeMillis();
      CsLogger.logDebug("PkgUtils", "calculatePackageInfo(%s)", pkgName);

      MessageDigest sha1 = CsUtils.sha1Digest();
      PackageInfo fullInfo;
      // The package info fetched above is reused when it already carries signatures; otherwise it
      // is requested again with GET_SIGNATURES.
      if (SideLoadManager.isSideLoaded(pkgName)) {
        fullInfo = SideLoadManager.correctPackageInfo(context.getPackageManager(), pkgName);
      } else if (pkgInfo != null && pkgInfo.signatures != null) {
        fullInfo = pkgInfo;
      } else {
        fullInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
      }
      ApplicationInfo appInfo = fullInfo.applicationInfo;

      result = new CSAPackageInfoEx();
      {
        // The certificate field is the Base64 SHA-1 of the first signature's encoded bytes; any
        // later signatures are ignored, and an empty array leaves the field unset.
        Signature[] signatures = fullInfo.signatures;
        if (signatures.length > 0) {
          byte[] encoded = signatures[0].toByteArray();
          sha1.update(encoded);
          encoded = sha1.digest();
          result.certificate = CsUtils.base64Encode(encoded);
        }
      }

      result.package_name = pkgName;
      result.versioncode = fullInfo.versionCode;
      result.outside_versioncode = fullInfo.versionCode;
      result.system_flag = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
      result.updated_system_app_flag = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
      result.shared_uid = fullInfo.sharedUserId;
      result.filename = appInfo.sourceDir;

      if (needMhash) {
        // Packages that match the prefix publish their hash as string resources; each of the three
        // names that the package does not define leaves its field null.
        if (CsUtils.matchesDorbenoPrefix(pkgName)) {
          // read resources just when its really needed
          {
            CsLogger.logDebug("PkgUtils", "getHashesFromLoader(%s)", pkgName);

            Resources loaderResources = context.getPackageManager().getResourcesForApplication(pkgName);

            String[] resourceNames = new String[] { "loaderhash", "generator_version", "version_name" };
            String[] hashes = new String[resourceNames.length];

            for (int i = 0; i < resourceNames.length; ++i) {
              int resodId = loaderResources.getIdentifier(resourceNames[i], "string", pkgName);
              hashes[i] = null;
              if (resodId != 0) {
                // These three resources are read only on this path, because loading another
                // package's resources is only needed when the mhash is requested.
                hashes[i] = loaderResources.getString(resodId);
              }
            }

            CsLogger.logDebug("PkgUtils", "getHashesFromLoader loaderhash%s genhash=%s loader_version=%s", hashes[0], hashes[1], hashes[2]);

            result.m_hash = hashes[0];
            result.generator_version = hashes[1];
            result.loader_version = hashes[2];

          }
        } else {
          // Any other package is hashed by a full extraction whose zip bytes are discarded; this
          // yields null if the manifest could not be dumped.
          result.m_hash = PkgUtils.extractPackageInfo(context, pkgName, new NullOutputStream(), null);
        }
      }
      CsLogger.logDebug("PkgUtils", "calculatePackageInfo %s returns %dms %s", pkgName, System.currentTimeMillis() - startTime, result);

      // The content hash and file time stored with the rebuilt entry are what the cheap check
      // above compares on the next call.
      result.cache_crc = computeContentHash(context, pkgName);
      result.cache_last_modified = lastModified;
      writeCachedPackageInfo(context, result);
    }

    // the shared uid always comes from the current package info
    if (pkgInfo != null)
      result.shared_uid = pkgInfo.sharedUserId;

    return result;
  }

  /**
   * The Context passed on the first call is the one the helper keeps; later contexts are ignored
   * here.
   */
  private static PackageCacheDb getCacheHelper(Context context) {
    if (cacheHelper == null) {
      cacheHelper = new PackageCacheDb(context);
    }
    return cacheHelper;
  }

  private static void writeCachedPackageInfo(Context context, CSAPackageInfoEx pi) {
    PackageCacheDb cacheHelper = getCacheHelper(context);
    CsLogger.logDebug("PkgUtils", "writeCachedPackageInfo(%s)", pi);
    cacheHelper.savePackage(pi);
  }

  public static boolean removeCachedPackage(Context context, String packageName) {
    PackageCacheDb cacheHelper = getCacheHelper(context);
    CsLogger.logDebug("PkgUtils", "removeCachedPackage(%s)", packageName);
    // Returns true only when exactly one row was deleted, so it is false for a package that was
    // never cached.
    return cacheHelper.deletePackage(packageName) == 1;
  }

  public static void clearCache(Context context) {
    PackageCacheDb cacheHelper = getCacheHelper(context);
    cacheHelper.clearAll();
  }

  public static void clearPackageInfo(Context context, String pkgName) {
    CsLogger.logDebug("PkgUtils", "clearPackageInfo(" + pkgName + ")");
    PackageCacheDb cacheHelper = getCacheHelper(context);
    cacheHelper.deletePackage(pkgName);
  }

  private static String getResourceString(Resources resources, String packageName, String resourceName) {
    String result;
    // getIdentifier returns 0 for a name the package does not define, which makes the result null
    // instead of throwing.
    int resodId = resources.getIdentifier(resourceName, "string", packageName);
    result = null;
    if (resodId != 0) {
      result = resources.getString(resodId);
    }
    return result;
  }

  /**
   * computes a digest over the names and CRCs of the package entries, ignoring META-INF, dex and so files
   */
  private static String computeContentHash(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException {
    String srcPath;
    if (SideLoadManager.isSideLoaded(packageName)) {
      srcPath = SideLoadManager.findApkPath(packageName);
      // A sideloaded package with no APK on disk cannot be hashed, so it is reported as not found.
      if (srcPath == null) {
        throw new PackageManager.NameNotFoundException(packageName);
      }
    } else {
      srcPath = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
    }
    ZipFile zipFile = new ZipFile(srcPath);

    MessageDigest digest = CsUtils.sha1Digest();
    // The stream only feeds the digest; NullOutputStream throws the bytes away.
    DataOutputStream dos = new DataOutputStream(new DigestOutputStream(new NullOutputStream(), digest));
    try {
      // Sorting by name makes the digest independent of the order of entries inside the archive.
      ArrayList<ZipEntry> zipEntries = new ArrayList<ZipEntry>(Collections.list(zipFile.entries()));
      Collections.sort(zipEntries, new Comparator<ZipEntry>() {
        @Override
        public int compare(ZipEntry lhs, ZipEntry rhs) {
          return lhs.getName().compareTo(rhs.getName());
        }
      });

      for (ZipEntry zipEntry : zipEntries) {
        String entryName = zipEntry.getName();
        Matcher matcher = ignoredEntryPattern.matcher(entryName);
        if (matcher.matches()) {
          continue;
        }

        // Each kept entry adds its name length, its name as writeUTF (a 2-byte length plus
        // modified UTF-8) and its 8-byte CRC. For "res/a.xml" that is 4 + 11 + 8 = 23 bytes, so
        // the hash follows names and CRCs without reading any entry data.
        dos.writeInt(entryName.length());
        dos.writeUTF(entryName);
        dos.writeLong(zipEntry.getCrc());
      }
    } finally {
      // Closing the wrapper closes the whole stream chain before the digest is read.
      dos.close();
      zipFile.close();
    }

    return CsUtils.base64Encode(digest.digest());
  }

  /**
   * Extracts information about a package
   */
  public static synchronized String extractPackageInfo(final Context context, String packageName, OutputStream outstr, PackageHashOptions report)
      throws PackageManager.NameNotFoundException, IOException {
    String result = null;
    CsLogger.logDebug("PkgUtils", "extractPackageInfo %s", packageName);

    MessageDigest packageHash = CsUtils.sha1Digest();

    // A null output stream means the caller wants only the hash.
    OutputStream out = outstr == null ? new NullOutputStream() : outstr;
    DigestOutputStream finalOut = new DigestOutputStream(out, packageHash);
    // The random suffix gives each run its own private directory, and the finally block deletes it
    // on every exit path.
    File tempdir = context.getDir("dumpdir_" + new Random().nextInt(), 0);
    ManifestDumper dumper = null;
    try {

      int numTries = 0;

      // Up to three attempts, each with a new dumper. A success on the second try breaks out with
      // numTries 1; three failures leave numTries at 3.
      do {
        dumper = new ManifestDumper(tempdir.getAbsolutePath(), packageName, context);
        dumper.setReport(report);
        boolean ok = dumper.dumpManifest("AndroidManifest.xml") != null;

        if (ok) {
          break;
        }
      } while (++numTries < 3);

      // After three failed dumps the package is marked ClientFailed, the bad APK is reported and
      // null is returned; the finally block still cleans up.
      if (numTries == 3) {
        // the manifest could not be dumped after three tries
        CSAAppManager.getInstance().setPackageState(packageName, AppState.ClientFailed);
        dumper.reportBadApk();
        return null;
      }

      ZipOutputStream zos = new ZipOutputStream(finalOut);
      // The dumped files are written from the directory root, so tempdir/res/x.xml becomes the
      // entry "res/x.xml".
      addDirectoryToZip(zos, "", tempdir);

      // The digest covers only the bytes written to finalOut so far, which are the dumped files.
      // digest() also resets it, so the entries added below do not change the returned hash.
      byte[] hashb = finalOut.getMessageDigest().digest();
      result = CsUtils.base64EncodeOpt(hashb, true);

      // A failure while building csinfo.json is logged and skipped; the hash is still returned.
      try {
        CSAPackageInfoEx pkgInfo = PackageManagerBase.get().getPackageInfo(packageName, false);
        Map<String, String> values = new HashMap<String, String>();
        values.put("package", packageName);
        values.put("mhash", result);
        values.put("certificate", pkgInfo.certificate);
        values.put("space_id", Prefs.getSpaceId());
        values.put("user_name", Prefs.getUsername());
        values.put("Build.MANUFACTURER", Build.MANUFACTURER);
        values.put("Build.MODEL", Build.MODEL);
        values.put("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
        values.put("Build.FINGERPRINT", Build.FINGERPRINT);
        values.put("is_system", String.valueOf(pkgInfo.system_flag));
        String csinfoJson = JsonProvider.getInstance().encode(values);
        writeZipEntry(zos, "assets/csinfo.json", csinfoJson);
      } catch (Exception e) {
        CsLogger.logErrorPlain("PkgUtils", "Fail to generate csinfo.json. Exception: " + e);
      }

      // This embeds the hash as the "loaderhash" string resource, which getCachedPackageInfo reads
      // back for packages that match the prefix.
      writeZipEntry(zos, "res/values/loaderhash.xml",
          String.format("<resources><string name=\"%s\">%s</string></resources>", "loaderhash", result));

      ZipEntry zipEntry = new ZipEntry("res/raw/info.txt");
      // A fixed time of 1 keeps the zip bytes independent of when the entry was written.
      zipEntry.setTime(1);
      zos.putNextEntry(zipEntry);
      PrintStream infoStr = new PrintStream(zos);
      infoStr.println("pkg=" + packageName);
      infoStr.println("hash=" + result);

      // The extra lines follow in sorted key order, so the same map always gives the same text.
      if (extraInfo != null) {
        ArrayList<String> keys = new ArrayList<String>(extraInfo.keySet());
        Collections.sort(keys);
        for (String key : keys) {
          infoStr.println(key + "=" + (String) extraInfo.get(key));
        }
      }
      zos.closeEntry();

      // The report receives the hash in its label field and the package name in its hash field.
      if (report != null) {
        report.label = result;
        report.hash = packageName;
      }
      // Closing writes the central directory to the caller's stream, which completes the archive.
      zos.close();
    } finally {
      deleteRecursively(tempdir);
      // The zip cache is closed only when at least one dumper was created.
      if (dumper != null) {
        ManifestDumper.closeZipCache();
      }
    }

    return result;
  }

  public static String readHashFromApk(String path) {
    String resultString = null;
    FileInputStream fis = null;
    try {
      try {
        fis = new FileInputStream(path);

        ZipFile jf = new ZipFile(new File(path));
        // The first line that starts with "hash=" supplies the value; replace removes every
        // "hash=" in it, so "hash=abc" gives "abc".
        InputStream inputStream = jf.getInputStream(new ZipEntry("res/raw/info.txt"));
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(isr);
        String line = null;

        while ((line = br.readLine()) != null) {
          if (line.startsWith("hash=")) {
            resultString = line.replace("hash=", "");
            break;
          }
        }

      } catch (Exception e) {
        CsLogger.logErrorWithThrowable("PkgUtils", "failed extracting resource", e);
        CsLogger.reportBug(e);
      }

    } finally {
      if (fis != null)
        try {
          fis.close();
        } catch (IOException e) {
        }
    }

    return resultString;
  }

  private static void writeZipEntry(ZipOutputStream zos, String path, String text) throws IOException {
    ZipEntry zipEntry = new ZipEntry(path);
    // Every entry gets time 1, so identical content always produces identical zip bytes.
    zipEntry.setTime(1);
    zos.putNextEntry(zipEntry);
    zos.write(text.getBytes());
    zos.closeEntry();
  }

  private static void deleteRecursively(File dir) {
    // Contents are removed depth-first before their directory, because File.delete fails on a
    // directory that is not empty.
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        deleteRecursively(f);
      } else {
        f.delete();
      }
    }
    dir.delete();
  }

  private static void addDirectoryToZip(ZipOutputStream zos, String relativePath, File dir) throws IOException {
    // Each file is copied in 4096-byte chunks until read returns no more data.
    byte[] buffer = new byte[4096];
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        // A subdirectory is added recursively, with its name and "/" appended to the entry prefix.
        addDirectoryToZip(zos, relativePath + f.getName() + "/", f);
      } else {
        ZipEntry zipEntry = new ZipEntry(relativePath + f.getName());
        zipEntry.setTime(1);
        zos.putNextEntry(zipEntry);
        FileInputStream fis = new FileInputStream(f);
        int len = 0;
        while ((len = fis.read(buffer)) > 0) {
          zos.write(buffer, 0, len);
        }
        fis.close();
        zos.closeEntry();
      }
    }
  }
}
