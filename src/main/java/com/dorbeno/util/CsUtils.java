package com.dorbeno.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import dorbeno.api.version.CSVersionFile;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PkgUtils;
import com.dorbeno.policy.PolicyClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class CsUtils {

	private static Field socketImplField;
	private static Class socketImplClass;
	static Field fdField;
	static boolean internalFdHooked;

	static public SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			Locale.ENGLISH);
	static public String sandboxPackageName = "com.dorbeno.sandbox";

	// matches e.g. dorbeno.app, dorbeno0.app, dorbeno1.app
	public final static Pattern dorbenoPrefixPattern = Pattern.compile("^dorbeno\\d*\\.");

	static {
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static String timestamp() {
		return isoDateFormat.format(new Date());
	}

	public static int copyStream(InputStream in, OutputStream out, boolean closeStreams) throws IOException {
		int bytes = 0;
		try {
			byte[] buf = new byte[4096];
			while (true) {
				final int read = in.read(buf);
				if (read <= 0) {
					break;
				}
				bytes += read;
				out.write(buf, 0, read);
			}
		} finally {
			if (closeStreams) {
				out.close();
				in.close();
			}
		}
		return bytes;

	}

	@SuppressLint("NewApi")
	public static void closeLocalSocket(LocalSocket socket) {
		try {
			if (!internalFdHooked) {
				internalFdHooked = true;
				socketImplField = LocalSocket.class.getDeclaredField("impl");
				socketImplField.setAccessible(true);
				socketImplClass = Class.forName("android.net.LocalSocketImpl");
				fdField = socketImplClass.getDeclaredField("mFdCreatedInternally");
				fdField.setAccessible(true);
			}
			if (fdField != null) {
				Object socketImpl = socketImplField.get(socket);
				fdField.set(socketImpl, true);
			}
		} catch (Exception e) {
			CsLogger.logErrorWithThrowable("CS.Utils", "closeLocalSocket " + socket, e);
			fdField = null;
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	public static String readFileText(File f) throws IOException {
		char[] buf = new char[(int) f.length()];
		Reader r = new FileReader(f);
		r.read(buf);
		r.close();
		return new String(buf);
	}

	/** Read the full text of a stream. */
	public static String readStreamText(InputStream in) throws IOException {
		StringBuilder builder = new StringBuilder();
		Reader r = new InputStreamReader(in);
		char[] buf = new char[4096];
		while (true) {
			int rd = r.read(buf);
			if (rd <= 0)
				break;

			builder.append(buf, 0, rd);
		}
		r.close();
		return builder.toString();
	}

	/** Read a text file, replace all nul characters with spaces. */
	public static String readFileReplacingNul(File f) {
		String buf = null;
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			StringBuilder data = new StringBuilder();
			int ich;
			while ((ich = is.read()) >= 0) {
				char ch = (ich == 0) ? ' ' : (char) ich;
				data.append(ch);
			}
			buf = data.toString();
		} catch (Exception ex) {
			CsLogger.logWarnWithThrowable("CS.Utils", "ex", ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		return buf;
	}

	public static String extractAfter(File file, String s) {
		String data = null;
		try {
			data = readFileText(file);
		} catch (IOException e) {
			CsLogger.logErrorPlain("CS.Utils", "ex " + e);
			return null;
		}
		int index = data.indexOf(s);
		if (index >= 0) {
			int eof = data.indexOf('\u0000', index);
			if (eof < 0)
				eof = data.length();
			return new String(data.substring(index, eof));
		} else {
			return null;
		}
	}

	private static void writeFileText(File file, String data) throws IOException {
		FileWriter r = new FileWriter(file);
		Reader strR = new StringReader(data);

		char[] buf = new char[4096];
		while (true) {
			int rd = strR.read(buf);
			if (rd <= 0)
				break;

			r.write(buf, 0, rd);
		}
		r.close();
	}

	/** Writes a .tmp file and then rename() to real file. */
	public static void writeFileAtomic(File file, String data) throws IOException {
		File tmpFile = new File(file.getAbsolutePath() + ".tmp");
		writeFileText(tmpFile, data);
		tmpFile.renameTo(file);
	}

	public static boolean isTempFile(String f) {

		return !TextUtils.isEmpty(f) && f.endsWith(".tmp");
	}

	public static void deleteFileOrDir(File file) throws FileNotFoundException {
		deleteFileTree(file, true);
	}

	private static void deleteFileTree(File file, boolean throwExceptionOnError) throws FileNotFoundException {

		CsLogger.logInfo("CS.Utils", "pre deleting " + file);
		if (file.isDirectory()) {

			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files)
					deleteFileTree(child, throwExceptionOnError);
			}

		}
		CsLogger.logInfo("CS.Utils", "deleting " + file);
		if (!file.delete()) {
			if (throwExceptionOnError) {
				throw new FileNotFoundException("Failed to delete file: " + file);
			}
			CsLogger.logInfo("CS.Utils", "failed to delete " + file);
		}
	}

	public static String base64Encode(byte[] buf) {

		return base64EncodeOpt(buf, false);
	}

	public static String base64EncodeOpt(byte[] buf, boolean urlSafe) {
		return Base64.encodeToString(buf, (urlSafe ? Base64.URL_SAFE : 0) | Base64.NO_WRAP);
	}

	public static MessageDigest sha1Digest() {
		try {
			return MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);// never happens
		}
	}

	public static String sha1Hex(byte[] data) {
		return base64EncodeOpt(sha1Digest().digest(data), false);
	}

	public static String nullToEmpty(String s) {
		return s != null ? s : "";
	}

	public static String md5Hex(byte[] buf) {
		try {
			final int NUM_HEX_BUCKETS = 0x100; // keeps the leading 0 of each byte
			byte[] bytes = java.security.MessageDigest.getInstance("MD5").digest(buf);
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < bytes.length; i++)
				hex.append(Integer.toHexString(NUM_HEX_BUCKETS | (bytes[i] & 0xFF)).substring(1, 3));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static String toHexString(byte[] bytes, boolean lowerCase) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			hex.append(Integer.toHexString(0x100 | (bytes[i] & 0xFF)).substring(1, 3));
		return lowerCase ? hex.toString() : hex.toString().toUpperCase();
	}

	public static boolean matchesDorbenoPrefix(String packageName) {
		return dorbenoPrefixPattern.matcher(packageName).find();
	}

	/**
	 * Whether a package is trusted, by its name alone: dorbeno-prefixed, the sandbox, the management app, the MDM
	 * plug-in (com.dorbeno.mdm and its sub-packages), or allowed by the loaded policy.
	 */
	public static boolean isPackageWhitelisted(String packageName) {
		return !TextUtils.isEmpty(packageName) && (matchesDorbenoPrefix(packageName) || sandboxPackageName.equals(packageName)
						|| MgmtUtils.isMgmtPackage(packageName) || isMdmPackage(packageName)
						|| (PolicyClient.getInstance().isPolicyLoaded() && PolicyClient.getInstance().isInPolicy(packageName)));
	}

	private static boolean isMdmPackage(String packageName) {
		return packageName.equals("com.dorbeno.mdm") || packageName.startsWith("com.dorbeno.mdm.");
	}

	static public String stripDorbenoPrefix(String name) {
		return dorbenoPrefixPattern.matcher(name).replaceAll("");
	}

	static public String addDorbenoPrefix(String name) {
		return "dorbeno." + name;
	}

	static public String resolveName(String name) {
		return StringHelper.resolveName(name, null);
	}

	static public boolean isSameEntry(String name1, String name2) {
		return StringHelper.isSameEntry(name1, name2);
	}

	public static String maskSecrets(String s) {

		return s.replaceAll("(\"(pass|password|passcode|key|put_key|enc_pass|vpn_client_cert|wifi_single)\" *: *)\".*?\"", "$1\"---\"");
	}

	public static String maskHash(String s) {
		if (s != null && s.startsWith("$6$"))
			return "---";
		return s;
	}

	public static String describeIntentFlags(Intent intent) {
		StringBuilder builder = new StringBuilder();
		int flags = intent.getFlags();
		builder.append(Integer.toHexString(flags) + ": ");
		for (Field field : Intent.class.getFields()) {
			if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == (Modifier.STATIC | Modifier.FINAL)) {
				if (field.getName().startsWith("FLAG_")) {
					try {
						if ((field.getInt(null) & flags) != 0) {
							if (builder.length() > 0)
								builder.append(' ');
							builder.append(field.getName());
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return builder.toString();
	}

	static public Handler startLooperHandler() {
		final Handler[] handlers = new Handler[1];

		Thread thread = new Thread("looper") {
			public final void run() {
				Looper.prepare();
				synchronized (handlers) {
					handlers[0] = new Handler();
					handlers.notify();
				}
				Looper.loop();
			}
		};
		thread.start();
		synchronized (handlers) {
			if (handlers[0] == null) {
				try {
					handlers.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("wtf");
				}
			}
		}
		return handlers[0];
	}

	public static String readProcessCmdline(int pid) {
		try {
			boolean exists = new File("/proc/" + pid).exists();
			if (exists) {
				String packageName = null;
				FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline");
				try {
					byte[] buf = new byte[128];
					int read = in.read(buf);
					int i = 0;
					for (; i < read && buf[i] != 0; i++)
						;
					packageName = new String(buf, 0, i);
				} finally {
					in.close();
				}
				return packageName;
			}
		} catch (IOException e) {
		}
		return null;
	}

	public static String currentProcessName() {
		String ret = null;
		try {
			ret = readProcessCmdline(android.os.Process.myPid());
			if (ret == null) {
				// no readable /proc entry for this pid: ask the platform (API 28+)
				ret = android.app.Application.getProcessName();
			}
		} catch (Throwable th) {
		}
		return ret;
	}

	public static String callStackString() {
		StringWriter writer = new StringWriter();
		writer.append(" callstack:").append("\n");
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (StackTraceElement elem : stack)
			writer.append("\tfrom ").append(elem.toString()).append("\n");
		return writer.toString();
	}

	static public String randomToken() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * The sandbox package's data folder as the package manager names it; while the sandbox is not
	 * installed, the name it gets on a device.
	 */
	static public String getSandboxDataDir(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(sandboxPackageName, 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			return "/data/data/" + sandboxPackageName;
		}
	}

	static public boolean isSandboxPackage(String packageName) {
		return sandboxPackageName.equals(packageName);
	}

	static public boolean isDefaultPackage(String packageName) {
        return MgmtUtils.getMgmtPackageName().equals(packageName);
	}

	private final static String fileScheme = "file://";

	public static String stripFileScheme(String s) {
		return s.startsWith(fileScheme) ? s.substring(fileScheme.length()) : s;
	}

	public static String addFileScheme(String s) {
		return s.startsWith(fileScheme) ? s : fileScheme + s;
	}

	public static boolean isMarketUrl(DownloadCommand downloadCommand) {
		String url = downloadCommand.networkUri.toLowerCase();
		return url.contains("market://");
	}

	public static void setUninstallFlag(Context context, boolean on) {
		CsLogger.logVerbose("CS.Utils", "settings uninstall = " + on + " for package " + context.getPackageName());
		File file = new File(context.getFilesDir().getAbsolutePath() + "/uninstall_flag");
		if (on) {
			if (!file.exists()) {
				try {

					context.getFilesDir().mkdir();
					boolean created = file.createNewFile();
					CsLogger.logVerbose("CS.Utils", "created uninstall flag file, success = " + created);
				} catch (IOException e) {
					CsLogger.logVerboseWithThrowable("CS.Utils", "failed creating uninstall flag file ", e);
				}
			} else {
				CsLogger.logVerbose("CS.Utils", "uninstall flag already exists");
			}
		} else {
			if (file.exists()) {
				boolean deleted = file.delete();
				CsLogger.logVerbose("CS.Utils", "deleted uninstall flag, success= " + deleted);
			} else {
				CsLogger.logVerbose("CS.Utils", "uninstall flag already deleted");
			}
		}
	}

	public static boolean isUninstallFlagSet(Context c) {
		File file = new File(c.getFilesDir().getAbsolutePath() + "/uninstall_flag");
		boolean exists = file.exists();
		if (exists) {
			CsLogger.logVerbose("CS.Utils", "uninstall flag is on");
		} else {
			CsLogger.logVerbose("CS.Utils", "uninstall flag is off");
		}
		return exists;
	}

	public static String unwrapFilePath(String apkFileName) {
		if (TextUtils.isEmpty(apkFileName))
			return apkFileName;
		if (apkFileName.startsWith("file://"))
			apkFileName = apkFileName.substring(7);
		return apkFileName;
	}

	public static CSVersionFile readCsVersionFile(Context c, String packageName) {
		CSVersionFile csInfo = null;
		try {
			Context ctxt = c.createPackageContext(packageName, 0);
			if (ctxt != null) {
				// DorbeNo API apps have a file inside the assets folder with
				// version information.
				String content = readStreamText(ctxt.getAssets().open("csinfo.json"));
				// skip file headers before {
				content = content.substring(content.indexOf('{')).trim();
				CsLogger.logVerbose("CS.Utils", "csinfo.json:" + content);
				csInfo = (CSVersionFile) JsonProvider.deserialize(content, CSVersionFile.class);
			}
		} catch (Exception e) {
			// if exception is raised, the app is not a DorbeNo api app
			CsLogger.logVerbose("CS.Utils", "error getting app version for app : " + packageName + ", " + e.getMessage());
		}
		return csInfo;
	}

	public static boolean isMarketPrefixed(String s) {
		return !TextUtils.isEmpty(s) && s.startsWith("market");
	}

	public static boolean isMarketOrApkPath(String s) {
		return !TextUtils.isEmpty(s) && (isMarketPrefixed(s) || isValidApk(s));
	}

	/** Return whether a file is an existing and (superficially) valid apk. */
	private static boolean isValidApk(String s) {
		boolean ret = false;
		if (!TextUtils.isEmpty(s)) {
			ret = new File(s.startsWith("file://") ? s.substring(7) : s).exists();

			if (ret) {
				// check that manifest can be read, so superficial APK corruption is detected
				if (s == null)
					return false;
				try {
					if (s.startsWith("file://"))
						s = s.substring(7);
					ZipFile zip = new ZipFile(s);
					ZipEntry man = zip.getEntry("AndroidManifest.xml");
					if (man == null)
						throw new FileNotFoundException("no manifest in apk: " + zip);
					int read = zip.getInputStream(man).read();
					if (read < 0)
						throw new IOException("invalid manifest in apk: " + zip);
					CsLogger.logDebug("CS.Utils", "isValidApk: %s - ok", s);
					return true;
				} catch (Exception ex) {
				}
				return false;
			}
		}
		return ret;
	}

	public static boolean hashMatches(String apkPath, String installedPackageName) {
		try {
			String sha1FromInstalledApk = PackageManagerBase.get().getPackageInfo(installedPackageName, true).m_hash;
			String sha1FromPendingApk = PkgUtils.readHashFromApk(apkPath);
			boolean ok = (sha1FromPendingApk == null || sha1FromInstalledApk == null) ? true : sha1FromInstalledApk
					.equals(sha1FromPendingApk);
			return ok;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (IOException e) {
		}
		return true;
	}

	public static void logPackageFiles() {
		CsLogger.logDebug("CS.Utils", "dumpPackageFiles", new Object[0]);
	}

	public static boolean isVersionAtLeast(Context context, String packageName, int minVersionCode) {
		boolean ok = false;
		PackageInfo info = PackageInstallUtils.getArchiveInfo(context, packageName);
		int versionCode;
		if (info != null) {
			versionCode = info.versionCode;
		} else {
			versionCode = 0;
		}
		try {
			CsLogger.logVerbose("CS.Utils", "version code: " + versionCode + " minVersionCode: " + minVersionCode);
			if (versionCode >= minVersionCode) {
				ok = true;
			}
		} catch (NumberFormatException e) {
			CsLogger.logVerboseWithThrowable("CS.Utils", "couldn't parse version code : " + versionCode + " ", e);
		}
		return ok;
	}

	public static String arrayToString(String[] arr) {
		if (arr == null) {
			return null;
		} else if (arr.length == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder("[");
		for (String s : arr) {
			sb.append(s + ",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append("]");
		return sb.toString();
	}

	public static String listDirectoryRecursive(String path) {
		ProcessBuilder pb = new ProcessBuilder("ls", "-lR", path);
		StringBuilder sb = new StringBuilder();
		try {
			Process process = pb.start();
			InputStreamReader is = new InputStreamReader(process.getInputStream());
			BufferedReader br = new BufferedReader(is);
			String read = br.readLine();
			while (read != null) {
				sb.append(read + "\n");
				read = br.readLine();
			}
			// wait only after draining the output, so a full pipe cannot block the child
			process.waitFor();
		} catch (Exception e) {
			return e.getMessage();
		}
		return sb.toString();
	}

	/**
	 * Disables the receivers, providers and services of this package.
	 */
	public static void disableOwnComponents(Context c) {
		try {
			PackageManager pm = c.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_ACTIVITIES
					| PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
			String packageName = packageInfo.packageName;
			for (ActivityInfo ai : packageInfo.receivers != null ? packageInfo.receivers : new ActivityInfo[0]) {
				ComponentName cn = new ComponentName(packageName, ai.name);
				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);

			}
			for (ProviderInfo pi : packageInfo.providers != null ? packageInfo.providers : new ProviderInfo[0]) {
				ComponentName cn = new ComponentName(packageName, pi.name);
				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
			for (ServiceInfo si : packageInfo.services != null ? packageInfo.services : new ServiceInfo[0]) {
				ComponentName cn = new ComponentName(packageName, si.name);
				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("failed getting out own package info", e);
		}
	}

	public static boolean isPackageInstalled(String packageName) {
		try {
			PackageManagerBase.get().getPackageInfo(packageName, false);
			return true;
		} catch (PackageManager.NameNotFoundException | IOException e) {
		}
		return false;
	}

	public static boolean hasSharedFlag() {
		return "xxx".equals(Prefs.getUserPasscode());
	}

	public static File[] listFilesSafe(File folder) {
		if (folder == null) {
			return new File[0];
		} else {
			final File[] files = folder.listFiles();
			return files != null ? files : new File[0];
		}
	}
}
