package com.dorbeno.net;

import android.widget.Toast;

import com.dorbeno.util.CsLogger;

public final class CsWebViewBridge {

private CSWebView webView;
	
	public CsWebViewBridge(CSWebView cs){
		this.webView = cs;
		CsLogger.logDebug("CSWebview.csapp", "created");
	}
	
	public final void log(String message){
		CsLogger.logDebug("CSWebview.csapp", "cslog: " + message);
	}
	
	public final void finish(){
		CsLogger.logDebug("CSWebview.csapp", "finish");
		this.webView.finish();
	}
	
	public final void systemExit(){
		CsLogger.logDebug("CSWebview.csapp", "systemExit");
		System.exit(1);	
	}
	
	public final void toast(String toastText){
		Toast.makeText(this.webView.getBaseContext(), toastText, Toast.LENGTH_SHORT).show();
	}
	
	public final void disableBackButton(boolean disable){
		CsLogger.logDebug("CSWebview.csapp", "disableBackButton(%s)", disable);
		this.webView.setLocked(disable);
	}


}
