/*
 * Fieldless message whose type alone is the whole request.
 */
package dorbeno.api.net;

import com.dorbeno.api.Msg;

public class Relogin extends Msg
{
}
