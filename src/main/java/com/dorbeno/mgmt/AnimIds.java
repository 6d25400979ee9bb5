package com.dorbeno.mgmt;

/**
 * Ids of the app's animation resources, under the names the code uses.
 */
public final class AnimIds {
    public static final int anim_slide_in = R.anim.anim_slide_in;
    public static final int anim_slide_out = R.anim.anim_slide_out;
}
