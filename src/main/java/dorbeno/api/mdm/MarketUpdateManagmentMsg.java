/*
 * Fieldless message whose type alone carries its meaning.
 */
package dorbeno.api.mdm;

import com.dorbeno.api.Msg;

public class MarketUpdateManagmentMsg extends Msg
{
}
