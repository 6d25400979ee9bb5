/*
 * Message carrying one boolean, csonlyOn, with no methods.
 */
package dorbeno.api.loader;

import com.dorbeno.api.Msg;

public class ToggleCsonly extends Msg
{
    public boolean csonlyOn;
}
