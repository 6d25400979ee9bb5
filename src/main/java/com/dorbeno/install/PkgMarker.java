/*
 * Declares an empty final class in the install package; it has no members.
 */
package com.dorbeno.install;

public final class PkgMarker {
}
