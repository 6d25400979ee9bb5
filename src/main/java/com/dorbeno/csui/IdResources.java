/*
 * Holds two public int id constants; the final class has no behaviour.
 */
package com.dorbeno.csui;

/** Id resource values. */
public final class IdResources 
{
    public static final int firstIdValue = 
        2131230808;
	
    public static final int secondIdValue = 
        2131230806;
}
