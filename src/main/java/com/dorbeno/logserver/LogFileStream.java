/*
 * Wraps a FileOutputStream that writes to the target path plus a temporary extension, so the final
 * file appears only once close renames it. Every write overload forwards to out and adds its byte
 * count to bytesWritten, which getBytesWritten reports. The temporary file gets mode 0755 when it
 * is created. close does not return the rename result, and a failed rename leaves the data under
 * the temporary name.
 */
package com.dorbeno.logserver;

import android.os.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a temporary file and renames it to the final file on close.
 */
final class LogFileStream extends OutputStream {
    private File tempFile;
    FileOutputStream out;
    private int bytesWritten;
    private File finalFile;

    final int getBytesWritten() {
        return bytesWritten;
    }

    public LogFileStream(File file, String tempExtension) throws FileNotFoundException {
        this.tempFile = new File(file.getPath() + tempExtension);
        this.finalFile = file;
        this.out = new FileOutputStream(this.tempFile);
        FileUtils.setPermissions(tempFile.getPath(), 0755, -1, -1); // rwxr-xr-x

        String message = "log: name=" + tempFile + " target=" + finalFile;
        LogServer.logServiceState();
    }

    public final File getFinalFile() {
        return finalFile;
    }

    public final File getTempFile() {
        return tempFile;
    }

    @Override
    public final void close() throws IOException {
        out.close();
        boolean success = tempFile.renameTo(finalFile);
        String message = "log: closed. renamed " + tempFile + " to " + finalFile + " success=" + success;
        LogServer.logServiceState();
    }

    @Override
    public final void write(byte[] buffer, int offset, int size) throws IOException {
        out.write(buffer, offset, size);
        // Counts the requested size; FileOutputStream either writes all of it or throws.
        bytesWritten += size;
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        out.write(buffer);
        // Counts the whole array, which is what FileOutputStream.write(byte[]) writes.
        bytesWritten += buffer.length;
    }

    @Override
    public final void write(int oneByte) throws IOException {
        out.write(oneByte);
        bytesWritten += 1;
    }

    @Override
    public final void flush() throws IOException {
        out.flush();
    }
}
