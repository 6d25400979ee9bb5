/*
 * Answers yes/no questions about the sandbox package: whether it is installed, whether its APK has
 * been downloaded into this app's downloads folder, whether a registered marker file exists in its
 * data, and whether it declares an activity whose name contains DelegateActivity.
 */
package com.dorbeno.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorbeno.util.CsUtils;

import java.io.File;

public final class SandboxInstallChecker{
		 public static boolean isSandboxInstalled(Context ctx){
		    	try{
		    		PackageManager pm = ctx.getPackageManager();
		    		pm.getPackageInfo("com.dorbeno.sandbox" , 0);
			    }catch(PackageManager.NameNotFoundException e){
			    	return false;
			    }
			    return true;
	    }
	    
		 public static boolean hasSandboxApkDownload(Context ctx){
			 File localFile = new File(ctx.getApplicationInfo().dataDir + "/downloads/", "dl-com.dorbeno.sandbox.apk");
			 return localFile.exists();
		}
		 
		 public static boolean isSandboxRegistered(Context ctx){
			 // Registration is judged only by whether a file named registered exists in the
			 // sandbox's files folder.
			 File localFile = new File(CsUtils.getSandboxDataDir(ctx) + "/files/", "registered");
			 return localFile.exists();
		 }
		 
		 public static boolean hasDelegateActivity(Context ctx){
			   try {
				      PackageInfo ai = ctx.getPackageManager().getPackageInfo("com.dorbeno.sandbox", PackageManager.GET_ACTIVITIES);
				      // Any failure returns false, including a missing package or a null
				      // activities array when the package declares no activities.
				      for (int i = 0; i < ai.activities.length; i++) {
				        if (ai.activities[i].name.contains("DelegateActivity")) {
				          return true;
				        }
				      }
				      return false;
				    } catch (Exception e) {
				      return false;
				    }
		 }
}
