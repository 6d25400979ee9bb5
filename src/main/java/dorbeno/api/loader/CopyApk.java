/*
 * Message carrying two public strings, a path and a package name.
 */
package dorbeno.api.loader;

import com.dorbeno.api.Msg;

public class CopyApk extends Msg
{
    public String path;
    public String packageName;
}
