/*
 * Fieldless message; its arrival is the whole signal.
 */
package dorbeno.api.log;

import com.dorbeno.api.Msg;

public class LogserverStarted extends Msg
{
}
