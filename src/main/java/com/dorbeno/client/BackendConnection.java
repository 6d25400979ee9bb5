/*
 * Keeps one backend session, either a websocket or the StubBackend when the debug stub pref is on,
 * and tracks its progress as a ConnectionState. Outgoing commands go through the BackendCommands
 * proxy built in setCallbacks. That proxy queues each message string, and a single sender thread
 * drains the queue through sendRaw, discarding non-auth messages until the state reaches
 * Authenticated. Incoming payloads pass through handleIncoming to the ProtocolDispatcher that
 * wraps BackendCallbacks. setCallbacks must run before connect, because connect and onConnected
 * use the commands and callbacks. When the link closes, a background thread retries connect with a
 * doubling delay if reconnecting is allowed; otherwise on_disconnected is reported.
 */
package com.dorbeno.client;

import android.content.Context;
import android.net.ConnectivityManager;

import dorbeno.api.net.ConnectionStateChanged;

import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.util.BatterytLog;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.LockManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Websocket connection to the back-end.
 */
public final class BackendConnection {
    /**
     * Static, so it is shared by every instance; the constructor reloads it from the
     * auto_recon_enabled pref, which defaults to true.
     */
    private static boolean autoReconnectEnabled = true;
    private BackendCallbacks callbacks;
    /**
     * Time, in ms, when the last message was received
     */
    public long lastReceivedMillis;

    /**
     * Enables or disables the autoReconnect feature and persists the choice. Note that auto-reconnection will happen
     * only if canAutoReconnect for the current session is true
     * 
     * @param enable
     *            - pass true to enable autoReconnect or false to disable it
     */
    public static void setAutoReconnectEnabled(boolean enable) {
	Prefs.getPrefs().putBoolean("auto_recon_enabled", enable);
	autoReconnectEnabled = enable;
    }

    /**
     * Check if auto-reconnect is enabled.
     * 
     * @return true if it is enabled/false otherwise
     */
    public static boolean isAutoReconnectEnabled() {
	return autoReconnectEnabled;
    }

    /**
     * Acquires the lock on Connecting and releases it on LoggedIn, Disconnected or
     * NetworkDisconnected, so each Connecting must later reach one of those states. The field is
     * assigned only after the log line, so the log shows old->new, and before
     * ConnectionStateChanged is sent, so receivers read the new state.
     */
    public void setState(ConnectionState newState) {
	BatterytLog.logServer(newState.toString());

	CsLogger.logDebugFormatted(LOGCAT_TAG, "setState " + state + "->" + newState);

	switch (newState) {
	case LoggedIn:
	case Disconnected:
	case NetworkDisconnected:
	    LockManager.getInstance().release();
	    break;
	case Connecting:
	    LockManager.getInstance().acquire();
	    break;
	case Connected:
	    // Falls through into the empty default, so Connected is the only state that starts the
	    // outbox watch.
	    PersistedMessageSender.startOutboxWatch();
	    //outbox retry is on connect only
	default:
	}

	state = newState;
	MsgHandler.send(context, new ConnectionStateChanged());
    }
    Context context;
    ConnectivityManager connectivityManager;
    public ConnectionState state = ConnectionState.Idle;
    /**
     * A value of 0 means no backoff is in progress; onConnected resets it to 0.
     */
    int reconnectDelay; // ms

    /**
     * Initial reconnect delay (ms)
     */
    int initialReconnectDelayMs = 4000;
    /**
     * Maximum reconnect delay (ms)
     */
    int maxReconnectDelayMs = 5 * 60 * 1000;

    /**
     * Is the connection up and in a state between Authenticated and LoggedIn?
     */
    public boolean isSessionActive() {
	// Relies on enum order: Authenticated, LoggingIn, GotFinalPolicy and LoggedIn qualify.
	// AuthFailed, with ordinal 8, is above LoggedIn's 7 and is excluded.
	return isConnected() && (ConnectionState.Authenticated.ordinal() <= state.ordinal() && state.ordinal() <= ConnectionState.LoggedIn.ordinal());
    }

    /**
     * Only logs a warning, so callers carry on even from an unexpected state.
     */
    private void assertState(ConnectionState... expected) {
	List expList = Arrays.asList(expected);
	if (!expList.contains(state)) {
	    CsLogger.logWarn(LOGCAT_TAG, String.format("assertState: expected %s, not %s", expList, state));
	}
    }

    private final Map handlersByType = new HashMap();

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    private String password;

    // The ProtocolDispatcher that wraps <code>callbacks</code>.
    private ProtocolDispatcher callbackProxy;

