/*
 * Message naming a package and a uri, as two public strings.
 */
package dorbeno.api.downloads;

import com.dorbeno.api.Msg;

public class DownloadCompletedMsg extends Msg
{
    public String package_name;
    public String uri;
}
