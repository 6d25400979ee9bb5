/*
 * Names ViewPager's page-change callback interface without adding any members.
 */
package com.dorbeno.ui.widgets;

import android.support.v4.view.ViewPager.OnPageChangeListener;

public interface PageChangeListener extends OnPageChangeListener {
}
