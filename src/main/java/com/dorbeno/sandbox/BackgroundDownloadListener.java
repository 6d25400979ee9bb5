/*
 * Receives image-loader completion for one background download and passes the bitmap, together
 * with the target file name and preference key stored at construction, to BackgroundLoader for
 * saving.
 */
package com.dorbeno.sandbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

final class BackgroundDownloadListener extends SimpleImageLoadingListener {
  @Override
  public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    // Only a successful load reaches here; failures and cancellations fall back to the empty
    // handlers of the superclass, so nothing is saved.
    BackgroundLoader.saveDownloadedBackground(context, imageUri, loadedImage, fileName, pref);
  }

  final Context context;

  final String fileName;
  final String pref;

  BackgroundDownloadListener(Context context, String fileName, String pref) {
    this.context = context;
    this.fileName = fileName;
    this.pref = pref;
  }
}
