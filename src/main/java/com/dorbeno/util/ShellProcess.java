/*
 * Starts a command through ProcessBuilder and reads its standard output, while returning any
 * pending standard error first. Callers read with readLine or readChars, then call close to log
 * leftover error output and destroy the process.
 */
package com.dorbeno.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ShellProcess {
	private final Process process;
	private final String[] command;
	private BufferedReader stdout;

	ShellProcess(String[] command) throws IOException {
		Process newProcess = new ProcessBuilder(command).start();
		this.stdout = new BufferedReader(new InputStreamReader(newProcess.getInputStream()));
		this.command = command;
		this.process = newProcess;
	}

	public final void close() throws IOException {
		stdout.close();
		InputStream stream = process.getErrorStream();
		byte[] bytes = new byte[4096];
		int available = stream.available();
		// Takes at most 4096 bytes of whatever stderr already has ready, without blocking, and
		// logs them to CrashHandler.
		int read = available > 0 ? stream.read(bytes, 0, Math.min(available, bytes.length)) : 0;
		if (read > 0) {
			CrashHandler.logMessage(new String(bytes, 0, read));
		}
		process.destroy();
	}

	public final String readLine() throws IOException {
		String result;
		// Error bytes take priority: when any are ready, they come back as one "ERR: " line in
		// place of stdout; stdout's readLine returns null at end of stream.
		if(process.getErrorStream().available() > 0){
			byte[] b = new byte[process.getErrorStream().available()];
			process.getErrorStream().read(b); 
			result = "ERR: " + new String(b);
		} else {
			result = stdout.readLine();
		}
		
		return result;
	}

	public final int readChars(char[] buffer) throws IOException {
		return stdout.read(buffer);
	}
}
