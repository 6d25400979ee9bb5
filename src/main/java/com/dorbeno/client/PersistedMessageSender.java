/*
 * Sends queued outgoing messages, stored as files in a persistent queue, on a background thread.
 * startOutboxWatch installs one directory watcher on the queue folder, and each finished write
 * there calls start2. start2 starts a worker only when none is alive, a connection exists and is
 * connected, a session is active, and the workspace has not been wiped. The worker sends the head
 * of the queue and removes it only after a send succeeds, then continues until the queue is empty
 * or a send fails. Whatever is still queued then waits for the next trigger.
 */
package com.dorbeno.client;

import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.net.AppInitializer;
import com.dorbeno.net.HttpUploader;
import com.dorbeno.net.UploadResult;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.PersistentQueue;

import java.io.File;

public final class PersistedMessageSender extends Thread {
	private static PersistedMessageSender instance;
	private static FileObserver watcher;
	private BackendConnection connection;
	/**
	 * Delay before each retry, indexed by attempt: 2000, 4000, 8000, 16000, 32000 ms, for 62000 ms
	 * over five attempts.
	 */
	private static final long[] backoffMillis = { 2000, 4000, 8000, 16000, 32000 };
    private static final int backoffSteps = backoffMillis.length;
	
	public static synchronized void startOutboxWatch() {
		// Only the first call creates and starts the watcher; later calls do nothing.
		if (watcher == null) {
			watcher = new OutboxFileObserver(PersistentQueue.getQueueDir(true).getAbsolutePath());
			watcher.startWatching();
		}
	}

	public static synchronized void start2(BackendConnection connection) {
		// This method is synchronized and the instance is static, so while one worker is alive
		// another call returns here instead of starting a second worker.
		if ((instance != null) && (instance.isAlive())) {
			CsLogger.logVerbose("SenderThread", "Worker thread already working");
			return;
		} else if (connection == null) {
			CsLogger.logVerbose("SenderThread", "Worker thread aborting, null server");
			return;
		} else if (!connection.isConnected()) {
			CsLogger.logVerbose("SenderThread", "Worker thread aborting, server not connected");
			return;
		} else if (!connection.isSessionActive()) {
			CsLogger.logVerbose("SenderThread", "Worker thread aborting, not logged in");
			return;
		} else if (Prefs.isWorkspaceWiped()){
			Log.e("SenderThread", "Worker thread aborting, workspace is wiped");
			return;
		} else {
			instance = new PersistedMessageSender(connection);
			instance.start();
		}
	}

	private PersistedMessageSender(BackendConnection connection) {
		super("sender");
		this.connection = connection;
	}

	@Override
	public final void run() {
		CsLogger.logVerbose("SenderThread", "Worker thread started");
		String filePath = PersistentQueue.peekQueue();
		SystemClock.sleep(10);
		// The size is checked again on each pass, so files queued while the worker runs are also
		// sent.
		while (PersistentQueue.getQueueSize() != 0) {
			try {
				boolean success = false;
				boolean fallbackToWebsocket = false;
				// Files whose path contains "logs_sent" are first tried as an HTTP upload.
				if (filePath.contains("logs_sent")) {

					File fileForHttp =  new File(filePath);

					int retryCount = 0;
					//retry with back off in case of failed attempts
					while(retryCount < backoffSteps && !success && !fallbackToWebsocket) {
						CsLogger.logVerboseFormatted("SenderThread", "send over http: %s", fileForHttp);
						UploadResult res = HttpUploader.upload(Prefs.getSpaceId(),Prefs.getPassword(),AppInitializer.getHost(), "logs_sent", fileForHttp);
						CsLogger.logVerboseFormatted("SenderThread", "send over http res=%s: %s", res, fileForHttp);
						switch (res) {
							case Ok -> {
								// The file is removed and the next head is read. Setting success
								// skips the websocket branch below for this file.
								PersistentQueue.dequeue();
								filePath = PersistentQueue.peekQueue();
								CsLogger.logVerbose("SenderThread", "send successful, moving to next message");
								success = true;
							}
							case BadRequest -> {
								// Leaves the retry loop; the same file is then sent over the
								// connection below.
								fallbackToWebsocket = true;
								CsLogger.logVerbose("SenderThread", "bad request, folding back to websocket");
							}
							case NoConnectivity -> {
								CsLogger.logVerbose("SenderThread", "no connectivity, aborting retries");
								// This return ends the whole worker, not just the retries, and the
								// file stays at the head of the queue.
								return;
							}
							case Retry -> {
								if(retryCount>backoffMillis.length){
									CsLogger.logVerbose("SenderThread", "retry counter exceeded, folding back to websocket");
									fallbackToWebsocket = true;
								}else {
									CsLogger.logVerbose("SenderThread", String.format("retry counter = %d, sleeping for %d milli ", retryCount, backoffMillis[retryCount]));
									try {
										// After the fifth Retry the loop ends with success still
										// false, so the file goes to the websocket branch.
										Thread.sleep(backoffMillis[retryCount]);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
						retryCount++;
					}
				}

				// Reached for files that are not logs, and for log files whose upload gave
				// BadRequest or used up its attempts. Nothing has been dequeued yet, so peekQueue
				// still returns the same file as filePath.
				if (!success) {
					String message = PersistentQueue.readQueueFile(PersistentQueue.peekQueue());

					CsLogger.logVerbose("SenderThread", "sending " + PersistentQueue.peekQueue() + " file size = " + new File(PersistentQueue.peekQueue()).length() + " queue size = " + PersistentQueue.getQueueSize());
					// The message is dequeued only after sendRaw reports success. A false result
					// stops the worker and leaves the message at the head for the next run.
					if (this.connection.sendRaw(message)) {
						PersistentQueue.dequeue();
						filePath = PersistentQueue.peekQueue();
					} else {
						break;
					}
				}
			}
			catch (Throwable exception) {
				CsLogger.logErrorWithThrowable("SenderThread", "error reading persisted message" + filePath + " exception : ", exception);
				break;
			}
		}

		CsLogger.logVerbose("SenderThread", "Worker thread finished");
	}
}
