/*
 * Fieldless message with no error detail beyond its type.
 */
package dorbeno.api.downloads;

import com.dorbeno.api.Msg;

public class LoaderErrorMsg extends Msg
{
}
