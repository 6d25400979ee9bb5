/*
 * Performs plain GET requests and authenticated HTTPS file uploads with the Apache HttpClient,
 * logging each request and every response line under the proto tag. httpGet builds a fresh client
 * per call with no cookie store and rethrows any failure unchecked. upload reuses one shared
 * client and turns the outcome into an UploadResult for the caller.
 */
package com.dorbeno.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import com.dorbeno.util.CsLogger;

public final class HttpUploader {
	/**
	 * Created once by getClient and reused by every upload, so the credentials and host from the
	 * first upload stay in effect for all later ones.
	 */
	private static DefaultHttpClient client;


	public static String httpGet(String url)
	{
	  DefaultHttpClient client = new DefaultHttpClient();
	  // Setting the cookie store to null on both the client and the context leaves the request
	  // without a cookie store.
	  client.setCookieStore(null);
	  HttpContext localContext = new BasicHttpContext();
	  localContext.setAttribute("http.cookie-store", null);

	  HttpGet get = new HttpGet(url);
	  CsLogger.logVerbose("proto", "GET >>\nurl = " + url + "\n");
	  HttpResponse response;

	  try
	  {
	    response = client.execute(get, localContext);

	    CsLogger.logVerbose("proto", "<<\n");
	    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    StringBuffer sb = new StringBuffer();
	    String line;
	    // Lines are joined without their line breaks; for example, a body of "a\nb" comes back as
	    // "ab".
	    for (;;) {
	      line = reader.readLine();
	      if (line == null) {
	        break;
	      }
	      sb.append(line);
	      CsLogger.logVerbose("proto", line);
	    }
	    return sb.toString();
	  } catch (Throwable e) {
	    // sneakyThrow rethrows the original throwable, checked or not; the throw keyword only
	    // satisfies the compiler, because the call itself always throws.
	    throw sneakyThrow(e);
	  }
	}

	public static UploadResult upload(String login, String password, String host, String mimeType, File file)
	{
	  HttpHost target = HttpHost.create("https://" + host);
	  CsLogger.logVerbose("proto", ">>");
	  CsLogger.logVerbose("proto", "target = " + target + " type = " + mimeType);
	  DefaultHttpClient client = getClient(login, password, target);
	  HttpPost post = new HttpPost("https://" + host + "/upload");
	  post.setHeader("Content-Type", "application/json");
	  CsLogger.logVerbose("proto", "post request = " + post.getURI());

	  // The whole file is sent as the request body.
	  post.setEntity(new FileEntity(file, "text/plain"));
	  try
	  {
	    CsLogger.logVerbose("proto", "performing request");
	    HttpResponse response = client.execute(target, post);
	    CsLogger.logVerbose("proto", "<<\n");
	    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    StringBuffer sb = new StringBuffer();
	    String line;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line);
	      CsLogger.logVerbose("proto", line);
	    }
	    CsLogger.logVerbose("proto", "responed = " + sb + " with code = " + response.getStatusLine().getStatusCode());
	    // Only 200 counts as success and only 400 as a bad request; any other status, e.g. 500 or
	    // 503, maps to Retry.
	    switch (response.getStatusLine().getStatusCode())
	    {
	    case 200:
	      return UploadResult.Ok;
	    case 400:
	      return UploadResult.BadRequest;
	    default:
	      return UploadResult.Retry;
	    }
	  }
	  catch (UnsupportedEncodingException e) {
	    CsLogger.logVerboseWithThrowable("proto", "err UnsupportedEncodingException " + e.getMessage(), e);
	    e.printStackTrace();
	    return UploadResult.BadRequest;
	  } catch (ClientProtocolException e) {
	    CsLogger.logVerboseWithThrowable("proto", "err ClientProtocolException " + e.getMessage(), e);
	    e.printStackTrace();
	    return UploadResult.BadRequest;
	  }
	  catch (IOException e) {
	    CsLogger.logVerboseWithThrowable("proto", "err IOException " + e.getMessage(), e);
	    e.printStackTrace();
	  }
	  return UploadResult.NoConnectivity;
	}

	/**
	 * synchronized so that concurrent first uploads create a single client; the credentials are
	 * scoped to the target's host name and port.
	 */
	private static synchronized DefaultHttpClient getClient(String login, String password, HttpHost host)
	{
	  if (client != null) {
	    return client;
	  }
	  CredentialsProvider provider = new BasicCredentialsProvider();
	  UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(login, password);
	  provider.setCredentials(new AuthScope(host.getHostName(), host.getPort()), credentials);
	  client = new DefaultHttpClient();
	  client.setCredentialsProvider(provider);
	  return client;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
	  // T is inferred as RuntimeException at the call site, so the unchecked cast needs no throws
	  // clause.
	  throw (T) thrown;
	}
}
