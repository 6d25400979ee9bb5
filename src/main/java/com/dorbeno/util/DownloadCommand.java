package com.dorbeno.util;

import android.webkit.URLUtil;

import java.io.File;

/**
 * One persisted download command, a row of the "commands" table. uri is where the apk is now: the
 * network uri until the download completes, then the local file (file://...). networkUri is
 * where it is downloaded from.
 */
public final class DownloadCommand {

    public String packageName;
    public String uri;
    public String networkUri;
    public String title;
    public String loaderVersion;
    public String generatorVersion;
    public String mHash;
    public boolean isMandatory;
    public int retriesCounter;
    public long downloadId;

    public DownloadCommand(String packageName, String uri, String networkUri, String title, String loaderVersion,
            String generatorVersion, String mHash, boolean isMandatory) {
        this(packageName, uri, networkUri, title, loaderVersion, generatorVersion, mHash, isMandatory, 0, 0L);
    }

    public DownloadCommand(String packageName, String uri, String networkUri, String title, String loaderVersion,
            String generatorVersion, String mHash, boolean isMandatory, int retriesCounter, long downloadId) {
        this.packageName = packageName;
        this.uri = uri;
        this.networkUri = networkUri;
        this.title = title;
        this.loaderVersion = loaderVersion;
        this.generatorVersion = generatorVersion;
        this.mHash = mHash;
        this.isMandatory = isMandatory;
        this.retriesCounter = retriesCounter;
        this.downloadId = downloadId;
    }

    /**
     * Started (it has a download id) and not finished (no local file yet).
     */
    public final boolean isPending() {
        return downloadId != 0 && !isDownloadedUri(uri);
    }

    public static boolean isDownloadedUri(String uri) {
        return uri != null && (uri.startsWith("file://") || uri.startsWith("/"));
    }

    public static boolean isNetworkUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    public static boolean hasLocalFile(String uri) {
        return isDownloadedUri(uri) && new File(CsUtils.stripFileScheme(uri)).exists();
    }

    @Override
    public final String toString() {
        return "DownloadCommand[" + packageName + " uri=" + uri + " networkUri=" + networkUri + " id=" + downloadId
                + " retries=" + retriesCounter + "]";
    }
}
