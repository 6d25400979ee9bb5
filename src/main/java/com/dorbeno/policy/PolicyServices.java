package com.dorbeno.policy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import dorbeno.api.pkg.AppInstallationUpdated;
import dorbeno.api.ui.UpToDateMsg;
import dorbeno.api.ui.UpdateAvaliableMsg;

import com.dorbeno.activation.SideLoadManager;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.JsonProvider;
import com.dorbeno.api.SecurityCheck;
import com.dorbeno.api.ViolationAction;
import com.dorbeno.csshared.Prefs;
import com.dorbeno.ipc.MsgHandler;
import com.dorbeno.mdm.MdmProxy;
import com.dorbeno.pkg.holder.Environment;
import com.dorbeno.state.AppInfo;
import com.dorbeno.state.AppState;
import com.dorbeno.state.CSAAppManager;
import com.dorbeno.util.BackupUtils;
import com.dorbeno.util.CommandManager;
import com.dorbeno.util.CsLogger;
import com.dorbeno.util.CsUtils;
import com.dorbeno.util.DownloadCommand;
import com.dorbeno.util.GlobalProps;
import com.dorbeno.util.MgmtUtils;
import com.dorbeno.util.PackageInstallUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The install queue and the update questions of the screens and services. An instance reads the
 * policy's app rules (resolved by the policy manager), the app states, the installed packages and
 * the download commands once, on first use; a new instance reads them again. The constructor also
 * sets the process-wide context the static members use. Install commands go to BackupService
 * through the PolicyServices2 held here.
 */
public final class PolicyServices {

    private static final String TAG = "PolicyServices";

    private static Context appContext;

    private static PolicyServices2 backupServices;

    final Context context;

    // the queue without the DONE marker: failed commands first, then ready ones, then waiting ones
    private List<InstallCommand> commands;

    private List<DevicePolicy.AppPolicy> googlePlayPending;

    private boolean loaderUpdates;

    public PolicyServices(Context context) {
        this.context = context.getApplicationContext();
        appContext = this.context;
    }

    private synchronized void load() {
        if (commands != null) {
            return;
        }
        ArrayList<InstallCommand> failed = new ArrayList<InstallCommand>();
        ArrayList<InstallCommand> ready = new ArrayList<InstallCommand>();
        ArrayList<InstallCommand> waiting = new ArrayList<InstallCommand>();
        googlePlayPending = new ArrayList<DevicePolicy.AppPolicy>();
        Map<String, AppInfo> states = CSAAppManager.getInfoMap();

        // the MDM plug-in, the sandbox and this program are updated from their download commands
        addPackageUpdate("com.dorbeno.mdm.samsung", InstallCommand.CommandType.MDM, states, failed, ready, waiting);
        addPackageUpdate(CsUtils.sandboxPackageName, InstallCommand.CommandType.SANDBOX, states, failed, ready, waiting);
        addPackageUpdate(MgmtUtils.getMgmtPackageName(), InstallCommand.CommandType.MGMT, states, failed, ready, waiting);

        DevicePolicy policy = PolicyClient.getInstance().getDevicePolicy();
        if (policy != null) {
            ArrayList<String> withAction = new ArrayList<String>();
            for (CSAPolicyManager$PackageAction action : resolvePolicyActions()) {
                DevicePolicy.AppPolicy rule = findRule(policy, action.packageName);
                if (rule == null) {
                    continue;
                }
                withAction.add(rule.package_name);
                String title = TextUtils.isEmpty(rule.title) ? rule.package_name : rule.title;
                AppState state = stateOf(states, rule.package_name);
                boolean loader = !action.packageName.equals(rule.package_name);
                if (action.action == PolicyAction.Remove) {
                    ready.add(new InstallCommand(false, null, action.packageName, !rule.mandatory, title, InstallCommand.CommandType.UNINSTALL));
                } else if (loader) {
                    // an installed loader is replaced: an update of an app in use
                    loaderUpdates |= isPackageInstalled(action.packageName);
                    addCommand(action.packageName, title, !rule.mandatory, InstallCommand.CommandType.LOADER, state, failed, ready, waiting);
                } else if ("enterprise".equals(rule.source)) {
                    addCommand(rule.package_name, title, !rule.mandatory, InstallCommand.CommandType.OFF_MARKET, state, failed, ready, waiting);
                } else if (!state.isSkippedOrFailed()) {
                    googlePlayPending.add(rule);
                }
            }
            // off-market apps already installed get their updates from the commands the server sent
            for (DevicePolicy.AppPolicy rule : policy.app_rules) {
                if ("enterprise".equals(rule.source) && !withAction.contains(rule.package_name)
                        && stateOf(states, rule.package_name).isOffMarketPendingOrUpdate()) {
                    addPackageUpdate(rule.package_name, InstallCommand.CommandType.OFF_MARKET, states, failed, ready, waiting);
                }
            }
        }

        commands = new ArrayList<InstallCommand>(failed);
        commands.addAll(ready);
        commands.addAll(waiting);
        CsLogger.logVerbose(TAG, "install commands: " + commands + " google play: " + googlePlayPending);
    }

