/*
 * Click handler that switches its toggle off and then redraws the row through applyState.
 */
package com.dorbeno.sandbox;

import android.preference.Preference;

final class DisableClickListener implements Preference.OnPreferenceClickListener {

  final SettingToggle toggle;

  DisableClickListener(final SettingToggle toggle) {
    this.toggle = toggle;
  }

  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    toggle.setEnabled(false);
    toggle.applyState();
    return true;
  }
}
