/*
 * Results of HttpUploader.upload: Ok for status 200, BadRequest for 400 or protocol errors, Retry
 * for any other status, and NoConnectivity for other I/O failures.
 */
package com.dorbeno.net;

public enum UploadResult {
	  Ok, 
	  NoConnectivity, 
	  BadRequest, 
	  Retry;
	  
	  private UploadResult() {} }
