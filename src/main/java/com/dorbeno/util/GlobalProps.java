/*
 * Keeps one process-wide Properties set, loaded from a cache file in the app's files directory and
 * refreshed from an HTTP URL. loadCache runs in both init methods: it sets the cache file and the
 * optional URL and resets the sync time. reloadSync fetches with If-None-Match or
 * If-Modified-Since and checks the body against its ETag as an MD5 hex or against Content-Length.
 * It rereads the cache file on 304 or when no URL is set, and on a real change writes the cache
 * through a temporary file and swaps the in-memory props. reloadAsync runs the same reload on a
 * new thread and reports to the listener set by initAsync, which must be called first.
 */
package com.dorbeno.util;

import android.content.Context;

import com.dorbeno.policy.PolicyClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

public final class GlobalProps {
    /**
     * props don't change too often. If more time has elapsed since last sync, sync from net.
     */
    private static final int RELOAD_BUDGET_MILLIS = 20000;

    public static final String PROPS_LAST_MODIFIED_KEY = "props.last.modified";
    public static final String PROPS_ETAG_KEY = "props.last.etag";
    private static File pendingFile = null;

    /**
     * Time of the last successful cache write; -1 means never, so the next reloadSync skips the
     * throttle.
     */
    private static long lastSyncTime = -1;

    /**
     * Source URL; when it is null, reloads read only the cache file.
     */
    static URL globalUrl;

    /**
     * Current props, or null until a non-empty cache load or a reload stores them; getProps throws
     * while it is null.
     */
    static Properties props;

    static File cacheFile;

    /**
     * Serializes async reloads; reloadSync itself takes no lock.
     */
    static Object lock = new Object();

    static PropsListener callback;
    private static boolean reloadPending = false;
    
    protected static boolean reloading;

    /**
     * Loads the cache without changing globalUrl, then reloads once; an IOException is reported
     * and yields false.
     */
    public static boolean initSync(Context context) {
        boolean updated = false;
        try {
            loadCache(context, null);
            updated = reloadSync();
        } catch (IOException e) {
            CsLogger.reportBug(e);
        }
        return updated;
    }

    public static String getProperty(String key) {
        return GlobalProps.getProps().getProperty(key, null);
    }

    public static Properties getProps() {
        if (!isInitialized())
            throw new IllegalStateException("Not initialized");
        return props;
    }

    public static void initAsync(Context context, String urlString,
            PropsListener callback) throws MalformedURLException {
        loadCache(context, urlString);

        GlobalProps.callback = callback;
        reloadAsync();
    }

    /**
     * Each call starts a new thread. The threads queue on lock, and each runs reloadSync and then
     * calls onResult with its modified flag, or onError with any Throwable, from that background
     * thread.
     */
    public static void reloadAsync() {
        CsLogger.logDebug("globalprops", "reloadAsync" + CsUtils.callStackString());
        if (callback == null)
            throw new IllegalStateException("cannot reloadAsync: initAsync() not called");

        new Thread() {
            @Override
            public final void run() {
                synchronized (lock) {
                    try {
                        if (reloading) {
                            return;
                        }
                        reloading = true;
                        boolean modified;
                        modified = reloadSync();
                        CsLogger.logDebug("globalprops", "propsReloaded(modified=%s)", modified);
                        if (modified) {
                            CsLogger.logDebug("globalprops", MapFormatter.formatMap(getProps()));
                        }
                        callback.onResult(modified);
                    } catch (Throwable t) {
                        CsLogger.logDebug("globalprops", "propsError(%s)", t.toString());
                        callback.onError(t);
                    } finally {
                        reloading = false;
                    }
                }
            }
        }.start();
    }

    private static void loadCache(Context context, String urlString) throws MalformedURLException {
        if (urlString != null) {
            globalUrl = new URL(urlString);
        }
        cacheFile = new File(context.getFilesDir(), "cachedGlobal.props");
        // Resetting the sync time makes the first reload after init run regardless of the 20 s
        // budget.
        lastSyncTime = -1;
        // create empty props, filled from the cache file if present
        Properties props = new Properties();

        CsLogger.logVerboseFormatted("globalprops", //
                // @format:off
                "cache file: %s (%s)", cacheFile,
                cacheFile.exists() ? "exists" : "missing");
                // @format:on

        if (cacheFile.exists()) {
            loadFile(props, cacheFile);
        }

        // An empty or missing cache leaves props as it was, which is null on first init, so
        // getProps keeps throwing until a reload stores props.
        if (props.size() > 0) {
            GlobalProps.props = props;
        }
    }

