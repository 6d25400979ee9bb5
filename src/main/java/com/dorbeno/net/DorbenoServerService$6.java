/*
 * Wipes the management data on any message: the service's files directory and the sibling cache
 * and shared_prefs directories are deleted, the management UI is told to close, and the backend is
 * notified with space_wiped.
 */
package com.dorbeno.net;

import android.util.Log;

import dorbeno.api.ui.CloseManagementUI;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.ipc.MsgListener;
import com.dorbeno.util.CsLogger;

import java.io.File;

final class DorbenoServerService$6 implements MsgListener
{
	DorbenoServerService$6(DorbenoServerService paramDorbenoServerService)
	{
		this.service = paramDorbenoServerService;
	}

	@Override
	public final void onMessage(Msg paramMsg)
	{
		CsLogger.logDebug("csnet", "WipeManagement", new Object[0]);
		DorbenoServerService.deleteRecursively(this.service.getFilesDir());
		// cache and shared_prefs are resolved against the parent of the files directory, which is
		// the app's data directory.
		DorbenoServerService.deleteRecursively(new File(this.service.getFilesDir().getParentFile(), "cache"));
		DorbenoServerService.deleteRecursively(new File(this.service.getFilesDir().getParentFile(), "shared_prefs"));
		MsgHandler.send(this.service.getApplicationContext(), new CloseManagementUI());
		// A failure to notify the backend is only logged; the local wipe has already taken place
		// by then.
		try
		{
			this.service.commands.space_wiped();
			return;
		}
		catch (Exception e) { Log.e("csnet", "Failed sending space_wiped message", e); }
	}

	final DorbenoServerService service;
}