    private List<CSAPolicyManager$PackageAction> resolvePolicyActions() {
        ArrayList<CSAPolicyManager$PackageAction> actions = new ArrayList<CSAPolicyManager$PackageAction>();
        ICSAPolicyManager manager = PolicyClient.getInstance().policyManager;
        if (manager == null) {
            // local mode: no policy manager, no app rules
            return actions;
        }
        ArrayList<String> output = new ArrayList<String>();
        try {
            manager.verifyPolicy("", output);
        } catch (RemoteException e) {
            CsLogger.logErrorWithThrowable(TAG, "failed resolving policy actions", e);
        }
        for (String json : output) {
            actions.add((CSAPolicyManager$PackageAction) JsonProvider.deserialize(json, CSAPolicyManager$PackageAction.class));
        }
        return actions;
    }

    private static DevicePolicy.AppPolicy findRule(DevicePolicy policy, String packageName) {
        for (DevicePolicy.AppPolicy rule : policy.app_rules) {
            if (rule.package_name.equals(packageName) || CsUtils.addDorbenoPrefix(rule.package_name).equals(packageName)) {
                return rule;
            }
        }
        return null;
    }

    private static AppState stateOf(Map<String, AppInfo> states, String packageName) {
        AppInfo info = states.get(packageName);
        return info == null ? AppState.Invalid : info.state;
    }

    /**
     * A failed app becomes a FAILURE command; a skipped one is left out. An apk that is downloaded
     * (or a market link) is ready to install; otherwise the command waits for its download.
     */
    private static void addCommand(String packageName, String title, boolean optional, InstallCommand.CommandType type, AppState state,
            List<InstallCommand> failed, List<InstallCommand> ready, List<InstallCommand> waiting) {
        if (state.isSkippedOrFailed() && !state.isFailed()) {
            return;
        }
        DownloadCommand download = CommandManager.getInstance().getByPackage(packageName);
        String url = download == null ? null : download.uri;
        InstallCommand command = new InstallCommand(true, url, packageName, optional, title, type);
        if (state.isFailed()) {
            command.op = InstallCommand.InstallOp.FAILURE;
            failed.add(command);
        } else if (url != null && (DownloadCommand.isDownloadedUri(url) || CsUtils.isMarketPrefixed(url))) {
            ready.add(command);
        } else {
            command.op = InstallCommand.InstallOp.WAIT;
            command.wait = true;
            waiting.add(command);
        }
    }

    /**
     * A package with a download command is pending until its downloaded apk is no newer than the
     * installed package.
     */
    private void addPackageUpdate(String packageName, InstallCommand.CommandType type, Map<String, AppInfo> states,
            List<InstallCommand> failed, List<InstallCommand> ready, List<InstallCommand> waiting) {
        DownloadCommand download = CommandManager.getInstance().getByPackage(packageName);
        if (download == null || isInstalled(download)) {
            return;
        }
        String title = TextUtils.isEmpty(download.title) ? packageName : download.title;
        addCommand(packageName, title, false, type, stateOf(states, packageName), failed, ready, waiting);
    }

