/*
 * Forwards every message it receives to the owning policy manager's recheck and ignores the
 * message content; it is registered for recheck-policy messages.
 */
package com.dorbeno.policy;

import com.dorbeno.api.Msg;
import com.dorbeno.ipc.MsgListener;

final class CSAPolicyManager$1 implements MsgListener {
	final /* synthetic */ CSAPolicyManager manager;

	CSAPolicyManager$1(final CSAPolicyManager manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public final void onMessage(final Msg msg) {
		this.manager.onRecheckPolicy();
	}
}
