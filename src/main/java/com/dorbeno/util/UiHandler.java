/*
 * Lazily creates one shared Handler, bound to the Looper of the thread that first calls
 * ensureHandler.
 */
package com.dorbeno.util;

import android.os.Handler;

public final class UiHandler
{
    private static Handler handler = null;

    public static void ensureHandler()
    {
        if (handler == null) {
            handler = new Handler();
        }
    }
}
