/*
 * Drives a step-by-step removal of managed packages. On first entry it wipes the workspace, loads
 * the managed-package commands into a queue and shows progress. Each confirm press runs the front
 * command, which for an uninstall opens the system uninstall screen. An AppInstallationUpdated
 * message naming the front package pops it, refreshes the screen and runs the next command, so the
 * queue advances by message rather than by activity result. Uninstalling the sandbox package
 * writes a marker file. When the fragment is created again with that marker present, it skips the
 * queue and uninstalls the sandbox if still present, otherwise this app itself.
 */
package com.dorbeno.ui.frag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dorbeno.api.app.DisableSandboxComponents;
import dorbeno.api.pkg.AppInstallationUpdated;
import dorbeno.api.ui.CloseInstallActivityWrapper;

import com.dorbeno.api.Msg;
import com.dorbeno.csui.logging.LoggingFragment;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.ipc.MsgRouter;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.install.InstallActivityWrapper;
import com.dorbeno.policy.InstallCommand;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import java.io.File;
import java.util.List;

public class UninstallFragment extends LoggingFragment {
	private static final String TAG = "UninstallFragment";
	/**
	 * Request code shared by every uninstall launch, so onActivityResult can recognise their
	 * results.
	 */
	private static final int INSTALL_REQUEST = 444;

	/**
	 * Raw list of InstallCommand. Index 0 is the command being shown, and entries are removed only
	 * from the front, by skip or by a matching install-updated message.
	 */
	List pendingCommands; // list of install commands to process
	/**
	 * Size of the managed-package list at creation, used as the fixed denominator of the progress
	 * display.
	 */
	private int totalCount; // total number of commands
	/**
	 * Set by refreshScreen to the head of pendingCommands; null until the first refresh.
	 */
	InstallCommand currentCommand; // current command being processed

	private TextView progressText; // current count of installation
	private ProgressBar progressBar; // progress bar for installation
	private Button confirmButton, skipButton;

	private MsgRouter messageChannel;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View layout = inflater.inflate(LayoutIds2.uninstallFragment, container, false);

