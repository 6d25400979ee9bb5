/*
 * Selects how CsLogger matches tags against its allow and deny sets.
 */
package com.dorbeno.util;

public enum LogFilterMode { NONE, FILTER, UNFILTER, ALL; }
