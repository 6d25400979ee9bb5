package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Stand-in for an obfuscated library class: Universal Image Loader's
 * ImageLoaderConfiguration.Builder, under the name the code calls.
 */
public final class h {
    private final ImageLoaderConfiguration.Builder builder;

    public h(Context context) {
        builder = new ImageLoaderConfiguration.Builder(context);
    }

    /** defaultDisplayImageOptions(options). */
    public h a(d_2 options) {
        builder.defaultDisplayImageOptions(options.options);
        return this;
    }

    /** build(). */
    public g a() {
        return new g(builder.build());
    }
}
