/*
 * Final class that declares no fields, methods or constructors.
 */
package com.dorbeno.api;

public final class ErrorConstants {
}
