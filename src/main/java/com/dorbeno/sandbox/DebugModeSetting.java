/*
 * Toggle for debug mode. It is on when the stored log_level preference is above zero; switching it
 * sets the log server level and stores the same value, 1 for on and 0 for off.
 */
package com.dorbeno.sandbox;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.logserver.LogServer;
import com.dorbeno.mgmt.StringIds2;

/**
 * Toggles debug logging.
 */
final class DebugModeSetting extends SettingToggle {

  final Settings settings;

  DebugModeSetting(final Settings owner) {
    super(owner);
    this.settings = owner;
  }

  @Override
  final boolean isEnabled() {
    // -1 marks a level that was never stored; it and 0 both read as disabled, and only positive
    // levels count as enabled.
    final int level = Prefs.getPrefs().getInt("log_level", -1);
    return level > 0;
  }

  @Override
  final String getEnabledKey() {
    return "set_debug_mode";
  }

  @Override
  final String getEnabledMessage() {
    return settings.getString(StringIds2.debugModeEnabledMessage);
  }

  @Override
  final String getDisabledMessage() {
    return settings.getString(StringIds2.debugModeDisabledMessage);
  }

  @Override
  final void setEnabled(final boolean enabled) {
    if (enabled) {
      // The log server is updated first and the preference afterwards, so isEnabled reports the
      // new state once this returns.
      LogServer.setLogLevel(settings.getApplicationContext(), 1);
      Prefs.getPrefs().putInt("log_level", 1);
    } else {
      LogServer.setLogLevel(settings.getApplicationContext(), 0);
      Prefs.getPrefs().putInt("log_level", 0);
    }
  }
}
