package com.dorbeno.mgmt;

/**
 * States of an AppAction. A new action always starts as Required.
 */
public enum AppActionState {
	/// Action is required
	Required,
	
	/// Action is ongoing
	Ongoing,
	
	/// Action completed
	Done,
	
	/// Action failed
	Failed
}
