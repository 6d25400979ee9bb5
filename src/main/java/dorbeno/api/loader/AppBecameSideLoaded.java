/*
 * Message carrying one packageName string and no behavior of its own.
 */
package dorbeno.api.loader;

import com.dorbeno.api.Msg;

public class AppBecameSideLoaded extends Msg
{
    public String packageName;
}
