/*
 * Declares the commands the client sends to the backend, one method per command, each taking a Cmd
 * subclass whose public fields form the payload. BackendConnection.setCallbacks builds the
 * implementation with CommandProxy, so each call becomes a string message handed to a MessageSink.
 * In non-stub mode that sink queues the string for the sender thread. The nested classes are plain
 * field holders, and several of them add convenience constructors next to the no-argument one.
 */
package com.dorbeno.client;

import com.dorbeno.api.CSAPackageInfo;
import com.dorbeno.api.Cmd;

import java.util.HashMap;
import java.util.List;

public interface BackendCommands { 

    public void register(BackendCommands.Register register);

    public void authenticate(BackendCommands.Authenticate authenticate);

    public void alert_sent(BackendCommands.AlertSent alert_sent);

    public void log_sent(BackendCommands.LogSent log_sent);

    /**
     * ping and pong both take BackendCallbacks.Ping, not a class declared here.
     */
    public void ping(BackendCallbacks.Ping ping);

    public void pong(BackendCallbacks.Ping pong);

    public void app_removed(PackageName app_removed);

    public void app_crashed(PackageName app_crashed);

    public void loader_disabled(PackageName loader_disabled);

    public void manifest_upload(BackendCommands.ManifestUpload manifest_upload);

    /**
     * Overloaded with the next method, so a caller picks the command's payload shape by argument
     * type: SpaceKeySet or BackendCallbacks.SetSpaceKey.
     */
    public void space_key_set(BackendCommands.SpaceKeySet space_key_set);

    public void space_key_set(BackendCallbacks.SetSpaceKey space_key_set);

    public void app_installed(CSAPackageInfo app_installed);

    public void exec_result(BackendCommands.ExecResult exec_result);

    /**
     * space_locked, space_wiped and errors_cleared take no payload.
     */
    public void space_locked();

    public void space_wiped();

    public void apps_and_loaders(BackendCommands.AppsAndLoaders apps_and_loaders);

    public void errors_cleared();

    public void device_info(BackendCommands.DeviceInfo device_info);

    public void vpn_configured(BackendCommands.VpnConfigured vpn_configured);

    public void touchdown_configured(BackendCommands.TouchdownRes touchdown_configured);

    public void system_apps_response(BackendCommands.SystemApps system_apps_response);

    public void app_installed_outside(CSAPackageInfo app_installed_outside);

    public void anyconnect_configured(BackendCommands.AnyConnectConfigured anyconnect_configured);

/**
 * Before the connection reaches Authenticated, the sender thread still passes any message
 * containing the text register, so this command can go out early.
 */
static class Register extends Cmd{
    public String user_email;    public String reg_key;
    } 
/**
 * BackendConnection.authenticate fills this from the credentials stored by login or the setters.
 */
static class Authenticate extends Cmd{
    public String username;    public String password;
    } 
static class AlertSent extends Cmd{
    } 
static class LogSent extends Cmd{
    public String message;    public String original_command;
 	/**
 	 * Kept alongside the two-argument constructor so the type can still be created empty.
 	 */
 	public LogSent(){
		
	}
	public LogSent(String message, String originalCommand) {
		this.message = message;
		this.original_command = originalCommand;
	}
    } 
static class ManifestUpload extends Cmd{
    public String package_name;    public String manifest_data;    public String warnings;    public String m_hash;
    } 
static class SpaceKeySet extends Cmd{
    public String key;    public String id;
    } 
static class ExecResult extends Cmd{
    public String result;    public String exception;    public String stacktrace;
    } 
static class AppsAndLoaders extends Cmd{
    /**
     * Raw lists, so element types are not checked at compile time.
     */
    public List apps;    public List loaders;    public int total_apps_transaction_size;    public int total_loaders_transaction_size;
    } 
static class DeviceInfo extends Cmd{

        public String  client_version_string;
        public String type;
        public String os_version;
        public String client_pub_version;
        public String imei;
        public String selftest_result;
        public String serial_number;
        public String model_number;
        public String imsi; 
        public String phone_number;
        public String carrier;
        public String vm_version;
        public String sandbox_pub_version;
        public int client_versioncode;
        /**
         * Starts as an empty array, so a DeviceInfo whose features are never set holds zero
         * entries rather than null.
         */
        public String[] supported_features = new String[0];
        public String sandbox_version_string;
        public int policy_version_number;
        public String client_certificate;
        public String libcsvpn_version;
        public String libcellsec_version;
        public String fingerprint;
        public String manufacturer;
        public String link_properties;
        public String username;
        /**
         * Raw map whose key and value types are not fixed here.
         */
        public HashMap storage_info;
        public int max_transaction_size;
        public int current_transaction_size;
        public String device_admin;
        public String device_id;
    } 
static class VpnConfigured extends Cmd{
    public String version;    public String status;

	public VpnConfigured(){	}
	
	public VpnConfigured(String version, String status) {
		this.version = version;
		this.status = status;
	}
    } 
static class TouchdownRes extends Cmd{
    public String version;
	public TouchdownRes(){	}

	public TouchdownRes(String version) {
		this.version = version;
	}
    } 
static class SystemApps extends Cmd{
    public List apps;

	public SystemApps(){}
	/**
	 * Keeps the caller's list reference as the apps field.
	 */
	public SystemApps(List systemAppInfos) {
		this.apps = systemAppInfos;
	}
    } 
static class AnyConnectConfigured extends Cmd{
    public String status;    public String version;
    } 
}
