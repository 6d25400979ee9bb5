/*
 * Handles each finished download reported by DownloadManager. The apk is copied into the app's
 * private downloads directory and checked with PackageInstallUtils, then either handed on to its
 * install command or removed and retried. A failed download is first tested against the stored
 * copy with a HEAD request, and a 304 answer reuses that file. A successful hand-off records a
 * per-URL timestamp in a static map and stores the local uri on the DownloadCommand. It then sends
 * DownloadCompletedMsg, informs PolicyServices and starts the next downloads. An invalid apk is
 * enqueued again while its retry counter is below three, after which the command is removed and
 * the app state marked as failed.
 */
package com.dorbeno.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.samsung.mdm.TrustedCertificates;

import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.install.DownloadError;
import com.dorbeno.install.DownloadInfo;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.DownloadSequenceManager;
import com.dorbeno.install.DownloadStatus;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.InstallCheckResult;
import com.dorbeno.util.LoggingActivity;
import com.dorbeno.util.LoggingIntentService;
import com.dorbeno.util.PackageInstallUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class HandleDownloadsIntentService extends LoggingIntentService {
    /**
     * Pause before an invalid download's command is enqueued again.
     */
    static int retryDelayMs = 5000;
    /**
     * Maps a network URL to the time in milliseconds when its file was last handed on. It is
     * shared by all instances and guarded by the class lock, and entries are only added or
     * overwritten.
     */
    private static HashMap downloadTimestamps = new HashMap();
    /**
     * Filled lazily by getDownloadManager, so reads should go through that method.
     */
    private DownloadManager downloadManager;

    public HandleDownloadsIntentService() {
        super("Download handler service");
    }

    public HandleDownloadsIntentService(String name) {
        super(name);
    }

    /**
     * Returns -1 for a URL never handled, which onHandleIntent reads as no earlier local copy to
     * reuse.
     */
    public static synchronized long getTimestamp(String url) {
        synchronized (HandleDownloadsIntentService.class) {
            if (downloadTimestamps.containsKey(url)) {
                return ((Long) downloadTimestamps.get(url)).longValue();
            }
            return -1;
        }
    }

    private static synchronized void putTimestamp(String url, long timestamp) {
        synchronized (HandleDownloadsIntentService.class) {
            downloadTimestamps.put(url, Long.valueOf(timestamp));
        }
    }

    /**
     * When getDownload finds nothing for the id in extra_download_id, which defaults to -1, the
     * intent is dropped without any work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String copyApkToInternal;
        DownloadCompletedMsg downloadCompletedMsg;
        CsLogger.logVerbose("dmgr.handlerService", "onHandleIntent:" + LoggingActivity.dumpIntent(intent));
        // init must run before getInstance is used in the checks below.
        PackageInstallUtils.init(this);
        long downloadId = intent.getLongExtra("extra_download_id", -1);
        DownloadInfo downloadInfo = getDownloadManager().getDownload(downloadId);
        CsLogger.logVerbose("dmgr.handlerService", "handling " + downloadInfo);
        if (downloadInfo != null) {
            CSAAppManager.getInstance();
            // A package already marked InSandbox is treated as up to date, and its download is
            // ignored.
            if (CSAAppManager.getAppInfo(CsUtils.stripDorbenoPrefix(downloadInfo.packageName)).state == AppState.InSandbox) {
                CsLogger.logInfo("dmgr.handlerService", "finished downloading an already up to date package, ignoring " + downloadInfo.packageName);
                return;
            }
            boolean isValidApk;
            String uri;
            // May be null; each branch below that uses the command checks for this first.
            DownloadCommand byDownloadId = CommandManager.getInstance().getByDownloadId(downloadInfo.downloadId);
            // A failed download may be a "not modified" answer for an apk that is already stored locally
            if (downloadInfo.status == DownloadStatus.Failed && (downloadInfo.error == DownloadError.ErrorUnhandledHttpCode || downloadInfo.error == DownloadError.ErrorHttpDataError || downloadInfo.error == DownloadError.ErrorUnknown)) {
                // The stored copy is reused only if it exists and this command's network URL has a
                // timestamp from an earlier hand-off; otherwise handling falls through to the copy
                // and check below.
                File file = new File(getDownloadFilePath(getApplicationContext(), downloadInfo.packageName));
                long timestamp = byDownloadId != null ? getTimestamp(byDownloadId.networkUri) : -1;
                if (file.exists() && timestamp >= 0) {
                    if (is304NotModified(downloadInfo.packageName)) {
                        CsLogger.logInfoFormatted("dmgr.handlerService", "Skipped download for %s - not modified", downloadInfo.packageName);
                        // The command is looked up again after the network call; if it is gone,
                        // the intent ends after logging all commands.
                        byDownloadId = CommandManager.getInstance().getByDownloadId(downloadInfo.downloadId);
                        if (byDownloadId != null) {
                            // handleDownloadedFile refreshes this URL's timestamp, so a later 304
                            // can reuse the same file again.
                            handleDownloadedFile(file.getAbsolutePath(), byDownloadId);
                            return;
                        } else {
                            CsLogger.logVerbose("dmgr.handlerService", "couldn't find install command for " + downloadInfo);
                            CommandManager.getInstance().logAllCommands();
                            return;
                        }
                    }
                    // A server answer other than 304 is only logged; handling continues with the
                    // copy below.
                    CsLogger.logInfoFormatted("dmgr.handlerService", "got an unknown error for %s", downloadInfo.packageName);
                } else {
                    CsLogger.logInfoFormatted("dmgr.handlerService", "Got 304 for non existent package %s", downloadInfo.packageName);
                }
            }
            copyApkToInternal = copyApkToInternal(downloadInfo);
            if (TextUtils.isEmpty(copyApkToInternal) || byDownloadId == null) {
                isValidApk = false;
            } else {
                CsLogger.logVerbose("dmgr.handlerService", "verifying loader apk or non policy apk : " + byDownloadId.packageName);
                InstallCheckResult checkPackageBeforeInstall = PackageInstallUtils.getInstance().checkPackageBeforeInstall(this, copyApkToInternal);
                CsLogger.logVerbose("dmgr.handlerService", "apk is valid = " + checkPackageBeforeInstall + " for package = " + byDownloadId.packageName);
                // A failing check is reported as an install error, with one exception: a csapp
                // package whose only fault is a bad signature and whose first signature matches
                // the trusted certificate is treated as OK instead.
                if (InstallCheckResult.OK != checkPackageBeforeInstall) {
                    if (byDownloadId.packageName == null || !byDownloadId.packageName.startsWith("csapp.") || checkPackageBeforeInstall != InstallCheckResult.BadSignature || !isSignedWithTrustedCertificate(copyApkToInternal)) {
                        ErrorReporter.reportInstallError(this, byDownloadId.packageName, "install_error", String.valueOf(checkPackageBeforeInstall));
                    } else {
                        CsLogger.logVerbose("dmgr.handlerService", "isValidApk changed to true for csapp " + byDownloadId.packageName);
                        checkPackageBeforeInstall = InstallCheckResult.OK;
                    }
                }
                isValidApk = InstallCheckResult.OK == checkPackageBeforeInstall;
            }
            if (isValidApk) {
                // A command whose stored uri already has a local file was completed by an earlier
                // intent. The new file is announced again, but the command is not updated and the
                // next downloads are not started.
                if (byDownloadId == null || DownloadCommand.hasLocalFile(byDownloadId.uri)) {
                    if (byDownloadId == null) {
                        CsLogger.logVerbose("dmgr.handlerService", "couldn't find install command for " + downloadInfo);
                        CommandManager.getInstance().logAllCommands();
                        return;
                    } else {
                        CsLogger.logVerbose("dmgr.handlerService", "ignoring download complete intent for already completed download (" + byDownloadId.packageName + ", " + copyApkToInternal + ")");
                        downloadCompletedMsg = new DownloadCompletedMsg();
                        downloadCompletedMsg.uri = copyApkToInternal;
                        downloadCompletedMsg.package_name = byDownloadId.packageName;
                        CsLogger.logVerbose("dmgr.handlerService", "about to send message = " + downloadCompletedMsg);
                        MsgHandler.send(getApplicationContext(), downloadCompletedMsg);
                        new PolicyServices(getApplicationContext()).onLoaderDownloaded(byDownloadId.packageName, copyApkToInternal);
                        return;
                    }
                }
                handleDownloadedFile(copyApkToInternal, byDownloadId);
                return;
            }
            // From here on the download is invalid: its manager entry and file are removed before
            // the decision between a retry and a final failure.
            uri = downloadInfo.uri;
            CsLogger.logVerbose("dmgr.handlerService", "invalid download " + downloadInfo);
            if (downloadInfo != null) {
                CsLogger.logVerbose("dmgr.handlerService", "removing download from downloadManager = " + getDownloadManager().removeDownload(downloadInfo.downloadId));
            }
            if (!(downloadInfo == null || TextUtils.isEmpty(uri))) {
                // The file is deleted by path, with the file scheme stripped from the uri first.
                CsLogger.logVerbose("dmgr.handlerService", "deleted file " + uri + " did succeed " + new File(CsUtils.stripFileScheme(uri)).delete());
            }
            if (downloadInfo != null) {
                CsLogger.logVerbose("dmgr.handlerService", "handing invalid download - " + downloadInfo);
                DownloadCommand downloadCommand = CommandManager.getInstance().getByDownloadId(downloadInfo.downloadId);
                CsLogger.logVerbose("dmgr.handlerService", "command = " + downloadCommand);
                if (downloadCommand == null) {
                    CsLogger.logVerbose("dmgr.handlerService", "unknown command, aborting");
                } else {
                    // While retriesCounter is below three, a thread waits, increments the counter,
                    // clears downloadId and enqueues the same command again. For example, a
                    // counter of 2 becomes 3 and is retried once more; the next failure then
                    // removes the command.
                    if (downloadCommand.retriesCounter < 3) {
                        final DownloadInfo invalidInfo = downloadInfo;
                        final DownloadCommand retryCommand = downloadCommand;
                        // The wait runs on its own thread so this handler returns at once.
                        new Thread("invaliddownload") {
                            @Override
                            public final void run() {
                                try {
                                    CsLogger.logVerbose("dmgr.handlerService", "redownloading:  " + invalidInfo + " retry counter : " + retryCommand.retriesCounter);
                                    sleep((long) HandleDownloadsIntentService.retryDelayMs);
                                    retryCommand.retriesCounter = retryCommand.retriesCounter + 1;
                                    retryCommand.downloadId = 0;
                                    CsLogger.logVerbose("dmgr.handlerService", "new retries counter = " + retryCommand.retriesCounter);
                                    CommandManager.getInstance().enqueue(retryCommand);
                                } catch (InterruptedException e) {
                                    CsLogger.logVerboseWithThrowable("dmgr.handlerService", "error redownloading " + retryCommand.packageName, e);
                                }
                            }
                        }.start();
                        return;
                    }
                    CsLogger.logVerbose("dmgr.handlerService", "removing install command after retries :" + downloadCommand);
                    if (downloadCommand != null) {
                        // After the last retry the command is removed and the app state set. Names
                        // that matchesDorbenoPrefix accepts get DownloadFailed; all others get
                        // OffMarketAppDownloadFailed.
                        CommandManager.getInstance().removeCommand(downloadCommand.packageName, true);
                        CsLogger.logVerbose("dmgr.handlerService", "marking loader download failed");
                        if (CsUtils.matchesDorbenoPrefix(downloadCommand.packageName)) {
                            CSAAppManager.getInstance();
                            CSAAppManager.setPackageState(CsUtils.stripDorbenoPrefix(downloadCommand.packageName), AppState.DownloadFailed);
                            return;
                        }
                        CSAAppManager.getInstance();
                        CSAAppManager.setPackageState(CsUtils.stripDorbenoPrefix(downloadCommand.packageName), AppState.OffMarketAppDownloadFailed);
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The timestamp and the command's uri are saved first, then
     * DownloadCompletedMsg and PolicyServices get the path as given, and only then do the next
     * downloads start. The saved command uri carries a file scheme, while the message does not add
     * one.
     */
    private void handleDownloadedFile(String uri, DownloadCommand downloadCommand) {
        CsLogger.logVerbose("dmgr.handlerService", "updating local file location - " + uri);
        putTimestamp(downloadCommand.networkUri, System.currentTimeMillis());
        downloadCommand.uri = CsUtils.addFileScheme(uri);
        CommandManager.getInstance().saveCommand(downloadCommand, CSAAppManager.isEligiblePackage(downloadCommand.packageName));
        DownloadCompletedMsg downloadCompletedMsg = new DownloadCompletedMsg();
        downloadCompletedMsg.uri = uri;
        downloadCompletedMsg.package_name = downloadCommand.packageName;
        CsLogger.logVerbose("dmgr.handlerService", "about to send message = " + downloadCompletedMsg);
        MsgHandler.send(getApplicationContext(), downloadCompletedMsg);
        new PolicyServices(getApplicationContext()).onLoaderDownloaded(downloadCommand.packageName, uri);
        DownloadSequenceManager.getInstance().startNextDownloads();
    }

    // Sends a HEAD request with If-Modified-Since for the stored apk and reports whether the server answered 304
    private boolean is304NotModified(String packageName) {
        boolean notModified = false;
        DownloadCommand byPackage = CommandManager.getInstance().getByPackage(packageName);
        if (byPackage != null) {
            File file = new File(getDownloadFilePath(this, packageName));
            if (file.exists()) {
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(byPackage.networkUri).openConnection();
                    // The stored file's modification time becomes the If-Modified-Since date, so a
                    // server copy unchanged since then answers 304.
                    httpURLConnection.setRequestProperty("If-Modified-Since", DownloadManager.formatHttpDate(file.lastModified()));
                    httpURLConnection.setRequestMethod("HEAD");
                    int responseCode = httpURLConnection.getResponseCode();
                    CsLogger.logVerbose("dmgr.handlerService", "repsonse code " + responseCode);
                    if (responseCode == 304) {
                        notModified = true;
                    }
                } catch (MalformedURLException e) {
                    // A malformed network URL is rethrown unchecked and leaves this method, while
                    // an I/O error is logged and counts as not 304.
                    throw new RuntimeException(e);
                } catch (IOException e2) {
                    CsLogger.logErrorWithThrowable("dmgr.handlerService", "verify304 failed", e2);
                } finally {
                    // The connection is closed on every path, including errors.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }
        return notModified;
    }

    /**
     * Reads the archive with its signatures and compares only the first with trusted certificate
     * index 1. An unreadable archive or an empty signature list gives false.
     */
    private boolean isSignedWithTrustedCertificate(String path) {
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(CsUtils.stripFileScheme(path), 64);
        return packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length > 0
                && packageInfo.signatures[0].toCharsString().equals(TrustedCertificates.certificates[1]);
    }

    /**
     * Each package has one fixed path under the app's data directory; for example, package a.b
     * gives dataDir/downloads/dl-a.b.apk. copyApkToInternal builds the same layout by hand.
     */
    public static String getDownloadFilePath(Context context, String packageName) {
        String downloadsDir = context.getApplicationInfo().dataDir + "/downloads";
        return downloadsDir + "/dl-" + packageName + ".apk";
    }

    private String moveApkToInternalDir(DownloadInfo downloadInfo) {
        String result = null;
        CsLogger.logDebug("dmgr.handlerService", "moveApkToInternalDir uri " + downloadInfo.uri, new Object[0]);
        String downloadsDir = getApplicationContext().getApplicationInfo().dataDir + "/downloads";
        File dir = new File(downloadsDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File targetFile = new File(getDownloadFilePath(getApplicationContext(), downloadInfo.packageName));
        File tempFile;
        try {
            // Creating the temp file in the target's own directory keeps the later rename on one
            // filesystem.
            tempFile = File.createTempFile(targetFile.getName(), "tmp", targetFile.getParentFile());
        } catch (IOException e) {
            CsLogger.logVerboseWithThrowable("dmgr.handlerService", "failed creating tmp file ", e);
            return null;
        }
        try {
            if (downloadInfo.uri.startsWith("content://downloads")) {
                ParcelFileDescriptor openFileDescriptor = getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(downloadInfo.uri), "r");
                if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
                    CsLogger.logVerbose("dmgr.handlerService", "error creating downloads folder");
                    return null;
                }
                FileUtils.setPermissions(targetFile.getParent(), 493, -1, -1);
                if (openFileDescriptor.getFileDescriptor().valid()) {
                    CsLogger.logDebug("dmgr.handlerService", "fd size" + openFileDescriptor.getStatSize(), new Object[0]);
                    if (openFileDescriptor.getStatSize() == 0) {
                        return null;
                    }
                    CsLogger.logDebug("dmgr.handlerService", "moving apk for package " + downloadInfo.packageName + " to " + targetFile.getAbsolutePath(), new Object[0]);
                    // The copy counts only when the byte count equals getStatSize; for example, a
                    // stat size of 2000 with 1500 bytes copied returns null.
                    if (CsUtils.copyStream(new FileInputStream(openFileDescriptor.getFileDescriptor()), new FileOutputStream(tempFile), true) != openFileDescriptor.getStatSize()) {
                        return null;
                    }
                    // Owner gets full rights, while group and others get read access.
                    FileUtils.setPermissions(tempFile.getAbsolutePath(), FileUtils.S_IRWXU | (FileUtils.S_IRGRP | FileUtils.S_IROTH), -1, -1);
                    CsLogger.logDebug("dmgr.handlerService", "succeeded moving apk for package " + downloadInfo.packageName + " to " + tempFile.getAbsolutePath(), new Object[0]);
                } else {
                    CsLogger.logErrorPlain("dmgr.handlerService", "error moving apk for package " + downloadInfo.packageName + " to " + tempFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            CsLogger.logErrorPlain("dmgr.handlerService", "error moving apk for package " + downloadInfo.packageName);
            return null;
        }
        // The old target is deleted first because File.renameTo may not replace an existing file.
        targetFile.delete();
        if (!tempFile.renameTo(targetFile)) {
            CsLogger.logDebug("dmgr.handlerService", "failed to rename tmp to %s", targetFile);
        } else {
            CsLogger.logDebug("dmgr.handlerService", "renamed to %s size=%s", targetFile, Long.valueOf(targetFile.length()));
            result = targetFile.toString();
        }
        return result;
    }

    private DownloadManager getDownloadManager() {
        if (this.downloadManager == null) {
            this.downloadManager = DownloadManager.getInstance();
        }
        return this.downloadManager;
    }

    private String copyApkToInternal(DownloadInfo downloadInfo) {
        String path;
        if (downloadInfo == null) {
            path = null;
            CsLogger.logVerbose("dmgr.handlerService", "copyApkToInternal failed with null info");
        } else {
            path = downloadInfo.uri;
            try {
                if (!(downloadInfo.status != DownloadStatus.Successful || path == null || path.equals(""))) {
                    if (downloadInfo.uri.startsWith("content://downloads")) {
                        path = moveApkToInternalDir(downloadInfo);
                    } else if (downloadInfo.uri.startsWith("file:///cache")) {
                        try {
                            CsLogger.logVerbose("dmgr.handlerService", "moving file to local cache");
                            // The source is opened by download id through the system manager
                            // rather than by its cached path.
                            ParcelFileDescriptor descriptor = getDownloadManager().getSystemManager().openDownloadedFile(downloadInfo.downloadId);
                            Context applicationContext = getApplicationContext();
                            File file = new File(applicationContext.getApplicationInfo().dataDir + "/downloads" + "/" + "dl-" + downloadInfo.packageName + ".apk");
                            file.getParentFile().mkdirs();
                            FileUtils.setPermissions(file.getParent(), 493, -1, -1);
                            CsLogger.logDebug("dmgr.handlerService", "moveApkToInternalDirGingerbread file - " + file.getAbsolutePath(), new Object[0]);
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            InputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
                            OutputStream fileOutputStream = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            // Copies in 1024-byte chunks until read returns zero or less. Unlike
                            // moveApkToInternalDir, the final length is only logged here and never
                            // compared.
                            while (true) {
                                int read = fileInputStream.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                            fileOutputStream.flush();
                            fileInputStream.close();
                            fileOutputStream.close();
                            FileUtils.setPermissions(file.getAbsolutePath(), FileUtils.S_IRWXU | (FileUtils.S_IRGRP | FileUtils.S_IROTH), -1, -1);
                            CsLogger.logDebug("dmgr.handlerService", "moveApkToInternalDirGingerbread file - " + file.getAbsolutePath() + " finish, length - " + file.length() + ", download size - " + downloadInfo.totalSize, new Object[0]);
                            path = file.getAbsolutePath();
                            if (!path.startsWith("file://")) {
                                path = "file://" + path;
                            }
                            CsLogger.logVerbose("dmgr.handlerService", "new file name = " + path);
                        } catch (IOException e) {
                            CsLogger.logVerbose("dmgr.handlerService", "failed to copy file to app space: " + downloadInfo);
                            path = null;
                        }
                    }
                } else {
                    path = null;
                }
            } catch (Exception e2) {
                CsLogger.logDebugWithThrowable("dmgr.handlerService", "copyApkToInternal: " + path + " - exception", e2);
                path = null;
            }
        }
        return path;
    }
}
