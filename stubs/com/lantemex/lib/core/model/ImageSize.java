package com.lantemex.lib.core.model;

/**
 * Stand-in for an obfuscated library class: Universal Image Loader's ImageSize, under the name
 * the code calls.
 */
public class ImageSize extends com.nostra13.universalimageloader.core.assist.ImageSize {
    public ImageSize(int width, int height) {
        super(width, height);
    }
}
