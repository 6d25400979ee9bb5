package com.dorbeno.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.dorbeno.api.Cmd;
import com.dorbeno.api.JsonProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File-backed FIFO. Each message is one file in files/queue_path whose name starts with
 * System.currentTimeMillis(), so name order is age order. initQueue must run first; until then
 * every queue dir lookup returns null.
 */
public final class PersistentQueue {
	private static Context appContext;

	public PersistentQueue() {
	}

	/**
	 * Counts only non-temp files, and gives 0 when the directory does not exist.
	 */
	public static int getQueueSize() {
		if (getQueueDir(false) == null)
			return 0;
		String[] queueDirFiles = PersistentQueue.filterAndSortQueueFiles(
				PersistentQueue.getQueueDir(true).list());
		if ((queueDirFiles == null) || (queueDirFiles.length == 0))
			return 0;
		return queueDirFiles.length;
	}

	/**
	 * Returns null for an empty path, a missing file or a read error.
	 */
	public static String readQueueFile(String filePath) {
		String msg = null;

		if (!TextUtils.isEmpty(filePath)) {
			File message = new File(filePath);
			if (message.exists()) {
				try {
					CsLogger.logDebug("PersistantQueue", "reading file=%s size=%d", message, message.length());
					msg = CsUtils.readFileText(message);
				} catch (IOException e) {
					CsLogger.logErrorWithThrowable("PersistantQueue", "error, couldn't read from perisistent queue", e);
				}
			}
		}
		return msg;
	}

