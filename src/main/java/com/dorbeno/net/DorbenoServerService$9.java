/*
 * Reacts to a failed-login message by sending an alert named after the device policy's
 * max_tries_action. When the message asks for it, it then wipes every app through AppList.
 */
package com.dorbeno.net;

import dorbeno.api.app.LoginAttemptFailed;

import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.sandbox.AppList;

final class DorbenoServerService$9 implements MsgListener {
	final DorbenoServerService service;
	
	DorbenoServerService$9(DorbenoServerService paramDorbenoServerService) {
		this.service = paramDorbenoServerService;
	}

	public final void onMessage(Msg msg) {
		LoginAttemptFailed loginAttemptFailed = (LoginAttemptFailed) msg;

		BackendPersistentCommands.Alert localAlert = new BackendPersistentCommands.Alert();
		String str = String.valueOf(PolicyClient.getInstance()
				.getDevicePolicy().properties.max_tries_action);

		// The action's text is appended to max_tries_, so each action value produces its own alert
		// type.
		localAlert.alert_type = ("max_tries_" + str);
		localAlert.message = ("login attempt failed, action performed: " + str);
		DorbenoServerService.getPersistentCommands().alert(localAlert);

		if (loginAttemptFailed.doWipe) {
			try {
				// The half-second pause falls between queuing the alert and wiping; an interrupt
				// only prints the trace, and the wipe still runs.
				Thread.sleep(500L);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}

			AppList.wipeAll(this.service.getApplicationContext());
		}
	}
}
