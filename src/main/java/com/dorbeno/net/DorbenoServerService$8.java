/*
 * Handles the message the sandbox service sends when it starts. It may send ToggleCsonly, copies
 * sideloaded apps into the sandbox, then reports the sandbox's pid, version and start times
 * through the persistent command channel.
 */
package com.dorbeno.net;

import android.content.Context;
import android.os.SystemClock;

import dorbeno.api.loader.ToggleCsonly;
import dorbeno.api.sandbox.SandboxServiceStarted;

import com.dorbeno.activation.CsonlyUtils;
import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.util.CsUtils;

import java.util.Date;

final class DorbenoServerService$8 implements MsgListener {
	final DorbenoServerService service;
	
	DorbenoServerService$8(DorbenoServerService paramDorbenoServerService) {
		this.service = paramDorbenoServerService;
	}

	public final void onMessage(Msg msg) {
		// Any other message type makes this cast throw ClassCastException.
		SandboxServiceStarted sandboxServiceStarted = (SandboxServiceStarted) msg;
		Context localContext = this.service.getApplicationContext();

		// ToggleCsonly with csonlyOn set is sent only when CsonlyUtils reports a cs-only process
		// and the sandbox's cs-only part is absent.
		if ((CsonlyUtils.isCsonlyProcess(localContext))
				&& (!CsonlyUtils.isSandboxCsonlyPresent(localContext))) {
			ToggleCsonly toggleCsonly = new ToggleCsonly();
			toggleCsonly.csonlyOn = true;
			MsgHandler.send(localContext, toggleCsonly);
		}

		SideLoadManager.copyAppsToSandbox(this.service);

		BackendPersistentCommands.SandboxStarted sandboxStarted = new BackendPersistentCommands.SandboxStarted();

		sandboxStarted.sandbox_pid = sandboxServiceStarted.sandbox_pid;
		sandboxStarted.sandbox_version_string = AppInitializer.getSandboxVersionName();
		sandboxStarted.sandbox_start_time = CsUtils.isoDateFormat
				.format(new Date());
		// Boot time is derived as now minus uptime; for example, a clock at 10:00:00 with
		// 3,600,000 ms of uptime gives 09:00:00.
		sandboxStarted.system_start_time = CsUtils.isoDateFormat
				.format(new Date(System.currentTimeMillis()
						- SystemClock.uptimeMillis()));

		DorbenoServerService.getPersistentCommands().sandbox_started(
				sandboxStarted);
	}
}
