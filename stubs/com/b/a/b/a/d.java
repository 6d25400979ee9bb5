package com.b.a.b.a;

import android.graphics.Bitmap;

/**
 * Stand-in for an obfuscated library type: Universal Image Loader's image loading listener,
 * reduced to the completion call the code implements. com.b.a.b.f hands it on to the library.
 */
public interface d {
    /** onLoadingComplete(imageUri, view, loadedImage), without the view. */
    void a(String imageUri, Bitmap loadedImage);
}
