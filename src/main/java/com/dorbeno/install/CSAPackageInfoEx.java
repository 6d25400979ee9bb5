/*
 * Adds a file name and transient cache CRC and modification time to the base package record;
 * toString prints both cache fields, not the file name.
 */
package com.dorbeno.install;

import com.dorbeno.api.CSAPackageInfo;

public class CSAPackageInfoEx extends CSAPackageInfo
{
  public String filename;
  public transient String cache_crc;
  public transient long cache_last_modified;

  @Override
  public String toString()
  {
    return "[ pkg=" + this.package_name + " ver=" + this.versioncode + " mhash=" + this.m_hash + " ghash=" + this.generator_version + " sys=" + this.system_flag + " modif=" + this.cache_last_modified + " crc=" + this.cache_crc + " ]";
  }
}
