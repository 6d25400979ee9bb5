/*
 * One setup step: whether it applies and is done, its title and version, and how to launch it.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;

public interface ConfigItem {
	boolean isAvailable();
	boolean isConfigured();
	String getTitle();
	String getVersion();
	void launchSetup(Activity currentActivty);
	void setChangeListener(ChangeListener l);
}
