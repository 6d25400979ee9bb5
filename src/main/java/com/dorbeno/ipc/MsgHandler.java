/*
 * Passes Msg objects between components as broadcast intents. send encodes a message as JSON with
 * its class name and send time, typed by the message's MIME type, and each handler registers for
 * one MIME type in its constructor. On receipt the handler decodes the JSON into the named class
 * and sets itself in a thread-local while onMessage runs. It also logs delivery latency and slow
 * handling. Subclasses override onMessage, as the factories do, or process, which the default
 * onMessage calls.
 */
package com.dorbeno.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.Msg;
import com.dorbeno.json.JacksonJsonWrapper;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;

import java.util.HashMap;

public abstract class MsgHandler<T extends Msg> extends BroadcastReceiver implements MsgListener {

	/**
	 * Receivers must hold the sandbox permission to get this broadcast, and the send time lets the
	 * receiver log how long delivery took.
	 */
	public static void send(Context context, Msg msg)
	{
		Intent intent = new Intent(msgAction);
		intent.putExtra("msgclass", msg.getClass().getName());
		intent.putExtra("msg", JsonProvider.encode(msg));
		intent.putExtra("msgsendtime", System.currentTimeMillis());
		intent.setType(msg.mimeType(false));
		log((new StringBuilder()).append("send: ")
								.append(CsUtils.maskSecrets(String.valueOf(msg))).toString());
		context.sendBroadcast(intent, defaultPermission);
	}

	/**
	 * The returned handler is already registered by its constructor, and the caller must keep it
	 * in order to call unregister later.
	 */
	public static MsgHandler createListenerHandler(Context context, Class msgClass, final MsgListener listener)
	{
		return new MsgHandler(context, msgClass) {

			public final void onMessage(Msg msg) {
				listener.onMessage(msg);
			}

		};
	}

	public static MsgHandler register(Context context, Class msgClass, final Runnable run)
	{
		return new MsgHandler(context, msgClass) {

			public final void onMessage(Msg msg) {
				run.run();
			}
		};
	}

	public static MsgHandler createPrioritizedHandler(Context context, Class msgClass, final MsgListener listener, int priority, String permission, Handler handler)
	{
		return new MsgHandler(context, msgClass, priority, permission, handler) {

			public final void onMessage(Msg msg) {
				listener.onMessage(msg);
			}

		};
	}

	public MsgHandler(Context context, Class msgClass, int priority, String permission, Handler handler)
	{
		this(context, Msg.getMimeType(msgClass), priority, permission, handler);
	}

	public MsgHandler(Context context, Class msgClass) {
		this(context, msgClass, 0, null, null);
	}

	/**
	 * The permission given here is required of senders, and null falls back to the sandbox
	 * permission. Priority 0 keeps the filter's default priority. Registration happens here, so a
	 * handler receives messages as soon as it is built.
	 */
	private MsgHandler(Context context, String msgType, int priority, String permission, Handler handler)
	{
		this.context = context;
		this.permission = permission != null ? permission : defaultPermission;
		IntentFilter filter = new IntentFilter(msgAction);
		if (!msgType.contains("/"))
			throw new IllegalArgumentException("msgType must be \"category/name\" or \"category/*\"");
		try {
			filter.addDataType(msgType);
		} catch (IntentFilter.MalformedMimeTypeException ex) {
			throw new RuntimeException(ex);
		}
		if(priority!=0) {
			filter.setPriority(priority);
		}
		this.msgType = msgType;
		log("register: " + filter.getAction(0) + " type=" + filter.getDataType(0) + " perm=" + permission);
		context.registerReceiver(this, filter, this.permission, handler);
	}

	/**
	 * Builds a handler without registering it and without a context.
	 */
	public MsgHandler() {}

	public final void unregister()
	{
		log("unregister");
		context.unregisterReceiver(this);
	}

	public void onReceive(Context context, Intent intent)
	{
		Msg msg = parseMessage(intent);
		long now = System.currentTimeMillis();
		long timeOfSending = intent.getLongExtra("msgsendtime", now);
		// The latency prefix appears only above 1 ms: a message stamped 1000 and received at 1250
		// logs "(250) ". A missing send time defaults to now, so no prefix is added.
		log((new StringBuilder())
				.append("received: ")
				.append(now - timeOfSending <= 1L ? "" : (new StringBuilder()).append("(").append(now - timeOfSending).append(") ").toString())
				.append(CsUtils.maskSecrets(String.valueOf(msg))).toString());
		// The stored context is replaced by the one passed in, which the default onMessage and
		// unregister then use.
		this.context = context;
		this.intent = intent;
		currentHandler.set(this);
		// Exceptions from onMessage are logged and swallowed, so the thread-local is always
		// cleared afterwards.
		try {
			onMessage(msg);
		} catch (Throwable tr) {
			Log.e("msghandler", "onMessage thrown (msgType - " + msgType + ")", tr);
			CsLogger.logErrorWithThrowable("msghandler", "onMessage thrown (msgType - " + msgType + ")", tr);
		}
		currentHandler.set(null);
		long diff = System.currentTimeMillis() - now;
		if (diff > 100L)
			log((new StringBuilder()).append("done: (").append(diff).append(") ").append(CsUtils.maskSecrets(msg.toString())).toString());
	}

	/**
	 * Each class is looked up once per name and cached, and an unknown name becomes an unchecked
	 * ClassLoadException.
	 */
	private static Msg parseMessage(Intent intent)
	{
		String msgClassName = intent.getStringExtra("msgclass");
		Class cls = (Class) classCache.get(msgClassName);
		if (cls == null)
			try {
				cls = Class.forName(msgClassName);
				classCache.put(msgClassName, cls);
			} catch (ClassNotFoundException e) {
				throw new ClassLoadException(e, msgClassName);
			}
		return (Msg) JsonProvider.deserialize(intent.getStringExtra("msg"), cls);
	}

	/**
	 * Percent signs are doubled so the formatted logger prints them literally, e.g. "50%" becomes
	 * "50%%".
	 */
	private static void log(String str)
	{
		CsLogger.logDebugFormatted("msghandler", str.replace("%", "%%"), new Object[0]);
	}

	static {
		// The JSON wrapper is loaded before any handler can decode a message.
		JacksonJsonWrapper.ensureLoaded();
		sandboxPermission = "dorbeno.permission.SANDBOX";
		msgAction = "dorbeno.msg";
		defaultPermission = MsgHandler.sandboxPermission;
		classCache = new HashMap();
		currentHandler = new ThreadLocal();
	}

	/**
	 * Hands the message to process with the context of the handler that received it (this one, or
	 * the one a MsgRouter wrapped around this listener).
	 */
	public void onMessage(Msg msg) {
		MsgHandler receiving = (MsgHandler) currentHandler.get();
		process(receiving != null ? receiving.context : context, (T) msg);
	}

	public void process(Context context, T msg) {
	}

	private Context context;
	private Intent intent;
	private String msgType;
	private String permission;
	public static String sandboxPermission;
	public static String msgAction;
	static String defaultPermission;
	private static HashMap classCache;
	static ThreadLocal currentHandler;
}
