package com.dorbeno.client;

import android.content.Context;

import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process backend that BackendConnection talks to instead of the server while DebugPrefs' stub
 * mode is on. It answers the session commands as the server does: register with set_space_key,
 * space_key_set and authenticate with authenticated, device_info with a final policy and
 * up_to_date, ping with pong. Everything else is only logged. Replies arrive on the stub's own
 * thread, as they would from the socket.
 */
public final class StubBackend {
	private static final String TAG = "stubbackend";
	private static StubBackend instance;

	private final ObjectMapper mapper = new ObjectMapper();
	private final ExecutorService replies = Executors.newSingleThreadExecutor();
	private MessageListener listener;
	private Context context;

	public static synchronized StubBackend getInstance() {
		if (instance == null) {
			instance = new StubBackend();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public synchronized boolean isConnected() {
		return listener != null;
	}

	public synchronized void connect(MessageListener listener) {
		this.listener = listener;
	}

	public synchronized void reportDisconnect() {
		CsLogger.logDebug(TAG, "disconnected");
		listener = null;
	}

	public void sendToBackend(String json) {
		CsLogger.logDebug(TAG, "<< %s", CsUtils.maskSecrets(json));
		try {
			JsonNode msg = mapper.readTree(json);
			String type = msg.path("type").asText();
			if ("register".equals(type)) {
				ObjectNode keys = reply("set_space_key");
				keys.put("id", Integer.toHexString(new Random().nextInt()));
				keys.put("key", Long.toHexString(new Random().nextLong()));
				keys.put("acc", msg.path("user_email").asText());
				send(keys);
			} else if ("space_key_set".equals(type) || "authenticate".equals(type)) {
				send(reply("authenticated"));
			} else if ("device_info".equals(type)) {
				ObjectNode policy = reply("set_final_policy");
				policy.put("policy_name", "stub");
				policy.put("policy_version_number", 1);
				send(policy);
				send(reply("up_to_date"));
			} else if ("ping".equals(type)) {
				ObjectNode pong = reply("pong");
				pong.put("time", msg.path("time").asLong());
				send(pong);
			}
		} catch (IOException e) {
			CsLogger.logErrorWithThrowable(TAG, "unreadable message", e);
		}
	}

	private ObjectNode reply(String type) {
		return mapper.createObjectNode().put("type", type);
	}

	private void send(final JsonNode message) {
		replies.execute(new Runnable() {
			@Override
			public void run() {
				MessageListener target;
				synchronized (StubBackend.this) {
					target = listener;
				}
				if (target != null) {
					target.onMessage(message.toString());
				}
			}
		});
	}
}
