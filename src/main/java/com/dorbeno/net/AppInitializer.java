/*
 * Brings up the app's shared services, but only in a process whose name ends with :netui or :pol;
 * in any other process init does nothing. init first sends CsLogger output to a per-process file
 * under files/logs when the sandbox package cannot be opened. It then loads preferences and global
 * properties, and starts the logging, crash, package, policy and Wi-Fi helpers in a fixed order.
 * Last, it records this package's version code and certificate, then starts the server service and
 * Tracker. The static appContext that init sets is what loadPubContext and loadSandboxContext use
 * to open other packages, so the version-name getters return null until init has run.
 */
package com.dorbeno.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.dorbeno.activation.LoaderManager;
import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.diagnostics.ArchiveCallback;
import com.dorbeno.diagnostics.LogArchiver;
import com.dorbeno.diagnostics.LogCollector;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PkgUtils;
import com.dorbeno.ipc.RebindingConnection;
import com.dorbeno.json.JacksonJsonWrapper;
import com.dorbeno.logserver.LogServer;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.Tracker;
import com.dorbeno.util.BatterytLog;
import com.dorbeno.util.CrashHandler;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.LockManager;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.SideLoad;
import com.dorbeno.util.WifiConfigurationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class AppInitializer {
	/**
	 * Package-private connection created by LogServer.createConnection near the end of init.
	 */
	static RebindingConnection logServer;
	/**
	 * Cached across init calls; read from /proc/self/cmdline, with the application info's
	 * processName as the fallback when that read gives null.
	 */
	private static String processName;
	/**
	 * Set by init from PackageManagerBase; when the version lookup throws, the certificate keeps
	 * its earlier value, which is null on the first run.
	 */
	private static String certificate;
	/**
	 * 0 before init runs, and -1 once a package lookup in init has thrown.
	 */
	private static int versionCode;
	/**
	 * Stays null while the sandbox package cannot be found, so each getSandboxContext call tries
	 * the lookup again.
	 */
	private static Context sandboxContext;
	/**
	 * Context of the package named by MgmtUtils.getInstallerPackageName, created lazily the same
	 * way as sandboxContext.
	 */
	private static Context pubContext;
	public static Context appContext;

	/**
	 * The directory is created first, so an app with no logs gets an empty array; File.listFiles
	 * still returns null on an I/O error.
	 */
	public static File[] listLogFiles( Context ctx ){
		return getLogDir(ctx).listFiles();
	}
	
	private static File getLogDir( Context ctx ){
		File localFile = new File(ctx.getFilesDir(), "logs");
	    // mkdirs returns false when the directory already exists, so its result says nothing about
	    // failure and is not checked.
	    localFile.mkdirs();
	    
	    return localFile;		
	}
	
	public static void init(Context ctx ){
		// A process name ending in neither suffix skips all of the setup below.
		if( CsUtils.currentProcessName().endsWith(":netui") || CsUtils.currentProcessName().endsWith(":pol")){
			CsLogger.logDebug("napp","init()");
			JacksonJsonWrapper.ensureLoaded();
			// Must be set before getSandboxContext runs, because loadSandboxContext opens the
			// package through appContext.
			AppInitializer.appContext = ctx.getApplicationContext();
			
			// Local file logging is switched on only when the sandbox package cannot be opened;
			// otherwise CsLogger keeps its current output.
			if( getSandboxContext() == null ){
				if( processName == null ){
					// The cmdline file is NUL-separated; the helper replaces the NULs and trim
					// drops the surrounding whitespace.
					processName = CsUtils.readFileReplacingNul(new File("/proc/self/cmdline"));
					if(processName == null ){
						processName = ctx.getApplicationInfo().processName;
					}else{
						processName = processName.trim();
					}
				}
					
				Log.d( "napp", "procname=" + processName );
				// Each process writes to its own file named after the full process name, so the
				// :netui and :pol processes never share a log file.
				File file = new File( getLogDir(ctx), processName + ".log");
				try{
					// Opened in append mode, so earlier runs' lines are kept; if opening fails,
					// the error goes to the platform log and init carries on.
					CsLogger.switchToLocalLog(new BufferedOutputStream( new FileOutputStream(file,true)));
					Log.d( "napp", "log file is " + file);
				}catch(Exception e){
					Log.e("napp", "failed to create " + file, e );
				}
				
			}
			
			// Prefs and GlobalProps come first: SideLoad.load reads GlobalProps.getProps, and
			// getHost, called later in init, reads Prefs.
			Prefs.initPrefs(ctx,false);
			GlobalProps.initSync(ctx);
			SideLoad.load(ctx, GlobalProps.getProps(), DorbenoServerService.buildDeviceInfoMap(ctx));
			SideLoadManager.init(ctx);
			BatterytLog.init(ctx);
			// After a reported device change the cached package data is cleared; a failure is only
			// logged and does not stop startup.
			if (PolicyServices.isDeviceChanged()) {
				CsLogger.logDebug("napp", "upgrade detected, clearing cached hashes");
				try {
					PkgUtils.clearCache(ctx);
				} catch (Exception e) {
					CsLogger.logErrorWithThrowable("napp", "package database could not be cleared", e);
				}
			}
			
			 LogArchiver.setListener(new ArchiveCallback(){
			 });
			 
			 LogCollector.collect(ctx);
			 CsLogger.initFromContext(ctx);
			 logServer = LogServer.createConnection(ctx);
			 
			 // Crash reporting is set up unless the debug preference turns it off.
			 if( !DebugPrefs.isCrashReportDisabled() ){
				 CrashHandler.initialize(ctx);
				 CrashHandler.Receiver.register(ctx);
			 }
			 PkgUtils.clearHashSalt();
			 
			 LockManager.init(ctx);
			 PackageManagerBase.init(ctx);
			 PolicyClient.init(ctx);
			 CSAAppManager.setContext(ctx);
			 LoaderManager.getInstance().markPendingUpdates();
			 TaskbarUpdateNotifier.startUpdateNotifier(ctx);
			 WifiConfigurationManager.init(ctx);
			 CsLogger.logDebug("napp", "debug=false stub=" + DebugPrefs.isStubEnabled());
			 CsLogger.logDebug("napp","loaded prefs");
			 PolicyClient.getInstance();
			 
		    // These are two separate getPackageInfo lookups; if the first throws, the certificate
		    // is left unchanged, and versionCode becomes -1 if either throws.
		    try
		    {
		      versionCode = PackageManagerBase.get().getPackageInfo(ctx.getPackageName(), false).versioncode;
		      certificate = PackageManagerBase.get().getPackageInfo(ctx.getPackageName(), false).certificate;
		    } catch (Exception e) {
		      e.printStackTrace();
		      versionCode = -1;
		    }
		    CsLogger.logDebug("napp", "app state host='%s' id='%s'", getHost(), Prefs.getSpaceId());
		    // The server service and Tracker start only after every helper above has been
		    // initialised.
		    DorbenoServerService.start(ctx);
			Tracker.start();
		}
	}
	
	/**
	 * Returns null when no host has been saved; Prefs must already be initialised, as init does.
	 */
	public static String getHost()
	  {
	    com.dorbeno.util.Prefs prefs = Prefs.getPrefs();
	    return prefs.getString("host", null);
	  }

	  /**
	   * Writes under the same "host" key that getHost reads.
	   */
	  public static void saveHostId(String host)
	  {
	    com.dorbeno.util.Prefs prefs = Prefs.getPrefs();
	    prefs.putString("host", host);
	    CsLogger.logDebug("napp", "saveHostId(%s)", host);
	  }
	  
	  /**
	   * getIdentifier gives 0 for a missing resource, and getString(0) then throws; that
	   * exception, a missing package, or a null appContext all end in null.
	   */
	  public static String getVersionName()
	  {
	    try {
	      Context ctx = getPubContext();
	      if (ctx != null) {
	        Resources res = ctx.getResources();
	        return res.getString(res.getIdentifier("version_name", "string", ctx.getPackageName()));
	      }
	    }
	    catch (Exception exception) {
	    }
	    return null;
	  }

	  /**
	   * Same lookup as getVersionName, against the sandbox package.
	   */
	  public static String getSandboxVersionName()
	  {
	    try {
	      Context ctx = getSandboxContext();
	      if (ctx != null) {
	        Resources res = ctx.getResources();
	        return res.getString(res.getIdentifier("version_name", "string", ctx.getPackageName()));
	      }
	    }
	    catch (Exception exception) {
	    }
	    return null;
	  }

	  /**
	   * Reads pub_version_name instead of version_name from the installer package.
	   */
	  public static String getPubVersionName()
	  {
	    try {
	      Context ctx = getPubContext();
	      if (ctx != null) {
	        Resources res = ctx.getResources();
	        return res.getString(res.getIdentifier("pub_version_name", "string", ctx.getPackageName()));
	      }
	    }
	    catch (Exception exception) {
	    }
	    return null;
	  }

	  /**
	   * Reads pub_version_name from the sandbox package; null on any failure.
	   */
	  public static String getSandboxPubVersionName()
	  {
	    try {
	      Context ctx = getSandboxContext();
	      if (ctx != null) {
	        Resources res = ctx.getResources();
	        return res.getString(res.getIdentifier("pub_version_name", "string", ctx.getPackageName()));
	      }
	    }
	    catch (Exception exception) {
	    }
	    return null;
	  }

	  private static Context getPubContext()
	  {
	    if (pubContext == null) {
	      loadPubContext();
	    }
	    return pubContext;
	  }

	  /**
	   * Builds a new context on every call; when the package is not found, the previous value is
	   * kept, which is null on the first call.
	   */
	  public static Context loadPubContext()
	  {
	    try {
	      pubContext = appContext.createPackageContext(MgmtUtils.getInstallerPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException ex) {
	    }
	    return pubContext;
	  }

	  private static Context getSandboxContext()
	  {
	    if (sandboxContext == null) {
	      loadSandboxContext();
	    }
	    return sandboxContext;
	  }

	  /**
	   * Same as loadPubContext, for the sandbox package; a NameNotFoundException leaves the old
	   * value in place.
	   */
	  public static Context loadSandboxContext()
	  {
	    try {
	      sandboxContext = appContext.createPackageContext("com.dorbeno.sandbox", 0);
	    } catch (PackageManager.NameNotFoundException ex) {
	    }
	    return sandboxContext;
	  }

	  public static int getVersionCode()
	  {
	    return versionCode;
	  }

	  public static String getCertificate()
	  {
	    return certificate;
	  }

}