		// a marker file means the uninstall was already started: remove the sandbox, else this app
		File markerFile = uninstallMarkerFile(getActivity());
		// The getPackageInfo probe throws NameNotFoundException once the sandbox package is gone,
		// which switches the uninstall target to this app's own package.
		if (markerFile.exists()) {
			try {
				getActivity().getPackageManager().getPackageInfo("com.dorbeno.sandbox", 0);
				startActivityForResult(InstallActivityWrapper.uninstallIntent(getActivity(), "", "com.dorbeno.sandbox"),
						INSTALL_REQUEST);
			} catch (PackageManager.NameNotFoundException e) {
				startActivityForResult(InstallActivityWrapper.uninstallIntent(getActivity(), "",
						getActivity().getPackageName()), INSTALL_REQUEST);
			}
		} else {

			// The fields set in this branch stay null in the marker branch, where no listener,
			// progress view or message channel is created.
			pendingCommands = new PolicyServices(getActivity()).getManagedPackages();
			CsLogger.logVerbose(TAG, "about to uninstall: " + pendingCommands);

			// wipe workspace
			CsLogger.logVerbose(TAG, "wiping workspace");
			AppList.wipeAll(getActivity());

			int messageId = StringIds2.workspaceWipedMessage;
			Toast.makeText(getActivity(), getString(messageId), Toast.LENGTH_SHORT).show();

			progressText = (TextView) layout.findViewById(ViewIds.uninstallProgressText);
			progressBar = (ProgressBar) layout.findViewById(ViewIds.uninstallProgressBar);

			confirmButton = (Button) layout.findViewById(ViewIds.uninstallButton);
			skipButton = (Button) layout.findViewById(ViewIds.skipButton);

			confirmButton.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(final View v) {
					// A null command means refreshScreen has not yet picked one, so the head of
					// the queue is selected before running it.
					if (currentCommand == null) {
						CsLogger.logVerbose(TAG, "mToInstall is null, requerying");
						refreshScreen();
					}
					runCurrentCommand();
				}
			});

			skipButton.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(final View v) {
					// Skipping drops the head and moves to the next entry; refreshScreen finishes
					// the activity when the queue becomes empty.
					CsLogger.logVerbose(TAG, "skipping uninstall : " + pendingCommands.get(0));

					pendingCommands.remove(0);
					refreshScreen();
				}
			});

			// The total is fixed here, while later removals only shrink pendingCommands, so
			// progress climbs from 1 of N toward N of N.
			totalCount = new PolicyServices(getActivity().getApplicationContext()).getManagedPackages().size();
			refreshScreen();

			messageChannel = new MsgRouter(getActivity(), null);
			messageChannel.register(AppInstallationUpdated.class, new MsgListener() {
				@Override
				public final void onMessage(final Msg msg) {
					final AppInstallationUpdated appInstallationUpdated = (AppInstallationUpdated) msg;

					// only remove if still at the front of list
					if (!pendingCommands.isEmpty()
							&& appInstallationUpdated.package_name.equals(((InstallCommand) pendingCommands.get(0)).installPkg)) {
						CsLogger.logVerbose(TAG, "app removed : " + appInstallationUpdated.package_name);
						pendingCommands.remove(0);
						refreshScreen();
					}

					finishInstaller();
					runCurrentCommand();
				}
			});
		}
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// messageChannel exists only when no marker file was found at creation.
		if (messageChannel != null) {
			messageChannel.stopAll();
		}
	}

	final void runCurrentCommand() {
		CsLogger.logVerbose(TAG, "installing " + currentCommand);

		// Returns without any action when no command has been selected.
		if (currentCommand == null) {
			CsLogger.logErrorPlain("UninstallFragment", "error, empty install command");
			return;
		}

		// Non-uninstall operations only close the installer screen and do not advance the queue.
		switch (currentCommand.op) {
		case RUN:
		case INSTALL:
		case FILEINSTALL:
		case DIALOG:
		case WAIT:
			finishInstaller();
			break;
		case UNINSTALL:
			// Before the sandbox itself is removed, its components are disabled and the marker
			// file is written. markUninstall returns whether the marker already existed, so this
			// app's own components are disabled only on the first mark.
			if ("com.dorbeno.sandbox".equals(currentCommand.installPkg)) {
				Log.i("UninstallFragment", "Disabled sandbox");
				MsgHandler.send(getActivity(), new DisableSandboxComponents());
				if (!markUninstall()) {
					CsUtils.disableOwnComponents(getActivity());
				}
			}
			Intent i = InstallActivityWrapper.uninstallIntent(getActivity(), currentCommand.installTitle,
					currentCommand.installPkg);
			// If the package is already gone, nothing is launched. refreshScreen re-shows the same
			// head, which stays until a message or a skip removes it.
			if (isPackageInstalled(currentCommand.installPkg)) {
				startActivityForResult(i, INSTALL_REQUEST);
			} else { // just continue
				refreshScreen();
			}
			break;
		default:
			break;
		}
	}

	final void finishInstaller() {
		CsLogger.logVerbose(TAG, "sending finish installer message");
		MsgHandler.send(getActivity(), new CloseInstallActivityWrapper());
	}

	final void refreshScreen() {
		CsLogger.logVerbose(TAG, "refreshing screen with policy");

		if (pendingCommands.isEmpty()) {
			CsLogger.logVerbose(TAG, "finished uninstall");
			getActivity().finish();
		} else {
			currentCommand = (InstallCommand) pendingCommands.get(0);
			CsLogger.logVerbose(TAG, "next uninstall : " + currentCommand);

			// With N entries left this is N-1, the number still queued after the current one. For
			// example, a total of 5 with 5 left gives 5 - 4 = 1, so the screen reads 1 of 5.
			int nextUninstallCount = (pendingCommands != null && pendingCommands.size() <= 0) ? 0 : (pendingCommands
					.size() - 1);

			CsLogger.logVerbose(TAG, "next uninstall commands = " + nextUninstallCount + " initial = " + totalCount
					+ " current = " + nextUninstallCount);

			progressText.setText(String.format(getString(StringIds2.uninstallProgressFormat), totalCount - nextUninstallCount, totalCount));
			progressBar.setMax(totalCount);
			progressBar.setProgress(totalCount - nextUninstallCount);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		CsLogger.logDebug(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INSTALL_REQUEST) {
			CsLogger.logVerbose(TAG, "installation done " + data);
			switch (resultCode) {
			case Activity.RESULT_OK:
				// RESULT_OK re-runs the same head command, except for WAIT. Re-running an
				// UNINSTALL whose package is now gone only refreshes the screen.
				if (currentCommand != null && currentCommand.op != InstallCommand.InstallOp.WAIT) {
					runCurrentCommand(); // re-run this command
				}
				break;
			case Activity.RESULT_CANCELED:
				CsLogger.logVerbose(TAG, "canceled" + data);
				break;
			default:
				break;
			}
		}
	}

	private boolean markUninstall() {
		CsLogger.logInfo(TAG, "markUninstall");

		// Existence is read before createNewFile, so the return value reflects the state before
		// this call. Any failure to create the file becomes an unchecked exception.
		boolean wasAlreadyMarked = isUninstallMarked(getActivity());
		try {
			uninstallMarkerFile(getActivity()).createNewFile();
		} catch (Exception e) {
			throw new RuntimeException("markUninstall failed", e);
		}
		return wasAlreadyMarked;
	}

	/**
	 * True once the marker file exists in the app's private files directory.
	 */
	public static boolean isUninstallMarked(final Context context) {
		return uninstallMarkerFile(context).exists();
	}

	private static File uninstallMarkerFile(final Context context) {
		return new File(context.getFilesDir(), "uninstall");
	}

	/**
	 * Any exception from the lookup, not only NameNotFoundException, counts as not installed.
	 */
	private boolean isPackageInstalled(final String packagename) {
		try {
			getActivity().getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
