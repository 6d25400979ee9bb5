/*
 * Declares the callbacks an implementer receives, one per backend event or command, along with the
 * payload classes that carry command data. Every payload class extends Cmd and exposes public
 * fields. Most callbacks take the matching payload, while on_set_policy and on_set_final_policy
 * take a DevicePolicy directly. InstallApp can also convert itself into a DownloadCommand.
 */
package com.dorbeno.client;

import com.dorbeno.api.Cmd;
import com.dorbeno.api.DevicePolicy;
import com.dorbeno.api.PIMConfiguration;
import com.dorbeno.api.TouchdownCmd;
import com.dorbeno.api.VpnConfiguration;
import com.dorbeno.util.DownloadCommand;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implementations receive one call per event; the callbacks with no argument carry no payload.
 */
public interface BackendCallbacks {
    void on_request_system_apps();

    void on_check_in();

    void on_policy_ok();

    void on_authentication_failed();

    void on_authenticated();

    void on_registration_failed(RegistrationFailed cmd);

    void on_server_error(ServerError cmd);

    void on_lock_space();

    void on_wipe_space();

    void on_set_space_key(SetSpaceKey keys);

    void on_set_final_policy(DevicePolicy policy);

    void on_set_policy(DevicePolicy policy);

    void on_send_dumpsys();

    void on_install_app(InstallApp app);

    void on_install_loader(InstallApp app);

    void on_remove_app(PackageName app);

    void on_delete_loader(PackageName app);

    void on_up_to_date();

    void on_update_loaders(UpdateLoaders cmd);

    void on_configure_vpn(VpnConfiguration config);

    void on_configure_anyconnect(AnyConnectConfiguration config);

    void on_configure_touchdown(TouchdownCmd config);

    void on_configure_cspim(PIMConfiguration config);

    void on_broadcast_msg(BroadcastMessage msg);

    void on_query_apps(QueryApps cmd);

    void on_disconnected(Disconnected cmd);

    void on_connected();

    void on_ping(Ping cmd);

    /**
     * A pong arrives as the same Ping payload, so the time field can be compared with the current
     * time on receipt.
     */
    void on_pong(Ping cmd);

    void on_start();

    void on_enter_passcode(EnterPasscode cmd);

    void on_set_passcode(SetPasscode cmd);

    void on_reset_passcode(ResetPasscode cmd);

    void on_open_dialog(OpenDialog cmd);

    void on_close_dialog(CloseDialog cmd);

    void on_loader_error(LoaderError le);

    void on_passcode_failed(PasscodeError cmd);

    void on_reset_errors();

    void on_set_device_passcode(SetDevicePasscode cmd);

    void on_upload_manifest(UploadManifest cmd);

    void on_upload_apk(UploadApk cmd);

    void on_send_files(SendFiles cmd);

    void on_send_logs(SendLogs cmd);

    void on_clear_errors();

    public static class RegistrationFailed extends Cmd {
        public String error_code;
    }

    public static class ServerError extends Cmd {
        public String error_message;
        /**
         * Carried as a plain int; its unit is not fixed here.
         */
        public int retry_after;
    }

    public static class SetSpaceKey extends Cmd {
        public String acc;
        public String key;
        public String id;
        public String password;
        public String ios_mdm_url;
    }

    public static class InstallApp extends Cmd {
        public boolean is_support;
        public String package_name;
        public String title;
        public String uri;
        public String loader_version;
        public String m_hash;
        public String generator_version;

        /**
         * Passes uri for both URL arguments of DownloadCommand, and the remaining fields follow
         * the constructor's positional order, so reordering either side silently swaps values.
         */
        public DownloadCommand toInstallCommand() {
            return new DownloadCommand(package_name, uri, uri, title, loader_version, generator_version, m_hash, is_support);
        }
    }

    public static class UpdateLoaders extends Cmd {
        public String[] package_names;
    }

    public static class Disconnected extends Cmd {
        public String failureReason;
    }

    public static class BroadcastMessage extends Cmd {
        public String msg;
    }

    public static class QueryApps extends Cmd {
        /**
         * Raw ArrayList, so the element type is not checked here and callers must cast.
         */
        public ArrayList apps;
    }

    public static class Ping extends Cmd {
        public long time;

        /**
         * Stamps the creation time in epoch milliseconds, so a ping built here carries its send
         * time without the caller setting it.
         */
        public Ping() {
            time = System.currentTimeMillis();
        }
    }

    public static class OpenDialog extends Cmd {
        public String dialog_id;
        public String body;
        public String url;
    }

    public static class CloseDialog extends Cmd {
        public String dialog_id;
    }

    public static class LoaderError extends Cmd {
        public String package_name;
        public String title;
        public String icon_url;
        public String m_hash;
        public String creator;
    }

    public static class PasscodeError extends Cmd {
        public String error_code;
    }

    public static class EnterPasscode extends Cmd {
        public String pincode;
        public String error;
    }

    public static class SetPasscode extends Cmd {
        public String passcode;
        /**
         * Uses java.util.Date, unlike the numeric time in Ping.
         */
        public Date passcode_set_date;
        public int passcode_length;
    }

    public static class ResetPasscode extends Cmd {
        public String full_device_passcode;
    }

    public static class SetDevicePasscode extends Cmd {
        public String passcode;
    }

    public static class UploadManifest extends Cmd {
        public String package_name;
        public String m_hash;
    }

    public static class UploadApk extends Cmd {
        public String package_name;
        public String m_hash;
        public String post_uri;
    }

    public static class SendFiles extends Cmd {
        public String include;
        /**
         * When true, the request asks only for a listing of the matched files.
         */
        public boolean list_only;
    }

    public static class SendLogs extends Cmd {
        public String file;
        /**
         * Log window length; the field name gives the unit as minutes.
         */
        public int log_mins;
        public String dumpsys;
    }

    public static class AnyConnectConfiguration extends Cmd {
        public String host;
        public String username;
        public String name;
        public String version;
    }
}
