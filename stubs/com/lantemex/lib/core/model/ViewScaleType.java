package com.lantemex.lib.core.model;

/**
 * Stand-in for an obfuscated library enum: Universal Image Loader's ViewScaleType, under the
 * name the code calls.
 */
public enum ViewScaleType {
    FIT_INSIDE, CROP
}
