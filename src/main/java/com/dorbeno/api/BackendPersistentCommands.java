/*
 * Declares the callbacks a backend handler implements, one per persistent command kind, each
 * taking a typed payload except forgot_passcode, which takes none. The nested payload classes are
 * public-field holders that a JSON mapper writes and reads by field name. Most extend Cmd and so
 * also carry type, msgid and replyto, while PolicyPropertyStatus is only an entry inside
 * PolicyStatus. Classes nested in an interface are implicitly public and static, so each can be
 * built without an enclosing instance.
 */
package com.dorbeno.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

public interface BackendPersistentCommands {

	void space_unlocked(SpaceUnlocked spaceUnlocked);

	void files_sent(FilesSent filesSent);

	void sandbox_started(SandboxStarted sandboxStarted);

	void passcode_set(PasscodeSet passcodeSet);

	void passcode_entered(PasscodeEntered passcodeEntered);

	void reset_passcode_entered(ResetPasscodeEntered resetPasscodeEntered);

	void forgot_passcode();

	void system_info(SystemInfo systemInfo);

	void app_fail(SendAppFail sendAppFail);

	void install_error(InstallError installError);

	void logs_sent(AppLogInfo appLog);

	void dumpsys_sent(DumpSysSent dumpSysSent);

	void policy_status(PolicyStatus policyStatus);

	void alert(Alert mAlert);

	void splunk_report(SplunkReport splunkReport);

	void client_error(ClientError csalog);

	public class AppLogInfo extends Cmd {
		public String details;
		public String summary;
		public String zip_data;
		public int zip_data_length;
		public CSAPackageInfo app_info;
	}

	public class DumpSysSent extends Cmd {
		public String summary;
		public String type;
		/**
		 * As a byte array this is written by Jackson as a Base64 string, whereas AppLogInfo
		 * carries its zip_data as a String; zip_data_length is set separately.
		 */
		public byte[] zip_data;
		public int zip_data_length;
	}

	public class InstallError extends Cmd {

		public String details;
		public String reason;
		public String package_name;
	}

	public class SendAppFail extends Cmd {

		/**
		 * Presetting type makes the JSON name the command; payloads here without such a
		 * constructor leave type null, and Cmd drops a null type from output.
		 */
		public SendAppFail() {
			setType("app_fail");
		}

		public String summary;
		public String details;
		public CSAPackageInfo app_info;
	}

	public class SystemInfo extends Cmd {

		public SystemInfo() {

		}

		public SystemInfo(String detailsIn) {
			details = detailsIn;
		}

		public String details;
	}

	public class PasscodeSet extends Cmd {
		public String passcode;
	}

	public class PasscodeEntered extends Cmd {
		public String passcode;
		public String passcode_encrypted;
	}

	public class ResetPasscodeEntered extends Cmd {
		public String passcode;
		public String passcode_encrypted;
		public String mode;
		public String pin;
	}

	public class SandboxStarted extends Cmd {
		public String sandbox_start_time;
		public String sandbox_version_string;
		public String system_start_time;
		public int sandbox_pid;
	}

	public class FilesSent extends Cmd {
		/**
		 * Keeps success in the output even when false, whatever inclusion rule applies elsewhere.
		 */
		@JsonInclude(JsonInclude.Include.ALWAYS)
		public boolean success;
		public String uri;
		public String exception;
		public String details;
		public String summary;
	}

	public class SpaceUnlocked extends Cmd {
		public String app_name;
		public boolean is_login;
		public String timestamp;
	}

	/**
	 * Extends JsonSerializable rather than Cmd, so an entry carries no type, msgid or replyto of
	 * its own.
	 */
	public class PolicyPropertyStatus extends JsonSerializable {
		public String property;
		public String value;
		public Boolean is_compliant;
		/**
		 * Boxed, so JSON can set it to null; the three-argument constructor leaves this default of
		 * true in place.
		 */
		public Boolean send_to_server = true;

		public static final String PROP_ROOTED_DETECTION = "rooted_detection";
		public static final String PROP_USB_DEBUGGING = "usb_debugging";
		public static final String PROP_ALLOW_OFF_MARKET_APPS = "allow_off_market_apps";
		public static final String PROP_ART_ENABLED = "art_enabled";
		public static final String PROP_DEVICE_ENCRYPTION = "device_encryption";
		public static final String PROP_DEVICE_ADMIN = "device_admin";
		public static final String PROP_DEVICE_MDM = "device_mdm";
		public static final String PROP_TD_NON_POLICY_CONFIG = "td_non_policy_config";

		public PolicyPropertyStatus() {
		}

		/**
		 * Chains to the three-argument constructor first, so only send_to_server differs.
		 */
		public PolicyPropertyStatus(String property, String value,
				boolean isCompliant, boolean sendToServer) {
			this(property, value, isCompliant);
			this.send_to_server = sendToServer;
		}

		public PolicyPropertyStatus(String property, String value,
				boolean isCompliant) {
			this.property = property;
			this.value = value;
			this.is_compliant = isCompliant;
		}
	}

	public class PolicyStatus extends Cmd {
		public String action;
		/**
		 * Starts as an empty list so statuses can be added without a null check; it is written as
		 * a JSON array.
		 */
		public List<PolicyPropertyStatus> policies = new ArrayList<PolicyPropertyStatus>();
	}

	public class Alert extends Cmd {
		public String message;
		public String alert_type;
	}

	public class SplunkReport extends Cmd {
		public SplunkReport() {
			setType("splunk_report");
		}

		public String details;
		public String summary;
		public CSAPackageInfo app_info;
	}

	public class ClientError extends Cmd {

		public String msg;
		public int errorCode;

	}

}
