/*
 * Toggle for battery logging; its state is read from and written to BatterytLog's static flag.
 */
package com.dorbeno.sandbox;

import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.util.BatterytLog;

final class BatteryLogSetting extends SettingToggle {

  final Settings settings;

  BatteryLogSetting(Settings owner) {
    super(owner);
    this.settings = owner;
  }

  @Override
  boolean isEnabled() {
    return BatterytLog.isEnabled();
  }

  @Override
  String getEnabledKey() {
    // Preference key that applyState uses to find this setting's row.
    return "enable_battery_log";
  }

  @Override
  String getEnabledMessage() {
    return settings.getString(StringIds2.batteryLogEnabledMessage);
  }

  @Override
  String getDisabledMessage() {
    return settings.getString(StringIds2.batteryLogDisabledMessage);
  }

  @Override
  void setEnabled(boolean enabled) {
    BatterytLog.setEnabled(enabled);
  }
}
