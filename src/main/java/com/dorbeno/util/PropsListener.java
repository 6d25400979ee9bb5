/*
 * Callback for GlobalProps.reloadAsync, called on the background reload thread with either whether
 * the props changed or the throwable that stopped the reload.
 */
package com.dorbeno.util;

public interface PropsListener {
    void onResult(boolean isModified);
    void onError(Throwable error);
}
