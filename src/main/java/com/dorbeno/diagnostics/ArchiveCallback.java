package com.dorbeno.diagnostics;

/**
 * Log archiver callback.
 */
public interface ArchiveCallback {

}
