/*
 * Registers an uploader with FileUploadClient. When the client asks it to upload, it first
 * requests an upload, then writes an archive request file named remote + ".info" in the upload
 * directory, e.g. "logs1.info". The autoupload argument is passed on as the list-only flag.
 */
package com.dorbeno.diagnostics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorbeno.util.FileUploadClient;
import com.dorbeno.util.FileUploader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

/*
 Gather logs.
 */
public final class LogCollector {
  @SuppressLint("SimpleDateFormat")
	static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss");

  /**
   * This will write a log bundle archive file in the upload directory.
   */
  public static void collect(final Context context) {
      FileUploadClient.init(context, new FileUploader() {
          @Override
          public final void uploadFiles(List filenames, boolean autoupload, String remote) throws IOException {
              FileUploadClient.requestUpload(context);

              File uploadFile = new File(FileUploadClient.getUploadDir(), remote + ".info");
              LogArchiver.createArchive(filenames, autoupload, remote, uploadFile);
          }
      });
  }

}