    public void setServerAddress(String serverAddress) {
	if (!DebugPrefs.isStubEnabled()) {
	    String scheme = "wss://";
	    // If no port specified then append default port
	    if (!serverAddress.contains(":")) {
		serverAddress = scheme + serverAddress + ":443";
	    } else {
		serverAddress = scheme + serverAddress;
	    }
	    try {
		serverUri = new URI(serverAddress);
	    } catch (URISyntaxException e) {
		throw new RuntimeException(e);
	    }
	    if (!isDisconnected()) {
		disconnect();
	    }
	}
    }

    private URI serverUri;

    BackendCommands commands;

    com.a.a.d connection = null;

    public final AtomicBoolean sendingFlag = new AtomicBoolean(false);
    /**
     * Unbounded; filled by the proxy's sink and drained only by senderThread.
     */
    BlockingQueue outgoingQueue = new LinkedBlockingQueue();

    private Thread senderThread;

    public BackendConnection(Context context, String serverAddress) {
	autoReconnectEnabled = Prefs.getPrefs().getBoolean("auto_recon_enabled", true);
	this.context = context;
	setServerAddress(serverAddress);
	senderThread = new Thread("impl.sender") {
	    @Override
	    public final void run() {
		// take() blocks until a message arrives. Rejected messages are discarded, not requeued,
		// and each rejection sleeps 500 ms. Before Authenticated, only messages containing
		// "authenticate" or "space_key_set" in quotes, or the bare text register, are written.
		while (true) {
		    try {
			String msg = (String) outgoingQueue.take();
			if (connection == null) {
			    CsLogger.logDebug(LOGCAT_TAG, "senderThread: got message, but no active connection");
			    CsLogger.logDebug(LOGCAT_TAG, "dropped message = %s", CsUtils.maskSecrets(msg));
			    sleep(500);
			    continue;
			}
			if ((state.ordinal() < ConnectionState.Authenticated.ordinal())
			    && (!msg.contains("\"authenticate\"")) && (!msg.contains("\"space_key_set\"")) && (!msg.contains("register"))) {
			    CsLogger.logDebug(LOGCAT_TAG, "senderThread: got message in state %s (prior state Authenticated)",
				    new Object[] { state });
			    CsLogger.logDebug(LOGCAT_TAG, "dropped message = %s", CsUtils.maskSecrets(msg));
			    sleep(500);
			    continue; // only allow auth related messages
			}
			try {
			    // A failed write is logged and the message is lost.
			    sendRaw(msg);
			} catch (Exception e) {
			  CsLogger.logErrorWithThrowable(LOGCAT_TAG, "bug: exception sending message. ignoring message", e);
			    sleep(500);
			}
		    } catch (InterruptedException e) {
			e.printStackTrace();
			break;
		    }
		}
	    }
	};
	senderThread.start();
	// isNetworkConnected in the receiver reads this field through the client reference.
	connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	networkReceiver = new NetworkChangeReceiver(this, context);
    }

    public boolean isConnected() {
	// In real mode, a non-null connection counts as connected as soon as connect creates it,
	// before onConnected fires.
	return DebugPrefs.isStubEnabled() ? getStub().isConnected() : connection != null;
    }
    NetworkChangeReceiver networkReceiver;

    static StubBackend getStub() {
	return DebugPrefs.isStubEnabled() ? StubBackend.getInstance() : null;
    }

    public static final String LOGCAT_TAG = "serviceimpl";
    /**
     * Per-session gate; reconnection needs both this and the static autoReconnectEnabled to be
     * true.
     */
    private boolean canAutoReconnect = false;

    public void setCanAutoReconnect(boolean yes) {
      CsLogger.logDebug(LOGCAT_TAG, "setCanAutoReconnect(%s)", yes, new Throwable("called from"));
	canAutoReconnect = yes;
    }

    public void setTimeout(int ms) {
	// No-op while there is no connection.
	if (connection != null) {
	    connection.a(ms);
	}
    }

