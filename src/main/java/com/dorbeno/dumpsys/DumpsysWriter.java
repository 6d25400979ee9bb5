/*
 * Builds a text report of installed packages, permissions, running tasks and services, accounts,
 * device admins, input methods, features and intent resolution, and writes it with extracted
 * manifests into a zip stream supplied by the caller. generate creates an instance and runs
 * generateDumpsys. That method clears a private working directory, writes a "timestamp" entry, and
 * calls collectPackages to load PackageInfo objects and declared permission names. createDumpsys
 * then writes the "dumpsys" entry section by section through a PrintStream over the zip stream.
 * Sections depend on state filled by earlier ones: dumpPackagesInfo adds requested permissions and
 * shared-uid data that dumpPermissions and the shared uid section print, and extractAllManifests
 * gathers the actions, MIME types and schemes that the three resolver sections query last. After
 * the report, the manifests on disk become zip entries, a directory listing is added, the zip
 * stream is closed and the working directory is deleted.
 */
package com.dorbeno.dumpsys;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.util.PrintWriterPrinter;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.dorbeno.build.VersionInfo;
import com.dorbeno.install.ManifestDumper;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class DumpsysWriter{
	/**
	 * Intent action names gathered from the dumped manifests in extractAllManifests, each resolved
	 * against activities, services and receivers in dumpActionsResolver; the set drops duplicates,
	 * so an action declared by many packages is queried once.
	 */
	private HashSet actions;
	/**
	 * MIME types gathered the same way in extractAllManifests and resolved in
	 * dumpMimetypesResolver.
	 */
	private HashSet mimeTypes;
	/**
	 * URI schemes gathered in extractAllManifests and resolved in dumpSchemaResolver.
	 */
	private HashSet schemes;
	/**
	 * Permission names: collectPackages adds declared ones and dumpPackageInfo adds requested
	 * ones, so dumpPermissions must run after both.
	 */
	private HashSet permissions;
	/**
	 * PackageInfo objects added by collectPackages in the order of the installed-package list;
	 * dumpPackagesInfo and extractAllManifests read them, so both see nothing if collectPackages
	 * has not run.
	 */
	private List packageInfos;
	/**
	 * Separator placed between key=value pairs on report lines; as a Character it concatenates
	 * into strings as ';'.
	 */
	private static final Character SEPARATOR = ';';
	/**
	 * Per-uid data filled by updateSharedUidInfo while packages are dumped and printed later in
	 * the SHARED UID section.
	 */
	private SharedUidInfo sharedUids;
	/**
	 * Wraps zipStream, so every section's text lands in whichever zip entry is currently open; set
	 * in generateDumpsys before any section runs.
	 */
	private PrintStream out;
	private ZipOutputStream zipStream;
	/**
	 * Private working directory under which manifests and extracted APK files are written; it is
	 * cleared before a run and again after the zip is closed.
	 */
	private File dumpDir;
	/**
	 * Section bit mask set by the constructor; extractAllManifests tests bit 0x1, and
	 * generateDumpsys turns the mask into names for the log.
	 */
	private int flags;
	private Context context;
	/**
	 * dumpDir/manifests, with one subdirectory per package for its dumped manifest; zipManifests
	 * stores it under the "manifests/" entry.
	 */
	private File manifestsDir;
	PackageManager packageManager;
	
	/** Generate dumpsys entries and extract apks (if allowed by the flags).
	 * @param context	Application context
	 * @param zipStream	Reference to ZipOutputStream so the dumpsys entries can be written to it
	 * @return always true
	 */
    public static boolean generate(Context context, ZipOutputStream zipStream){
    	// The result of generateDumpsys is discarded. The zip stream is closed by the time this
    	// returns, so the caller must not write further entries to it.
    	DumpsysWriter writer = new DumpsysWriter(context, zipStream);
    	writer.generateDumpsys();
    	return true;
    }
    
    /** Initially set to report everything! */
    private DumpsysWriter(Context context, ZipOutputStream zipStream){
    	// The sets and list start empty and are filled during the run: collectPackages first, then
    	// the sections in createDumpsys.
    	actions = new HashSet();
    	mimeTypes = new HashSet();
    	schemes = new HashSet();
    	permissions = new HashSet();
    	packageInfos = new ArrayList();
    	sharedUids = new SharedUidInfo();
    	this.context = context;
    	// flags is set to 0 here and then overwritten with 32767, which is 0x7FFF: the fifteen
    	// bits 0x1 through 0x4000, one per name listed in generateDumpsys.
    	flags = 0;
    	this.zipStream = zipStream;
    	packageManager = this.context.getPackageManager();
    	/* All the flag bits 0x1 .. 0x4000 */
    	flags = 32767;
    }
    
    /**
     * Asks for each package name from PackageManagerBase with activities, receivers, services,
     * providers, gids and permissions, so later sections read these from the stored PackageInfo
     * without querying again. Only permissions a package declares are added here; requested ones
     * are added later in dumpPackageInfo. A name the PackageManager cannot find raises
     * NameNotFoundException; it is logged and that package is absent from every later section.
     */
    private void collectPackages(){
    	CsLogger.logVerbose("CSDumpsys", "Enter initPackageManager: Iterate all packages and permissions");
    	PackageManagerBase pmb  = PackageManagerBase.get();
    	List<String> packageList = pmb.getInstalledPackages();
    	
    	for (String packageName : packageList){
    		CsLogger.logVerbose("CSDumpsys", "initPackageManager: Iterate package: " + packageName);
    		try {
    			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 
    																	PackageManager.GET_ACTIVITIES | 
    																	PackageManager.GET_RECEIVERS |
    																	PackageManager.GET_SERVICES |
    																	PackageManager.GET_PROVIDERS | 
    																	PackageManager.GET_GIDS |
    																	PackageManager.GET_PERMISSIONS);
    			CsLogger.logDebug("CSDumpsys", "initPackageManager: Succesfully called getPackageInfo");
    			packageInfos.add(packageInfo);
    			// The permissions array is null when the package declares none, hence the check
    			// before iterating.
    			if (packageInfo.permissions != null)  {
    				for (PermissionInfo permInfo : packageInfo.permissions) {
    					CsLogger.logDebug("CSDumpsys", "initPackageManager: Adding permisison: " + permInfo.name);
    					permissions.add(permInfo.name);
    				}
    			} else {
    				CsLogger.logDebug("CSDumpsys", "initPackageManager: No permisisons defined for this package");
    			}
    		} catch (PackageManager.NameNotFoundException e) {
    			CsLogger.logErrorPlain("CSDumpsys", "initPackageManager: fail to call getPackageInfo");
    			e.printStackTrace();
    		}
    	}
    	
    	CsLogger.logVerbose("CSDumpsys", "Exit initPackageManager");
    }

    
    
    /** 
     * Generate and write the dumpsys entry to the zip stream.
     * 
     */
    private boolean generateDumpsys() {
    	// res feeds only the closing log line and the return value, which generate does not use.
    	boolean res = true;
    	CsLogger.logVerbose("CSDumpsys", "Enter generateDumpsys");
    	StringBuilder sb = new StringBuilder();
    	sb.append("flags = ");
    	
    	// The field is copied to mask before the local StringBuilder named flags shadows it for
    	// the rest of the method. With the constructor's 0x7FFF, all fifteen names are listed.
    	int mask = flags;
    	
    	StringBuilder flags = new StringBuilder();
    	if ((mask & 0x1) != 0) { flags.append("EXTRACT_MANIFESTS, "); }
    	if ((mask & 0x2) != 0) { flags.append("PACKAGES_INFO, "); }
    	if ((mask & 0x4) != 0) { flags.append("PROVIDERS, "); }
    	if ((mask & 0x8) != 0) { flags.append("PERMISSIONS, "); }
    	if ((mask & 0x10) != 0) { flags.append("ACTIONS_RESOLVER, "); }
    	if ((mask & 0x20) != 0) { flags.append("MIME_TYPES_RESOLVER, "); }
    	if ((mask & 0x40) != 0) { flags.append("SCHEMA_RESOLVER, "); }
    	if ((mask & 0x80) != 0) { flags.append("SHARED_UID, "); }
    	if ((mask & 0x100) != 0) { flags.append("ACCOUNTS, "); }
    	if ((mask & 0x200) != 0) { flags.append("RUNNING_TASKS, "); }
    	if ((mask & 0x400) != 0) { flags.append("RUNNING_SERVICES, "); }
    	if ((mask & 0x800) != 0) { flags.append("ACTIVE_DEVICE_ADMIN, "); }
    	if ((mask & 0x1000) != 0) { flags.append("IMPUT_METHODS, "); }
    	if ((mask & 0x2000) != 0) { flags.append("AVAILABLE_FEATURES, "); }
    	if ((mask & 0x4000) != 0) { flags.append("SHARED_LIBRARY, "); }
    	
    	// Drops the final character, which is the space after the last name.
    	if (flags.length() > 0) {
    		flags.deleteCharAt(flags.length() - 1);
    	}
    	sb.append(flags.toString());
    	
    	CsLogger.logVerbose("CSDumpsys", sb.toString());
    	
    	try {
    			// getDir creates the directory if needed; mode 0 keeps it private to the app.
    			dumpDir = context.getDir("dumpsys.d",0);
    			manifestsDir = new File(dumpDir, "manifests");
    			
    			// Removes leftovers from an earlier run before anything is written; mkdirs below
    			// creates any missing parents, so the manifests directory is rebuilt even if
    			// dumpDir itself was removed.
    			deleteDumpsysDir();
    			
    			if (!manifestsDir.exists()) {
    				if (!manifestsDir.mkdirs()) {
    					CsLogger.logErrorPlain("CSDumpsys", "Fail to create manifest directory: " + manifestsDir);
    				} else {
    					CsLogger.logVerbose("CSDumpsys", "manifests directory was created succesfully: " + manifestsDir);
    				}
    			} else  {
    				CsLogger.logVerbose("CSDumpsys", "manifests directory already exist: " + manifestsDir);
    			}
    			
    			// Every section prints through out, so the order of putNextEntry and closeEntry
    			// calls decides which entry receives each piece of text.
    			out = new PrintStream(zipStream);
    			  			
        			CsLogger.logVerbose("CSDumpsys", "Calling createTimestamp");
        			// The timestamp entry is opened, written and closed before packages are
        			// collected, so it records the start of the run.
        			zipStream.putNextEntry(new ZipEntry("timestamp"));
        			dumpTimeStamp();
        			zipStream.closeEntry();
        			
        			/**
        			 * Initialize the packageInfos and permission set.
        			 * Note: This initialization is required for the extractManifests 
        			 */
        			collectPackages();
        			// The dumpsys entry is left open here; createDumpsys closes it itself before
        			// adding the manifest and listing entries.
        			zipStream.putNextEntry(new ZipEntry("dumpsys"));
        			CsLogger.logVerbose("CSDumpsys", "Calling createDumpsys");
        			createDumpsys();
    			
    	} catch (Exception e) {
    		res = false;
    		CsLogger.logErrorPlain("CSDumpsys", "Fail to write dumpsys entry to zip. Exception msg: " + e.getMessage());
    		
    		/* Also add the exception trace to the package */
        			try {
						// putNextEntry closes whatever entry the failure interrupted, so the stack
						// trace goes through out into its own "exception" entry.
						zipStream.putNextEntry(new ZipEntry("exception"));
						e.printStackTrace(out);
	        			zipStream.closeEntry();
					} catch (IOException e1) {
						CsLogger.logErrorPlain("CSDumpsys", "Fail to write exception to zip. Exception msg: " + e.getMessage());
						e1.printStackTrace();
					}
        			
    	} finally {
    		/* Important! You have to make sure that the ZipStream is closed! */
    		/* Important: Closing the stream will also close the underlying base stream */
    		try {
    			CsLogger.logErrorPlain("CSDumpsys", "Closing zip file stream");
				zipStream.close();
				// Deletion follows the close, so the files on disk have already been copied into
				// the zip.
				deleteDumpsysDir();
			} catch (IOException e) {
				res = false;
				CsLogger.logErrorPlain("CSDumpsys", "Fail to write dumpsys entry to zip. Exception msg: " + e.getMessage());
			}
    	}
    	
    	CsLogger.logErrorPlain("CSDumpsys", "Exit generateDumpsys return value= " + res);
    	return res;
    }
    
    /**
     * dumpDir must already be set by generateDumpsys. A delete failure is logged and not rethrown,
     * so the run goes on with whatever remains on disk.
     */
    private void deleteDumpsysDir() {
    	CsLogger.logVerbose("CSDumpsys", "deleteDumpsysDir");
		try {
			if (dumpDir.exists()) {
				CsUtils.deleteFileOrDir(dumpDir);
			}
		} catch (IOException e) {
			CsLogger.logErrorPlain("CSDumpsys", "Fail to delete dumpsys folder: " + e.getMessage());
			e.printStackTrace();
		}
    }
    
    /** Querying all content providers in the system */
    private void dumpProviders() {
    	// A null process name asks for providers in all processes, with uid and flags 0. Each
    	// provider gets one line of ';'-separated fields, and a null permission prints as "null".
    	CsLogger.logDebug("CSDumpsys", "Enter dumpProviders");
    	StringBuilder sb = new StringBuilder();
    	sb.append("Start Section -  DUMP PRODIVERS:\n");
    		List<ProviderInfo> pis = packageManager.queryContentProviders(null, 0, 0);
    		if(pis == null){
    		    sb.append("No providers\n");
    		}else{
    		    for(ProviderInfo pi : pis){
    		    	sb.append("  Provider: authority=" + pi.authority + SEPARATOR +
    		    				"packageName=" + pi.packageName + SEPARATOR +
    		    				"name=" + pi.name + SEPARATOR +
    		    				"processName=" + pi.processName + SEPARATOR +
    		    				"readPermission=" + pi.readPermission + SEPARATOR +
    		    				"writePermission=" + pi.writePermission + SEPARATOR +
    		    				"enabled=" + pi.enabled + "\n");
    		    }
    		} 
    		out.print(sb);
    		CsLogger.logDebug("CSDumpsys", "Exit dumpProviders");
   }
    
    
	/**
	 * Appends one line per shared library name the system reports, then prints the section once.
	 */
	private void dumpSystemSharedLibraryNames() {
		CsLogger.logDebug("CSDumpsys", "Enter dumpSystemSharedLibraryNames");
		
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  SYSTEM SHARED LIBRARY NAMES:\n");
		String[] libs = packageManager.getSystemSharedLibraryNames();
		
		for (int i = 0, size = libs.length; i < size; i++) {
			sb.append("  Shared Library: " + libs[i] + "\n"); 
		}
		
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpSystemSharedLibraryNames");
	}

	
	/***
	 * Query and report available features.
	 */
	private void dumpAvailableFeatures() {
		// Entries with a null name are skipped; the platform uses a nameless FeatureInfo to carry
		// the required OpenGL ES version rather than a feature.
		CsLogger.logDebug("CSDumpsys", "Enter dumpAvailableFeatures");
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  AVAILABLE FEATURES:\n");
		
		FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
		
		for (FeatureInfo fi : features) {
			if (fi.name != null) {
				sb.append("  Feature: " + fi.name+"\n");
			}
		}
	
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpAvailableFeatures");
	}

	/**
	 * Each InputMethodInfo describes itself through dump, using a new autoflushing PrintWriter
	 * over out, so its lines reach the open zip entry at once, each prefixed with "InputMethods:
	 * ".
	 */
	private void dumpInputMethodsServices() {
		CsLogger.logDebug("CSDumpsys", "Enter dumpInputMethodsServices");
		StringBuilder sb = new StringBuilder();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> infos = imm.getInputMethodList();
		
		out.print("Start Section -  ENABLED INPUT METHODS SERVICES:\n");
		if (infos != null) {
			for (InputMethodInfo info : infos) {
				info.dump(new PrintWriterPrinter(new PrintWriter(out, true)), "InputMethods: ");	
			}
		} else {
			sb.append("  None\n");
		}
		
		CsLogger.logDebug("CSDumpsys", "Exit dumpInputMethodsServices");
	}

	/**
	 * getActiveAdmins returns null rather than an empty list when no admin is active, which is why
	 * null prints None.
	 */
	private void dumpDeviceAdminServices() {
		CsLogger.logDebug("CSDumpsys", "Enter dumpDeviceAdminServices");
		StringBuilder sb = new StringBuilder();
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> admins = dpm.getActiveAdmins();
	
		sb.append("Start Section -  ACTIVE DEVICE ADMIN SERVICES:\n");
		if (admins != null) {
			for (ComponentName component : admins) {
				sb.append("  Active DeviceAdmin=" + component.flattenToString() + "\n");
			}
		} else {
			sb.append("  None\n");
		}
		
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpDeviceAdminServices");
	}


	/** 
	 * Dump the running tasks and the recent tasks
	 */
	private void dumpActivities() {
		// Builds the whole section in sb and prints it once. Up to 1000 running tasks are
		// requested, each numbered from 1 with its base and top activity. Then up to 1000 recent
		// tasks follow, and RECENT_WITH_EXCLUDED includes those hidden from the recents list.
		CsLogger.logDebug("CSDumpsys", "Enter dumpActivitis");
		/* Init running tasks information */
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  RUNNING ACTIVITIED PWR TASK\n");
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo>  runningTasks = am.getRunningTasks(1000);
			if (runningTasks.size() == 0) {
				CsLogger.logDebug("CSDumpsys", "No tasks");
				sb.append(" None\n");
			} else {
				int runningTaskCount = 0;
				for (ActivityManager.RunningTaskInfo rti : runningTasks) {
					runningTaskCount++;
					sb.append(" Running Task [" + runningTaskCount + "]: baseActivity=" + rti.baseActivity.flattenToString() + SEPARATOR
							  + "topActivity=" + rti.topActivity.flattenToString()+"\n");
				}
			}
			
			/* Enum the recently executed tasks */
			sb.append("Recent Activity Per Task\n");
			List<ActivityManager.RecentTaskInfo> taskInfoAry = am.getRecentTasks(1000, ActivityManager.RECENT_WITH_EXCLUDED);
			if (taskInfoAry.size() == 0) {
				CsLogger.logDebug("CSDumpsys", "No tasks");
				sb.append(" None\n");
			} else {
				int recentTaskCount = 0;
				for (ActivityManager.RecentTaskInfo rti : taskInfoAry) {
					String actEntry = null;
					// origActivity may be null, in which case "none" is printed in its place.
					if (rti.origActivity != null) {
						actEntry = rti.origActivity.flattenToString();
					} else {
						actEntry = "none";
					}
					
					recentTaskCount++;
					// baseIntent is printed through Intent.toString, and id is the task id.
					sb.append(" Recent Task [" + recentTaskCount + "]: baseIntent=" + rti.baseIntent + SEPARATOR +
							  "origActivity=" + actEntry + SEPARATOR +
							  "id=" + rti.id + "\n");
				}
			}
			out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpActivitis");
	}
	
	
	/**
	 * Dump the list of running services
	 */
	private void dumpRunningServices()
	{
		// Requests at most 1000 running services, one line each with the flattened component and
		// its pid.
		CsLogger.logDebug("CSDumpsys", "Enter dumpRunningServices");
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  RUNNING SERVICES\n");
		ActivityManager am = (ActivityManager) context .getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(1000);
		for (ActivityManager.RunningServiceInfo rsi : runningServices) {
			sb.append("  RunningService=" + rsi.service.flattenToString() + SEPARATOR+
					   "pid=" +rsi.pid + "\n");
		}
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpRunningServices");
		
	}


	/**
	 * Turns the results of getComponentEnabledSetting and getApplicationEnabledSetting into words;
	 * any value other than the three listed gives "???".
	 */
	private static String componentStateName(int value) {
        switch (value) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return "default";
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return "enabled";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return "disabled";
        }
        return "???";
    }

	/** Perform the activity resolution for all the collected schemes. */
	private void dumpSchemaResolver()
	{
		// Each collected scheme s becomes an intent whose data is the opaque URI "s:test"; scheme
		// "tel", for example, gives "tel:test". With no schemes gathered, the section holds only
		// its header.
		CsLogger.logDebug("CSDumpsys", "Enter dumpSchemaResolver");
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  RESOLVED SCHEMA\n");
		Iterator it = schemes.iterator();
		
		while(it.hasNext()){
			String scheme = (String)it.next();
			Intent intent = new Intent();
			intent.setData(Uri.fromParts(scheme, "test", null));
			dumpResolvedActivities(intent, "SchemeResolver Scheme", scheme, sb);
			
		}
		
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpSchemaResolver");
	}

	/**  Perform the resolution of mime types to activities, using queryIntentActivities */   
	private void dumpMimetypesResolver()
	{
		// Each MIME type becomes an intent with only its type set, with no action or data; matches
		// go through dumpResolvedActivities into sb, which is printed once.
		CsLogger.logDebug("CSDumpsys", "Enter dumpMimetypesResolver");
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  RESOLVE MIMETYPES\n");
		Iterator it = mimeTypes.iterator();
		
		while(it.hasNext())
		{
			String mimeType = (String)it.next();
			Intent intent = new Intent();
			intent.setType(mimeType);
			dumpResolvedActivities(intent, "MimetypeResolver MimeType", mimeType, sb);	
		}
		
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpMimetypesResolver");
	}
	
	/**
	 * Performs resolve intent and append the result information into the input StringBuilder sb
	 * @param intent
	 * @param msg
	 * @param value
	 * @param sb
	 */
	private void dumpResolvedActivities(Intent intent, String msg, String value, StringBuilder sb)
	{
		// A line is written only when at least one activity matches, so an empty result adds
		// nothing. Example: "  MimetypeResolver
		// MimeType=text/plain;Activities=a.b/a.b.Main;c.d/c.d.View;", with each component
		// flattened as package/class and followed by the separator.
		List <ResolveInfo> resInfoList;
		resInfoList = packageManager.queryIntentActivities(intent, 0);
		
		if(resInfoList.size() > 0)
		{
			sb.append("  "+msg+"=" + value + SEPARATOR +
					   "Activities=");
			for(int i=0; i< resInfoList.size(); i++)
				sb.append(new ComponentName(resInfoList.get(i).activityInfo.packageName, resInfoList.get(i).activityInfo.name).flattenToString() + SEPARATOR);
			sb.append("\n");
		}
		return;
	}
	
	/**
	 * Writes the dumpsys output to the zip file
	 */
	private void createDumpsys() throws IOException
	{
		// Must run after collectPackages and while the dumpsys entry is open. Section order
		// matters: dumpPackagesInfo fills permissions and sharedUids before dumpPermissions and
		// sharedUids.dump read them, and extractAllManifests fills the action, MIME and scheme
		// sets before the three resolver sections.
		out.print("CSDumpsys version: " + VersionInfo.buildId +"\n");
		// If MODEL already starts with MANUFACTURER it is printed alone. Manufacturer "Foo" with
		// model "Foo 9" gives "Foo 9", and model "9" also gives "Foo 9".
		out.print("os.Build.VERSION.CODENAME=" + Build.VERSION.CODENAME +
				   "\nos.Build.VERSION.INCREMENTAL=" + Build.VERSION.INCREMENTAL +
				   "\nos.Build.VERSION.RELEASE=" +	Build.VERSION.RELEASE +
				   "\nos.Build.VERSION.SDK=" + Build.VERSION.SDK + 
				   "\nos.Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT +
				   "\nDevice name=" + (Build.MODEL.startsWith(Build.MANUFACTURER) ? (Build.MODEL) : (Build.MANUFACTURER + " " + Build.MODEL)) +"\n\n");
		
		out.print("--------------------------------------------------\n\n");
		
		dumpActivities();
		out.print("\n--------------------------------------------------\n");
		dumpRunningServices();
		
		out.print("\n--------------------------------------------------\n");		
		dumpPackagesInfo();
		
		out.print("\n--------------------------------------------------\n");		
		dumpProviders();
		
		out.print("\n--------------------------------------------------\n");		
		dumpPermissions();

		out.print("\n--------------------------------------------------\n");		
		out.print("Start Section -  SHARED UID\n");
		sharedUids.dump(out);
		
		out.print("\n--------------------------------------------------\n");		
		dumpAccounts();
		
		out.print("\n--------------------------------------------------\n");		
		dumpDeviceAdminServices();	
		
		out.print("\n--------------------------------------------------\n");	
		dumpInputMethodsServices();	
		
		out.print("\n--------------------------------------------------\n");	
		dumpAvailableFeatures();
		
		out.print("\n--------------------------------------------------\n");	
		dumpSystemSharedLibraryNames();
		
		out.print("\n--------------------------------------------------\n");	
		extractAllManifests();
		
		out.print("\n--------------------------------------------------\n");	
		dumpActionsResolver();
		
		out.print("\n--------------------------------------------------\n");
		dumpMimetypesResolver();
		
		out.print("\n--------------------------------------------------\n");
		dumpSchemaResolver();
		
		out.print("\nEOF");

		// The dumpsys entry is closed here so that the manifests and the directory listing become
		// separate entries.
		zipStream.closeEntry();
		// Zips dumpDir/manifests, which extractAllManifests filled earlier in this method.
		zipManifests(dumpDir, "manifests");
		dumpLsOutput("/system/framework", "framework.out");
	}
	
	
	/**
	 * Runs only when bit 0x1 is set in flags, the one section createDumpsys gates on a flag. For
	 * each package, ManifestDumper writes the manifest into manifests/<package>, and the actions,
	 * MIME types and schemes it reports are merged into the shared sets for the resolver sections.
	 */
	private void extractAllManifests() throws IOException {
		
		if ((flags & 0x1) != 0) {
			
			CsLogger.logVerbose("CSDumpsys", "Enter extractAllManifests");
			
			for(PackageInfo pi : (List<PackageInfo>)packageInfos)
			{
				try {
					String packageName = pi.packageName;
					File manifestDir = new File(manifestsDir, packageName);
					if (!manifestDir.exists()) {
						if (!manifestDir.mkdirs()) {
							CsLogger.logVerbose("CSDumpsys", "Fail to create directory: " + manifestDir);
						}
					}
					CsLogger.logVerbose("CSDumpsys", "Extracting package: " + packageName +
								", extractore output dir=" + manifestDir);
					
					ManifestDumper xmlDumper = null;
					try {
						xmlDumper = new ManifestDumper(manifestDir.getAbsolutePath(), packageName, context);
						
						// A null result from dumpManifest becomes ApkExtractException, which skips
						// the merging below and goes to the fallback that copies XML files
						// straight from the APK.
						if (xmlDumper.dumpManifest("AndroidManifest.xml") == null) {
							throw new ApkExtractException(this, packageName);
						}
					} catch (IOException e) {
						CsLogger.logVerbose("CSDumpsys", "Fail to extract packages: " + e.getMessage());
						e.printStackTrace();
					} 
					
					/* Append the actions to the current actions list */
					if (xmlDumper.getActions() != null) {
						CsLogger.logVerbose("CSDumpsys", "Actions list: " + xmlDumper.getActions());
						actions.addAll(xmlDumper.getActions());
					}
					if (xmlDumper.getMimeTypes() != null) {
						mimeTypes.addAll(xmlDumper.getMimeTypes());
					}
					
					if (xmlDumper.getSchemes() != null) {
						schemes.addAll(xmlDumper.getSchemes());
						
					}
					
				} catch (ApkExtractException e) {
					CsLogger.logErrorPlain("CSDumpsys", "Fail to exctract apk for package: " + pi.packageName);
					/* Extract the xml files from the apk only if manifests dumper failed! */
					try {
						PackageInfo pkgInfo = packageManager.getPackageInfo(e.getReason(), 0);
						String apkPath = pkgInfo.applicationInfo.publicSourceDir;
						ZipFile zipFile = new ZipFile(apkPath);
						extractXmlsFromApk(zipFile, e.getReason());
						CsLogger.logErrorPlain("CSDumpsys", "Succesfully exctract bad apk for package: " + pi.packageName);
					} catch (PackageManager.NameNotFoundException e1) {
						CsLogger.logErrorPlain("CSDumpsys", "Fail to get the APK publicSourceDir for package: " + pi.packageName);
						e1.printStackTrace();
					}
				} catch (PackageManager.NameNotFoundException e) {
					CsLogger.logErrorPlain("CSDumpsys", "Bas package name - fail to extract apk: " + pi.packageName);
					e.printStackTrace();
				}
				
			}
			
			CsLogger.logVerbose("CSDumpsys", "Exit extractAllManifests");
		}	
	}
	
	/** Query and report the properties of installed packages. */
	private void dumpPackagesInfo() {
		// For each collected package, prints a header, the info lines from dumpPackageInfo and the
		// enabled-status lines. A NameNotFoundException from dumpPackageInfo is logged, and the
		// enabled status is still printed. This section must precede dumpPermissions and the
		// shared uid section because it fills their data.
		CsLogger.logDebug("CSDumpsys", "Enter dumpPackagesInfo");
		out.print("Start Section -  DUMP PACKAGES INFO\n");
		
		/** Iterates all packages */
		for (PackageInfo pi : (List<PackageInfo>)packageInfos) {
			out.print("\nPackage: " + pi.packageName +"\n");
			
			try {
				dumpPackageInfo(pi);
			} catch (PackageManager.NameNotFoundException e) {
				CsLogger.logErrorPlain("CSDumpsys", e.getMessage());
				e.printStackTrace();
	    	}
			out.print(dumpPackageEnabledStatus(pi));
		}
		
		CsLogger.logDebug("CSDumpsys", "Exit dumpPackagesInfo");
	}
	
	/**
	 * Uses ApplicationInfo for paths, uid and flags, and builds the granted list by calling
	 * checkPermission for each requested permission. It prints two lines, or three when the
	 * package requests permissions, then records shared-uid data. It also adds every requested
	 * permission to the permissions set.
	 */
	private void dumpPackageInfo(PackageInfo pi)
			throws PackageManager.NameNotFoundException {
		
		CsLogger.logDebug("CSDumpsys:dumpPackageInfo", "dumpPackageInfo");
		StringBuilder sb = new StringBuilder();
		CsLogger.logDebug("CSDumpsys:dumpPackageInfo", "dumpPackageInfo for: " + pi.packageName);	
		ApplicationInfo ai = packageManager.getApplicationInfo(pi.packageName, 0);
		String[] requestedPermissions = pi.requestedPermissions;
		ArrayList<String> grantedPermissions = null;
		
		/** 
		 * If there are no requested permissions for this application,
		 * requestedPermissions will be null. 
		 */
		if (requestedPermissions != null)  {
			
			/** Adds all the permissions of the current package */
			permissions.addAll(Arrays.asList(requestedPermissions));
			/** Iterate the requested permissions and get current package granted permissions */
			grantedPermissions = new ArrayList<String>();
			for (String permission : requestedPermissions) {
				if (packageManager.checkPermission(permission, pi.packageName) == PackageManager.PERMISSION_GRANTED) {
					grantedPermissions.add(permission);
				}
			}
		} else {
			// With no requested permissions, the printed list becomes "[None]" and
			// grantedPermissions stays null, so no Granted line follows and updateSharedUidInfo
			// gets null.
			requestedPermissions = new String[] {"None"};
		}
		
		sb.append("  PackageInfo: packageName=" + pi.packageName  + SEPARATOR +
					"apk name=" + ai.sourceDir  + SEPARATOR +
					"resourcePath=" + ai.publicSourceDir + SEPARATOR +
						"uid=" + ai.uid + SEPARATOR +
							"shared uid=" + pi.sharedUserId + SEPARATOR +
								"shared uid label=" + pi.sharedUserLabel + SEPARATOR +
									"gids=" + Arrays.toString(pi.gids) + SEPARATOR +
										"flags=");
		StringBuffer flags = new StringBuffer();
		// Each set bit of ApplicationInfo.flags adds a name followed by '|', in the order of the
		// checks rather than bit order, and the last '|' is kept. Example: flags 0x8044 gives
		// "allowBackup|allowClearUserData|hasCode|".
		int flag = ai.flags;
		if ((flag & 0x8000) != 0) {
			flags.append("allowBackup|");
		}
		if ((flag & 0x40) != 0) {
			flags.append("allowClearUserData|");
		}
		if ((flag & 0x20) != 0) {
			flags.append("allowTaskReparenting|");
		}
		if ((flag & 0x2) != 0) {
			flags.append("debuggable|");
		}
		if ((flag & 0x40000) != 0) {
			flags.append("externalStorage|");
		}
		if ((flag & 0x10) != 0) {
			flags.append("factoryTest|");
		}
		if ((flag & 0x4) != 0) {
			flags.append("hasCode|");
		}
		if ((flag & 0x10000) != 0) {
			flags.append("killAfterRestore|");
		}
		if ((flag & 0x8) != 0) {
			flags.append("persistent|");
		}
		if ((flag & 0x1000) != 0) {
			flags.append("resizableForScreens|");
		}
		if ((flag & 0x20000) != 0) {
			flags.append("restoreAntVersion|");
		}
		if ((flag & 0x800) != 0) {
			flags.append("supportLargeScreens|");
		}
		if ((flag & 0x400) != 0) {
			flags.append("supportNormalScreens|");
		}
		if ((flag & 0x2000) != 0) {
			flags.append("supportScreenDensities|");
		}
		if ((flag & 0x200) != 0) {
			flags.append("supportSmallScreens|");
		}
		if ((flag & 0x1) != 0) {
			flags.append("system|");
		}
		if ((flag & 0x100) != 0) {
			flags.append("testOnly|");
		}
		if ((flag & 0x80) != 0) {
			flags.append("updateSystemApp|");
		}
		if ((flag & 0x4000) != 0) {
			flags.append("vmSafeMode|");
		}
		
		sb.append(flags.toString()+SEPARATOR +
							      "\n  Package-Permissions: packageName=" + pi.packageName + SEPARATOR +
							      						"requestedPermissions=" + Arrays.toString(requestedPermissions) + SEPARATOR);
		if (grantedPermissions != null) {
			sb.append("\n  Granted-permissions: packageName=" + pi.packageName  + SEPARATOR +
							                   grantedPermissions.toString() + SEPARATOR);
		}
		sb.append("\n");				   
		/* update the shared uid information */	
		updateSharedUidInfo(ai.uid, pi, grantedPermissions);
		out.print(sb);
	}

	/**
	 * Records only packages with a sharedUserId, keyed by uid. For each granted permission where
	 * getPermission returns null, getPermissionInfo finds the declaring package and stores it; a
	 * permission the system cannot find is logged and left out. Finally, the package's raw
	 * requested permissions, which may be null, are recorded against it.
	 */
	private void updateSharedUidInfo(int uid, PackageInfo pi, ArrayList<String> grantedPermisionsAry) {
		
		if (pi.sharedUserId != null) {
			sharedUids.setUidName(uid, pi.sharedUserId);
			sharedUids.addPackage(uid, pi.packageName);
			if (grantedPermisionsAry != null)  {
				 for (String permission : grantedPermisionsAry) {
					if (sharedUids.getPermission(uid, permission) == null) {
						PermissionInfo permissionInfo;
						try {
							permissionInfo = packageManager.getPermissionInfo(permission, 0);
							sharedUids.putPermission(uid, permission, permissionInfo.packageName);
						} catch (PackageManager.NameNotFoundException e) {
							CsLogger.logErrorPlain("CSDumpsys:updateSharedUidInfo", "Fail to call getPermissionInfo for permisison: " + permission);
							e.printStackTrace();
						}
					}
				}
			}
			sharedUids.addPermissionUsage(uid, pi.packageName, pi.requestedPermissions);
		}
	}
	
	
	/**
	 * Returns a header plus one line per service, or an empty string when services is null or
	 * empty, so a package without services adds nothing.
	 */
	private String serviceEnabledStatus(ServiceInfo [] services)
	{
		StringBuilder sb = new StringBuilder();
		int count = 0;
		
		if ( services != null) {
			count = services.length;
		}
		
		if (count > 0) {
			sb.append("  Service Enabled Status\n");
		} else {
			CsLogger.logDebug("CSDumpsys", "No services for this package");
		}
	
		for (int i = 0; i < count; i++) {
			CsLogger.logDebug("CSDumpsys", "Checking service: " + services[i].name);
			sb.append(componentEnabledLine(new ComponentName(services[i].packageName, services[i].name), "Service"));
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Serves both activities and receivers, since both arrive as ActivityInfo arrays; actType
	 * labels the header and each line. Null or empty input yields an empty string.
	 */
	private String activityEnabledStatus(ActivityInfo[] activities, String actType)
	{
		StringBuilder sb = new StringBuilder();
		int count = 0;
		 
		if (activities != null) {
			count = activities.length;
		}
		
		if (count > 0) {
			sb.append("  " + actType + " Enabled Status\n");
		} else {
			CsLogger.logDebug("CSDumpsys", "No " + actType + " for this package");
		}
	
		for (int i = 0; i < count; i++) {
			CsLogger.logDebug("CSDumpsys", "Checking " + actType  +": " + activities[i].name);
			sb.append(componentEnabledLine(new ComponentName(activities[i].packageName, activities[i].name), actType));
		}
		
		return sb.toString();
	}
	
	/**
	 * The state comes from getComponentEnabledSetting, so "default" means no runtime setting was
	 * made and the manifest's enabled value applies.
	 */
	private String componentEnabledLine(ComponentName service, String actType) {
		StringBuilder sb = new StringBuilder();
		sb.append("    Component Enabled: PackageName=" + service.getPackageName() + SEPARATOR
				 + actType + "=" + service.getClassName() + SEPARATOR  
				 + "Component-Enabled=" + componentStateName(packageManager.getComponentEnabledSetting(service)) + "\n");
		return sb.toString();
	}
	
	/**
	 * Joins the application's enabled-setting line with the activity, service and receiver lines,
	 * in that order. The component arrays are filled only because collectPackages requested them;
	 * otherwise just the first line would appear.
	 */
	private String dumpPackageEnabledStatus(PackageInfo pi)
	{
		StringBuilder sb = new StringBuilder();
		CsLogger.logDebug("CSDumpsys", "dumpPackageEnabledStatus for package: " + pi.packageName);
		sb.append("  Component Enabled: packageName=" + pi.packageName  + SEPARATOR +
							                   "Application-Enabled=" + componentStateName(packageManager.getApplicationEnabledSetting(pi.packageName)) + "\n");
		sb.append(activityEnabledStatus(pi.activities, "Activity"));
		sb.append(serviceEnabledStatus(pi.services));
		sb.append(activityEnabledStatus(pi.receivers, "Reciveres"));

		return sb.toString();
	}

	/** Helper function for dump action resolver */
	private void dumpActionsResolver()
	{
		// Each collected action becomes an intent with only that action, queried separately for
		// activities, services and broadcast receivers; each kind adds a line only when it has
		// matches. Receivers also show their resolved priority, e.g. "  ReceiversResolver
		// Intent=x;Receivers =p/p.A (priority=0);p/p.B (priority=10);".
		CsLogger.logDebug("CSDumpsys", "Enter dumpActionsResolver");
		
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  RESOLVE INTENT\n");
		Iterator it = actions.iterator();
		
		while(it.hasNext()){
			String actionName = (String)it.next();
			Intent intent = new Intent(actionName);
			
			/* Perform the resolve activity resolution */
			List<ResolveInfo> resInfoList;
			resInfoList = packageManager.queryIntentActivities(intent, 0);
			
			if (resInfoList.size() > 0) {
				sb.append("  ActivityResolver Intent=" + actionName + SEPARATOR + "Activities=");
				for (int i =0; i< resInfoList.size(); i++) {
					sb.append(resInfoList.get(i).activityInfo.packageName  + "/" + resInfoList.get(i).activityInfo.name + SEPARATOR);
				}
				sb.append("\n");
			}
			
			/* Perform the resolve service resolution */
			List<ResolveInfo> resServiceList;
			resServiceList = packageManager.queryIntentServices(intent, 0);
			
			if(resServiceList.size() > 0){
				sb.append("  ServiceResolver Intent=" + actionName + SEPARATOR + "Services=");
				for(int i=0; i< resServiceList.size(); i++) {
					sb.append(resServiceList.get(i).serviceInfo.packageName + "/" + resServiceList.get(i).serviceInfo.name + SEPARATOR);
				}
				sb.append("\n");
			}
			
			/* Perform the query Broadcast resolution */ 
			List<ResolveInfo> resReceiverList;
			resReceiverList = packageManager.queryBroadcastReceivers(intent, 0);
			
			if(resReceiverList.size() > 0)
			{
				sb.append("  ReceiversResolver Intent=" + actionName + SEPARATOR + "Receivers =");
				for(int i=0; i< resReceiverList.size(); i++) {
					sb.append(resReceiverList.get(i).activityInfo.packageName  + "/" + resReceiverList.get(i).activityInfo.name + " (priority=" + resReceiverList.get(i).priority + ")" + SEPARATOR);
				}
				sb.append("\n");
			}
		}
		
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpActionsResolver");
	}

	
	/** Query and report the defined permissions in the system */
	private void dumpPermissions() {
		// Looks up every collected name. A name no package on the system defines throws
		// NameNotFoundException and is only logged, so it is absent from the report.
		CsLogger.logDebug("CSDumpsys", "Enter dumpPermissions");
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  PERMISSIONS\n");

		/** Iterate all the permissions that were found in all the installed packages */
		for (String permissionName : (HashSet<String>)permissions) {
			try {
				PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
				sb.append("  Permission=" + permissionName  + SEPARATOR +
								"Declaring Package=" + permissionInfo.packageName + SEPARATOR +
								"protection=");
				String val="";
				// The base level comes from the bits under PROTECTION_MASK_BASE, then the system
				// and development flag bits are appended, and the raw level follows in
				// parentheses. Example: level 18 is base 2 (signature) plus flag 0x10 (system),
				// printed "signature|system(18)".
				switch ((permissionInfo.protectionLevel&PermissionInfo.PROTECTION_MASK_BASE)) {
				case PermissionInfo.PROTECTION_DANGEROUS:
					val = "dangerous";
					break;
				case PermissionInfo.PROTECTION_NORMAL:
					val = "normal";
					break;
				case PermissionInfo.PROTECTION_SIGNATURE:
					val = "signature";
					break;
				case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
					val = "signatureOrSystem";
					break;
				default:
					val = "????";
					break;
				}
				if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_FLAG_SYSTEM) != 0) {
					val += "|system";
				}
				if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_FLAG_DEVELOPMENT) != 0) {
					val += "|development";
				}
				
				sb.append(val + "("+permissionInfo.protectionLevel+")" + "\n");
				
			} catch (PackageManager.NameNotFoundException e) {
				CsLogger.logErrorPlain("CSDumpsys", "Permission is not defined in the system: " + permissionName);
			}	
		}
		
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpPermissions");
	}
	
	
	private void zipManifests(File src, String relativePath) throws IOException {
		File currFile = new File(src, relativePath);
		CsLogger.logDebug("CSDumpsys", "--- zipManifests: File = " + currFile.getAbsolutePath() + "; dir = " + relativePath);
		
		if (currFile.isDirectory()) {
			CsLogger.logDebug("CSDumpsys", "zipManifests: creating directory entry: " + relativePath + "/");
			zipStream.putNextEntry(new ZipEntry(relativePath + "/"));
			for (File f : currFile.listFiles()) {
				String nextFileName = relativePath + File.separator + f.getName();
				CsLogger.logDebug("CSDumpsys", "zipManifests: currFile: " + nextFileName);
				zipManifests(src, nextFileName);
			}
			
			CsLogger.logDebug("CSDumpsys", "zipManifests: closing entry: " + relativePath + "/");
			zipStream.closeEntry();
		} else {
			CsLogger.logDebug("CSDumpsys", "zipManifests: creating file entry: " + relativePath);
			zipStream.putNextEntry(new ZipEntry(relativePath));
			CsLogger.logDebug("CSDumpsys", "zipManifests: zipping: " + currFile.getAbsolutePath());
			FileInputStream inputStream = new FileInputStream(currFile);
			CsUtils.copyStream(inputStream, out, false);
			zipStream.closeEntry();
			inputStream.close();
		}
	}
	
	
	/**
	 * Query all the accounts and write into the dumpsys.txt
	 * 
	 */
	private void dumpAccounts() {
		// Each Account is appended through its toString, which shows its name and type, one per
		// line.
		CsLogger.logDebug("CSDumpsys", "Enter dumpsysAccounts");
		StringBuilder sb = new StringBuilder();
		sb.append("Start Section -  ACCOUNTS:\n");
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		for(Account account : accounts){
			sb.append(account);
			sb.append("\n");
		}
		
		out.print(sb);
		CsLogger.logDebug("CSDumpsys", "Exit dumpsysAccounts");
	}
	
	
	/**
	 * Writes the current time as ISO-8601 with milliseconds. Because the zone is UTC, the Z
	 * pattern renders "+0000", followed by the literal " (UTC)".
	 */
	private void dumpTimeStamp() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		out.print(dateFormat.format(new Date()) + " (UTC)");
	}
	
	/**
	 * Runs /system/bin/ls with cmd appended as its argument and copies the command's standard
	 * output into a new entry named fileName, up to 4096 chars per read. read returns -1 at the
	 * end of output, which ends the loop. The entry is closed before waitFor; IO and interrupt
	 * failures are only logged.
	 */
	private void dumpLsOutput(String cmd, String fileName) {
		CsLogger.logVerbose("CSDumpsys", "Calling ls on folder: " + cmd);
		try {
			zipStream.putNextEntry(new ZipEntry(fileName));
			Process p = Runtime.getRuntime().exec("/system/bin/ls " + cmd);
			BufferedReader rdr = new BufferedReader(new InputStreamReader(p.getInputStream()));
			char [] buffer = new char[4096];
			int nread = 0;
			while ((nread = rdr.read(buffer)) > 0) {
				out.print(new String(buffer, 0, nread));
			}
			rdr.close();
			zipStream.closeEntry();
			p.waitFor();
		} catch (IOException e) {
			CsLogger.logVerbose("CSDumpsys", "Fail to write ls to stream" + e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException e) {
			CsLogger.logVerbose("CSDumpsys", "Fail to execute ls command" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Extract the xml files and resources.arsc from the input APK file into the directory badapk/packageName
	 * @param zip ZipFile					The zip file of the original APK file
	 * @param packageName String   			The name of the package corresponding to the APK
	 * @exception FileNotFoundException
	 */
	private void extractXmlsFromApk(ZipFile zip, String packageName) throws FileNotFoundException {
		// Copies entries ending in .xml, plus resources.arsc, from the APK into
		// dumpDir/badapk/<packageName>, keeping their paths from inside the archive; all other
		// entries are skipped. An IOException on one entry is logged and the loop moves on. Only
		// the extractAllManifests fallback calls this.
		CsLogger.logDebug("CSDumpsys:getXmlsFromApk", "--- Zipping XML and res from :" + zip.getName());
		String pathPrefix = "badapk" + File.separator + packageName + "/";
		FileOutputStream fos = null;
		CsLogger.logDebug("CSDumpsys:getXmlsFromApk", "Adding directory entry: " + pathPrefix);
		for (ZipEntry ze : Collections.list(zip.entries()))
		{
			/* We only extract the xml files and resources.arsc */
			if (!ze.getName().endsWith(".xml") && !ze.getName().equals("resources.arsc") )	{
				CsLogger.logDebug("CSDumpsys:getXmlsFromApk", "Skipping entry: " + ze.getName());
				continue;
			} 
			
			File xmlDir = new File(dumpDir + File.separator + "badapk" + File.separator + packageName);
			File xmlFile = new File(xmlDir, ze.getName());
			// An entry whose resolved path leaves xmlDir, such as "../x.xml", is skipped instead
			// of written.
			if (!isInsideDir(xmlDir, xmlFile)) {
				CsLogger.logDebug("CSDumpsys:getXmlsFromApk", "Skipping entry outside of the output directory: " + ze.getName());
				continue;
			}
			// Creates the subdirectories the entry path needs, e.g. res/layout for
			// res/layout/main.xml.
			xmlFile.getParentFile().mkdirs();
			fos = new FileOutputStream(xmlFile);
			InputStream zis = null;
			
			try {
				CsLogger.logDebug("CSDumpsys:getXmlsFromApk", "Adding file entry: " + xmlFile);
				
				zis = zip.getInputStream(ze);
				CsUtils.copyStream(zis, fos, true);
				CsLogger.logDebug("CSDumpsys:getXmlsFromApk", "Closing file entry: " + xmlFile);
				zis.close();
			} catch (IOException e) {
				CsLogger.logDebug("CSDumpsys:getXmlsFromApk", e.getMessage());
				e.printStackTrace();
			}
		}
		CsLogger.logDebug("CSDumpsys:getXmlsFromApk", "Closing directory entry: " + pathPrefix);
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
	 * the separator keeps out a sibling that shares a prefix: base "/d/p" rejects "/d/p2/a.xml"
	 * because it lacks "/d/p/". The directory itself does not count as inside, and an IOException
	 * during resolution returns false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
