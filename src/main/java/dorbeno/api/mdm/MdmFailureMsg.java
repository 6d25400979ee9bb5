/*
 * Fieldless message; it gives no failure details beyond its type.
 */
package dorbeno.api.mdm;

import com.dorbeno.api.Msg;

public class MdmFailureMsg extends Msg
{
}
