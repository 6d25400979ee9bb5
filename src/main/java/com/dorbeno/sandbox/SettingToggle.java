/*
 * Base class for a settings row with two states. The subclass supplies the current state, the
 * preference key, the two summary messages and how to change the state. applyState sets the
 * summary text and installs a click listener that moves to the other state and then calls
 * applyState again, so the row stays in step after each click.
 */
package com.dorbeno.sandbox;

/**
 * Wrap of a setting that can be enabled and disabled.
 */
abstract class SettingToggle {

  final Settings owner;

  SettingToggle(final Settings owner) {
    this.owner = owner;
  }

  public final void applyState() {
    if (isEnabled()) {
      // While enabled, the row shows the disabled message and a listener that turns the setting
      // off; the reverse holds while disabled.
      owner.setSummaryText(getEnabledKey(), getDisabledMessage());
      owner.setClickListener(getEnabledKey(), new DisableClickListener(this));
    } else {
      owner.setSummaryText(getEnabledKey(), getEnabledMessage());
      owner.setClickListener(getEnabledKey(), new EnableClickListener(this));
    }
  }

  abstract boolean isEnabled();

  abstract String getEnabledKey();

  abstract String getEnabledMessage();

  abstract String getDisabledMessage();

  abstract void setEnabled(boolean enabled);

}
