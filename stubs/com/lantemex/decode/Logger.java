package com.lantemex.decode;

import com.nostra13.universalimageloader.utils.L;

/**
 * Stand-in for an obfuscated library class: Universal Image Loader's logger (L), under the name
 * the code calls.
 */
final class Logger {
    static void report(Throwable error) {
        L.e(error);
    }
}
