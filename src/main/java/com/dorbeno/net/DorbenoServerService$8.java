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
		SandboxServiceStarted localSandboxServiceStarted = (SandboxServiceStarted) msg;
		Context localContext = this.service.getApplicationContext();

		if ((CsonlyUtils.isCsonlyProcess(localContext))
				&& (!CsonlyUtils.isSandboxCsonlyPresent(localContext))) {
			ToggleCsonly localToggleCsonly = new ToggleCsonly();
			localToggleCsonly.csonlyOn = true;
			MsgHandler.send(localContext, localToggleCsonly);
		}

		SideLoadManager.copyAppsToSandbox(this.service);

		BackendPersistentCommands.SandboxStarted localSandboxStarted = new BackendPersistentCommands.SandboxStarted();

		localSandboxStarted.sandbox_pid = localSandboxServiceStarted.sandbox_pid;
		localSandboxStarted.sandbox_version_string = AppInitializer.getSandboxVersionName();
		localSandboxStarted.sandbox_start_time = CsUtils.isoDateFormat
				.format(new Date());
		localSandboxStarted.system_start_time = CsUtils.isoDateFormat
				.format(new Date(System.currentTimeMillis()
						- SystemClock.uptimeMillis()));

		DorbenoServerService.getPersistentCommands().sandbox_started(
				localSandboxStarted);
	}
}
