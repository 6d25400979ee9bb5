/*
 * Lists the provisioning work that is pending, one entry per category, each with a count and an
 * icon, before provisioning continues. onComplete asks the policy services and the MDM proxy for
 * the counts, then gives each entry its text, icons and counter. It runs once while the view is
 * built and again whenever it is invoked through ActionCallback. Continue runs a transaction-size
 * check with a 3000 argument, marks the intro as shown and starts the next registration screen.
 * Close finishes the activity without setting that flag.
 */
package com.dorbeno.ui.frag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.mgmt.AttrIds;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.ActionCallback;
import com.dorbeno.ui.widgets.InstallationsListEntryLayout;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.TransactionSizeChecker;
import com.dorbeno.util.UiUtils;

public class ProvisioningIntroFragment extends LoggingFragment implements ActionCallback {

  private Button continueButton;
  private Button closeButton;
  InstallationsListEntryLayout googlePlayEntry;
  InstallationsListEntryLayout mdmEntry;
  InstallationsListEntryLayout mobileSpacesEntry;
  InstallationsListEntryLayout appInstallsEntry;
  InstallationsListEntryLayout shortcutEntry;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout is inflated without attaching it to the container, so the lookups below search
    // the inflated layout.
    View rootView = inflater.inflate(LayoutIds2.fragment_provisioning_intro, container, false);

    // Five entries, each later filled with a label, an active and an inactive icon, and a count.
    googlePlayEntry = (InstallationsListEntryLayout) rootView.findViewById(ViewIds.google_play_entry);
    mdmEntry = (InstallationsListEntryLayout) rootView.findViewById(ViewIds.mdm_entry);
    mobileSpacesEntry = (InstallationsListEntryLayout) rootView.findViewById(ViewIds.mobile_spaces_entry);
    appInstallsEntry = (InstallationsListEntryLayout) rootView.findViewById(ViewIds.app_installs_entry);
    shortcutEntry = (InstallationsListEntryLayout) rootView.findViewById(ViewIds.shortcut_entry);

    continueButton = (Button) rootView.findViewById(ViewIds.continue_button);
    closeButton = (Button) rootView.findViewById(ViewIds.close_button);

    continueButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Continues only after this call returns: the flag is written and the next screen starts
        // after it.
        TransactionSizeChecker.runTestServiceAndWait(getActivity(), 3000);
        Prefs.getPrefs().putBoolean("pref_prov_intro_shown", true);
        RegistrationManager.startNextScreen(getActivity());
      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaves without writing the intro-shown flag.
        getActivity().finish();
      }
    });

    // Called before the view is returned, so the entries already hold counts when first shown.
    onComplete();
    return rootView;
  }

  @Override
  public final void onComplete() {
    PolicyServices policyServices = new PolicyServices(getActivity().getApplicationContext());
    int counterGoogle = policyServices.getGooglePlayPendingPolicies().size();
    // Negated: true when no sandbox command is pending. The mgmt flag below follows the same rule.
    boolean isSandboxInstalled = !policyServices.hasSandboxCommand();
    boolean isMgmtUpdated = !policyServices.hasMgmtCommand();
    boolean installMdm = MdmProxy.getInstance().isMdmSupportedNoCapability();
    // The MDM entry counts as at most 1: 1 when MDM is supported, otherwise 0.
    int counterMdmDevice = (installMdm) ? 1 : 0;

    int appInstalls = policyServices.countOffMarketCommands();
    int loaderP = policyServices.getLoaderPackages().size();
    int loaderN = policyServices.countUninstallCommands();

    // Adds one for each pending sandbox or mgmt command, so the count is 0 to 2; with both
    // commands pending, both flags are false and the count is 2.
    int counterMobileSpacesApps = 0;
    if (!isSandboxInstalled) {
      counterMobileSpacesApps++;
    }

    if (!isMgmtUpdated) {
      counterMobileSpacesApps++;
    }

    CsLogger.logVerbose("ProvisioningIntroFragment", String
        .format(
            "setting with values: googlePlayInstalls: %d, installMdm: %b, isSandboxInstaled %b, isMgmtUpdated: %b, mobileSpacesAppsCounter: %d appInstalls %d, shortcutInstalls %d, shortcutsUninstalls %d ",
            counterGoogle, installMdm, isSandboxInstalled, isMgmtUpdated, counterMobileSpacesApps,
            appInstalls, loaderP, loaderN));

    // set messages
    googlePlayEntry.setText(getString(StringIds2.intro_google_play_installs), counterGoogle);
    mdmEntry.setText(getString(StringIds2.intro_mdm_install), counterMdmDevice);
    mobileSpacesEntry.setText(getString(StringIds2.intro_mobile_spaces_apps), counterMobileSpacesApps);
    appInstallsEntry.setText(getString(StringIds2.intro_app_installs), appInstalls);
    // The shortcut entry shows the uninstall count in its text, icon choice and counter.
    shortcutEntry.setText(getString(StringIds2.intro_shortcut_uninstalls), loaderN);

    // set icons
    googlePlayEntry.setDrawable(DrawableIds.ic_google_play_active, DrawableIds.ic_google_play_inactive, counterGoogle);
    mdmEntry.setDrawable(DrawableIds.ic_mdm_active, DrawableIds.ic_mdm_inactive, counterMdmDevice);
    // The same themed drawable is passed as both the active and the inactive icon, so this entry's
    // icon is the same for any count.
    mobileSpacesEntry.setDrawable(UiUtils.getThemedDrawable(getActivity(), AttrIds.mobile_spaces_icon),
        UiUtils.getThemedDrawable(getActivity(), AttrIds.mobile_spaces_icon), counterMobileSpacesApps);
    appInstallsEntry.setDrawable(DrawableIds.ic_app_installs_active, DrawableIds.ic_app_installs_inactive, appInstalls);
    shortcutEntry.setDrawable(DrawableIds.ic_shortcut_active, DrawableIds.ic_shortcut_inactive, loaderN);
    // Each counter gets the same number that was passed with that entry's text and icons.
    googlePlayEntry.setCounter(counterGoogle);
    mdmEntry.setCounter(counterMdmDevice);
    mobileSpacesEntry.setCounter(counterMobileSpacesApps);
    appInstallsEntry.setCounter(appInstalls);
    shortcutEntry.setCounter(loaderN);
  }

  @Override
  public void onResume() {
    // Entries are not recomputed on resume; only onComplete refreshes them.
    super.onResume();
  }
}
