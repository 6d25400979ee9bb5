package com.dorbeno.api.sandbox;

import com.dorbeno.api.Msg;

/**
 * Sent when the space device admin is unlocked.
 */
@SuppressWarnings("unused")
public class SpaceAdminUnlocked extends Msg {
}
