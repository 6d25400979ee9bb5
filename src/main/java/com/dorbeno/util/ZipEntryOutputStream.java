/*
 * Exposes one entry of a ZipOutputStream as a plain OutputStream. The constructor opens the entry,
 * writes pass straight through, and close ends only that entry while leaving the zip open for
 * further entries.
 */
package com.dorbeno.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipEntryOutputStream extends OutputStream
{
  ZipOutputStream zipStream = null;

  public ZipEntryOutputStream(ZipOutputStream zip, String entryName) throws IOException
  {
    if (zip == null) throw new NullPointerException("zip is null");
    if (entryName == null) throw new NullPointerException("entry is null");
    this.zipStream = zip;
    this.zipStream.putNextEntry(new ZipEntry(entryName));
  }

  @Override
  public final void close()
    throws IOException
  {
    // A second close does nothing because the reference is cleared after the first.
    if (this.zipStream == null) return;
    this.zipStream.closeEntry();
    this.zipStream = null;
  }

  @Override
  public final void write(int b)
    throws IOException
  {
    this.zipStream.write(b);
  }

  @Override
  public final void write(byte[] data)
    throws IOException
  {
    this.zipStream.write(data);
  }

  @Override
  public final void write(byte[] data, int offset, int length)
    throws IOException
  {
    this.zipStream.write(data, offset, length);
  }
}
