package com.dorbeno.sandbox;

import android.content.Context;
import android.graphics.Bitmap;

final class BackgroundDownloadListener implements com.b.a.b.a.d {
  @Override
  public final void a(String imageUri, Bitmap loadedImage) {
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
