/*
 * Message carrying one packageName string and nothing else.
 */
package dorbeno.api.loader;

import com.dorbeno.api.Msg;

public class PackageUnstopped extends Msg
{
    public String packageName;
}
