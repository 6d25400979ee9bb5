/*
 * Fieldless message that signals by its type alone.
 */
package dorbeno.api.net;

import com.dorbeno.api.Msg;

public class ConnectivityResumed extends Msg
{
}
