/*
 * Contract for the uploader that FileUploadClient.uploadFiles forwards its arguments to.
 */
package com.dorbeno.util;

import java.io.IOException;
import java.util.List;

public interface FileUploader {
	/**
	 * upload the given files
	 */
	void uploadFiles(List files, boolean useMetadataFile, String serverPath) throws IOException;
}
