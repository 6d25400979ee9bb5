/*
 * Click handler that switches its toggle on and then redraws the row through applyState.
 */
package com.dorbeno.sandbox;

import android.preference.Preference;

final class EnableClickListener implements Preference.OnPreferenceClickListener {
  final SettingToggle toggle;

  EnableClickListener(SettingToggle toggle) {
    this.toggle = toggle;
  }

  @Override
  public final boolean onPreferenceClick(final Preference preference) {
    toggle.setEnabled(true);
    toggle.applyState();
    return true;
  }
}
