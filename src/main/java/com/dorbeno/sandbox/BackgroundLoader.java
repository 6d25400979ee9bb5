/*
 * Resolves the policy's portrait and landscape background URLs into drawables, using a PNG cached
 * in the app's files directory. When the URL differs from the one stored under the preference key,
 * an asynchronous download starts. The call still returns right away with whatever file is already
 * cached, or the themed default if that file does not exist. When the download finishes,
 * saveDownloadedBackground writes the file, records the URL and sends RefreshAppList so the UI
 * asks again and picks up the new image.
 */
package com.dorbeno.sandbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import dorbeno.api.ui.RefreshAppList;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mgmt.AttrIds;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads the background images set by the policy, caching them in the app's files directory.
 */
public final class BackgroundLoader {

  /**
   * @return The drawable for a portrait screen. Downloads image if necessary.
   */
  public static Drawable getPortraitDrawable(final Context context) {
    Drawable drawable;
    //noinspection CatchGenericClass
    try {
      final String url = PolicyClient.getInstance()
          .getDevicePolicy().properties.portrait_background;

      // A missing or empty policy URL always yields the themed default and never touches the
      // cache.
      if (TextUtils.isEmpty(url)) {
        drawable = UiUtils.getThemedDrawable(context, AttrIds.defaultBackground);
      } else {
        final com.dorbeno.util.Prefs prefs = Prefs.getPrefs();
        // The stored URL is written only after a download has been saved, so a failed download
        // leaves it unchanged and the next call starts the download again.
        if (!TextUtils.equals(url, prefs.getString("cached_background_url", null))) {
          cacheUrl(context, url, "back.png", "cached_background_url");
        }
        // Reads the current cached file, which can still be the previous background while the new
        // download is in progress.
        final File backFile = getBackgroundFile(context, "back.png");
        drawable = new BitmapDrawable(context.getResources(), backFile.getAbsolutePath());
        if (!backFile.exists()) {
          drawable = UiUtils.getThemedDrawable(context, AttrIds.defaultBackground);
        }
      }
    } catch (Exception e) {
      // Any failure, including a missing policy or properties object, is logged and replaced by
      // the themed default, so callers always receive a drawable.
      CsLogger.logErrorWithThrowable("BackgroundLoader", "failed downloading background", e);
      drawable = UiUtils.getThemedDrawable(context, AttrIds.defaultBackground);
    }
    return drawable;
  }

  /**
   * @return The drawable for a landscape screen. Downloads image if necessary.
   */
  public static Drawable getLandscapeDrawable(final Context context) {
    Drawable drawable;
    //noinspection CatchGenericClass
    try {
      final String url = PolicyClient.getInstance()
          .getDevicePolicy().properties.landscape_background;

      if (TextUtils.isEmpty(url)) {
        drawable = UiUtils.getThemedDrawable(context, AttrIds.defaultBackground);
      } else {
        final com.dorbeno.util.Prefs prefs = Prefs.getPrefs();
        if (!TextUtils.equals(url, prefs.getString("cached_background_landscape_url", null))) {
          cacheUrl(context, url, "landscape.png", "cached_background_landscape_url");
        }
        final File backFile = getBackgroundFile(context, "landscape.png");
        drawable = new BitmapDrawable(context.getResources(), backFile.getAbsolutePath());
        if (!backFile.exists()) {
          drawable = UiUtils.getThemedDrawable(context, AttrIds.defaultBackground);
        }
      }
    } catch (Exception e) {
      CsLogger.logErrorWithThrowable("BackgroundLoader", "failed downloading background", e);
      drawable = UiUtils.getThemedDrawable(context, AttrIds.defaultBackground);
    }
    return drawable;
  }

  /**
   * Static synchronized, so it shares the class lock with saveDownloadedBackground; the configured
   * loader instance fetches the URL in the background and reports to the listener.
   */
  private static synchronized void cacheUrl(final Context context,
                                            final String url,
                                            final String fileName,
                                            final String key) {
    CsLogger.logDebug("BackgroundLoader", "cacheUrl " + url);
    final ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
    ImageLoader.getInstance().init(config);
    ImageLoader.getInstance().loadImage(url, new BackgroundDownloadListener(context, fileName, key));
  }

  /**
   * To be called by the {@link BackgroundDownloadListener} when the
   * background is downloaded.
   * @param bitmap The bitmap that can be stored.
   */
  static synchronized void saveDownloadedBackground(final Context context,
                                                    String url,
                                                    final Bitmap bitmap,
                                                    final String fileName,
                                                    final String pref) {
    CsLogger.logDebug("BackgroundLoader", "handleDownloadFinished");
    //noinspection CatchGenericClass
    try {
      final FileOutputStream out = new FileOutputStream((getBackgroundFile(context, fileName)));
      // Writes the bitmap as PNG, which is lossless, so the quality value 85 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
      out.flush();
      out.close();
      // The URL is recorded only after the file has been written and closed, so the key never
      // points to a file that failed to save.
      Prefs.getPrefs().putString(pref, url);
      // Asks the app list to refresh so the new background is fetched again through the getters
      // above.
      MsgHandler.send(context, new RefreshAppList());
    } catch (Exception e) {
      CsLogger.logErrorWithThrowable("BackgroundLoader", "failed handling download", e);
    }
  }

  /**
   * Both backgrounds live directly in the app-private files directory under fixed names, so each
   * new download overwrites the previous one.
   */
  private static File getBackgroundFile(final Context context, final String fileName) {
    return new File(context.getFilesDir(), fileName);
  }
}
