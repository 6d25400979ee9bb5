/*
 * Declares no fields or methods, only the implicit public constructor.
 */
package com.dorbeno.mgmt;

public final class EmptyHolder {
}
