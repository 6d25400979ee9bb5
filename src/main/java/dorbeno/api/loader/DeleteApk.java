/*
 * Message carrying a single path string, with no methods of its own.
 */
package dorbeno.api.loader;

import com.dorbeno.api.Msg;

public class DeleteApk extends Msg
{
    public String path;
}
