/*
 * Runs the long-lived Android service that keeps the device's management session with the backend
 * server: it registers or logs in, answers server callbacks through the BackendCallbacks
 * interface, and pushes device, app and policy status back. A session goes connect or register,
 * then authenticate, then device_info with state LoggingIn, then apps_and_loaders, then final
 * policy, with install commands held in pendingInstalls until the final policy arrives. The static
 * singleton `instance`, the lazily built persistent command proxy and shared preferences hold
 * state shared by the instance callbacks and the static helpers. Crash logs, alerts and compliance
 * status are queued through the persistent proxy. In-app messages arriving on `messageDispatcher`
 * feed further work into the same flow.
 */
package com.dorbeno.net;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import dorbeno.api.app.AnyConnectDone;
import dorbeno.api.app.LoginAttemptFailed;
import dorbeno.api.downloads.DownloadCompletedMsg;
import dorbeno.api.downloads.DownloadSandboxStarted;
import dorbeno.api.downloads.LoaderErrorMsg;
import dorbeno.api.loader.ApkCopied;
import dorbeno.api.loader.AppBecameSideLoaded;
import dorbeno.api.net.ConnectedToServer;
import dorbeno.api.net.DisconnectedMessage;
import dorbeno.api.net.Relogin;
import dorbeno.api.net.SendAppsInstalled;
import dorbeno.api.pkg.InstallErrorMsg;
import dorbeno.api.policy.PolicyViolationNet;
import dorbeno.api.samsung.mdm.StartMdmInstallerServiceMsg;
import dorbeno.api.sandbox.SandboxAdminLock;
import dorbeno.api.sandbox.SandboxLoggedIn;
import dorbeno.api.sandbox.SandboxSavePasscode;
import dorbeno.api.sandbox.SandboxServiceStarted;
import dorbeno.api.sandbox.SandboxUnlocked;
import dorbeno.api.selftest.SelfTestComplete;
import dorbeno.api.td.TouchdownConfigured;
import dorbeno.api.ui.AuthFailedMsg;
import dorbeno.api.ui.ManagementLogoutMsg;
import dorbeno.api.ui.PasscodeErrorMsg;
import dorbeno.api.ui.PasscodeSaved;
import dorbeno.api.ui.PolicyReceivedMessage;
import dorbeno.api.ui.RegistrationUiUpdateMessage;
import dorbeno.api.ui.ReportErrorMsg;
import dorbeno.api.ui.SetPasscodeMessage;
import dorbeno.api.ui.SpaceKeyRecievedMessage;
import dorbeno.api.ui.WipeManagement;
import dorbeno.api.vpn.VpnCertificateSetMsg;

import com.dorbeno.activation.CsonlyUtils;
import com.dorbeno.activation.LoaderManager;
import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.BackendPersistentCommands;
import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.CleanPrefCommand;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.PIMConfiguration;
import com.dorbeno.api.PolicyProperties;
import com.dorbeno.api.PolicySettings;
import com.dorbeno.api.SetCommand;
import com.dorbeno.api.TouchdownCmd;
import com.dorbeno.api.VpnConfiguration;
import com.dorbeno.api.sandbox.SpaceAdminUnlocked;
import com.dorbeno.client.BackendCallbacks;
import com.dorbeno.client.BackendCommands;
import com.dorbeno.client.BackendConnection;
import com.dorbeno.client.CommandProxy;
import com.dorbeno.client.ConnectionState;
import com.dorbeno.client.PackageName;
import com.dorbeno.client.PersistedMessageSender;
import com.dorbeno.csshared.DorbenoLibrary;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.csshared.SandboxServiceClient;
import com.dorbeno.csshared.VpnManager;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mgmt.IDorbenoApp;
import com.dorbeno.install.CSAPackageInfoEx;
import com.dorbeno.install.CalcPackageInfoIntentService;
import com.dorbeno.install.DownloadManager;
import com.dorbeno.install.ManifestDumper;
import com.dorbeno.install.PackageHashOptions;
import com.dorbeno.install.PackageManagerBase;
import com.dorbeno.install.PackageManagerImpl;
import com.dorbeno.install.PkgUtils;
import com.dorbeno.pkg.auth.LockState;
import com.dorbeno.policy.CSAPolicyManager;
import com.dorbeno.policy.DeviceAdminWrapper;
import com.dorbeno.policy.PolicyClient;
import com.dorbeno.policy.PolicyRequirements;
import com.dorbeno.policy.PolicyServices;
import com.dorbeno.sandbox.AppList;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.ui.SendLogsMainActivity;
import com.dorbeno.ui.frag.ConfigurationWizardFragment;
import com.dorbeno.util.BatterytLog;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CrashHandler;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DebugPrefs;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.InstallBroadcastReceiver;
import com.dorbeno.util.LinkProps;
import com.dorbeno.util.ListUtils;
import com.dorbeno.util.LockManager;
import com.dorbeno.util.LoggingService;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.PackageInstallUtils;
import com.dorbeno.util.PersistentQueue;
import com.dorbeno.util.SideLoad;
import com.dorbeno.util.TransactionSizeChecker;
import com.dorbeno.util.ZipEntryOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Service bound by Messenger and started by intent; onCreate must run first, because it publishes
 * the singleton, creates the main-thread handler and registers the message handlers the callbacks
 * below rely on.
 */
