/*
 * A Msg subclass with no fields; its type alone is the signal.
 */
package dorbeno.api.policy;

import com.dorbeno.api.Msg;

public class RecheckPolicy extends Msg
{
}
