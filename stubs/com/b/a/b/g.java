package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Stand-in for an obfuscated library class: Universal Image Loader's ImageLoaderConfiguration,
 * under the name the code calls.
 */
public final class g {
    final ImageLoaderConfiguration configuration;

    g(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /** ImageLoaderConfiguration.createDefault(context). */
    public static g a(Context context) {
        return new g(ImageLoaderConfiguration.createDefault(context));
    }
}
