/*
 * Callback with one method, refresh, taking no arguments and returning nothing.
 */
package com.dorbeno.ui.widgets;

public interface AppsRefreshListener {
	void refresh();
}
