/*
 * Performs a blocking HTTP GET with Apache HttpClient and returns the response body as one string,
 * logging the request and every body line. A null cookie store is set on both the client and the
 * request context. Any failure, checked or not, escapes as the original Throwable through rethrow.
 */
package com.dorbeno.mgmt;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.dorbeno.util.CsLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

	public final class HttpFetcher{
		public static String fetch(String url) {
	  	  	String inputLine = "";
	  	  	
	  	  	try {
	  	  		
	  	  			DefaultHttpClient httpclient = new DefaultHttpClient();
	  	  			httpclient.setCookieStore(null);
	  	  	        HttpContext localContext = new BasicHttpContext();
	  	  	        localContext.setAttribute(ClientContext.COOKIE_STORE, null);
	  	  			HttpGet request = new HttpGet(url);
	  	            CsLogger.logVerbose("proto","GET >>\n" + "url = " + url + "\n");
	        		HttpResponse response = httpclient.execute(request,localContext);
	  					  					         
	    	         	CsLogger.logVerbose("proto","<<\n");
	   	  			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	    	         	StringBuffer sb = new StringBuffer();
	    	        	String l;
	    	        	// readLine drops line terminators, so a body of a, newline, b comes back
	    	        	// as ab.
	    	        	while ((l = in.readLine()) != null)
	    	        	{
	    	        		sb.append(l);
	    	        		CsLogger.logVerbose("proto",l);
	    	        	}
	    	        	
	    	            inputLine = sb.toString();
	    	                	    	    		 	 
	  	  		}
	  	  		catch (Throwable t)
	  	  		{	  	  	
	  	  			// T is inferred as RuntimeException, so no throws clause is needed; the erased
	  	  			// cast lets the original exception pass unchanged, and the outer throw only
	  	  			// satisfies the return path.
	  	  			throw HttpFetcher.<RuntimeException>rethrow(t);
	  	  		}
	  	  	 
	  	  	
		    return inputLine;
	  	  }

		// Rethrows the original exception unchanged without declaring it.
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
