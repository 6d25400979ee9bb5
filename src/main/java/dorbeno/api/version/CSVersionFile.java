package dorbeno.api.version;

import com.dorbeno.api.JsonSerializable;

/**
 * Extends JsonSerializable and adds only three strings: name, version and build_version.
 */
public class CSVersionFile extends JsonSerializable
{
    public String name;
    public String version;
    public String build_version;
}
