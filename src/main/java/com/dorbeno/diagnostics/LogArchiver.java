/*
 * Builds an archive request and writes it to disk. createArchive joins the include paths with ":"
 * (e.g. ["a", "b"] gives "a:b"), fills an ArchiveRequest with the absolute output file, remote
 * name and list-only flag, then has it write itself before returning it. setListener stores a
 * callback in a static field, and logStep is a no-op called during the write.
 */
package com.dorbeno.diagnostics;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Log archive helper.
 */
public final class LogArchiver {
	static ArchiveCallback listener;
	public static boolean inProgress = false;

	/**
	 * Set log archiver listener.
	 */
	public static void setListener(final ArchiveCallback listener) {
		LogArchiver.listener = listener;
	}

	/**
	 * @return the archive request, already written to the given file.
	 */
	@SuppressWarnings("unused")
	public static ArchiveRequest createArchive(final List<String> fileIncludes, boolean ziplistonly, final String remotefile, final File file) throws IOException {
		StringBuilder includes = new StringBuilder();
		for (final String include : fileIncludes) {
			// No separator goes before the first path, and an empty include list yields an empty
			// string.
			if (includes.length() > 0) {
				// separator for files
				includes.append(":");
			}
			includes.append(include);
		}
		final ArchiveRequest request = new ArchiveRequest();
		request.outputFile = file.getAbsoluteFile();
        request.remotefile = remotefile;
        request.zipinclude = includes.toString();
        request.ziplistonly = ziplistonly;
		request.writeAtomically();
		return request;
	}

    // Does nothing.
    static void logStep() {
    }


}
