/*
 * Tracks installation of pending Google Play apps one at a time through a process-wide instance.
 * getCurrentApp lazily fills a queue of AppAction objects from the pending policies, with
 * currentApp as its head; moveToNextApp advances it and refresh rebuilds it. startTimer begins a
 * chain of one-second InstallationTimerTask ticks that counts down from 90 and reports progress
 * through handler. showAppInstalledScreen marks the current app Done and tells a still-live
 * activity. The ticks read and write countdown, currentApp, handler and timerTask directly.
 */
package com.dorbeno.mgmt;

import android.content.Context;
import android.os.Handler;

import com.dorbeno.api.DevicePolicy;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.ui.GooglePlayInstallWrapperActivity;
import com.dorbeno.util.CsLogger;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * 
 * @description Singleton class to manage the installation progress for GP apps
 *
 */
public final class InstallationManager {
	
	
	private static InstallationManager instance;
	Handler handler;
	/**
	 * Runs every tick after the first on its own background thread.
	 */
	Timer timer = new Timer();
	/**
	 * Ticks left before the current app is marked Failed; ticks are one second apart.
	 */
	int countdown = 90;
	private Vector appsToInstall;
	AppAction currentApp;
	
	/**
	 * Soft, so the activity is not held strongly; get() returns null once it has been collected.
	 */
	private SoftReference activityRef;  
	
    /**
     * Application context, so the singleton does not keep the caller's activity alive.
     */
    private Context appContext;  
	InstallationTimerTask timerTask;

	
	private InstallationManager(Context context)
	{
		appContext=context.getApplicationContext();
	}
	

	public static void createInstance(Context context) 
	{
		// Replaces any existing instance, discarding its queue and countdown.
		instance =  new InstallationManager(context);
	}

	
	private void loadApps(Context context)
	{
		CsLogger.logVerbose("GooglePlayInstallationManager","setDownload");
		// Every element is cast to DevicePolicy.AppPolicy below; anything else throws
		// ClassCastException.
		List deviceGooglePlayAppsPolicyList = new PolicyServices(context).getGooglePlayPendingPolicies();
		
		appsToInstall = new Vector();
		Iterator it = deviceGooglePlayAppsPolicyList.iterator();
		while(it.hasNext())
		{ 
			DevicePolicy.AppPolicy appPolicy = (DevicePolicy.AppPolicy)it.next();
			AppAction appAction = new AppAction(appPolicy);
			appsToInstall.add(appAction);
		}
		
		// With no pending policies currentApp stays null, so each later getCurrentApp call loads
		// again.
		if (!appsToInstall.isEmpty()) {
			currentApp = (AppAction)appsToInstall.firstElement();
		}
		else
		{
			currentApp = null;
		}
		CsLogger.logVerbose("GooglePlayInstallationManager","mAppsToInstall = " + appsToInstall + " mCurrentAppAction = " + currentApp);
	}

	
    /**                                                                                                                 
     * Get the unique {@link InstallationManager} object instance the app is using. 
     * @return The singleton instance, or null if it was not created yet.                                            
     */                                                                                                                 
    public static InstallationManager getInstance() {                                                            
		CsLogger.logVerbose("GooglePlayInstallationManager","getInstance");

		return instance;                                                                                     
    }
    
    /**                                                                                                                 
     * Get the unique {@link InstallationManager} object instance the app is using. 
     * If one doesn't exist, create it.                                                                             
     * @param context Context                                       
     * @return The singleton instance.                                            
     */                                                                                                                 
    public static InstallationManager getOrCreateInstance(Context context) {                                                            
		CsLogger.logVerbose("GooglePlayInstallationManager","getInstance: " + context);

		// Only the first call's context is used; later contexts are ignored.
		if (instance == null)
		{
			createInstance(context);
		}

		return instance;                                                                                     
    }

    
    public final AppAction getCurrentApp() {
    	// Once currentApp is set it is not reloaded here; refresh rebuilds the queue.
    	if (currentApp == null)
    	{
    		loadApps(appContext);
    	}
    	
		return currentApp;
	}

	public final void startTimer() {
		
		CsLogger.logVerbose("GooglePlayInstallationManager",String.format("application timer has started for the %sth iteration",countdown));
		CsLogger.logVerbose("GooglePlayInstallationManager",String.format("application installed : "+currentApp));
		// Reset before the first tick, which runs synchronously on the caller's thread; later
		// ticks run on timer.
		countdown = 90;
		timerTask = new InstallationTimerTask(this);
		timerTask.run();
	}

	
	/**
	 * Cancels timerTask, the tick scheduled last (each tick stores its successor here). Does nothing
	 * if the timer was never started.
	 */
	public final void stopTimer() {
		
		if (timerTask != null)
		{
			boolean successful = timerTask.cancel();
			CsLogger.logVerbose("GooglePlayInstallationManager","stopping installtion timer task success = " + successful);
		}
	}
	
	
	public final List getApps(){
		// Returns the live Vector, not a copy, and null before the first load.
		CsLogger.logVerbose("GooglePlayInstallationManager","getApps: mAppsToInstall = " + appsToInstall);
		return appsToInstall;
	}
	
	
	public final void refresh() {
		CsLogger.logVerbose("GooglePlayInstallationManager","refresh");
		// Builds new AppAction objects, so the state and failure counts of the old ones are
		// dropped.
		loadApps(appContext);
	}
    
    
    public final int getCountdown() {
		return countdown;
	}
	

	public final void setHandler(Handler handler) {
		this.handler = handler;		
	}

	
	public final void showAppInstalledScreen() {
		CsLogger.logVerbose("GooglePlayInstallationManager","showAppInstalledScreen");
		// Requires a current app; with currentApp null this throws NullPointerException.
		currentApp.state = AppActionState.Done;
		if (activityRef != null && activityRef.get() != null)
	    {	    		    	
	        // Skips the callback for an activity that is already finishing.
	        if (!((GooglePlayInstallWrapperActivity)activityRef.get()).isFinishing())
	        {
	            ((GooglePlayInstallWrapperActivity)activityRef.get()).onAppInstalled();
	        }
	    }
	}
	
	
    public final void setActivity(GooglePlayInstallWrapperActivity googlePlayInstallationActivity){
    	activityRef=new SoftReference(googlePlayInstallationActivity);    	    	         
    }

    
	public final void moveToNextApp(){	
		// Expects a loaded, non-empty queue, because Vector.remove(0) throws on an empty one.
		appsToInstall.remove(0);
		if (appsToInstall.isEmpty())
		{
			CsLogger.logVerbose("GooglePlayInstallationManager","nothing more to install, moving to the next state");
		}	
		else
		{
			CsLogger.logVerbose("GooglePlayInstallationManager", "finished to install " + currentApp + " starting to install " + appsToInstall.firstElement());
			currentApp = (AppAction)appsToInstall.firstElement();
		}
	}



    
	
}
