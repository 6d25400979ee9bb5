package com.b.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Stand-in for an obfuscated library class: Universal Image Loader's DisplayImageOptions.Builder,
 * under the name the code calls.
 */
public final class e_2 {
    private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

    /** cacheInMemory(true). */
    public e_2 a() {
        builder.cacheInMemory(true);
        return this;
    }

    /** cacheOnDisk(true). */
    public e_2 b() {
        builder.cacheOnDisk(true);
        return this;
    }

    /** bitmapConfig(config). */
    public e_2 a(Bitmap.Config config) {
        builder.bitmapConfig(config);
        return this;
    }

    /** build(). */
    public d_2 c() {
        return new d_2(builder.build());
    }
}
