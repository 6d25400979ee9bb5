/*
 * Lists three prefs modes, NORMAL, READONLY and PROXY, which carry no data.
 */
package com.dorbeno.util;

enum PrefsMode {
    NORMAL,
    READONLY,
    PROXY;
}
