/*
 * Message carrying one string field, pacakgeName, and nothing more.
 */
package dorbeno.api.loader;

import com.dorbeno.api.Msg;

public class ApkCopied extends Msg
{
    public String pacakgeName;
}
