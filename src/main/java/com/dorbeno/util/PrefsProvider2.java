/*
 * Subclass that adds nothing, so it behaves exactly like PrefsProvider under its own class name.
 */
package com.dorbeno.util;

public class PrefsProvider2 extends PrefsProvider {}
