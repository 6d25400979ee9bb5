/*
 * Declares an empty Msg subclass with no fields or behaviour of its own.
 */
package com.dorbeno.mdm;

import com.dorbeno.api.Msg;

public class LoaderErrorRetriesExceeded extends Msg {


}