public class DorbenoServerService extends LoggingService implements
        BackendCallbacks {
    /**
     * Lazily created package context of com.dorbeno.sandbox; it stays null while that package
     * cannot be opened, and on_set_passcode uses that null to choose the deferred passcode
     * hand-off.
     */
    private Context sandboxContext;

    /**
     * Published in onCreate under instanceLock; getInstance throws until then, and isConnected and
     * the static crash-log helpers read it directly.
     */
    private static DorbenoServerService instance;

    /**
     * Registration email taken from the start intent; on_connected sends it in the Register
     * command only when no space id and password are stored yet.
     */
    private String email;

    /**
     * Outcome of the last passcode round trip, written under passcodeSync: null after
     * on_set_passcode, the server's error after on_enter_passcode, and "not set" while
     * sendPasscodeAndWait is waiting.
     */
    private String passcodeResult;

    /**
     * Registration key from the start intent's "password" extra, used only as reg_key in
     * on_connected's Register command.
     */
    private String regKey;

    /**
     * Host of the current connection; applyPolicy fills an empty settings.server_name with it.
     */
    private String serverHost;

    static String lastMessage;

    /**
     * Built once by getPersistentCommands and then reused by every static and instance sender in
     * this class.
     */
    private static BackendPersistentCommands persistentCommands;

    /**
     * If set to true, this is the installer version of the app
     */
    static boolean installerMode = false;

    /**
     * Set when the server authenticated this client
     */
    boolean authenticated;

    /**
     * Time of the last successful authentication in ms; disconnect resets it to -1.
     */
    private long connectedSince;

    /**
     * Handler on the main looper, used by on_wipe_space and on_lock_space to post their UI work
     * from the connection's callback thread.
     */
    private Handler mainHandler;

    /**
     * Registered only outside installer mode, so onDestroy checks it for null before
     * unregistering.
     */
    private InstallBroadcastReceiver installReceiver;

    /**
     * Created on the first connect or registration and then reused, with only its server address
     * updated on later connects.
     */
    BackendConnection client;

    /**
     * Re-read from the client on every connect so commands always go through the current client.
     */
    BackendCommands commands;

    // sync access to these objects
    private Object passcodeSync = new Object();

    /**
     * Makes on_query_apps send apps_and_loaders at most once per session; login, reconnect and
     * check-in clear it so the next query sends a fresh list.
     */
    private boolean sessionAppsSent;

    /**
     * onBind returns this messenger's binder; startWithCredentials binds with BIND_AUTO_CREATE to
     * keep the service alive.
     */
    Messenger messenger = new Messenger(new Handler());
    /**
     * Routes in-app messages to the handlers registered in onCreate; onDestroy stops it.
     */
    com.dorbeno.ipc.MsgRouter messageDispatcher = new com.dorbeno.ipc.MsgRouter(this, CsUtils.startLooperHandler());
    /**
     * Stays null if DownloadManager setup throws in onCreate, so on_connected checks it before
     * resuming downloads.
     */
    private DownloadManager downloadManager;
    /**
     * Hash of the compliance requirements last computed by sendComplianceStatus; on_check_in
     * clears it and on_set_final_policy persists it when it is non-null.
     */
    private String policyComplianceHash = null;

    /**
     * set once the server answered a passcode request
     */
    private boolean passcodeSynced;
    /**
     * InstallApp commands that arrived while the client state was LoggingIn; on_set_final_policy
     * enqueues them in arrival order and clears the list.
     */
    private ArrayList pendingInstalls = new ArrayList();
    PackageManagerBase packageInfoManager;

    /**
     * Preferences file "alerts", opened in onCreate.
     */
    static SharedPreferences alertPrefs;

    /**
     * Receiver for the "dorbeno.action.CMD" broadcast, registered in onCreate.
     */
    private DorbenoServerService$CmdReceiver cmdReceiver = new DorbenoServerService$CmdReceiver();
    /**
     * Set after registerReceiver and cleared before unregisterReceiver, so onDestroy unregisters
     * only a receiver that was registered; unregistering an unregistered receiver throws
     * IllegalArgumentException.
     */
    private boolean cmdReceiverRegistered;
    /**
     * onCreate calls notifyAll on this lock right after setting `instance`, waking any thread
     * waiting for the singleton.
     */
    private static Object instanceLock = new Object();
    private static Object sandboxLock = new Object();

    /**
     * Alert texts already handled in this process; sendAlertOnce reads and updates it under its
     * own monitor.
     */
    private static HashSet sentAlerts = new HashSet();
    /**
     * Wall-clock ms before which on_query_apps reuses the stored transaction sizes; -1 forces the
     * next query to measure them again.
     */
    static long nextTransactionSizeCheck = -1;

    /**
     * Queued through the persistent proxy, so the error is delivered even if it is raised while
     * the server is unreachable.
     */
    static void sendClientError(String msg, int errorCode) {
        BackendPersistentCommands.ClientError error = new BackendPersistentCommands.ClientError();
        error.msg = msg;
        error.errorCode = errorCode;
        getPersistentCommands().client_error(error);
    }

    /**
     * Overload with log_mins -1 and a prepared zip file, so sendCrashLog skips building its own
     * zip.
     */
    static void sendCrashLog(String packageName, String reason, File zipFile) {
        sendCrashLog(packageName, reason, -1, zipFile);
    }

    /**
     * Reports that the space was unlocked, stamped with the current CsUtils timestamp; is_login
     * separates a login from a plain unlock.
     */
    static void sendSpaceUnlocked(boolean is_login, String app_name) {
        BackendPersistentCommands.SpaceUnlocked unlocked = new BackendPersistentCommands.SpaceUnlocked();
        unlocked.timestamp = CsUtils.timestamp();
        unlocked.is_login = is_login;
        unlocked.app_name = app_name;
        getPersistentCommands().space_unlocked(unlocked);
    }

    /**
     * Overload with log_mins -1 and no zip, so the full-argument sendCrashLog builds the zip
     * itself.
     */
    static void sendCrashLog(String packageName, String reason) {
        sendCrashLog(packageName, reason, -1, null);
    }

    /**
     * Must be called before the service is created, because onCreate and most callbacks branch on
     * installerMode.
     */
    public static void markInstaller() {
        installerMode = true;
    }

    /**
     * The first call builds the proxy for BackendPersistentCommands and later calls return the
     * same object.
     */
    public static BackendPersistentCommands getPersistentCommands() {
        if (persistentCommands == null) {
            persistentCommands = (BackendPersistentCommands) CommandProxy
                    .newProxy("", BackendPersistentCommands.class, new DorbenoServerService$1());
        }
        return persistentCommands;
    }

    /**
     * Starts the service without credentials, so onStartCommand takes the login path through
     * connect().
     */
    public static void start(Context ctx) {
        startWithCredentials(ctx, null, null, null);
    }

    /**
     * Passes the credentials as extras only when domain is non-empty; with an empty domain
     * onStartCommand falls back to connect() even if email and password were given.
     */
    public static void startWithCredentials(Context ctx, String domain,
                                            String email, String pass) {
        CsLogger.logDebug("csnet", "startService");
        Intent intent = new Intent(ctx, DorbenoServerService.class);
        if (!TextUtils.isEmpty(domain)) {
            CsLogger.logDebug("csnet", "starting service with domain: " + domain);
            intent.putExtra("domain", domain);
            intent.putExtra("email", email);
            intent.putExtra("password", pass);
        }

        ComponentName name = ctx.startService(intent);

        CsLogger.logDebug("csnet", "starting service " + name);

        // Binding as well as starting keeps the service created while the binding exists.
        ctx.bindService(intent, new DorbenoServerService$12(), Context.BIND_AUTO_CREATE);
    }

    /**
     * Throws rather than returning null, so callers made before onCreate, or after onCreate
     * returned early in installer mode, fail at once.
     */
    public static DorbenoServerService getInstance() {
        if (instance == null)
            throw new RuntimeException("csnet not initialized");
        return instance;
    }

    /**
     * Chooses between first-time registration and normal login; for example an intent carrying
     * domain, email and password on an unregistered device connects to that domain without logging
     * in, and on_connected then sends Register.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CsLogger.logDebug("csnet", "on start command intent: " + intent
                + " flags = " + flags + " startId = " + startId);
        String email = null;
        String password = null;
        String domain = null;
        if (intent != null) {
            email = intent.getStringExtra("email");
            password = intent.getStringExtra("password");
            domain = intent.getStringExtra("domain");
            CsLogger.logDebug("csnet", "onStartCommand" + " email - " + email
                    + " domain - " + domain);
        }
        // All three extras must be non-empty; otherwise the intent counts as a plain start and
        // connect() is tried.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(domain)) {
            try {
                // A stored password means the device is already registered; the IOException thrown
                // here is caught below and only printed, so the new credentials are dropped. Only
                // the installer, while the sandbox APK download is present, may register again.
                if (com.dorbeno.csshared.Prefs.getPassword() != null
                        && !(installerMode && SandboxInstallChecker
                        .hasSandboxApkDownload(this))) {

                    throw new IOException("already registered");
                }
                CsLogger.logDebug("csnet", "registering to " + domain);
                this.regKey = password;
                this.email = email;
                // The domain is saved as the host before connecting, so later connect() calls
                // through AppInitializer.getHost reach the same server.
                AppInitializer.saveHostId(domain);
                String server = domain;
                serverHost = server;
                if (client == null) {
                    client = new BackendConnection(this, server);
                } else {
                    client.setServerAddress(server);
                }

                // Clearing these before connecting makes isConnected report false and lets
                // apps_and_loaders be sent again once the new session authenticates.
                this.authenticated = false;
                this.sessionAppsSent = false;
                on_start();
                client.setCallbacks(this);
                commands = client.getCommands();
                // connect() here opens the socket without credentials; registration continues in
                // on_connected.
                client.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // connect() throws "not registered" when no password is stored; the exception is
                // only printed, so the service keeps running without a session.
                connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Sets up crash reporting, receivers, global properties, downloads and the singleton, then
     * registers the in-app message handlers; the finally block logs the end even on an early
     * return.
     */
    @Override
    public void onCreate() {
        try {
            CsLogger.logDebug("csnet", "pre-oncreate");
            super.onCreate();
            // The installer stops here once the sandbox is downloaded and its delegate activity
            // exists, leaving `instance` null and no handlers registered.
            if (installerMode
                    && SandboxInstallChecker.hasSandboxApkDownload(this)
                    && SandboxInstallChecker.hasDelegateActivity(this)) {
                CsLogger.logDebug("csnet", "sandbox already downloaded");
                return;
            }
            CsLogger.logDebug("csnet", "onCreate");
            final String pkgName = getPackageName();
            // report uncaught exceptions before handing them to the previous handler
            final Thread.UncaughtExceptionHandler def = Thread
                    .getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new DorbenoServerService$23(this, pkgName, def));

            // Registration is recorded in cmdReceiverRegistered so onDestroy can unregister
            // safely.
            IntentFilter cmdFilter = new IntentFilter(
                    "dorbeno.action.CMD");
            registerReceiver(cmdReceiver, cmdFilter);
            cmdReceiverRegistered = true;

            // Opens the sandbox context now if the package exists, so later null checks reflect
            // installation state.
            getSandboxContext();

            if (!installerMode) {
                // Crash context is built off the main thread because buildDeviceInfo queries
                // telephony, packages and the sandbox.
                new Thread() {
                    @Override
                    public void run() {
                        updateCrashContext();
                    }
                }.start();
            }

            final String propsUrl = GlobalProps.getPropsUrl();
            try {
                GlobalProps.initAsync(getApplicationContext(), propsUrl,
                        new DorbenoServerService$29(this, propsUrl));
            } catch (MalformedURLException x) {
                CsLogger.logErrorWithThrowable("csnet",
                        "failed to load global props", x);
            }

            // The static alertPrefs is reassigned on every creation of the service.
            alertPrefs = getSharedPreferences("alerts", 0);

            // Any Throwable is caught so a broken download store leaves downloadManager null
            // instead of stopping onCreate.
            try {
                CsLogger.logDebug("csnet",
                        "attempt to start download manager");
                DownloadManager manager = DownloadManager.getInstance();
                CsLogger.logDebug("csnet", "pending %s downloads",
                        manager.getPendingDownloads().size());
                downloadManager = manager;
            } catch (Throwable t) {
                CsLogger.logErrorWithThrowable("csnet",
                        "failed to initialize download manager", t);
            }

            mainHandler = new Handler(Looper.getMainLooper());

            // notifyAll wakes threads blocked on instanceLock waiting for the singleton to be
            // published.
            synchronized (instanceLock) {
                CsLogger.logDebug("csnet", "onCreate setting instance and notify");
                instance = this;
                instanceLock.notifyAll();
            }
            packageInfoManager = PackageManagerBase.get();

            // The installer does not track install and uninstall events, so onAppInstalledChanged
            // is fed only in the full client.
            if (!installerMode) {
                // get all relevant install/uninstall events.
                installReceiver = new DorbenoServerService$30(this).register(this);
            }

            new DorbenoServerService$31(this, this, "dorbeno.action.TIMEOUT").schedule();

            // Runs on this thread as well as in the background thread above, so crash context
            // exists before any message handler fires.
            updateCrashContext();
            // Gives PkgUtils the flattened device-info map built by buildDeviceInfoMap.
            PkgUtils.setExtraInfo(buildDeviceInfoMap(this));

            // Each message class gets one handler in messageDispatcher; the handlers run through
            // the looper handler passed to its constructor.
            messageDispatcher.register(TouchdownConfigured.class, new DorbenoServerService$32(this));
            messageDispatcher.register(VpnCertificateSetMsg.class, new DorbenoServerService$33(this));
            messageDispatcher.register(SetPasscodeMessage.class, new DorbenoServerService$2(this));
            messageDispatcher.register(Relogin.class, new DorbenoServerService$3(this));
            messageDispatcher.register(PolicyViolationNet.class, new DorbenoServerService$4(this));
            // Completed downloads are handed to the DownloadManager statics with the delivering
            // context.
            messageDispatcher.register(DownloadCompletedMsg.class,
                    new MsgHandler<DownloadCompletedMsg>() {
                        public void process(Context ctx,
                                DownloadCompletedMsg msg) {
                            DownloadManager.collectResult(ctx, msg);
                        }
                    });
            messageDispatcher.register(WipeManagement.class, new DorbenoServerService$6(this));
            messageDispatcher.register(AnyConnectDone.class, new DorbenoServerService$7(this));
            messageDispatcher.register(SandboxServiceStarted.class, new DorbenoServerService$8(this));
            messageDispatcher.register(LoginAttemptFailed.class, new DorbenoServerService$9(this));
            messageDispatcher.register(StartMdmInstallerServiceMsg.class, new DorbenoServerService$10(this));
            messageDispatcher.register(ReportErrorMsg.class, new DorbenoServerService$11(this));
            messageDispatcher.register(InstallErrorMsg.class, new DorbenoServerService$13(this));
            messageDispatcher.register(SendAppsInstalled.class, new DorbenoServerService$14(this));
            messageDispatcher.register(ApkCopied.class, new DorbenoServerService$15(this));
            messageDispatcher.register(AppBecameSideLoaded.class, new DorbenoServerService$16(this));
            messageDispatcher.register(SandboxLoggedIn.class, new DorbenoServerService$17(this));
            messageDispatcher.register(SandboxUnlocked.class, new DorbenoServerService$18(this));
            // A finished self test triggers a full check-in, which resends device info (with the
            // new selftest_result) and compliance status.
            messageDispatcher.register(SelfTestComplete.class, new MsgHandler<SelfTestComplete>(){
                public void process(Context context, SelfTestComplete msg){
                    on_check_in();
                }
            });

        } finally {
            CsLogger.logDebug("csnet", "post-oncreate");
        }
    }

    /**
     * Any failure, including a missing package, is swallowed and leaves the field null, so the
     * next call tries again.
     */
    private Context getSandboxContext() {
        if (sandboxContext == null) {
            try {
                sandboxContext = createPackageContext(
                        "com.dorbeno.sandbox", 0);
            } catch (Exception e) {
            }
        }
        return sandboxContext;
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * rest in place; a null file returns false. For example a directory with files a and b deletes
     * a, and if b fails the directory itself is kept.
     */
    public static boolean deleteRecursively(File f) {
        boolean result = false;
        CsLogger.logInfo("csnet", "Deleting " + f);

        if (f != null) {
            if (f.isDirectory()) {
                String[] list = f.list();
                for (int i = 0; i < list.length; i++) {
                    if (!deleteRecursively(new File(f, list[i]))) {
                        return result;
                    }
                }
            }
            result = f.delete();
        }
        return result;
    }

    /**
     * Sends the policy status only when the requirements hash differs from the one stored under
     * "policy_compliance_hash", so repeated check-ins with unchanged compliance send nothing.
     */
    void sendComplianceStatus(String action) {
        CsLogger.logVerbose("csnet", "sendComplianceStatusToServer");

        // The PolicyServices instance is only constructed, before the static getDeviceRequirements
        // call; it is not kept.
        new PolicyServices(getApplicationContext());
        PolicyRequirements pr = PolicyServices.getDeviceRequirements();
        policyComplianceHash = pr.getHash();

        CsLogger.logDebug("csnet", String.format("sendComplianceStatusToServer:" +
                        "PolicyRequirements = %s" +
                        "\nhash = %s", pr,
                policyComplianceHash));

        String currentPolicyComplianceHash =
                com.dorbeno.csshared.Prefs.getPrefs().getString("policy_compliance_hash", "");

        if (currentPolicyComplianceHash.equals(policyComplianceHash)) {
            CsLogger.logDebug("csnet", String.format("sendComplianceStatusToServer: " +
                    "[%s] wasn't changed, currentPolicyComplianceHash is [%s]", "policy_compliance_hash",
                    policyComplianceHash));
        } else {

            // The new hash is stored before sending; the proxy queues the message, so a later
            // unchanged hash is not sent again.
            com.dorbeno.csshared.Prefs.getPrefs().putString("policy_compliance_hash", policyComplianceHash);

            BackendPersistentCommands.PolicyStatus ps2 = new BackendPersistentCommands.PolicyStatus();

            // Only settings flagged send_to_server are reported; the rest still count toward the
            // hash.
            for (BackendPersistentCommands.PolicyPropertyStatus pps : pr.getAllSettings()) {
                if (pps.send_to_server == true) {
                    ps2.policies.add(pps);
                }
            }
            // An empty action is treated like null and leaves the message's action at its default.
            if (action != null && !action.equals("")) {
                ps2.action = action;
            }
            CsLogger.logDebug("csnet", "PolicyStatus: " + JsonProvider.getInstance().encode(ps2));
            getPersistentCommands().policy_status(ps2);
        }
    }

    /**
     * Forces a reconnect when nothing has arrived for two heartbeat periods; for example
     * heartbeat_time_sec 30 gives hbms 30000 and a 60000 ms grace, so 61 seconds of silence calls
     * connect().
     */
    final void checkConnectionTimeout() {
        CsLogger.logVerbose("csnet",
                "connectionTimedOutTest heatbeat_time_sec="
                        + PolicyClient.getInstance().getProperties().heartbeat_time_sec);
        long hbms = PolicyClient.getInstance().getProperties().heartbeat_time_sec * 1000;
        // Unregistered devices (no space id) and a zero heartbeat disable the check.
        if (com.dorbeno.csshared.Prefs.getSpaceId() == null) {
            return;
        }
        if (hbms == 0) {
            return;
        }

        // With no client lastReceived is -1, so msSinceLastReceive is close to the current epoch
        // time and always exceeds the grace, leading to a connect attempt.
        long lastReceived = client == null ? -1 : client.lastReceivedMillis;
        long msSinceLastReceive = System.currentTimeMillis() - lastReceived;
        long msWaitBeforeReconnection = hbms * 2; // this is the grace we are allowing

        if (lastReceived == -1) {
            CsLogger.logVerbose("csnet",
                    "connectionTimedOutTest: server not connected");
        }
        if (msSinceLastReceive > msWaitBeforeReconnection) {
            try {
                if (lastReceived != -1) {
                    CsLogger.logDebug("csnet",
                            "socket timed out. force relogin");
                }
                connect();
            } catch (Exception e) {
                CsLogger.logErrorWithThrowable("csnet", "Exception", e);
            }
        }

    }

    /**
     * Releases the install receiver, stops message routing and unregisters the command receiver;
     * the client connection is not closed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (installReceiver != null) {
            installReceiver.unregister();
        }
        if (messageDispatcher != null) {
            messageDispatcher.stopAll();
        }
        if (cmdReceiver != null && cmdReceiverRegistered) {
            cmdReceiverRegistered = false;
            unregisterReceiver(cmdReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    public final BackendConnection getClient() {
        return client;
    }

    /**
     * Logs in with the stored space id and password; it returns quietly during an uninstall or for
     * an installer whose sandbox is downloaded, and throws IOException when no password is stored.
     */
    private void connect() throws IOException {
        if (CsUtils.isUninstallFlagSet(this)) {
            // uninstall is in progress, do no connect again
            return;
        }
        if (installerMode && SandboxInstallChecker.hasSandboxApkDownload(this)) {
            CsLogger.logWarn("csnet", "sandbox already downloaded - not connecting");
            return;
        }
        if (com.dorbeno.csshared.Prefs.getPassword() == null) {
            throw new IOException("not registered");
        }

        String server;
        server = AppInitializer.getHost();

        final String username = com.dorbeno.csshared.Prefs.getSpaceId();
        String password = com.dorbeno.csshared.Prefs.getPassword();

        CsLogger.logDebug("csnet", "login" + ", host - " + server + ", spaceid - " + username);

        // The same installer condition was already checked above; reaching this branch reports a
        // bug instead of connecting.
        if (installerMode && SandboxInstallChecker.hasSandboxApkDownload(this)) {
            CsLogger.reportBug(new RuntimeException("cannot connect"));
        } else {
            serverHost = server;
            if (client == null) {
                client = new BackendConnection(this, serverHost);
            } else {
                client.setServerAddress(server);
            }
            // Resetting session flags and callbacks before login makes the next on_authenticated
            // start a clean session.
            authenticated = false;
            sessionAppsSent = false;
            on_start();
            client.setCallbacks(this);
            commands = client.getCommands();
            client.login(username, password);
        }

        // Re-enables automatic reconnection that on_authentication_failed turned off.
        client.setCanAutoReconnect(true);
    }

    /**
     * An authenticated session only resends device info, moving the state back to LoggingIn;
     * otherwise a full login is attempted and a registration failure is only printed.
     */
    public final void reconnect() {
        if (isConnected()) {
            this.sessionAppsSent = false;
            sendDeviceInfoAndLogin();
        } else {
            try {
                connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when the singleton exists, its client reports a live connection and the server has
     * authenticated this session.
     */
    public static boolean isConnected() {
        if (instance == null) {
            CsLogger.logVerbose("csnet", "isConnected - no instance");
            return false;
        }
        CsLogger.logInfoFormatted("csnet",
                "isConnected  server=%s  auth=%s", instance.client,
                instance.authenticated);
        return instance.client != null && instance.client.isConnected()
                && instance.authenticated;
    }

    /**
     * Also clears authenticated, so isConnected turns false even if the client's own disconnect is
     * asynchronous.
     */
    public final void disconnect() {
        CsLogger.logDebug("csnet", "disconnect");
        if (client != null) {
            client.disconnect();
        }
        authenticated = false;
        connectedSince = -1;
    }

    public void on_start() {
        broadcastStatus("Connecting...");
    }

    /**
     * UI components listen for "com.dorbeno.action.updateui" and read the status from the "msg"
     * extra.
     */
    private void broadcastStatus(String msg) {
        Intent in = new Intent("com.dorbeno.action.updateui");
        in.putExtra("msg", msg);
        sendBroadcast(in);
    }

    /**
     * A device counts as registered only when both space id and password are stored; otherwise it
     * sends Register with the values saved by onStartCommand.
     */
    public void on_connected() {
        CsLogger.logVerbose("csnet", "on_connected");
        boolean registered = (!TextUtils.isEmpty(com.dorbeno.csshared.Prefs.getSpaceId())
                && !TextUtils.isEmpty(com.dorbeno.csshared.Prefs.getPassword()));
        CsLogger.logDebug("csnet", "space registered = " + registered);
        if (!registered) {
            CsLogger.logVerbose("csnet", "on_connected, registering");
            BackendCommands.Register reg = new BackendCommands.Register();
            reg.reg_key = regKey;
            reg.user_email = email;
            commands.register(reg);
        } else {
            CsLogger.logVerbose("csnet",
                    "on_connected, registered, authenticating");
            broadcastStatus("Authenticating...");
            // Credentials are copied from preferences onto the client before authenticate, as
            // on_set_space_key may have just stored new ones.
            client.setPassword(com.dorbeno.csshared.Prefs.getPassword());
            client.setUsername(com.dorbeno.csshared.Prefs.getSpaceId());
            client.authenticate();
            // Downloads resume on connect, before authentication completes.
            if (downloadManager != null) {
                downloadManager.resumeDownloads();
            }
        }

    }

    /**
     * Resends device info first, then clears the cached hash so the recomputed compliance status
     * is compared only against the stored preference.
     */
    public void on_check_in() {
        this.sessionAppsSent = false;
        sendDeviceInfoAndLogin();
        policyComplianceHash = null;
        // Re-runs the policy compliance check before the status is recomputed; the JSON result is
        // not kept.
        JsonProvider.toJson(PolicyClient.getInstance().verifyPolicyCompliance());
        sendComplianceStatus(null);
    }

    /**
     * Publishes the failure reason to in-app listeners before tearing down the session state.
     */
    public void on_disconnected(
            BackendCallbacks.Disconnected disconnected) {
        DisconnectedMessage disms = new DisconnectedMessage();
        disms.failureReason = disconnected.failureReason;
        MsgHandler.send(this, disms);
        disconnect();
    }

    /**
     * Turning off auto-reconnect stops the client from retrying the rejected credentials; only
     * connect() turns it back on.
     */
    public void on_authentication_failed() {
        CsLogger.logDebug("csnet", "on auth failed");
        client.setState(ConnectionState.AuthFailed);
        client.setCanAutoReconnect(false);
        MsgHandler.send(getApplication(), new AuthFailedMsg());
        disconnect();
    }

    /**
     * Marks the session authenticated, resends a stored passcode the server has not acknowledged,
     * then starts the login by sending device info.
     */
    public void on_authenticated() {
        CsLogger.logVerbose("csnet", "on_authenticated setting state.");
        client.setState(ConnectionState.Authenticated);
        this.authenticated = true;
        // passcode_sent is set true by on_set_passcode and false by sendPasscodeAndWait, so a
        // passcode entered but never answered is resent here.
        if (!TextUtils.isEmpty(Prefs.getUserPasscode()) && !com.dorbeno.csshared.Prefs.getPrefs().getBoolean("passcode_sent", false)) {
            CsLogger.logVerbose("csnet", "trying to resend passcode");
            BackendPersistentCommands.PasscodeEntered passcodeEntered = new BackendPersistentCommands.PasscodeEntered();
            passcodeEntered.passcode_encrypted = Prefs.getUserPasscode();
            passcodeEntered.passcode = Prefs.getUserPasscode();
            getPersistentCommands().passcode_entered(passcodeEntered);
        }
        broadcastStatus("Logging in.");

        MsgHandler.send(this, new ConnectedToServer());
        connectedSince = System.currentTimeMillis();
        this.sessionAppsSent = false;
        sendDeviceInfoAndLogin();

        // Starts PersistedMessageSender on the authenticated client.
        PersistedMessageSender.start2(client);
    }

    private static String nullToEmpty(String v) {
        return v == null ? "" : v;
    }

    /**
     * Collects version, hardware, identifier, network, storage and feature data; each optional
     * probe is wrapped so a failure yields "" or -1 instead of aborting.
     */
    private static BackendCommands.DeviceInfo buildDeviceInfo(Context ctx) {
        BackendCommands.DeviceInfo info = new BackendCommands.DeviceInfo();

        info.policy_version_number = PolicyClient.getInstance()
                .getSettings().policy_version_number;

        info.client_version_string = nullToEmpty(AppInitializer
                .getVersionName());
        try {
            info.libcellsec_version = nullToEmpty(DorbenoLibrary
                    .readBuildNumber(ctx));
        } catch (Throwable err) {
            info.libcellsec_version = "";
        }

        try {
            info.libcsvpn_version = CsUtils.extractAfter(
                    DorbenoLibrary.getVpnLibrary(), "build ");
        } catch (Throwable err) {
            info.libcsvpn_version = "";
        }

        info.sandbox_version_string = nullToEmpty(AppInitializer
                .getSandboxVersionName());

        info.client_versioncode = AppInitializer.getVersionCode();

        info.sandbox_pub_version = nullToEmpty(AppInitializer
                .getSandboxPubVersionName());
        info.client_pub_version = AppInitializer.getPubVersionName();
        info.client_certificate = AppInitializer.getCertificate();

        // Runtime tag plus java.vm.version, e.g. "art 2.1.0".
        info.vm_version = (CSAPolicyManager.isArtRuntime() ? "art " : "dalvik ")
                + System.getProperty("java.vm.version");

        info.manufacturer = Build.MANUFACTURER;
        info.model_number = Build.MODEL;
        try {
            info.serial_number = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable err) {
            info.serial_number = "";
        }
        info.os_version = Build.VERSION.RELEASE;
        try {
            info.current_transaction_size = PackageInstallUtils
                    .checkTransactionSize(ctx);
        } catch (Throwable err) {
            info.current_transaction_size = -1;
        }
        // On failure max_transaction_size keeps the default value of the field.
        try {
            info.max_transaction_size = TransactionSizeChecker
                    .getMaxTransactionSize();
        } catch (Throwable err) {

        }
        info.username = com.dorbeno.csshared.Prefs.getUsername();
        TelephonyManager tm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Missing operator names get a placeholder, e.g. an empty name with country iso "us" gives
        // "(unknown operator)-us".
        String netName = tm.getSimOperatorName();
        if (netName == null || netName.equals("")) {
            netName = "(unknown operator)";
        }
        info.carrier = netName + "-" + tm.getSimCountryIso();
        info.imei = tm.getDeviceId();
        info.imsi = tm.getSubscriberId();
        info.phone_number = tm.getLine1Number();
        info.fingerprint = Build.FINGERPRINT;
        info.link_properties = new LinkProps(ctx).toString();

        // Reports a change of the storage fingerprint; on_set_final_policy saves the current
        // fingerprint afterwards.
        FingerprintStore store = new FingerprintStore(ctx);
        info.storage_info = store.checkFingerprintChange();
        if (info.storage_info != null) {
            CsLogger.logDebug("csnet",
                    info.storage_info.toString());
        }

        info.supported_features = getSupportedFeatures(ctx);

        // device_admin is set to "true" only when MDM is usable and otherwise left unset.
        if (com.dorbeno.mdm.MdmProxy.getInstance().isMdmUsable()) {
            info.device_admin = Boolean.toString(com.dorbeno.mdm.MdmProxy
                    .getInstance().isMdmUsable());
        }

        // The installer skips the sandbox self test, leaving selftest_result unset.
        if (!installerMode) {
            info.selftest_result = SandboxServiceClient.selfTest(ctx);
        }

        return info;
    }

    /**
     * Flattens DeviceInfo into a string map through reflection over its public fields, skipping
     * static fields and null values; a wiped workspace returns an empty map.
     */
    public static Map buildDeviceInfoMap(Context ctx) {
        if (com.dorbeno.csshared.Prefs.isWorkspaceWiped()) {
            return new HashMap();
        }
        BackendCommands.DeviceInfo info = buildDeviceInfo(ctx);
        // IMEI and storage info are dropped before flattening, so they never appear in the map.
        info.imei = null;
        info.storage_info = null;
        Map map = new HashMap();
        for (Field f : info.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object val = f.get(info);
                if (val == null)
                    continue;
                // Arrays become lists so String.valueOf prints their elements, e.g.
                // supported_features {"a","b"} becomes "[a, b]".
                if (val.getClass().isArray()) {
                    val = Arrays.asList((Object[]) val);
                }
                map.put(f.getName(), String.valueOf(val));
            } catch (Exception x) {
            }
        }
        // These three keys are written last and overwrite any same-named field value.
        map.put("space", com.dorbeno.csshared.Prefs.getSpaceId());
        map.put("user", com.dorbeno.csshared.Prefs.getUsername());
        map.put("host", AppInitializer.getHost());
        return map;
    }

    /**
     * Starts from the base feature full_device_passcode and, when the sandbox is installed, reads
     * its "list;enabled" string: base features not in the enabled part are dropped, and the first
     * part's entries that pass the ListUtils filter are appended.
     */
    private static String[] getSupportedFeatures(Context ctx) {
        List<String> features = new Vector();
        features.addAll(Arrays.asList(new String[]{"full_device_passcode"}));
        try {
            ctx.getPackageManager().getPackageInfo("com.dorbeno.sandbox", 0);
            // For example "x,y;full_device_passcode" keeps full_device_passcode and offers x and y
            // to the filter; a string without ';' makes index 1 throw, which clears the list
            // below.
            String[] disabledFeatures = SandboxServiceClient.getSupportedFeatures(ctx).split(";");
            List<String> sFeatures = Arrays.asList(disabledFeatures[0].split(","));
            List<String> enabledFeatures = Arrays.asList(disabledFeatures[1].split(","));
            for (String feat : new ArrayList<String>(features)) {
                if (!enabledFeatures.contains(feat)) {
                    features.remove(feat);
                }
            }
            List all = ListUtils.filter(sFeatures, new DorbenoServerService$20());
            features.addAll(all);
        } catch (PackageManager.NameNotFoundException e) {
            CsLogger.logDebugWithThrowable("csnet", "supported features - sandbox not installed", e);
        } catch (Exception e) {
            CsLogger.logErrorWithThrowable("csnet", "failed querying sandbox supported features", e);
            // Any other failure reports no features at all rather than an unverified list.
            features.clear();
        }

        features.addAll(Arrays.asList(new String[0]));
        String[] data = features.toArray(new String[features.size()]);

        return data;
    }

    /**
     * The server sends either key or password; key wins when both are set. The credentials are
     * stored in preferences, acknowledged, and the sandbox service is started before listeners are
     * told.
     */
    public void on_set_space_key(BackendCallbacks.SetSpaceKey sp) {
        CsLogger.logDebug("csnet", "on_set_space_key " + sp);
        String password = sp.key;
        if (password == null)
            password = sp.password;

        client.setPassword(password);
        client.setUsername(sp.id);

        com.dorbeno.csshared.Prefs.setSpaceId(client.getUsername());
        com.dorbeno.csshared.Prefs.setSpaceKey(password);
        com.dorbeno.csshared.Prefs.setAccount(sp.acc);

        commands.space_key_set(sp);

        SandboxServiceClient.startSandboxService(this);

        SpaceKeyRecievedMessage spm = new SpaceKeyRecievedMessage();
        spm.key = password;
        spm.spaceid = client.getUsername();
        MsgHandler.send(this, spm);
    }

    /**
     * Sets forgot_passcode and logs management out; when CsUtils.hasSharedFlag is set the space is
     * also unlocked through SpaceAdminUnlocked.
     */
    public void on_reset_passcode(BackendCallbacks.ResetPasscode reset_passcode) {
        com.dorbeno.csshared.Prefs.getPrefs().putBoolean("forgot_passcode", true);
        MsgHandler.send(getApplicationContext(), new ManagementLogoutMsg());
        if (CsUtils.hasSharedFlag()) {
            CsLogger.logVerbose("csnet", "space locked, sending unlock message");
            MsgHandler.send(this, new SpaceAdminUnlocked());
        }
    }

    /**
     * Forwards the server's error code to in-app listeners as a PasscodeErrorMsg.
     */
    public void on_passcode_failed(BackendCallbacks.PasscodeError error) {
        PasscodeErrorMsg msg = new PasscodeErrorMsg();
        msg.code = error.error_code;
        MsgHandler.send(this, msg);
    }

    /**
     * Stores the server-approved passcode, releases any thread in sendPasscodeAndWait with a null
     * result, acknowledges it and hands it to the sandbox; the installer ignores the command.
     */
    public void on_set_passcode(BackendCallbacks.SetPasscode set_passcode) {

        if (!installerMode) {
            Prefs.setUserPasscode(set_passcode.passcode);

            com.dorbeno.csshared.Prefs.getPrefs().putInt("passcode_length", set_passcode.passcode_length);
            com.dorbeno.csshared.Prefs.getPrefs().putBoolean("force_reset_passcode", false);
            // Records whether the policy demanded a numeric-only passcode when it was saved; false
            // when no policy is loaded.
            com.dorbeno.csshared.Prefs.getPrefs().putBoolean("last_saved_passcode_numeric_only",
                    PolicyClient.getInstance().isPolicyLoaded() ? PolicyClient.getInstance()
                            .getDevicePolicy().properties.numeric_only : false);

            // Setting passcodeSynced inside the lock lets a waiter that has not yet reached wait()
            // see the answer and skip waiting.
            synchronized (passcodeSync) {
                passcodeResult = null;
                CsLogger.logDebug("csnet", "passcodeSync.notify" + " result="
                        + passcodeResult);
                passcodeSynced = true;

                // release the threads waiting for the passcode to be received
                passcodeSync.notifyAll();
            }
            String pass = set_passcode.passcode;
            com.dorbeno.csshared.Prefs.getPrefs().putString("user_passcode", pass);
            com.dorbeno.csshared.Prefs.getPrefs().putLong("passcode_set_date", set_passcode.passcode_set_date.getTime());
            // Marks the passcode acknowledged so on_authenticated does not resend it.
            com.dorbeno.csshared.Prefs.getPrefs().putBoolean("passcode_sent", true);

            BackendPersistentCommands.PasscodeSet passcodeSet = new BackendPersistentCommands.PasscodeSet();
            passcodeSet.passcode = set_passcode.passcode;
            getPersistentCommands().passcode_set(passcodeSet);
            // Without a sandbox context the passcode is saved to default preferences and
            // DorbenoServerService$21 is created for SandboxServiceStarted; sendSavedPasscode
            // later delivers and clears it.
            if (getSandboxContext() == null) {
                // hand the saved passcode over once the sandbox service is up
                new DorbenoServerService$21(this, this, SandboxServiceStarted.class);
                savePasscode(this, set_passcode.passcode, set_passcode.passcode_set_date);
            } else {
                MsgHandler.send(this, new SandboxSavePasscode(set_passcode.passcode, set_passcode.passcode_set_date));
                MsgHandler.send(this, new PasscodeSaved());
            }

            CsLogger.logVerbose("csnet", "setting passcode");

            // A new passcode resets the retry counter and lock state to UNLOCKED.
            com.dorbeno.csshared.Prefs.getPrefs().putInt("auth_retry_count", 0);
            com.dorbeno.csshared.Prefs.getPrefs().putString("auth_lock_description", "");

            com.dorbeno.csshared.Prefs.getPrefs().putString("auth_lock_state", String.valueOf(LockState.UNLOCKED));

        }
    }

    /**
     * Acts only when device admin is active: the device password is reset and the sandbox is
     * locked; otherwise nothing happens.
     */
    public void on_set_device_passcode(BackendCallbacks.SetDevicePasscode setDevicePasscodeMsg) {
        CsLogger.logVerbose("csnet", "on_set_device_passcode");
        if (DeviceAdminWrapper.getInstance().isAdminActive()) {
            DeviceAdminWrapper.getInstance().resetPassword(setDevicePasscodeMsg.passcode);
            SandboxServiceClient.lockSandbox(this);
        }
    }

    /**
     * An error releases the waiting sender with that error; without one, the policy's
     * change_passcode_uri goes through on_open_dialog, which only sets forgot_passcode when the
     * URI is non-empty.
     */
    public void on_enter_passcode(BackendCallbacks.EnterPasscode enterPasscodeMsg) {
        if (enterPasscodeMsg.error != null) {
            synchronized (passcodeSync) {
                passcodeResult = enterPasscodeMsg.error;
                passcodeSynced = true;
                CsLogger.logDebug("csnet", "passcodeSync.notify" + " result=%s",
                        passcodeResult);

                // release the thread waiting for the passcode to be received
                passcodeSync.notifyAll();
            }
        } else {

            final String url = PolicyClient.getInstance()
                    .getSettings().change_passcode_uri;

            BackendCallbacks.OpenDialog openDialogMsg = new BackendCallbacks.OpenDialog();
            openDialogMsg.url = url;

            on_open_dialog(openDialogMsg);
        }
    }

    /**
     * Reloads the policy through PolicyClient.
     */
    public void on_policy_ok() {
        PolicyClient.getInstance().refreshPolicy();
    }

    /**
     * Builds the apps_and_loaders report, reinstalling removed side-loaded apps first;
     * synchronized because both server queries and applyPolicy call it.
     */
    public synchronized void on_query_apps(BackendCallbacks.QueryApps q) {
        CsLogger.logVerbose("csnet", "on_query_apps");
        if (this.sessionAppsSent) {
            CsLogger.logVerbose("csnet",
                    "apps_and_loaders already sent in this session");
            return;
        }
        // The installer still answers, with empty lists, so the server's query is acknowledged.
        if (installerMode) {
            CsLogger.logVerbose("csnet",
                    "apps_and_loaders should not be sent from the installer");

            BackendCommands.AppsAndLoaders q2 = new BackendCommands.AppsAndLoaders();
            q2.loaders = new Vector<CSAPackageInfo>();
            q2.apps = new Vector<CSAPackageInfo>();
            commands.apps_and_loaders(q2);
            return;
        }

        PolicyClient pc = PolicyClient.getInstance();

        // for any side loaded app that was removed, reinstall it
        for (SideLoad sideLoad : (Collection<SideLoad>) SideLoad.getEntries().values()) {
            if (PolicyClient.getInstance().getAppPolicy(sideLoad.packageName) != null
                    && SideLoadManager.needsReinstall(sideLoad.packageName)) {
                BackendCallbacks.InstallApp aplicationInfoMsg = new BackendCallbacks.InstallApp();
                aplicationInfoMsg.package_name = sideLoad.packageName;
                aplicationInfoMsg.uri = sideLoad.url;
                on_install_app(aplicationInfoMsg);
            }
        }

        SideLoadManager.applyFinalPolicy(pc.getDevicePolicy().app_rules);

        // q.apps names the apps the server or policy asked about; the result also includes
        // installed packages matched by name prefix.
        List apps = this.packageInfoManager.getPackagesInfo(q.apps, true, true);

        LoaderManager.getInstance().startMonitoring(this, apps);

        BackendCommands.AppsAndLoaders q2 = new BackendCommands.AppsAndLoaders();
        q2.apps = new ArrayList();
        q2.loaders = new ArrayList();
        // Transaction sizes are measured at most every 4 minutes; for example a query at 10:00
        // measures and the next until 10:04 reports the sizes already on the package infos.
        // onAppInstalledChanged resets the timer.
        boolean shouldCheckTx = System.currentTimeMillis() > nextTransactionSizeCheck;
        if(shouldCheckTx){
            nextTransactionSizeCheck = System.currentTimeMillis()+4*60*1000;
        }
        for (Object aPackageInfo : apps) {
            CSAPackageInfo pi = (CSAPackageInfo) aPackageInfo;
            // Packages starting with "com.dorbeno" are always reported as apps, without a size
            // measurement or totals.
            if (pi.package_name.startsWith("com.dorbeno")) {
                q2.apps.add(pi);
                continue;
            }

            // Other packages are kept only if they carry the loader prefix (reported as loaders)
            // or were asked for in q.apps (reported as apps); the rest are left out.
            if (CsUtils.matchesDorbenoPrefix(pi.package_name)
                    || q.apps.contains(pi.package_name)) {
                DebugPrefs.isDebugLoadersEnabled();
                if(shouldCheckTx){
                    // Negative sizes from the measurement count as 0 toward the totals.
                    pi.transaction_size = Math.max(0, PackageInstallUtils
                            .getPackageTransactionSize(this, pi.package_name));
                }
                if (CsUtils.matchesDorbenoPrefix(pi.package_name)) {
                    q2.loaders.add(pi);
                    q2.total_loaders_transaction_size += pi.transaction_size;
                } else {
                    q2.apps.add(pi);
                    q2.total_apps_transaction_size += pi.transaction_size;
                }
            }
        }
        // Per-package details are logged only at error_reporting_level 3 or above.
        boolean logAppsAndLoaders = PolicyClient.getInstance().getProperties().error_reporting_level >= 3;
        if (logAppsAndLoaders) {
            CsLogger.logDebug("csnet", "apps_and_loaders content:");

            for (CSAPackageInfo pi : (List<CSAPackageInfo>) q2.loaders) {
                CsLogger.logDebug("csnet", "loader %s mhash=%s %s/%s ver=%s %s, %s",
                        CsUtils.stripDorbenoPrefix(pi.package_name),
                        pi.m_hash, pi.loader_version, pi.generator_version, pi.versioncode,
                        describeSharedUid(pi), pi.system_flag ? "sys" : "non-sys"
                );
            }
            for (CSAPackageInfo pia : (List<CSAPackageInfo>) q2.apps) {
                CsLogger.logDebug("csnet", "apps pkg=%s m_hash=%s ver=%s %s sys=%s ",
                        pia.package_name, pia.m_hash, pia.versioncode, describeSharedUid(pia), pia.system_flag);
            }
        }

        PackageManager pm = getPackageManager();
        List<String> pkgs2 = (List<String>) PackageManagerBase.get().getInstalledPackages();
        String ourPkgName = getPackageName();
        for (String pname : pkgs2) {
            // checkSignatures returns 0 for a signature match, so each installed package starting
            // with "dorbeno" signed differently from this app is reported in a log_sent message.
            if (pname.startsWith("dorbeno")
                    && // only those that start with dorbeno anyway
                    pm.checkSignatures(ourPkgName, pname) != 0)
                commands.log_sent(new BackendCommands.LogSent(
                        "remove app with wrong sig: " + pname, null));
        }

        // Each app is paired with the loader whose name is the app name with the loader prefix
        // added, and LoaderManager corrects the app's info from it.
        Map mapOfLoaders = new HashMap();
        for (CSAPackageInfo li : (List<CSAPackageInfo>) q2.loaders)
            mapOfLoaders.put(li.package_name, li);
        for (CSAPackageInfo ai : (List<CSAPackageInfo>) q2.apps) {
            CSAPackageInfo li = (CSAPackageInfo) mapOfLoaders.get(CsUtils.addDorbenoPrefix(ai.package_name));
            if (li != null) {
                LoaderManager.getInstance().correctPackageInfo(ai, li);
            }
        }

        // Bad entries are reported but still sent.
        logBadPackages(q2);
        commands.apps_and_loaders(q2);
        this.sessionAppsSent = true;
    }

    /**
     * Reports entries with a missing or empty m_hash or versioncode 0; the message is not changed.
     */
    private static void logBadPackages(BackendCommands.AppsAndLoaders aal) {
        for (Object obj : aal.apps) {
            CSAPackageInfo apk = (CSAPackageInfo) obj;
            if (apk.m_hash == null || apk.m_hash.equals("") || apk.versioncode == 0) {
                CsLogger.reportBug(new RuntimeException(apk.package_name + " is bad"));
            }
        }
        for (Object obj : aal.loaders) {
            CSAPackageInfo apk = (CSAPackageInfo) obj;
            if (apk.m_hash == null || apk.m_hash.equals("") || apk.versioncode == 0)
                CsLogger.reportBug(new RuntimeException(apk.package_name + " is bad"));
        }
    }

    /**
     * Returns "" for a null info or no shared uid, otherwise "shareduid=<id>" for the log lines.
     */
    private static String describeSharedUid(CSAPackageInfo pi) {
        return pi == null || pi.shared_uid == null ? "" : "shareduid=" + pi.shared_uid;
    }

    /**
     * The installer only flushes queued installs; the full client applies the policy with its new
     * app list, saves the storage fingerprint, flushes queued installs, checks for updates and
     * notifies listeners.
     */
    public void on_set_final_policy(DevicePolicy policy) {
        CsLogger.logDebug("csnet", "on_set_final_policy");
        if (installerMode) {
            client.setState(ConnectionState.GotFinalPolicy);
            for (BackendCallbacks.InstallApp installApp : (ArrayList<BackendCallbacks.InstallApp>) pendingInstalls) {
                CsLogger.logDebug("csnet",
                        String.format("Processing install command from queue: [%s]", installApp.package_name));
                PolicyServices.enqueueCommand(getApplicationContext(),
                        installApp.toInstallCommand());
            }
            pendingInstalls.clear();
            return;
        }
        SideLoadManager.applyFinalPolicy(policy.app_rules);

        com.dorbeno.csshared.Prefs.setLastUpdate(System.currentTimeMillis());

        // Storing the hash here means the next sendComplianceStatus with unchanged requirements
        // sends nothing.
        if (policyComplianceHash != null) {
            CsLogger.logDebug("csnet", "on_set_final_policy: setting currentPolicyComplianceHash = " + policyComplianceHash);
            com.dorbeno.csshared.Prefs.getPrefs().putString("policy_compliance_hash", policyComplianceHash);
        }

        applyPolicy(policy, true);
        FingerprintStore store = new FingerprintStore(this);
        store.saveFingerprint();
        // The state leaves LoggingIn before the queue is flushed, so install commands arriving
        // afterwards are enqueued directly by on_install_app.
        client.setState(ConnectionState.GotFinalPolicy);
        for (BackendCallbacks.InstallApp installApp : (ArrayList<BackendCallbacks.InstallApp>) pendingInstalls) {
            CsLogger
                    .logDebug("csnet",
                            String.format("Processing install command from queue: [%s]", installApp.package_name));
            PolicyServices.enqueueCommand(getApplicationContext(),
                    installApp.toInstallCommand());
        }
        pendingInstalls.clear();
        new PolicyServices(getApplicationContext()).checkForUpdates();

        SendLogsMainActivity.updateComponentState(getApplicationContext());
        PolicyReceivedMessage msg = new PolicyReceivedMessage();
        msg.success = true;
        msg.isFianlPolicy = true;
        ConfigurationWizardFragment.recordConfigurationHash(this);
        MsgHandler.send(this, msg);
        // Releases LockManager, then sends the sandbox's alerts not yet sent in this process.
        LockManager.getInstance().release();
        sendAllAlerts(this);
    }

    /**
     * A non-final policy keeps the previously stored app list (see applyPolicy) and refreshes the
     * MDM plugin.
     */
    public void on_set_policy(DevicePolicy policy) {
        applyPolicy(policy, false);
        com.dorbeno.plugin.PluginManager.updateMdmPlugin(getApplicationContext(),
                getString(com.dorbeno.mgmt.StringIds2.mdm_plugin));
    }


    /**
     * Fills empty server and folder settings, stores the policy, updates logging, PIM and
     * heartbeat settings, then queries the apps the policy lists; saveList false keeps the
     * previous app rules.
     */
    private void applyPolicy(DevicePolicy policy, boolean saveList) {
        SideLoad.applyPolicy(policy);

        PolicySettings settings = policy.settings;
        PolicyProperties props = policy.properties;
        DevicePolicy.AppPolicy[] apps = policy.app_rules;

        if (settings.server_name == null || settings.server_name.equals("")) {
            settings.server_name = serverHost;
        }
        if (settings.put_folder == null || settings.put_folder.equals("")) {
            settings.put_folder = com.dorbeno.csshared.Prefs.getSpaceId();
        }

        CsLogger.logVerbose("csnet", "on_set_policy save app list =" + saveList);
        CsLogger.logVerbose("csnet", "on_set_policy settings=" + settings);
        CsLogger.logVerbose("csnet", "on_set_policy props ="
                + CsUtils.maskSecrets(props.toString()));
        CsLogger.logVerbose("csnet", "passcode length = "
                + props.passcode_length);

        PolicyClient pc = PolicyClient.getInstance();

        // When saveList is false and an older policy with non-empty app rules is stored, those
        // rules replace the new ones; e.g. an old list [a, b] survives a partial policy listing
        // only [c].
        if (!saveList) {
            if (pc.isPolicyLoaded()) {
                CsLogger.logVerbose("csnet", "saving the old app list");

                String old = pc.getPolicy();

                DevicePolicy oldPolicy = (DevicePolicy) JsonProvider.deserialize(old,
                        DevicePolicy.class);
                if (oldPolicy != null && oldPolicy.app_rules != null
                        && oldPolicy.app_rules.length > 0) {

                    policy.app_rules = oldPolicy.app_rules;
                    apps = policy.app_rules;
                }
            }
        }
        pc.setPolicy(policy);

        PolicyReceivedMessage msg = new PolicyReceivedMessage();
        msg.success = true;
        msg.isFianlPolicy = false;
        MsgHandler.send(this, msg);

        com.dorbeno.logserver.LogServer.setLogLevel(this, policy.properties.error_reporting_level);
        updateCrashContext();
        PIMConfiguration.sendCSPIMPolicy(policy.properties.android_email_auto_config_enabled, policy.properties.android_email_manual_config_allowed, this);
        // When auto configuration is disabled the stored PIM configuration and its hash are
        // removed, so on_configure_cspim's stored values do not outlive the policy.
        if (!policy.properties.android_email_auto_config_enabled) {
            com.dorbeno.csshared.Prefs.getPrefs().remove("cpsim_conf_details");
            com.dorbeno.csshared.Prefs.getPrefs().remove("cpsim_conf_hash");
            CsLogger.logDebug("PIMConfiguration", "Clearing cspim configuration");
        }

        // The client timeout is twice the heartbeat, e.g. 30 s gives 60000 ms; a zero heartbeat
        // leaves the timeout unchanged.
        if (props.heartbeat_time_sec != 0) {
            client.setTimeout(props.heartbeat_time_sec * 1000 * 2);
        }

        ArrayList<String> appList = new ArrayList<String>();

        for (DevicePolicy.AppPolicy app : apps) {
            appList.add(app.package_name);
        }

        // The listed packages are queried through on_query_apps, which returns early if apps were
        // already sent in this session.
        BackendCallbacks.QueryApps q = new BackendCallbacks.QueryApps();
        q.apps = appList;
        on_query_apps(q);

    }

    /**
     * Pushes server, user and serialized device info into the crash handler and stores the policy
     * username; failures are only logged verbosely.
     */
    private void updateCrashContext() {
        try {
            String devInfo = JsonProvider.toJson(buildDeviceInfo(this));
            PolicySettings settings = PolicyClient.getInstance().getSettings();
            String username = settings.username;
            com.dorbeno.csshared.Prefs.getPrefs().putString("username", username);
            CrashHandler.getInstance();
            CrashHandler.setDeviceInfo(settings.server_name,
                    settings.username, devInfo);
        } catch (Exception err) {
            CsLogger.logVerboseWithThrowable("csnet", "error at set device info:", err);
        }
    }

    /**
     * Only a non-empty URL has any effect, and that effect is setting forgot_passcode.
     */
    public void on_open_dialog(BackendCallbacks.OpenDialog m) {
        if (!TextUtils.isEmpty(m.url)) {
            com.dorbeno.csshared.Prefs.getPrefs().putBoolean("forgot_passcode", true);

        }
    }

    public void on_close_dialog(BackendCallbacks.CloseDialog cd) {
    }

    /**
     * Routes install commands: fake hashes are answered at once, commands before GlobalProps are
     * cached are ignored unless the name has the loader prefix, side-loaded packages get their
     * stored URI, and commands during LoggingIn wait in pendingInstalls.
     */
    public void on_install_app(BackendCallbacks.InstallApp install_app_msg) {
        CsLogger.logDebug("csnet", "on_install_app, inst=" + install_app_msg);
        // The installer accepts only the sandbox package and reports the download start.
        if (installerMode) {
            if (!"com.dorbeno.sandbox".equals(install_app_msg.package_name)) {
                return;
            }
            MsgHandler.send(this, new DownloadSandboxStarted());
        }
        DebugPrefs.isDebugLoadersEnabled();
        // A hash containing "Fake m_hash" gets an immediate app_installed reply built from the
        // command's own fields, with no download.
        if (install_app_msg.m_hash != null
                && install_app_msg.m_hash.contains("Fake m_hash")) {
            CsLogger.logDebug("csnet",
                    "got install_app for fake m_hash, sending app_installed");
            // fake up response
            CSAPackageInfoEx pi = new CSAPackageInfoEx();
            pi.filename = "/sdcard";
            pi.m_hash = install_app_msg.m_hash;
            pi.package_name = install_app_msg.package_name;
            pi.generator_version = install_app_msg.generator_version;
            pi.loader_version = install_app_msg.loader_version;
            commands.app_installed(pi);
        } else if (!GlobalProps.hasCache(this)
                && !CsUtils.matchesDorbenoPrefix(install_app_msg.package_name)) {
            CsLogger
                    .logInfo("csnet",
                            "ignoring install_app %s before GlobalProps loaded");
        } else {
            if (SideLoad.hasEntry(install_app_msg.package_name)) {
                SideLoad sideLoad = SideLoad.getEntry(install_app_msg.package_name);
                CsLogger
                        .logInfo("csnet", String
                                .format("correcting install_app(%s) cmd to uri %s",
                                        install_app_msg.package_name,
                                        sideLoad.url));
                install_app_msg.uri = sideLoad.url;
            }
            // While logging in the final policy is still pending, so the command is held until
            // on_set_final_policy flushes it.
            if (client.state == ConnectionState.LoggingIn) {
                CsLogger.logDebug("csnet",
                        String.format("Adding install command to queue: [%s]", install_app_msg.package_name));
                pendingInstalls.add(install_app_msg);
            } else {
                PolicyServices.enqueueCommand(getApplicationContext(),
                        install_app_msg.toInstallCommand());
            }

        }
    }

    /**
     * Adds the loader prefix and reuses the app path; the prefix lets the command pass the
     * GlobalProps cache check.
     */
    public void on_install_loader(BackendCallbacks.InstallApp ia) {

        ia.package_name = CsUtils.addDorbenoPrefix(ia.package_name);
        on_install_app(ia);
    }

    public void on_delete_loader(PackageName pkg) {
    }

    /**
     * Marks the session fully logged in and allows automatic reconnects.
     */
    public void on_up_to_date() {
        client.setState(ConnectionState.LoggedIn);
        client.setCanAutoReconnect(true);
    }

    /**
     * Shows the server's error message in the registration UI and ends the session.
     */
    public void on_server_error(BackendCallbacks.ServerError error) {
        RegistrationUiUpdateMessage msg = new RegistrationUiUpdateMessage();
        msg.isError = true;
        msg.message = error.error_message;
        MsgHandler.send(DorbenoServerService.this, msg);
        disconnect();
    }

    public void on_remove_app(PackageName rmap) {
        DebugPrefs.isDebugLoadersEnabled();
    }

    /**
     * Uploads an exported package-hash description; hashes containing "Fake m_hash" get a fake APK
     * instead.
     */
    public void on_upload_manifest(BackendCallbacks.UploadManifest um) {
        try {
            if (um.m_hash != null && um.m_hash.contains("Fake m_hash")) {
                CsLogger.logInfo("csnet", "Faking upload_manifest for fake package "
                        + um.package_name);
                BackendCommands.ManifestUpload manifestUploadMsg = new BackendCommands.ManifestUpload();
                manifestUploadMsg.package_name = um.package_name;
                manifestUploadMsg.m_hash = um.m_hash;
                manifestUploadMsg.warnings = "This is a fake manifest";
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                SideLoadManager.writeFakeApk(manifestUploadMsg.package_name, bos);
                manifestUploadMsg.manifest_data = CsUtils
                        .base64Encode(bos.toByteArray());
                commands.manifest_upload(manifestUploadMsg);
            } else {
                BackendCommands.ManifestUpload out = new BackendCommands.ManifestUpload();
                CSAPackageInfoEx ex = PackageManagerBase.get().getPackageInfo(
                        um.package_name, true);
                ByteArrayOutputStream outs = new ByteArrayOutputStream();
                PackageHashOptions ao = new PackageHashOptions();

                if (PackageManagerBase.get().exportPackageHash(ex.package_name,
                        outs, ao) != null) {
                    out.package_name = ex.package_name;
                    out.m_hash = ex.m_hash;

                    out.manifest_data = CsUtils.base64Encode(outs
                            .toByteArray());

                    String additionalWarns = "";
                    if (ao.path != null && ao.path.length() > 0)
                        additionalWarns = ao.path + "\n";
                    // ao.hash holds the package name the export actually read; a different name is
                    // added to the warnings.
                    if (!um.package_name.equals(ao.hash)) {
                        // This is the wrong package - should not happen
                        additionalWarns += "extracted wrong package: "
                                + ao.hash
                                + " instead of " + um.package_name;
                    }

                    // ao.label is compared with the requested m_hash (null compares as "null"); a
                    // mismatch outside csonly packages drops the cached info, reports a bug and
                    // reconnects instead of uploading.
                    if (!String.valueOf(um.m_hash).equals(ao.label) && !CsonlyUtils.isCsonlyPackage(um.package_name)) {
                        PkgUtils.removeCachedPackage(this, um.package_name);
                        CsLogger.reportBug(new Exception(String.format(
                                "upload_manifest expected hash %s but was %s",
                                um.m_hash, ao.label)));
                        reconnect();

                    } else {
                        // Warnings go both to a separate log_sent message and into the upload
                        // itself.
                        if (additionalWarns.length() > 0) {
                            BackendCommands.LogSent logSentMsg = new BackendCommands.LogSent();
                            logSentMsg.message = additionalWarns;
                            logSentMsg.original_command = out.getType();
                            commands.log_sent(logSentMsg);
                            out.warnings = additionalWarns;
                        }
                        commands.manifest_upload(out);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Streams the package's APK file to post_uri as the request body; reading and closing the
     * response completes the HTTP exchange.
     */
    public void on_upload_apk(BackendCallbacks.UploadApk uploadapk_msg) {
        try {
            CSAPackageInfoEx pkg = PackageManagerBase.get().getPackageInfo(
                    uploadapk_msg.package_name, false);
            URLConnection apkConn = new URL(uploadapk_msg.post_uri).openConnection();
            apkConn.setDoOutput(true);
            OutputStream apkos = apkConn.getOutputStream();

            CsUtils.copyStream(new FileInputStream(pkg.filename), apkos, true);
            apkConn.getInputStream().close();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to package install and removal: resets both package caches' check times, updates
     * providers, and for whitelisted packages informs policy services and refreshes contexts or
     * reports removal.
     */
    public final void onAppInstalledChanged(final String packageName, boolean installed) {
        CsLogger.logDebug("csnet",
                "appInstalledRemoved pkgname=%s installed=%s", packageName, installed);

        // Forces on_query_apps to measure transaction sizes again on the next query.
        nextTransactionSizeCheck = -1;
        if (PackageInstallUtils.getInstance() != null)
            PackageInstallUtils.getInstance().updateProviders(packageName, installed);

        if (!CsUtils.isPackageWhitelisted(packageName)) {
            CsLogger.logDebug("csnet", "not in policy");
        }
        else {
            CsonlyUtils.lastCheckMillis = -1;
            PolicyServices.onPackageInstalled(getApplicationContext(), packageName, installed);
            if (installed) {
                // The first install of the sandbox opens its context and starts the app's service;
                // a failure here is rethrown as a RuntimeException.
                if (sandboxContext == null && packageName.equals("com.dorbeno.sandbox")) {
                    try {
                        CsLogger.logVerbose("csnet", "starting sandbox");
                        getSandboxContext();
                        ((IDorbenoApp)getApplication()).getService();
                    } catch (Exception e) {
                        CsLogger.logErrorWithThrowable("csnet", "failed starting sandbox", e);
                        throw new RuntimeException(e);
                    }
                }
                // A new management package reloads the public context and logs in again or resends
                // device info.
                if (MgmtUtils.isMgmtPackage(packageName)) {
                    CsLogger.logVerbose("csnet", "refreshing installer context");
                    AppInitializer.loadPubContext();
                    reconnect();
                } else if (CsUtils.isSandboxPackage(packageName)) {
                    CsLogger.logVerbose("csnet", "refreshing sandbox context");
                    AppInitializer.loadSandboxContext();
                }

                CalcPackageInfoIntentService.startCalculation(this, packageName);
            } else {
                try {
                    CsLogger.logDebug("csnet", "clearTouchdownPref");
                    // Removing that client sends CLEAN_PREF_ACTION to the sandbox's TDCmdService
                    // before the removal is reported.
                    if (packageName.startsWith("dorbeno.com.nitrodesk") && packageName.endsWith("nitroid")) {
                        CsLogger.logDebug("csnet", "Sending message to clear Touchdown preferences (version)");
                        // ask TDCmdService to delete the preferences of Touchdown
                        Intent di = new Intent(CleanPrefCommand.CLEAN_PREF_ACTION);
                        di.setComponent(new ComponentName("com.dorbeno.sandbox", "com.dorbeno.mdm.td.TDCmdService"));
                        startService(di);
                    }

                    PackageName pkg = new PackageName();
                    pkg.package_name = packageName;

                    // commands is null until the first connect, so removals before that are not
                    // reported.
                    if (commands != null) {
                        commands.app_removed(pkg);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues the passcode (as a reset with pin and mode "workspace" when pin is given) and blocks
     * up to 10 seconds for on_set_passcode or on_enter_passcode to answer; it returns after the
     * timeout either way.
     */
    public final void sendPasscodeAndWait(final String passcode, String pin) {
        if (pin != null) {
            BackendPersistentCommands.ResetPasscodeEntered resetPasscodeEnteredMsg = new BackendPersistentCommands.ResetPasscodeEntered();
            resetPasscodeEnteredMsg.passcode_encrypted = CsUtils
                    .resolveName(passcode);
            resetPasscodeEnteredMsg.passcode = passcode;
            resetPasscodeEnteredMsg.pin = pin;
            resetPasscodeEnteredMsg.mode = "workspace";
            getPersistentCommands().reset_passcode_entered(
                    resetPasscodeEnteredMsg);
        } else {
            BackendPersistentCommands.PasscodeEntered passcodeEnteredMsg = new BackendPersistentCommands.PasscodeEntered();
            passcodeEnteredMsg.passcode_encrypted = CsUtils
                    .resolveName(passcode);
            passcodeEnteredMsg.passcode = passcode;
            getPersistentCommands().passcode_entered(passcodeEnteredMsg);
        }
        // Clearing passcode_sent makes on_authenticated resend the passcode after a reconnect
        // until on_set_passcode acknowledges it.
        com.dorbeno.csshared.Prefs.getPrefs().putBoolean("passcode_sent", false);

        passcodeResult = "not set";
        passcodeSynced = false;

        synchronized (passcodeSync) {
            try {
                if (!passcodeSynced) {
                    CsLogger.logDebug("csnet", "passcodeSync.wait");
                    passcodeSync.wait(10000);
                    CsLogger.logDebug("csnet", "passcodeSync.wait returned");
                }
            } catch (InterruptedException e1) {
                CsLogger.logDebug("csnet", "passcodeSync.wait timed-out");
            }
        }
    }

    /**
     * Echoes the ping unchanged, so the sender can compute round-trip time from its own timestamp.
     */
    public void on_ping(BackendCallbacks.Ping ping) {
        commands.pong(ping);
    }

    /**
     * RTT is now minus the ping's time, e.g. sent at 1000 and answered at 1250 gives 250 ms.
     */
    public void on_pong(BackendCallbacks.Ping ping) {
        CsLogger.logDebug("csnet", "ping RTT=%d", System.currentTimeMillis()
                - ping.time);
    }

    /**
     * Shows the error code in the registration UI; unlike on_server_error the session is kept.
     */
    public void on_registration_failed(BackendCallbacks.RegistrationFailed registrationFailed) {
        CsLogger.logVerbose("csnet", "or registration failure");

        RegistrationUiUpdateMessage msg = new RegistrationUiUpdateMessage();
        msg.isError = true;
        msg.message = registrationFailed.error_code;
        MsgHandler.send(DorbenoServerService.this, msg);

    }

    /**
     * The installer ignores the command; the full client wipes all sandboxed apps and posts UI
     * work to the main thread.
     */
    public void on_wipe_space() {
        CsLogger.logWarn("csnet", "wipe space - and all apps");
        if (installerMode) {
            return;
        }
        AppList.wipeAll(getApplicationContext());
        mainHandler.post(new DorbenoServerService$22(this, "Workspace wiped"));
    }

    /**
     * Locks the sandbox through a message, posts UI work and confirms with space_locked.
     */
    public void on_lock_space() {
        CsLogger.logWarn("csnet", "lock space");
        MsgHandler.send(this, new SandboxAdminLock());
        mainHandler.post(new DorbenoServerService$24(this));
        commands.space_locked();
    }

    /**
     * Logs may be sent only when the user opted in and the policy's error_reporting_level is at
     * least 3.
     */
    private boolean canSendLogs() {
        boolean optedIn = LogSendingPrefs.isLogSendingEnabled(this);
        boolean ok = PolicyClient.getInstance().getProperties().error_reporting_level >= 3;
        return optedIn && ok;
    }

    /**
     * When logs are not allowed the server still gets a dumpsys_sent reply with an empty zip and
     * the reason.
     */
    public void on_send_dumpsys() {
        if (!canSendLogs()) {
            CsLogger.logVerbose("csnet",
                    "aborting log. user didn't opt in, or policy not permiting");
            // send back the details as for why the command failed.
            BackendPersistentCommands.DumpSysSent resp = new BackendPersistentCommands.DumpSysSent();
            resp.summary = "User has not enabled level 3 reporting";
            resp.zip_data = null;
            resp.zip_data_length = 0;
            getPersistentCommands().dumpsys_sent(resp);
            return;
        }

        new DorbenoServerService$25(this, "svc.dumps").start();

    }

    /**
     * Passes null package and reason, so the summary reads as a server request and the zip covers
     * log_mins minutes.
     */
    public void on_send_logs(BackendCallbacks.SendLogs logs) {
        CsLogger.logDebug("csnet", "on_send_logs");
        sendCrashLog(null, null, logs.log_mins, null);
    }

    /**
     * Refuses with a failed files_sent reply when logs are not allowed; otherwise the work runs on
     * a separate thread.
     */
    public void on_send_files(final BackendCallbacks.SendFiles m) {
        CsLogger.logDebug("csnet", "on_send_files");

        if (!canSendLogs()) {
            CsLogger.logVerbose("csnet",
                    "aborting log. user didn't opt in, or policy not permiting");
            // send back the details as for why the command failed.
            BackendPersistentCommands.FilesSent o = new BackendPersistentCommands.FilesSent();
            o.success = false;
            o.details = "user did not opt in";
            getPersistentCommands().files_sent(o);
            return;
        }

        new DorbenoServerService$26(this, "svc.send_files", m).start();
    }

    /**
     * Each sandbox alert goes through sendAlertOnce, so repeats within this process are dropped.
     */
    private static void sendAllAlerts(Context ctx) {
        for (String alert : (List<String>) SandboxServiceClient.getAlerts(ctx))
            sendAlertOnce(alert);
    }

    /**
     * An alert is recorded as sent even when it was not sent (null details or level 0), so it is
     * not retried later in this process.
     */
    static void sendAlertOnce(String details) {
        synchronized (sentAlerts) {
            if (!sentAlerts.contains(details)) {
                int log_level = PolicyClient.getInstance().getProperties().error_reporting_level;
                CsLogger.logDebug("csnet", "details=%s, log_level=%d", details, log_level);
                if (details != null && log_level > 0)
                    getPersistentCommands().system_info(new BackendPersistentCommands.SystemInfo(details));
                sentAlerts.add(details);
            } else {
                CsLogger.logVerbose("csnet", "already sent alert for " + details);
            }
        }
    }

    /**
     * Builds or takes a log zip and queues it as a logs_sent message in chunks; it skips during an
     * uninstall and when error_reporting_level is below 2.
     */
    static void sendCrashLog(String packageName, String reason, int log_mins,
                                     File zipFile) {
        try {
            // getInstance throws before onCreate; that case is caught so sending proceeds.
            if (CsUtils.isUninstallFlagSet(DorbenoServerService.getInstance())) {
                // uninstall is in progress, do no connect again
                return;
            }
        } catch (Exception e) {

        }
        CsLogger.logDebug("csnet", "sendCrashLog %s %s %s", packageName, reason,
                (zipFile == null ? "" : zipFile.toString()));

        int log_level = PolicyClient.getInstance().getProperties().error_reporting_level;
        if (PolicyClient.getInstance() != null && log_level < 2) {
            CsLogger
                    .logDebug("csnet", "Skipping send_crash_log, log_level<2");
        } else {
            CsLogger.logDebug("csnet", "pkg=%s, msg=%s, log_level=%d log_mins=%d", packageName, reason,
                    log_level, log_mins);
            BackendPersistentCommands.AppLogInfo aliMsg = new BackendPersistentCommands.AppLogInfo();
            aliMsg.setType("logs_sent");
            // Summary choice: no package and no reason means a server request, no package with a
            // reason uses the reason, a package means a crash of that package.
            if (packageName == null) {
                if (reason == null) {
                    aliMsg.summary = "logs request externally by the server";
                } else {
                    aliMsg.summary = reason;
                }
            } else {
                aliMsg.summary = String.format("Package '%s' crashed",
                        packageName);
            }
            if (reason != null) {
                aliMsg.details = reason;
            }

            CsLogger.logDebug("csnet", "first setting of info.summary=%s", aliMsg.summary);

            // The generated zip is always the same files/tmpLog, overwritten on each call.
            File tmpfile = new File(instance.getFilesDir(), "tmpLog");
            if (zipFile == null) {
                writeCrashZip(packageName, reason, log_mins, aliMsg, tmpfile);
                zipFile = tmpfile;
            }

            CsLogger.logDebug("csnet", "second setting of info.summary=%s, info.zip_date=%s",
                    aliMsg.summary, aliMsg.zip_data == null ? "null" : "blob...");
            if (packageName != null) {
                try {
                    aliMsg.app_info = PackageManagerBase.get()
                            .getPackageInfo(packageName, false);
                    if (aliMsg.summary == null)
                        aliMsg.summary = String.format("Package '%s' crashed",
                                packageName);
                } catch (Exception e) {
                    String summary = String.format("Package '%s' crashed. Fail to get app_info", packageName);
                    CsLogger.logDebug("csnet", summary);
                    aliMsg.summary = summary;
                    aliMsg.details = Log.getStackTraceString(e);
                }
            }
            CsLogger.logDebug("csnet", "third setting of info.summary=%s, info.app_info=%s",
                    aliMsg.summary, JsonProvider.toJson(aliMsg.app_info));
            // The length is cast to int and sent before the chunks.
            aliMsg.zip_data_length = (int) zipFile.length();
            // When queuing fails the method returns before the app_anr files are deleted, so they
            // are included again next time.
            if (!PersistentQueue.sendBlobChunks(aliMsg, "zip_data", zipFile)) {
                CsLogger.logDebug("csnet", "Log could not be queued, the anr files stay");
                return;
            }

            // clear the anr dir once the crash log was written
            File[] anrFiles = CsUtils.listFilesSafe(new File(CsUtils.getSandboxDataDir(instance) + "/app_anr"));
            for (File xf : anrFiles) {
                xf.delete();
            }
            CsLogger.logDebug("csnet", "Log was sent to queue");
        }

    }

    /**
     * Writes the reason, recent logs, ANR traces, command, state, cache and preference dumps, the
     * management directory listing, a sandbox runtime dump, battery logs, bad APK manifests and
     * the crash handler's report into one zip; any failure records a failure summary and clears
     * zip_data.
     */
    private static void writeCrashZip(String packageName, String reason,
                                      int log_mins, BackendPersistentCommands.AppLogInfo aliMsg,
                                      File zipFile) {
        OutputStream zipstream = null;
        ZipOutputStream zos;

        try {
            zipstream = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(zipstream);
            if (reason != null) {
                CrashHandler.addTextEntry(zos, "comment.txt", reason);
                zos.setComment(reason);
            }

            File[] files = AppInitializer.listLogFiles(instance);
            if (files != null) {
                for (File f : files) {
                    // Age is counted in whole days by integer division, e.g. 6.9 days gives 6 and
                    // is included, 7.2 days gives 7 and is skipped.
                    long timeSinceLastModified = (System.currentTimeMillis() - f
                            .lastModified())
                            / (24L * 3600 * 1000L); // in days
                    if (timeSinceLastModified < 7)
                        addFileToZip(zos, f);
                }
            }

            addLatestFile(zos, new File("/data/anr"));
            addAllFiles(zos, new File(CsUtils.getSandboxDataDir(instance) + "/app_anr"));

            ZipEntryOutputStream zeos = new ZipEntryOutputStream(zos,
                    "commands.db");
            zeos.write(CommandManager.getInstance().getAllCommands()
                    .toString().getBytes());
            zeos.close();

            zeos = new ZipEntryOutputStream(zos, "states.db");
            zeos.write(CSAAppManager.getInstance().getAllInfos().toString()
                    .getBytes());
            zeos.close();

            zeos = new ZipEntryOutputStream(zos, "cache.db");
            zeos.write(PackageManagerBase.get().getCachedPackageInfos()
                    .toString().getBytes());
            zeos.close();

            zeos = null;
            // A failure dumping preferences is ignored and the zip continues.
            try {
                zeos = new ZipEntryOutputStream(zos, "prefs.db");
                zeos.write(Prefs.getPrefs().getAll().toString().getBytes());

            } catch (Exception err) {

            } finally {
                if (zeos != null) {
                    zeos.close();
                }
            }

            zeos = null;
            // Unlike prefs.db, a failure listing the management directory propagates to the outer
            // catch.
            try {
                zeos = new ZipEntryOutputStream(zos, "mgmt_dir");
                String fold = CsUtils.listDirectoryRecursive(
                        "/data/data/" + MgmtUtils.getMgmtPackageName());
                zeos.write(fold.getBytes());
            } finally {
                if (zeos != null) {
                    zeos.close();
                }
            }

            zeos = new ZipEntryOutputStream(zos, "csruntime.txt");
            // A failure reading the sandbox dump is logged and leaves the entry empty.
            try {
                CsUtils.copyStream(instance.getContentResolver()
                        .openInputStream(Uri.parse("content://com.dorbeno.sandbox/dump")), zeos, true);
            } catch (Exception e1) {
                CsLogger.logWarn("csnet", "failed to get process dump "
                        + e1);
            } finally {
                zeos.close();
            }

            BatterytLog.exportLogs(instance, zos);
            ManifestDumper.addBadApksToZip(instance, zos);
            CrashHandler.writeLogReport(zos, packageName != null, log_mins);

            zos.close();
            zipstream.close();
            CsLogger.logVerbose("csnet", "zip file created successfully : " + zipFile);

        } catch (Exception e2) {
            String summary = String
                    .format("Package '%s' crashed. Fail to get crash log.",
                            packageName);
            CsLogger.logWarnWithThrowable("csnet", summary, e2);
            aliMsg.summary = summary;
            aliMsg.details = Log.getStackTraceString(e2);
            aliMsg.zip_data = null;
        }

    }

    /**
     * Adds every file of dir; listFilesSafe is used for directories that may not be listable.
     */
    private static void addAllFiles(ZipOutputStream zos, File dir) {
        CsLogger.logDebug("csnet", "addAllFiles: %s", dir);
        for (File f : CsUtils.listFilesSafe(dir)) {
            CsLogger.logDebug("csnet", "addAllFiles: adding %s", f);
            addFileToZip(zos, f);
        }
    }

    /**
     * Adds only the first file, in listing order, modified within the last 5 hours; an unreadable
     * or missing directory adds nothing.
     */
    private static void addLatestFile(ZipOutputStream zos, File dir) {
        HashSet filesAdded = new HashSet();
        long d = System.currentTimeMillis() - 5 * 3600 * 1000L;
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!filesAdded.contains(f)) {
                CsLogger.logDebug("csnet", "addLatest Files: checking %s modified %s seconds ago", f, (System.currentTimeMillis() - f
                        .lastModified()) / 1000L);
                if (f.lastModified() > d) { // modified within the last 5 hours

                    CsLogger.logDebug("csnet", "adding %s", f);
                    addFileToZip(zos, f);
                    filesAdded.add(f);

                    break;
                }

            }
        }
    }

    /**
     * Entries are named by file name alone; a name already in the zip makes putNextEntry throw
     * ZipException, an IOException caught here, so the method returns false.
     */
    private static boolean addFileToZip(ZipOutputStream zos, File f) {
        boolean ret = false;
        try {
            CsLogger.logDebug("csnet", "addFileToZip: %s exist=%s", f, f.exists());
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                ZipEntry ze = new ZipEntry(f.getName());
                ze.setTime(f.lastModified());
                zos.putNextEntry(ze);
                try {
                    CsUtils.copyStream(fis, zos, false);
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
                zos.closeEntry();
                ret = true;
            }
        } catch (IOException ie) {
            CsLogger.logWarnWithThrowable("csnet", "failed ot addFileToZip "
                    + f, ie);

        }
        return ret;
    }

    /**
     * Forwards the command as JSON in the "command" extra to the sandbox's TDCmdService.
     */
    public void on_configure_touchdown(TouchdownCmd cmd) {
        CsLogger.logInfoFormatted("csnet", "on_configure_touchdown. version=%s, correlationid=%s, commands=%s", cmd.version, cmd.correlationid, cmd.commands);
        Intent i = new Intent(SetCommand.SET_COMMAND_ACTION);
        i.setComponent(new ComponentName("com.dorbeno.sandbox", "com.dorbeno.mdm.td.TDCmdService"));
        i.putExtra("command", JsonProvider.toJson(cmd));
        ComponentName cmpName = startService(i);

        CsLogger.logInfoFormatted("csnet", "Calling startService for TDCmdService, component name result=%s", cmpName);
    }

    /**
     * Stores and forwards the PIM configuration only when the policy enables auto configuration;
     * applyPolicy removes these keys when it is disabled.
     */
    public void on_configure_cspim(PIMConfiguration conf) {

        // Apply the CSPIM configuration to cspim if the policy allows CSPIM.
        PolicyClient pc = PolicyClient.getInstance();
        if ((pc != null) && (pc.getProperties().android_email_auto_config_enabled)) {
            com.dorbeno.csshared.Prefs.getPrefs().putString("cpsim_conf_details", JsonProvider.toJson(conf));
            com.dorbeno.csshared.Prefs.getPrefs().putString("cpsim_conf_hash", conf.configuration_hash);
            CsLogger.logDebug("PIMConfiguration", "Sending cspim conf broadcast " + conf);
            // Send the cspim configuration to CSPIM
            conf.sendCSPIMConfig(this);
        }
    }

    /**
     * vpn_client_cert wins over cert when both are present.
     */
    public void on_configure_vpn(VpnConfiguration conf) {
        String cert = conf.vpn_client_cert != null ? conf.vpn_client_cert : conf.cert;
        VpnManager.saveCert(cert, conf.version);
    }

    /**
     * Clears stored install and error states, confirms to the server and runs a full check-in.
     */
    public void on_clear_errors() {
        CsLogger.logDebug("csnet", "on_clear_errors");
        // clear the sets of "installs in progress" and stored error state of
        // packages
        CSAAppManager.getInstance().clearAll();
        commands.errors_cleared();
        this.on_check_in();
    }

    /**
     * Same as on_clear_errors but also clears the mdm_failure flag.
     */
    public void on_reset_errors() {
        CsLogger.logVerbose("csnet", "on_reset_errors");
        // clear the sets of "installs in progress" and stored error state of
        // packages
        CSAAppManager.getInstance().clearAll();
        commands.errors_cleared();
        Prefs.getPrefs().putBoolean("mdm_failure", false);
        this.on_check_in();
    }

    /**
     * Skipped at error_reporting_level 0 or below; otherwise the work runs on a separate thread.
     */
    public void on_request_system_apps() {
        CsLogger.logDebug("csnet", "on_request_system_apps");
        int log_level = PolicyClient.getInstance().getProperties().error_reporting_level;
        if (PolicyClient.getInstance() != null && log_level <= 0) {
            CsLogger.logDebug("csnet",
                    "Skipping request_system_apps, log_level<1");
        } else {
            CsLogger.logDebug("csnet", "log_level=%d", log_level);

            new DorbenoServerService$27(this, "svc.reqsys").start();

        }
    }

    /**
     * The state is kept under the name without the loader prefix, matching CSAAppManager's keys.
     */
    public void on_loader_error(BackendCallbacks.LoaderError m) {
        String p = m.package_name;
        CSAAppManager.getInstance().setPackageState(CsUtils.stripDorbenoPrefix(p),
                AppState.ServerError);
        MsgHandler.send(getApplication(), new LoaderErrorMsg());
    }

    /**
     * Marks loaders for update, skipping csonly candidates that are not stale and management
     * packages, then checks for updates; e.g. a stale csonly loader is marked, a fresh one is not.
     */
    public void on_update_loaders(BackendCallbacks.UpdateLoaders ul) {
        DebugPrefs.isDebugLoadersEnabled();

        List loaders = new Vector();
        for (String pkg : ul.package_names) {
            pkg = CsUtils.stripDorbenoPrefix(pkg);
            if ((!LoaderManager.getInstance().isCsonlyCandidate(pkg) || LoaderManager.getInstance()
                    .isStaleLoader(pkg))
                    && !MgmtUtils.isMgmtPackage(pkg))
                loaders.add(pkg);
        }

        CSAAppManager.getInstance().setPackageStates(
                (String[]) loaders.toArray(new String[loaders.size()]));
        PolicyServices ctx = new PolicyServices(getApplicationContext());
        ctx.checkForUpdates();
    }

    /**
     * Stores the configuration as JSON under "anyconnect_configuration" for later use.
     */
    public void on_configure_anyconnect(BackendCallbacks.AnyConnectConfiguration config) {
        String body = JsonProvider.toJson(config);
        CsLogger.logVerbose("csnet", "saving any connect configuration : " + body);
        com.dorbeno.csshared.Prefs.getPrefs().putString("anyconnect_configuration", body);
    }

    /**
     * Posts the server's text as an auto-cancelling notification; the fixed tag and id 0 make each
     * new broadcast replace the previous one.
     */
    public void on_broadcast_msg(BackendCallbacks.BroadcastMessage broadcast_message) {
        CsLogger.logInfoFormatted("csnet", "on_broadcast_msg %s",
                broadcast_message.msg);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 0;


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                DorbenoServerService.this);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                com.dorbeno.mgmt.DrawableIds.ic_launcher_large);

        mBuilder.setContentTitle(
                getString(com.dorbeno.mgmt.StringIds2.app_name))
                .setContentText(broadcast_message.msg).setPriority(0)
                .setTicker(
                        getString(com.dorbeno.mgmt.StringIds2.app_name))
                .setLargeIcon(icon)
                .setSmallIcon(com.dorbeno.mgmt.DrawableIds.ic_notification)
                .setAutoCancel(true);

        mNotificationManager.notify("BROADCAST_NOTIFICATION", notificationId,
                mBuilder.build());
    }

    /**
     * Keeps a passcode for a sandbox not yet available in default preferences, or removes both
     * keys when passcode is null; PasscodeSaved is sent in both cases.
     */
    private static void savePasscode(Context ctx, String passcode, Date passcodeSetDate) {
        CsLogger.logDebug("csnet", "saveReceivedPasscode %s/%s", passcode == null ? "null" : "***", passcodeSetDate);

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        if (passcode != null) {
            ed.putString("save_passcode", passcode);
            ed.putLong("save_passcode_expiry", passcodeSetDate == null ? null : passcodeSetDate.getTime());
        } else {
            ed.remove("save_passcode");
            ed.remove("save_passcode_expiry");
        }
        // commit writes synchronously, so the value is on disk before the message is sent.
        ed.commit();

        MsgHandler.send(DorbenoServerService.getInstance(), new PasscodeSaved());
    }

    /**
     * Delivers a passcode saved by savePasscode once the sandbox package can be opened, then
     * clears it; a missing expiry gives a Date of -1 ms.
     */
    public static void sendSavedPasscode(Context ctx) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        String passcode = prefs.getString("save_passcode", null);

        Context sandboxCtx = null;
        try {
            sandboxCtx = ctx.createPackageContext("com.dorbeno.sandbox", 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        CsLogger.logDebug("csnet", "sendReceivedPasscode --- sandboxctx=%s", sandboxCtx);
        if (passcode != null && sandboxCtx != null) {
            long expry = prefs.getLong("save_passcode_expiry", -1);
            Date passcodeSetDate = new Date(expry);
            MsgHandler.send(ctx, new SandboxSavePasscode(passcode, passcodeSetDate));
            savePasscode(ctx, null, null); // clear the stored passcode

        }

    }

    /**
     * Sends device info and moves to LoggingIn, so install commands are queued until the final
     * policy; global properties are reloaded as well.
     */
    private void sendDeviceInfoAndLogin() {
        BackendCommands.DeviceInfo deviceInfo = buildDeviceInfo(this);
        commands.device_info(deviceInfo);
        client.setState(ConnectionState.LoggingIn);
        GlobalProps.reloadAsync();
    }
}
