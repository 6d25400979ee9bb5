package com.dorbeno.mgmt;

import com.dorbeno.api.DevicePolicy;

/**
 * This class represents an action to be taken on the CSA package represented by appPolicy
 */
public final class AppAction {
	/// policy associated with this action
	public DevicePolicy.AppPolicy appPolicy;
	
	/// current state
	public AppActionState state;
	
	/// Number of failures 
	public int failureCounter;
	
	/**
	 * constructor
	 * @param appPolicy policy of app
	 */
	public AppAction(DevicePolicy.AppPolicy appPolicy) {
		// Every new action starts as Required with no failures recorded.
		this.appPolicy = appPolicy;
		this.state = AppActionState.Required;
		this.failureCounter = 0;
	}
	
	@Override
	public String toString() {
		return "CSAppAction [appPolicy=" + appPolicy + ", state=" + state
				+ ", failureCounter=" + failureCounter + "]";
	}

}
