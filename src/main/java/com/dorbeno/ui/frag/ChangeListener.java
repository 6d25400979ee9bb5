/*
 * Callback a ConfigItem invokes after its setup has changed something, as WifiConfigItem does.
 */
package com.dorbeno.ui.frag;

public interface ChangeListener {
	void onChanged();
}
