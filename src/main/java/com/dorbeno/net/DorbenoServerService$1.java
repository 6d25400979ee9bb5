/*
 * Routes each persistent backend message one of two ways: when the debug stub flag is on, the
 * payload goes straight to the stub backend; otherwise its length is logged (0 for null or empty)
 * and the payload is queued on the persistent queue.
 */
package com.dorbeno.net;

import android.text.TextUtils;

import com.dorbeno.client.MessageSink;
import com.dorbeno.client.StubBackend;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.PersistentQueue;

final class DorbenoServerService$1 implements MessageSink
{
	@Override
	public final void send(String persistentSendParam)
	{
		if (DebugPrefs.isStubEnabled())
		{
			StubBackend.getInstance().sendToBackend(persistentSendParam);
		}
		else
		{
			CsLogger.logTruncated("csnet", "sending persistent message size:" + (TextUtils.isEmpty(persistentSendParam) ? 0 : persistentSendParam.length()) + " msg: ", persistentSendParam);
			PersistentQueue.enqueue(persistentSendParam);
		}
	}
}
