/*
 * Builds a checklist screen of device security checks and, on each resume, either moves
 * registration forward or lists the checks that fail. The forward path needs the policy status to
 * allow login and manual provisioning to be authorized. onCreateView picks the settings intent
 * actions for the OS level, listens for the admin-enabled message and binds the rows. onComplete
 * reads PolicyServices requirements and PolicyClient properties to set each row's visibility and
 * the warning banner. Tapping a row reaches onClick, which opens the matching settings screen,
 * device admin request or password prompt; any exception there shows a non-cancelable dialog that
 * finishes the activity.
 */
package com.dorbeno.ui.frag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorbeno.api.admin.DorbenoAdminEnabled;

import com.dorbeno.api.Msg;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.SecurityCheck;
import com.dorbeno.api.ViolationAction;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.RegistrationManager;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.pkg.errors.ErrorReporter;
import com.dorbeno.policy.DeviceAdminWrapper;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyRequirements;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.ActionCallback;
import com.dorbeno.ui.UninstallIntroActivity;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.EncryptionStatus;

/**
 *
 * Shows a set of checks, allows user to go to the relevant
 * Android settings to correct the error
 *
 */
public class ValidatePolicyFragment extends LoggingFragment implements View.OnClickListener, ActionCallback {

    private static final String TAG = "ValidatePolicyFragment";
    private TextView usbDebuggingText;
    private TextView processDebuggingText;
    private TextView encryptionText;
    private TextView unknownSourcesText;
    private TextView rootedText;
    private TextView marshmallowText;
    private TextView deviceAdminText;
    private TextView passcodeText;
    private TextView adminActivityText;
    private TextView artText;
    private TextView messageText;
    private TextView detailText;
    private RelativeLayout warningLayout;
    private Button uninstallButton;
    private MsgRouter ipcBus;
    /**
     * Intent action used by the process debugging, USB debugging and ART rows; set in onCreateView
     * according to the OS level.
     */
    private String developerSettingsAction;
    /**
     * Stays null on API 10 and lower, which makes the encryption row show a toast instead of
     * opening a settings screen.
     */
    private String securitySettingsAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // API 10 and lower send the developer rows to the application settings screen and leave
        // securitySettingsAction null; newer versions set both actions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            developerSettingsAction = android.provider.Settings.ACTION_APPLICATION_SETTINGS;
        } else {
            securitySettingsAction = android.provider.Settings.ACTION_SECURITY_SETTINGS;
            developerSettingsAction = android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
        }

        // Stops a router left over from an earlier view creation, so the admin-enabled listener is
        // not registered twice.
        if (ipcBus != null) {
            ipcBus.stopAll();
        }
        ipcBus = new MsgRouter(getActivity());
        // When device admin is enabled, the current password is checked against the device policy.
        // The user is prompted to set a new one only if it falls short, so granting admin leads
        // straight into the passcode step.
        ipcBus.register(DorbenoAdminEnabled.class, new MsgListener() {
            @Override
            public final void onMessage(Msg msg) {
                CsLogger.logDebug(TAG, "admin approved, check if need new passcode");
                if (!DeviceAdminWrapper.getInstance().isPasswordSufficient(PolicyClient.getInstance().getDevicePolicy())) {
                    CsLogger.logDebug(TAG, "need new passcode, prompting the user");
                    DeviceAdminWrapper.getInstance().requestPasswordSet(getActivity());
                }
            }
        });

        View view = inflater.inflate(LayoutIds2.av, container, false);
        usbDebuggingText = (TextView) view.findViewById(ViewIds.bF);
        processDebuggingText = (TextView) view.findViewById(ViewIds.bx);
        encryptionText = (TextView) view.findViewById(ViewIds.bs);
        unknownSourcesText = (TextView) view.findViewById(ViewIds.bw);
        rootedText = (TextView) view.findViewById(ViewIds.L);
        marshmallowText = (TextView) view.findViewById(ViewIds.K);
        deviceAdminText = (TextView) view.findViewById(ViewIds.J);
        passcodeText = (TextView) view.findViewById(ViewIds.ae);
        adminActivityText = (TextView) view.findViewById(ViewIds.aN);
        artText = (TextView) view.findViewById(ViewIds.o);
        messageText = (TextView) view.findViewById(ViewIds.I);
        warningLayout = (RelativeLayout) view.findViewById(ViewIds.H);
        detailText = (TextView) view.findViewById(ViewIds.cd);
        uninstallButton = (Button) view.findViewById(ViewIds.ce);
        // Opening the uninstall intro also finishes the host activity, so it is not left under the
        // uninstall flow.
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent uninstaller = new Intent(getActivity(), UninstallIntroActivity.class);
                getActivity().startActivity(uninstaller);
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // Running the checks on every resume re-evaluates the device after the user comes back
        // from a settings screen opened by onClick.
        super.onResume();
        // fire onComplete() on every resume
        onComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ipcBus is created in onCreateView, so stopping it here ends the admin-enabled listener
        // along with the fragment.
        if (ipcBus != null) {
            ipcBus.stopAll();
        }
    }

    /**
     * Also the ActionCallback entry point, so it can run outside onResume. A row is hidden when
     * props.getSetting reports its check as passing and shown when the check fails.
     */
    @Override
    public final void onComplete() {
        CsLogger.logDebug(TAG, "setWithPolicy");
        // The PolicyServices instance is discarded, so only its constructor's effect remains; it
        // runs before the static getDeviceRequirements read.
        new PolicyServices(getActivity().getApplicationContext());
        PolicyRequirements props = PolicyServices.getDeviceRequirements();
        // Authorized means the MDM proxy requires the manual flow or Prefs flags provisioning; the
        // same value also gates the unknown-sources and admin-activity rows below.
        boolean authorizedForManualProvisioning = MdmProxy.getInstance().isManualFlowRequired() || Prefs.isProvisioning();
        // Both conditions are needed to skip the checklist. For example, a policy that allows
        // login but has neither flag set still shows the screen, with the admin-activity row
        // visible.
        if (PolicyClient.getInstance().doesPolicyStatusAllowLogin() && authorizedForManualProvisioning) {
            CsLogger.logVerbose(TAG, "policy is valid, showing next screen");
            RegistrationManager.startNextScreen(getActivity());
        } else {
            CsLogger.logVerbose(TAG, "policy props = " + props);
            PolicyProperties organizationProps = PolicyClient.getInstance().getProperties();
            // USB debugging is listed only when its check fails and the organization's configured
            // action is not notify; with notify the row stays hidden.
            boolean isUsbDebuggingOn = !props.getSetting(SecurityCheck.usb_debugging) && !organizationProps.usb_debugging.equals(ViolationAction.notify.name());
            usbDebuggingText.setVisibility(isUsbDebuggingOn ? View.VISIBLE : View.GONE);

            processDebuggingText.setVisibility(
                props.getSetting(SecurityCheck.allow_process_debugging) ? View.GONE : View.VISIBLE);
            boolean unknownSourceBlocked = props.getSetting(SecurityCheck.allow_unknown_market_install);
            boolean artEnabled = props.getSetting(SecurityCheck.art_enabled);
            // Shown only while manual provisioning is authorized and the
            // allow_unknown_market_install check reads false.
            unknownSourcesText.setVisibility((authorizedForManualProvisioning && !unknownSourceBlocked) ? View.VISIBLE : View.GONE);
            deviceAdminText.setVisibility(props.getSetting(SecurityCheck.device_admin) ? View.GONE : View.VISIBLE);
            passcodeText.setVisibility(props.getSetting(SecurityCheck.full_device_passcode) ? View.GONE : View.VISIBLE);
            // The inverse of authorization: this row is shown exactly when neither the manual-flow
            // flag nor the provisioning flag is set.
            adminActivityText.setVisibility(authorizedForManualProvisioning ? View.GONE : View.VISIBLE);
            artText.setVisibility(artEnabled ? View.GONE : View.VISIBLE);
            // All rows share onClick, which tells them apart by view id; rootedText and
            // marshmallowText get no listener.
            usbDebuggingText.setOnClickListener(this);
            processDebuggingText.setOnClickListener(this);
            unknownSourcesText.setOnClickListener(this);
            encryptionText.setOnClickListener(this);
            deviceAdminText.setOnClickListener(this);
            passcodeText.setOnClickListener(this);
            adminActivityText.setOnClickListener(this);
            artText.setOnClickListener(this);

            // Root detection uses the same notify exemption as USB debugging.
            boolean isDeviceRooted = !props.getSetting(SecurityCheck.rooted_detection) && !organizationProps.rooted_detection.equals(ViolationAction.notify.name());
            // The rooted, marshmallow and encryption blocks can each show the banner and overwrite
            // messageText. When several apply, the last one wins: encryption over marshmallow over
            // rooted.
            if (isDeviceRooted) {
                ErrorReporter.reportError(getActivity(), TAG, "device is rooted against policy", 1305);
                rootedText.setVisibility(View.VISIBLE);

                warningLayout.setVisibility(View.VISIBLE);
                detailText.setVisibility(View.GONE);
                messageText.setText(StringIds2.au);
            } else {
                rootedText.setVisibility(View.GONE);
            }

            boolean marshmallowSupported = props.getSetting(SecurityCheck.marshmallow);
            // An unsupported OS version is the only case that reveals the uninstall button.
            if (!marshmallowSupported) {
                ErrorReporter.reportError(getActivity(), TAG, "Android M not supported", 1018);
                marshmallowText.setClickable(false);

                warningLayout.setVisibility(View.VISIBLE);
                detailText.setVisibility(View.GONE);
                messageText.setText(StringIds2.an);
                uninstallButton.setVisibility(View.VISIBLE);
            } else {
                marshmallowText.setVisibility(View.GONE);
            }

            // The banner appears for encryption only when the check fails and the device reports
            // NOT_SUPPORTED. A failing check on a device that can encrypt only shows the clickable
            // row.
            if (!props.getSetting(SecurityCheck.device_encryption)
                    && props.encryptionState == EncryptionStatus.NOT_SUPPORTED) {
                ErrorReporter.reportError(getActivity(), TAG, "device cannot be encrypted", 1304);
                encryptionText.setClickable(false);

                warningLayout.setVisibility(View.VISIBLE);
                detailText.setVisibility(View.GONE);
                messageText.setText(StringIds2.at);
            }
            // Row visibility is set outside the banner block, so it follows the check whatever the
            // encryptionState.
            encryptionText.setVisibility(
                props.getSetting(SecurityCheck.device_encryption) ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Matches the clicked view's id against the ids the rows were bound with in onCreateView, then
     * starts the settings screen or admin action that addresses that check.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == ViewIds.bs) {
                // securitySettingsAction is null on API 10 and lower, so there a centered, long
                // toast built from a custom layout takes the place of the settings screen.
                if (securitySettingsAction != null) {
                    startSettingsAction(securitySettingsAction);
                } else {
                    View view = getActivity().getLayoutInflater().inflate(LayoutIds2.F, (ViewGroup) getActivity().findViewById(ViewIds.av));
                    TextView text = ((TextView) view.findViewById(ViewIds.aw));
                    text.setText(getString(StringIds2.aO));
                    Toast toast = new Toast(getActivity());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                    toast.show();
                }
            } else if (v.getId() == ViewIds.bw) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    startSettingsAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                } else {
                    startSettingsAction(android.provider.Settings.ACTION_SECURITY_SETTINGS);
                }
            } else if (v.getId() == ViewIds.bx) {
                startSettingsAction(developerSettingsAction);
            } else if (v.getId() == ViewIds.bF) {
                startSettingsAction(developerSettingsAction);
            } else if (v.getId() == ViewIds.J) {
                DeviceAdminWrapper.getInstance().startAddDeviceAdmin(getActivity(), getString(StringIds2.M));
            } else if (v.getId() == ViewIds.ae) {
                DeviceAdminWrapper.getInstance().requestPasswordSet(getActivity());
            } else if (v.getId() == ViewIds.aN) {
                // The getInstance() result is unused; the admin activity is started through an
                // implicit intent action, not a class.
                MdmProxy.getInstance();
                Intent intent = new Intent();
                intent.setAction("com.dorbeno.mdm.START_ADMIN_ACTIVITY");
                getActivity().startActivity(intent);
            } else if (v.getId() == ViewIds.o) {
                startSettingsAction(developerSettingsAction);
            }
        } catch (Exception e) {
            // Any failure while launching, such as no activity handling the action, ends in this
            // non-cancelable dialog, whose only button finishes the activity.
            new AlertDialog.Builder(getActivity()).setTitle(StringIds2.by).setIcon(DrawableIds.j).setMessage(StringIds2.ch).setPositiveButton(StringIds2.v, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Starts an implicit intent for the given settings action; if no handler exists it throws, and
     * onClick turns that into the error dialog.
     */
    private void startSettingsAction(String action) {
        getActivity().startActivity(new Intent(action));
    }
}
