/*
 * Fieldless message whose type alone carries the whole meaning.
 */
package dorbeno.api.app;

import com.dorbeno.api.Msg;

public class DisableSandboxComponents extends Msg
{
}
