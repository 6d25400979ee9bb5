/*
 * Holds one static, non-final request code whose value is 101.
 */
package com.dorbeno.api;

public final class RequestCodes {
    public static int REQUEST_CODE = 101;
}
