package com.b.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Stand-in for an obfuscated library class: the image loader of Universal Image Loader
 * (ImageLoader), under the name the code calls. Hands every call on to the real library.
 */
public final class f {
    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    /** ImageLoader.init(configuration). */
    public void a(g configuration) {
        ImageLoader.getInstance().init(configuration.configuration);
    }

    /** ImageLoader.loadImage(uri, listener). */
    public void a(String uri, final com.b.a.b.a.d listener) {
        ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.a(imageUri, loadedImage);
            }
        });
    }

    /** ImageLoader.displayImage(uri, imageView). */
    public void a(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView);
    }
}