    /**
     * Tears down any session that is not Disconnected or Idle, then enters Connecting, which
     * acquires the lock. In stub mode it reports onConnected immediately.
     */
    public void connect() {
	assertState(ConnectionState.Idle, ConnectionState.Disconnected, ConnectionState.Reconnecting, ConnectionState.NetworkDisconnected);
	if (!isDisconnected()) {
	    disconnect();
	}
	setState(ConnectionState.Connecting);
	CsLogger.logDebug(LOGCAT_TAG, "canAutoReconnect=" + canAutoReconnect);
	if (DebugPrefs.isStubEnabled()) {
	    getStub().connect(new MessageListener() {

		@Override
		public void onMessage(String payload) {
		    handleIncoming(payload);
		}
	    });
	    onConnected();
	} else {
	    // Messages queued for the previous session are discarded rather than sent on the new one.
	    outgoingQueue.clear();
	    System.out.println("DT: connecting to " + serverUri);
	    connection = new com.a.a.d(serverUri, (byte) 0);
	    connection.a(new com.a.a.e() {

		@Override
		public void a(byte[] data) {
		    handleIncoming(new String(data));
		}

		@Override
		public void a(String text) {
		    handleIncoming(text);
		}

		@Override
		public void a(Exception error) {
		   CsLogger. logDebugWithThrowable(LOGCAT_TAG, "onError()", error);
		    // When the workspace is wiped, errors and closes are ignored, so the state stays as it
		    // was and no reconnect starts.
		    if (!Prefs.isWorkspaceWiped()) {
			onConnectionClosed(String.valueOf(error));
		    }
		}

		@Override
		public void a(int statusCode, String reason) {
		    CsLogger.logDebug(LOGCAT_TAG, "onDisconnect(%d,%s)", new Object[] { statusCode, reason });
		    if (!Prefs.isWorkspaceWiped()) {
			onConnectionClosed(reason);
		    }
		}

		@Override
		public void a() {
		    // The commands proxy must also implement PrefixSettable. The prefix is a random int in
		    // hex, for example 255 gives "ff" and -1 gives "ffffffff".
		    onConnected();
		}
	    });
	    connection.b();
	    ((PrefixSettable) getCommands()).setPrefix(Integer.toHexString(new Random().nextInt()));
	}
    }

    /**
     * Sends whatever credentials login or the setters stored; these are null if neither was
     * called.
     */
    public void authenticate() {
	assertState(ConnectionState.Connected);
	setState(ConnectionState.Authenticating);
	BackendCommands.Authenticate auth = new BackendCommands.Authenticate();
	auth.username = username;
	auth.password = password;
	getCommands().authenticate(auth);
    }

    public void handleIncoming(String payload) {
	CsLogger.logVerboseFormatted("csproto", "<< %s", CsUtils.maskSecrets(payload));
	// Recorded before dispatch, so even payloads that fail to parse update the timestamp.
	// Exceptions are logged and not rethrown to the socket listener.
	lastReceivedMillis = System.currentTimeMillis();
	try {
	    // callbackProxy is set by setCallbacks; without it the payload goes to the local Message2
	    // path.
	    if (callbackProxy != null) {
		callbackProxy.dispatch(payload);
	    } else {
		dispatchMessage(Message2.parse(payload));
	    }
	} catch (Exception e) {
	    CsLogger.logErrorWithThrowable("csproto", "handle", e);
	}
    }

    protected void onConnected() {
        setState(ConnectionState.Connected);
	// Resetting here makes the next outage start its backoff again at initialReconnectDelayMs.
	reconnectDelay = 0;
	callbacks.on_connected();
    }

    protected void onConnectionClosed(String reason) {
	setState(ConnectionState.Disconnected);
	CsLogger.logDebug(LOGCAT_TAG, "onConnectionClosed reason="+ reason);
	// Clears the old connection's listener before dropping the reference.
	if (connection != null) {
	    connection.a((com.a.a.e) null);
	}
	connection = null;
	// If either reconnect flag is false, the else branch reports on_disconnected with the error
	// text or close reason instead.
	if (canAutoReconnect && autoReconnectEnabled) {
	    if (state == ConnectionState.Reconnecting) {
		CsLogger
			.logDebug(LOGCAT_TAG, "autoReconnect: already in state " + state + ". no need to reconnect");
		return;
	    }

	    setState(ConnectionState.Reconnecting);
	    CsLogger.logDebug(LOGCAT_TAG, "canAutoReconnect=" + canAutoReconnect);
	    new Thread("impl.reconnect") {
		@Override
		public void run() {
		    // With no network, it parks in NetworkDisconnected, which releases the lock;
		    // NetworkChangeReceiver calls connect when connectivity returns.
		    if (!networkReceiver.isNetworkConnected()) {
			setState(ConnectionState.NetworkDisconnected);
			return;
		    }

		    try {
			// lazy init
			if (reconnectDelay == 0)
			    reconnectDelay = initialReconnectDelayMs;
			else
			    reconnectDelay = Math.min(maxReconnectDelayMs, reconnectDelay * 2);

			CsLogger.logDebug(LOGCAT_TAG, "autoReconnect: wait " + reconnectDelay);
			sleep(reconnectDelay);
		    } catch (InterruptedException e) {
		    }

		    // Skipped if the state moved on during the wait, for example because the receiver
		    // already called connect.
		    if (state == ConnectionState.Reconnecting) {
			CsLogger.logDebug(LOGCAT_TAG, "autoReconnect: calling connect");
			connect();
		    }
		    CsLogger.logDebug(LOGCAT_TAG, "autoReconnect: already in state " + state
			    + ". no need to reconnect");

		}
	    }.start();
	} else {
	   BackendCallbacks.Disconnected	disconnected = new BackendCallbacks.Disconnected();
	    disconnected.failureReason = reason;
	    callbacks.on_disconnected(disconnected);
	}
    }

