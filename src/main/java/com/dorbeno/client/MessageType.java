/*
 * Message type names. Message2.parse maps a "type" string to a constant with valueOf, so each
 * constant must match the incoming spelling exactly, including case.
 */
package com.dorbeno.client;

public enum MessageType {
	GLOBAL, authenticate, authenticated, thingy, provision_sandbox, connection_info, email_user, device_intro, open_dialog, set_passcode, set_device_passcode, sync_sandbox, check_in, device_checkin, up_to_date, passcode_policy, sandbox_app_list, apps_and_loaders, install_app, app_installed, need_manifest, manifest_data, remove_loader, loader_disabled, loader_removed, app_removed, set_password, password_set, device_info, set_policy, set_final_policy, reset_passcode, passcode_set, passcode_failed, loader_installed, manifest_upload, auth_token_upload,
	install_loader, upload_manifest, delete_loader, no_op
}
