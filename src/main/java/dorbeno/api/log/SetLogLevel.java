/*
 * Message carrying one int, logLevel; no range check happens here.
 */
package dorbeno.api.log;

import com.dorbeno.api.Msg;

public class SetLogLevel extends Msg
{
    public int logLevel;
}
