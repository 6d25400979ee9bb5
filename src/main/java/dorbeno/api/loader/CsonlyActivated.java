/*
 * Message carrying a single packageName string, with no methods.
 */
package dorbeno.api.loader;

import com.dorbeno.api.Msg;

public class CsonlyActivated extends Msg
{
    public String packageName;
}