    /**
     * Looks up the handlers registered globally and for the message's type; none of them is invoked.
     * 
     * @param msg
     *            The parsed message
     */
    private synchronized void dispatchMessage(Message2 msg) {
	new ClientEvent(msg);
	if (handlersByType.containsKey(MessageType.GLOBAL)) {
	    for (Object listener : (List) handlersByType.get(MessageType.GLOBAL)) {
	    }
	}
	if (handlersByType.containsKey(msg.type)) {
	    for (Object listener : (List) handlersByType.get(msg.type)) {
	    }
	}
    }

    public void disconnect() {
	// Disconnected and Idle return early; Reconnecting and NetworkDisconnected still go through
	// teardown.
	if (isDisconnected()) {
	    return;
	}

	if (DebugPrefs.isStubEnabled()) {
	    getStub().reportDisconnect();
	} else {
	    // The listener is cleared and the field nulled synchronously, while c() on the old object
	    // runs on its own thread with any exception ignored. The state becomes Disconnected even
	    // when connection was already null.
	    if (connection != null) {
		final com.a.a.d connection2 = connection;
		connection.a((com.a.a.e) null);
		connection = null;
		new Thread("impl.disconnect") {
		    @Override
		    public void run() {
			try {
			    connection2.c();
			} catch (Exception e) {
			}
		    }
		}.start();

	    }
	    setState(ConnectionState.Disconnected);
	}
    }

    private String username;

    /**
     * Only Disconnected and Idle count, so connect() first disconnects from Reconnecting or
     * NetworkDisconnected.
     */
    private boolean isDisconnected() {
	boolean disconnected = state == ConnectionState.Disconnected || state == ConnectionState.Idle;
	CsLogger.logDebug(LOGCAT_TAG, "isDisconnected state=%s - %s", new Object[] { state, disconnected });
	return disconnected;
    }

    /**
     * Incoming callbacks are routed with the "on_" prefix onto BackendCallbacks. The sink throws
     * IOException when the stub or connection is not up. Otherwise it only queues, so a successful
     * send here does not mean the message was written.
     */
    public void setCallbacks(BackendCallbacks callbacks) {
	callbackProxy = ProtocolDispatcher.create("on_", BackendCallbacks.class, callbacks);
	this.callbacks = callbacks;
	commands = (BackendCommands) CommandProxy.newProxy("", BackendCommands.class, new MessageSink() {
	    @Override
	    public void send(String msg) throws IOException {
		if (DebugPrefs.isStubEnabled()) {
		    getStub().setContext(context);
		    if (!getStub().isConnected())
			throw new IOException("stub is not connected");
		    getStub().sendToBackend(msg);
		} else {
		    if (connection == null)
			throw new IOException("not connected");
		    outgoingQueue.add(msg);
		}
	    }
	});
    }

    public BackendCommands getCommands() {
	if (commands == null) {
	    // Thrown until setCallbacks has built the proxy.
	    throw new IllegalStateException("getCommands can only by called after setClient");
	}
	return commands;
    }

    /**
     * Stores credentials for the later authenticate() call, then starts connecting.
     */
    public void login(String username,String password) {
        this.username = username;
        this.password = password;
        connect();
    }

    /**
     * Synchronized, so writes from the sender thread and direct callers do not interleave. It
     * returns false without a connection. The body is encoded with the platform default charset.
     */
    public synchronized boolean sendRaw(String body) {
      if (connection == null) {
        CsLogger.logErrorPlain(LOGCAT_TAG, "synchSend jconnection is null");
        return false;
      }
      boolean result = connection.a(body.getBytes());
      CsLogger.logDebugFormatted("csproto", ">> ", CsUtils.maskSecrets(body));
      return result;
    }
    
}
