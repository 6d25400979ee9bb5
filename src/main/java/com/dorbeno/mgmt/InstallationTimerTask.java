/*
 * Runs one second of an app's installation countdown and schedules the next tick. While the app is
 * Ongoing it posts what 0 with the seconds left. At zero it posts what 1, counts a failure, marks
 * the app Failed and resets countdown. Each completed tick decrements countdown and stores its
 * successor in owner.timerTask before scheduling it a second later.
 */
package com.dorbeno.mgmt;

import android.os.Message;

import com.dorbeno.util.CsLogger;

import java.util.TimerTask;

final class InstallationTimerTask extends TimerTask 
	{

	final InstallationManager owner;
	
	InstallationTimerTask (InstallationManager manager) {
		this.owner=manager;
	}


	@Override
	public final void run() {
	
		// Called for its side effect of loading the queue when no app is current.
		InstallationManager.getInstance().getCurrentApp();
		if (this.owner.currentApp == null)
		{
			CsLogger.logVerbose("GooglePlayInstallationManager","current app is null, aborting installation timer");
			return;
		}
		else if (this.owner.currentApp.state != AppActionState.Ongoing)
		{
			CsLogger.logVerbose("GooglePlayInstallationManager","Illegal installation state :" + this.owner.currentApp);
			return;
		}
		
		if (this.owner.countdown == 0)
		{	
			CsLogger.logVerbose("GooglePlayInstallationManager", "installation time has passed for app " + this.owner.currentApp + ". notifying UI");
			if (this.owner.handler != null)
			{
				Message msg = this.owner.handler.obtainMessage();
				msg.what = 1;
				msg.sendToTarget();
			}
			
			this.owner.currentApp.failureCounter++;
			this.owner.currentApp.state = AppActionState.Failed;
			// Reset to 90, then decremented to 89 below; the next tick finds the app Failed and
			// stops.
			this.owner.countdown = 90;
		}
		else
		{
			if (this.owner.handler != null)
			{
				CsLogger.logVerbose("GooglePlayInstallationManager","waiting for app " + this.owner.currentApp + " for " + this.owner.countdown + " seconds");
				Message msg = this.owner.handler.obtainMessage();
				msg.what = 0;
				msg.arg1 = this.owner.countdown;
				msg.sendToTarget();
			}			
			
		}
		
		this.owner.countdown--;
		this.owner.timerTask = new InstallationTimerTask(this.owner);
		this.owner.timer.schedule(this.owner.timerTask, 1000);
	}
}
