/*
 * A Msg subclass with no fields; its type alone is the signal.
 */
package dorbeno.api.pkg;

import com.dorbeno.api.Msg;

public class UnstopFinished extends Msg
{
}