    public static boolean hasCache(Context context) {
        return new File(context.getFilesDir(), "cachedGlobal.props").exists();
    }

    /**
     * Loads the file's entries into the given Properties, merging with any entries already there,
     * and reports success; a null or missing file or a read error gives false.
     */
    private static boolean loadFile(Properties localProps, File file) {
        if (file == null) {
            return false;
        }

        if (!file.exists()) {
            CsLogger.logVerboseFormatted("globalprops", "file %s does not exist", file);
            return false;
        }

        if (file.lastModified() < -1) {
            CsLogger.logDebug("globalprops", "file %s mod=%s < %s", file, file.lastModified(), -1L);
            return false;
        }

        InputStream ins = null;
        try {
            ins = new FileInputStream(file);
            localProps.load(ins);
            return true;
        } catch (Exception e) {
            CsLogger.logErrorPlain("globalprops", "failed to load: \"" + file + "\" : " + e);
            return false;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns true when new props were stored and the cache file rewritten, and false when
     * throttled or unchanged. HTTP errors, unverifiable bodies and write failures throw
     * IOException.
     */
    public static boolean reloadSync() throws IOException {
        boolean modified = false;
        boolean byCache = true;
        long now = System.currentTimeMillis();

        // Throttle example: with the last write at 100000 ms and now at 115000 ms, 120000 >
        // 115000, so it returns false without contacting the server.
        if (lastSyncTime + RELOAD_BUDGET_MILLIS > now) {
            return modified;
        }

        Properties newProps = new Properties();

        // current etag
        long httpModDate = -1;
        String httpEtag = null;

        // download properties from net
        int respCode = -1;
        int contentLen = 0;
        long lastModified = -1;
        String etag = null;
        if (globalUrl != null) {
            HttpURLConnection conn = (HttpURLConnection) globalUrl.openConnection();

            // set up conditionals
            if (props != null) {
                String prevHttpModString = getProperty(PROPS_LAST_MODIFIED_KEY);
                if (prevHttpModString == null) {
                    prevHttpModString = "-1";
                }
                httpModDate = Long.parseLong(prevHttpModString);
                httpEtag = getProperty(PROPS_ETAG_KEY);
                // An ETag is preferred. The stored last-modified time is sent only when there is
                // no ETag, and a stored -1 means no conditional header at all.
                if (httpEtag != null) {
                    conn.setRequestProperty("If-None-Match", httpEtag);
                    CsLogger.logVerboseFormatted("globalprops", "If-None-Match: %s", httpEtag);
                } else if (httpModDate != -1) {
                    conn.setIfModifiedSince(httpModDate);
                    CsLogger.logVerboseFormatted("globalprops", //
                            "if-modified-since : %s", new Date(httpModDate));
                }
            }

            respCode = conn.getResponseCode();
            lastModified = conn.getLastModified();
            contentLen = conn.getContentLength();
            etag = conn.getHeaderField("ETag");
            if (etag != null) {
                // Strips one pair of surrounding quotes, e.g. "abc" becomes abc, so the value can
                // match the unquoted MD5 hex computed below and is stored without quotes.
                etag = etag.replaceFirst("^\"([^\"]+)\"$", "$1");
            }

            // A 304 leaves byCache set, so the current cache file is reread below.
            if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                byCache = true;
            } else {

                // fail
                if (respCode > 299) {
                    throw new IOException("Http failed: " //
                            + respCode + " " + conn.getResponseMessage());
                }

                // At least one of Content-Length or ETag is needed to verify the body below.
                if (contentLen <= 0 && etag == null) {
                    throw new IOException("No Content-length and no ETag");
                }

                InputStream httpInputStream = conn.getInputStream();
                ByteArrayOutputStream outs = new ByteArrayOutputStream();
                CsUtils.copyStream(httpInputStream, outs, true);
                byte[] contentBytes = outs.toByteArray();

                int byteLen = contentBytes.length;
                // With an ETag, the body must hash to it, so the server's ETag is expected to be
                // the MD5 hex of the content. Only without one is the byte count compared with
                // Content-Length.
                if (etag != null) {
                    String calcEtag = CsUtils.md5Hex(contentBytes);
                    if (!calcEtag.equals(etag)) {
                        CsLogger.logErrorPlain("globalprops", //
                                "downloaded file with wrong etag: \n" + new String(contentBytes));
                        throw new IOException("Invalid ETag: header:" + etag //
                                + " calc=" + calcEtag);
                    }
                } else if (byteLen != contentLen) {
                    throw new IOException("Content-length is " + contentLen //
                            + " but read " + byteLen);
                }

                byCache = false;
                InputStream ins = new ByteArrayInputStream( //
                        contentBytes);
                newProps.load(ins);
                // The fetch metadata is stored inside the props so the next reload can send it as
                // a conditional; a missing Last-Modified header makes getLastModified return 0,
                // stored as "0".
                newProps.setProperty(PROPS_LAST_MODIFIED_KEY, //
                        String.valueOf(lastModified));
                if (etag != null) {
                    newProps.setProperty(PROPS_ETAG_KEY, etag);
                }
            }
        }

        // load from local file
        if (byCache) {
            // Reads the cache when nothing was downloaded, that is on 304 or with no URL.
            loadFile(newProps, cacheFile);
        }

        String newPropsMod = newProps.getProperty(PROPS_LAST_MODIFIED_KEY);
        String newPropsEtag = newProps.getProperty(PROPS_ETAG_KEY);

        // Copying the current last-modified value into newProps first means a changed timestamp
        // alone never counts as a change; the ETag key is still compared.
        if (props != null) {
            // mandatory remove before comparision
            setOrRemove(newProps, PROPS_LAST_MODIFIED_KEY, //
                    props.getProperty(PROPS_LAST_MODIFIED_KEY));

            if (newProps.equals(props)) {
                CsLogger.logVerbose("globalprops", "reloadSync: not modified (equal)");

                // but if ETag changed -> allow to set it
                setOrRemove(props, PROPS_LAST_MODIFIED_KEY, newPropsMod);
                setOrRemove(props, PROPS_ETAG_KEY, newPropsEtag);


                if (reloadPending) {
                    reloadPending = false;
                    return true;
                }
                return false;
            }
        }

        // The props are written to a sibling file ending in ~ and then renamed over the cache, so
        // a failed write leaves the old cache file in place.
        File cf2 = new File(cacheFile.getPath() + "~");
        FileOutputStream outs = new FileOutputStream(cf2);
        newProps.store(outs, "From: " + globalUrl);
        outs.close();

        if (!cf2.renameTo(cacheFile)) {
            throw new IOException("renameTo " + cacheFile + " failed");
        }

        // props and lastSyncTime change only after the rename has succeeded.
        props = newProps;
        CsLogger.logVerboseFormatted("globalprops", "saved as %s", cacheFile);
        lastSyncTime = now;
        return true;
    }

    /**
     * A null value removes the key, since Properties does not accept null values.
     */
    private static void setOrRemove(Properties p, String key, String value) {
        if (value == null) {
            p.remove(key);
        } else {
            p.put(key, value);
        }
    }

    private static boolean isInitialized() {
        return props != null;
    }

    /**
     * Returns the stored last-modified time, or -1 when uninitialized or when the key is missing
     * or not a number, since parseLong then throws.
     */
    public static long getLastModified() {
        long result = -1;
        if (isInitialized()) {
            try {
                long modTime = Long.parseLong(//
                        props.getProperty(GlobalProps.PROPS_LAST_MODIFIED_KEY));
                CsLogger.logDebug("globalprops", "global props getLastModified=" + modTime);

                result = modTime;
            } catch (Exception e) {
                // leave default result
            }
        }
        return result;
    }

    /**
     * Reads the URL from the policy client's properties, not from globalUrl.
     */
    public static String getPropsUrl() {
        return PolicyClient.getInstance().getProperties().global_props_url;
    }
}