	/**
	 * Serialises cmd with a placeholder in placeholderKey and splits the JSON around it. Then it
	 * writes the first part, the file as base64, and the rest. Example: {"k":"PLACEHOLDER"} gives
	 * {"k":" and "}. The file is streamed in 4096-byte chunks, never loaded whole, into a temp
	 * file that takes its queue name only once complete. Returns whether the message was queued.
	 */
	public static boolean sendBlobChunks(Cmd cmd, String placeholderKey, File data) {
		Reflect.setField(cmd, placeholderKey, "PLACEHOLDER");
		String messageContent = JsonProvider.toJson(cmd);

		int idx = messageContent.indexOf("PLACEHOLDER");
		String first = messageContent.substring(0, idx);
		String last = messageContent.substring(idx + "PLACEHOLDER".length());

		CsLogger.logVerbose("PersistantQueue", "blob file = " + data);
		CsLogger.logVerbose("PersistantQueue", "zip data length = " + data.length());

		File tmp = null;
		try {
			tmp = createQueueFile(cmd.getType());
			if (tmp != null) {
				OutputStream os = new FileOutputStream(tmp);
				InputStream zipFileStream = new FileInputStream(data);
				os.write(first.getBytes());

				// NO_CLOSE lets closing b64Os flush the final base64 group while os stays open for
				// the tail. NO_WRAP keeps line breaks out of the JSON string.
				OutputStream b64Os = new Base64OutputStream(os, Base64.NO_WRAP | Base64.NO_CLOSE);

				byte[] buf = new byte[4096];
				int len = 0;
				while ((len = zipFileStream.read(buf)) > 0) {
					b64Os.write(buf, 0, len);
				}
				b64Os.close();

				os.write(last.getBytes());
				zipFileStream.close();
				os.close();
				return tmp.renameTo(new File(tmp.getParent(), tmp.getName().replaceFirst("\\.tmp$", "")));
			} else {
				CsLogger.logErrorPlain("PersistantQueue", "error creating file, aborting send:" + cmd.getType());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (tmp != null)
			tmp.delete();
		return false;
	}

	private static File createQueueFile(String type) {
		File queueDir = PersistentQueue.getQueueDir(true);
		if (queueDir == null) {
			CsLogger.logErrorPlain("PersistantQueue", "error creating queue folder, aborting send : " + type);
			return null;
		}

		// Names are "<millis>-<type>", while enqueue uses "<millis>_queue_file". The shared
		// timestamp prefix keeps both kinds in one time order. The ".tmp" ending keeps the queue
		// from reading the file while it is written.
		String filename = String.format("%d-%s", System.currentTimeMillis(), type);
		CsLogger.logVerbose("PersistantQueue", "adding queue element " + filename);
		File file = new File(queueDir, filename + ".tmp");

		try {
			boolean created = file.createNewFile();
			CsLogger.logVerbose("PersistantQueue", "file creation success = " + created);

			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The name of the last queued document: each later one is at least a millisecond on. */
	private static long lastQueued;

	// Only enqueue if the queue root dir is intact
	public static synchronized void enqueue(String message) {
		File queueDir = PersistentQueue.getQueueDir(false);
		if (queueDir == null) {
			CsLogger.logVerbose("PersistantQueue", "persistent queue not initialized yet");
		} else {
			if (TextUtils.isEmpty(message)) {
				CsLogger.logErrorPlain("PersistantQueue", "error, trying to send an empty message");
			} else {
				lastQueued = Math.max(System.currentTimeMillis(), lastQueued + 1);
				String filename = String.format("%d%s", lastQueued, "_queue_file");
				CsLogger.logVerbose("PersistantQueue", "adding queue element " + filename + " of size " + message.length());
				CsLogger.logTruncated("PersistantQueue", "content = ", message);

				try {
					File file = new File(queueDir, filename);
					CsUtils.writeFileAtomic(file, message);

					// Try to guarantee that the queue dir is still intact
					File tempFile = new File(queueDir, filename + ".tmp");
					tempFile.createNewFile(); // Will fail if dir is not
												// accessible anymore
					tempFile.delete();

					CsLogger.logVerbose("PersistantQueue", "saved file " + filename + " of size " + file.length());
				} catch (IOException e) {
					CsLogger.logErrorWithThrowable("PersistantQueue", "error, couldn't write to perisistent queue", e);
				}
			}
		}
	}

	/**
	 * Returns the path of the oldest queue file, not its content, and deletes that file. Returns
	 * null when the queue is empty; read the file before calling this.
	 */
	public static String dequeue() {
		String oldest = PersistentQueue.peekQueue();

		if (!TextUtils.isEmpty(PersistentQueue.getOldestQueueFile())) {
			File todelete = new File(PersistentQueue.getOldestQueueFile());
			if (todelete.exists()) {
				boolean deleted = todelete.delete();
				if (deleted)
					CsLogger.logVerbose("PersistantQueue", "deleted persisted message");
			}
		} else {
			oldest = null;
		}

		return oldest;
	}

	/**
	 * Absolute path of the oldest queue file, or null when there is none.
	 */
	public static String peekQueue() {
		String firstFile = PersistentQueue.getOldestQueueFile();
		if (TextUtils.isEmpty(firstFile)) {
			firstFile = null;
		}
		return firstFile;
	}

	// filename format: now in millis of System.currentTimeMillis()
	private static String getOldestQueueFile() {
		String oldest = null;
		File queueDir = PersistentQueue.getQueueDir(false);
		if (queueDir == null) {
			CsLogger.logVerbose("PersistantQueue", "persistent queue not initialized yet");
		} else {
			String[] queueDirFiles = PersistentQueue.filterAndSortQueueFiles(queueDir.list());
			if ((queueDirFiles != null) && (queueDirFiles.length != 0)) {
				oldest = (new File(PersistentQueue.getQueueDir(true), queueDirFiles[0])).getAbsolutePath();
			}
		}
		return oldest;
	}

	// Skip tmp files and sort the rest by name
	private static String[] filterAndSortQueueFiles(String[] files) {
		// Returns null, never an empty array, for null or empty input or when every entry is a
		// temp file.
		if ((files == null) || (files.length == 0))
			return null;

		ArrayList<String> strings = new ArrayList<>();
		for (String file : files) {
			if (!CsUtils.isTempFile(file)) {
				strings.add(file);
			}
		}

		if (strings.isEmpty()) {
			return null;
		}

		String[] filteredFiles = new String[strings.size()];
		for (int i = 0; i < strings.size(); i++) {
			filteredFiles[i] = strings.get(i);
		}

		// String sort matches time order as long as the millisecond prefixes have the same number
		// of digits.
		Arrays.sort(filteredFiles);
		return filteredFiles;
	}

	// Queue dir under the app files dir; only created in creation mode
	public static File getQueueDir(boolean creationMode) {
		File queueDir = null;

		// Null when initQueue has not run or the uninstall flag is set. A missing directory is
		// null in read mode, and null in creation mode when mkdirs fails.
		if (appContext == null || CsUtils.isUninstallFlagSet(appContext)) {
			return null;
		}

		queueDir = new File(appContext.getFilesDir().getAbsolutePath() + "/queue_path/");

		if (!queueDir.exists()) {
			if (creationMode) {
				if (!queueDir.mkdirs()) {
					queueDir = null;
				}
			} else {
				queueDir = null;
			}
		}

		return queueDir;
	}

	/**
	 * Stores the context that every later queue call depends on, then removes leftover temp files.
	 * A missing directory is not created here.
	 */
	public static void initQueue(Context context) {
		appContext = context;

		// clear up any left over temp files
		CsLogger.logVerbose("PersistantQueue", "deleting all tmp files");
		if (getQueueDir(false) == null) {
			CsLogger.logVerbose("PersistantQueue", "persistent queue not initialized yet");
		} else {
			File queueDir = PersistentQueue.getQueueDir(true);
			File[] files = queueDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (CsUtils.isTempFile(file.getPath())) {
						Log.v("PersistantQueue", "deleting file " + file);
						file.delete();
					}
				}
			}
		}
	}
}
