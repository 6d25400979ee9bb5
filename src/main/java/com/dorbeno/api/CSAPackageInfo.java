/*
 * Describes one app package for the backend, embedded as app_info in failure, log and report
 * payloads; versioncode is written even when zero.
 */
package com.dorbeno.api;

import com.fasterxml.jackson.annotation.JsonInclude;

public class CSAPackageInfo extends Cmd {
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public int versioncode;
	public int outside_versioncode;
	public String package_name;
	public String certificate;
	public boolean system_flag;
	public boolean updated_system_app_flag;
	public String shared_uid;
	public String m_hash;
	public String generator_version;
	public String loader_version;
	public int transaction_size;
}
