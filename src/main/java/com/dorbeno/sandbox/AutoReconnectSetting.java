/*
 * Toggle for automatic backend reconnection; its on/off state is stored in BackendConnection's
 * static flag, not in this object.
 */
package com.dorbeno.sandbox;

import com.dorbeno.client.BackendConnection;
import com.dorbeno.mgmt.StringIds2;

final class AutoReconnectSetting extends SettingToggle {

  final Settings settings;

  AutoReconnectSetting(Settings owner) {
    super(owner);
    this.settings = owner;
  }

  @Override
  boolean isEnabled() {
    return BackendConnection.isAutoReconnectEnabled();
  }

  @Override
  String getEnabledKey() {
    // Preference key that applyState uses to find the row whose summary and click listener it
    // updates.
    return "enable_autoreconnect";
  }

  @Override
  String getEnabledMessage() {
    return settings.getString(StringIds2.autoreconnectEnabledMessage);
  }

  @Override
  String getDisabledMessage() {
    return settings.getString(StringIds2.autoreconnectDisabledMessage);
  }

  @Override
  void setEnabled(boolean enabled) {
    BackendConnection.setAutoReconnectEnabled(enabled);
  }
}
