/*
 * Starts the outbox sender whenever a file in the watched directory is closed after writing; the
 * event and path are ignored.
 */
package com.dorbeno.client;

import android.os.FileObserver;

import com.dorbeno.net.DorbenoServerService;

final class OutboxFileObserver extends FileObserver {

	OutboxFileObserver(final String dir) {
		super(dir, FileObserver.CLOSE_WRITE);
	}

	@Override
	public final void onEvent(final int event, final String path) {
		DorbenoServerService service = DorbenoServerService.getInstance();
		PersistedMessageSender.start2(service.getClient());
	}
}
