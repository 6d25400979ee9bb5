/*
 * Full-screen activity that shows a web URL or raw HTML from its starting intent in a
 * JavaScript-enabled WebView, with a bridge exposed to pages as csapp. onCreate wires the view and
 * a WebViewClient that logs events, handles host-lookup failures and acts on mobilespaces: links.
 * It also sets a WebChromeClient that turns JS alerts into native dialogs and drives the progress
 * bar. onStart chooses and loads the content each time the activity becomes visible. The locked
 * flag, changed through setLocked, decides whether back closes the activity.
 */
package com.dorbeno.net;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorbeno.build.VersionInfo;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.mgmt.DrawableIds;
import com.dorbeno.mgmt.LayoutIds2;
import com.dorbeno.mgmt.StringIds2;
import com.dorbeno.mgmt.ViewIds;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.LoggingActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled") //need javascript
public class CSWebView extends LoggingActivity {
	/**
	 * When true, SSL errors are passed to handler.proceed. It starts false and this class never
	 * assigns it.
	 */
	boolean ignoreSslErrors = false;
	WebView webView;
	/**
	 * When true, onBackPressed does nothing.
	 */
	private boolean locked;
	/**
	 * The bridge holds a reference to this activity. It is registered under the JavaScript name
	 * csapp at the end of onCreate.
	 */
	private CsWebViewBridge jsBridge = new CsWebViewBridge(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CsLogger.logDebug("CSWebView", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds2.webview_activity);
		// Forces the window to fill the screen, whatever size the theme would give it.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		webView = (WebView)findViewById(ViewIds.webview);
		// The user agent carries the build id so the server can tell this view and build apart.
		webView.getSettings().setUserAgentString("cswebview " + VersionInfo.buildId);
		webView.getSettings().setJavaScriptEnabled(true);

		final ProgressBar progressBar = (ProgressBar)findViewById(ViewIds.progress_bar);
		// Starts hidden; onProgressChanged shows it while a page is loading.
		progressBar.setVisibility(View.INVISIBLE);


		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				CsLogger.logDebug("CSWebView", "onFormResubmission: dontResent=" + dontResend + " resend=" + resend);
				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				CsLogger.logDebug("CSWebView", "onReceivedSslError: " + error + " handler=" + handler);

				if (ignoreSslErrors) {
					CsLogger.logDebug("CSWebView", "onReceivedSslError: IGNORED ssl error.");
					handler.proceed();
				}
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				CsLogger.logDebug("CSWebView", "onReceivedHttpAuthRequest: " + host + " realm=" + realm);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				CsLogger.logDebug("CSWebView", "pagefinished: " + url);
				super.onPageFinished(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				CsLogger.logDebug("CSWebView", "loadres: " + url);
				// Any resource with the mobilespaces: scheme closes the activity. Unlike
				// shouldOverrideUrlLoading, this path neither clears the space values nor sets a
				// result.
				if (url.startsWith("mobilespaces:")) {
					CSWebView.this.finish();
				} else
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				CsLogger.logDebug("CSWebView", "shouldOverrideUrlLoading: " + url);
				// Navigating to mobilespaces: clears the stored space id and key, reports
				// RESULT_OK to the caller and closes. Returning true stops the WebView loading it;
				// other URLs return false so the WebView loads them itself.
				if (url.startsWith("mobilespaces:")) {
					Prefs.setSpaceId(null);
					Prefs.setSpaceKey(null);
					setResult(RESULT_OK);
					CSWebView.this.finish();
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				CsLogger.logDebug("CSWebView", "pagestarted: " + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				CsLogger.logDebug("CSWebView", "receivederror: " + description);

				// Only ERROR_HOST_LOOKUP gets special handling; every other error is just logged
				// and passed to super.
				switch (errorCode) {
				case WebViewClient.ERROR_HOST_LOOKUP:
					// The dialog cannot be cancelled, so the Close button, which finishes the
					// activity, is the only way out.
					new AlertDialog.Builder(CSWebView.this)
					.setTitle(StringIds2.connection_error_title)
					.setIcon(DrawableIds.dialog_icon)
						.setMessage(StringIds2.host_not_reached_message)
					.setCancelable(false)
					.setPositiveButton(StringIds2.close_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i)
						{
							CSWebView.this.finish();
						}
					}).show();

					// A bundled asset page replaces the failed page behind the dialog.
					webView.loadUrl("file:///android_asset/host_not_reached_page.html");
					break;
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				CsLogger.logDebug("CSWebView", "jsalert: " + message);
				
				String title = "Mobile Spaces";
				// Example: "title=Warning\nLine1\nLine2" gives title "Warning" and message
				// "Line1\nLine2". The dot stops at the first newline, and [\s\S]* lets the body
				// span lines. matches() needs the whole string, so a message without a leading
				// title= keeps the default title.
				Matcher titleMatcher = Pattern.compile("(?:title=)(.*)\\n([\\s\\S]*)").matcher(message);
				if (titleMatcher.matches()) {
					title = titleMatcher.group(1);
					message = titleMatcher.group(2);
				}
				
				
				new AlertDialog.Builder(view.getContext())
				.setTitle(title)
				.setMessage(message)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						result.cancel();
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						result.confirm();
					}
				})
				.show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				CsLogger.logDebug("CSWebView", "jsprompt: " + message);
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}


			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				CsLogger.logDebug("CSWebView", "console: " + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				CsLogger.logDebug("CSWebView", "console: " + message);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				CsLogger.logDebug("CSWebView", "jsconfirm: " + message);
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				CsLogger.logDebug("CSWebView", "jsbeforeunload: " + message);
				return super.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onJsTimeout() {
				CsLogger.logDebug("CSWebView", "jstimeout");
				return super.onJsTimeout();
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden at exactly 100 and visible for any other value, including 0.
				if(newProgress == 100){
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}


		});

		webView.addJavascriptInterface(jsBridge, "csapp");
	}

	@Override
	protected void onResume() {
		super.onResume();
		CsLogger.logDebug("CSWebView", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		CsLogger.logDebug("CSWebView", "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CsLogger.logDebug("CSWebView", "onDestroy");
	}

	@Override
	protected void onStart() {
		CsLogger.logDebug("CSWebView", "onStart");

		super.onStart();


		// first try the body extra (raw HTML), then the data string
		String webUrl = null;
		if (getIntent() != null) {
			webUrl = getIntent().getStringExtra("body");
			if (webUrl == null)
				webUrl = getIntent().getDataString();

			if (webUrl == null && "dorbeno.intent.RESET".equals(getIntent().getAction())) {
				webUrl = PolicyClient.getInstance().getSettings().change_passcode_uri;
			}
		}

		if (webUrl != null) {
			if (webUrl.startsWith("http:") || webUrl.startsWith("https:")) { //its a url
				webView.loadUrl(webUrl);
			} else {
				webView.loadData(webUrl, "text/html", "UTF-8");
			}
		} else {
			// The fallback page's button calls csapp.finish() through the bridge, which shows
			// whether JavaScript calls reach the app.
			webView.loadData("<h1>No URL given</h1>the browser activity was started, but no URL and no 'data' was given<br>" +
					"Click the button to close the activity (and test that javascript call work)" +
					"<input type='button' value='click to close' onClick=csapp.finish() >" +
					"<hr>", "text/html", "UTF-8");
		}
		CsLogger.logDebug("CSWebView", "loaded: " + webUrl);
	}
	
	  @Override
	    public void onBackPressed() {
	    	CsLogger.logDebug("CSWebView", "onBackPressed, locked=%s", locked);
	        // When locked, back is swallowed completely and super is never called.
	        if(!locked){
	            finish();
	        }
	    }
	  
	  /**
	   * It is package-private, so only code in com.dorbeno.net can lock or unlock the back button.
	   */
	  final void setLocked(boolean locked) {
		  this.locked = locked;
	  }
}