    private boolean isInstalled(DownloadCommand download) {
        if (download.uri == null || !DownloadCommand.isDownloadedUri(download.uri)) {
            return false;
        }
        try {
            // a side-loaded app is installed as the sandbox's copy of it (as PkgUtils reads it)
            PackageInfo installed = SideLoadManager.correctPackageInfo(context.getPackageManager(), download.packageName);
            installed = installed != null ? installed : context.getPackageManager().getPackageInfo(download.packageName, 0);
            PackageInfo archive = PackageInstallUtils.getArchiveInfo(context, CsUtils.stripFileScheme(download.uri));
            return archive == null || installed.versionCode >= archive.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private int count(InstallCommand.CommandType type) {
        load();
        int count = 0;
        for (InstallCommand command : commands) {
            if (command.type == type) {
                count++;
            }
        }
        return count;
    }

    /**
     * The head is the next command; with nothing left the list holds one DONE command.
     */
    public final List<InstallCommand> getInstallCommands() {
        load();
        List<InstallCommand> list = new ArrayList<InstallCommand>(commands);
        if (list.isEmpty()) {
            InstallCommand done = new InstallCommand();
            done.op = InstallCommand.InstallOp.DONE;
            list.add(done);
        }
        return list;
    }

    public final List<InstallCommand> getOffMarketCommands() {
        load();
        List<InstallCommand> list = new ArrayList<InstallCommand>();
        for (InstallCommand command : commands) {
            if (command.type == InstallCommand.CommandType.OFF_MARKET) {
                list.add(command);
            }
        }
        return list;
    }

    /**
     * An uninstall command for each installed loader of the policy's apps.
     */
    public final List<InstallCommand> getManagedPackages() {
        List<InstallCommand> list = new ArrayList<InstallCommand>();
        DevicePolicy policy = PolicyClient.getInstance().getDevicePolicy();
        if (policy == null) {
            return list;
        }
        for (DevicePolicy.AppPolicy rule : policy.app_rules) {
            String loader = CsUtils.addDorbenoPrefix(rule.package_name);
            if (isPackageInstalled(loader)) {
                String title = TextUtils.isEmpty(rule.title) ? rule.package_name : rule.title;
                list.add(new InstallCommand(false, null, loader, !rule.mandatory, title, InstallCommand.CommandType.UNINSTALL));
            }
        }
        // the sandbox goes last (UninstallFragment marks the uninstall when it reaches it)
        if (isPackageInstalled(CsUtils.sandboxPackageName)) {
            list.add(new InstallCommand(false, null, CsUtils.sandboxPackageName, false, InstallCommand.CommandType.SANDBOX));
        }
        return list;
    }

    public final List<DevicePolicy.AppPolicy> getGooglePlayPendingPolicies() {
        load();
        return new ArrayList<DevicePolicy.AppPolicy>(googlePlayPending);
    }

    public final Collection<String> getLoaderPackages() {
        load();
        List<String> packages = new ArrayList<String>();
        for (InstallCommand command : commands) {
            if (command.type == InstallCommand.CommandType.LOADER) {
                packages.add(command.installPkg);
            }
        }
        return packages;
    }

    public final List<String> getPackagesToDownload() {
        load();
        List<String> packages = new ArrayList<String>();
        for (InstallCommand command : commands) {
            if (command.op == InstallCommand.InstallOp.WAIT) {
                packages.add(command.installPkg);
            }
        }
        return packages;
    }

    public final int countNonMarketCommands() {
        load();
        int count = 0;
        for (InstallCommand command : commands) {
            if (!CsUtils.isMarketPrefixed(command.url)) {
                count++;
            }
        }
        return count;
    }

    public final int countOffMarketCommands() {
        return count(InstallCommand.CommandType.OFF_MARKET);
    }

    public final int countUninstallCommands() {
        return count(InstallCommand.CommandType.UNINSTALL);
    }

    public final int countRemainingInstalls() {
        return getGooglePlayPendingPolicies().size();
    }

    /**
     * How many of the given packages have nothing left to download.
     */
    public final int countInstallable(Set<String> packages) {
        int count = packages.size();
        for (String packageName : getPackagesToDownload()) {
            if (packages.contains(packageName)) {
                count--;
            }
        }
        return count;
    }

    public final boolean hasSandboxCommand() {
        return count(InstallCommand.CommandType.SANDBOX) > 0;
    }

    public final boolean hasMgmtCommand() {
        return count(InstallCommand.CommandType.MGMT) > 0;
    }

    public final boolean hasThingsToDo() {
        load();
        return !commands.isEmpty();
    }

    public final boolean hasPendingWork() {
        return hasThingsToDo() || !getGooglePlayPendingPolicies().isEmpty();
    }

    /**
     * Mandatory work is pending: a mandatory app to install or remove, or a failed one.
     */
    public final boolean needsAttention() {
        load();
        for (InstallCommand command : commands) {
            if (!command.optional || command.op == InstallCommand.InstallOp.FAILURE) {
                return true;
            }
        }
        for (DevicePolicy.AppPolicy rule : googlePlayPending) {
            if (rule.mandatory) {
                return true;
            }
        }
        return false;
    }

    public final boolean allUpdatesDownloaded() {
        return getPackagesToDownload().isEmpty();
    }

    public final boolean hasPackageUpdates() {
        for (AppInfo info : CSAAppManager.getAllInfos()) {
            if (info.state.isPendingUpdate()) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasProvisioningItems() {
        return hasPendingWork() || MdmProxy.getInstance().isMdmSupportedNoCapability();
    }

    /**
     * The sandbox's root test found the device rooted and the policy neither allows nor only
     * notifies it.
     */
    public final boolean isRootCheckNeeded() {
        PolicyRequirements requirements = getDeviceRequirements();
        return requirements != null && !requirements.getSetting(SecurityCheck.rooted_detection)
                && !ViolationAction.notify.name().equals(PolicyClient.getInstance().getProperties().rooted_detection);
    }

    /**
     * The pending updates replace what the workspace runs: the sandbox, a loader in use, or a
     * loader to remove.
     */
    public final boolean needsLogout() {
        load();
        return hasSandboxCommand() || loaderUpdates || countUninstallCommands() > 0;
    }

    public final void checkForUpdates() {
        boolean updates = hasPendingWork();
        CsLogger.logDebug(TAG, "checkForUpdates: updates=%s", updates);
        if (updates) {
            MsgHandler.send(context, new UpdateAvaliableMsg());
            if (!Prefs.isProvisioning() && allUpdatesDownloaded()) {
                requestUpdates();
            }
        } else {
            Environment.getInstance().stop();
        }
    }

    public final void onLoaderDownloaded(String packageName, String uri) {
        CsLogger.logDebug(TAG, "onLoaderDownloaded %s %s", packageName, uri);
        checkForUpdates();
    }

    /**
     * Hands the command to BackupService, which turns it into an uninstall or a wait when a
     * backup or restore must come first.
     */
    public static void enqueueCommand(Context context, InstallCommand command) {
        synchronized (PolicyServices.class) {
            // bound on first use, in the process that installs (BackupService shares it)
            if (backupServices == null) {
                backupServices = new PolicyServices2(new PolicyServices(context), context.getApplicationContext());
            }
        }
        backupServices.sendCommand(context, command);
    }

    public static void enqueueCommand(Context context, DownloadCommand command) {
        CommandManager.getInstance().enqueue(command);
    }

    public static PolicyRequirements getDeviceRequirements() {
        return PolicyClient.getInstance().verifyPolicyCompliance();
    }

    /**
     * The workspace is initialized: the final policy, the global properties and the app states
     * are in.
     */
    public static boolean isReadyForSilentUpdate(Context context) {
        return PolicyClient.getInstance().isPolicyFinal() && GlobalProps.hasCache(context) && CSAAppManager.isInitialized();
    }

    /**
     * The build fingerprint differs from the one saved with the last final policy (the store of
     * net.FingerprintStore).
     */
    public static boolean isDeviceChanged() {
        String saved = appContext.getSharedPreferences("storage", Context.MODE_PRIVATE).getString("fingerprint", null);
        return saved != null && !saved.equals(Build.FINGERPRINT);
    }

    public static boolean hasBackupData(Context context) {
        return BackupUtils.getLastBackup(context) != null;
    }

    public static boolean hasPendingUpgrades() {
        return !TextUtils.isEmpty(Prefs.getPrefs().getString("upgraded_packages", null));
    }

    /**
     * The manual installs were started on the loader intro and some are left.
     */
    public static boolean needsProvLoaderIntro() {
        return Prefs.getPrefs().getBoolean("pref_prov_loader_intro_shown", false) && new PolicyServices(appContext).hasThingsToDo();
    }

    /**
     * Shows the update notification.
     */
    public static void requestUpdates() {
        Environment.getInstance().start();
    }

    public static void notifyUpToDate() {
        MsgHandler.send(appContext, new UpToDateMsg());
    }

    public static void onPackageInstalled(Context context, String packageName, boolean installed) {
        AppInstallationUpdated msg = new AppInstallationUpdated();
        msg.package_name = packageName;
        msg.installed = installed;
        MsgHandler.send(context, msg);
    }
}
