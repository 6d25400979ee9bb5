package com.dorbeno.ui;

/**
 * Fragments that refresh themselves when PolicyAwareActivity gets a final policy.
 */
public interface ActionCallback {
    void onComplete();
}
