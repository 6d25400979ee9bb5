/*
 * Exposes a few methods to JavaScript running in a CSWebView; each call logs under one tag, then
 * either forwards to the wrapped view, shows a short toast, or ends the process.
 */
package com.dorbeno.net;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dorbeno.util.CsLogger;

public final class CsWebViewBridge {

private CSWebView webView;
	
	public CsWebViewBridge(CSWebView cs){
		this.webView = cs;
		CsLogger.logDebug("CSWebview.csapp", "created");
	}
	
	@JavascriptInterface
	public final void log(String message){
		CsLogger.logDebug("CSWebview.csapp", "cslog: " + message);
	}
	
	@JavascriptInterface
	public final void finish(){
		CsLogger.logDebug("CSWebview.csapp", "finish");
		this.webView.finish();
	}
	
	@JavascriptInterface
	public final void systemExit(){
		CsLogger.logDebug("CSWebview.csapp", "systemExit");
		// Ends the whole process with status 1, not just this web view.
		System.exit(1);	
	}
	
	@JavascriptInterface
	public final void toast(String toastText){
		Toast.makeText(this.webView.getBaseContext(), toastText, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public final void disableBackButton(boolean disable){
		CsLogger.logDebug("CSWebview.csapp", "disableBackButton(%s)", disable);
		this.webView.setLocked(disable);
	}


}
