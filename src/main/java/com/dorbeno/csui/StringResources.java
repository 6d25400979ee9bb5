/*
 * Holds four public int string-id constants in a final class; nothing in it reads or computes
 * them.
 */
package com.dorbeno.csui;

/** String resource values. */
public final class StringResources 
{	
    public static final int firstStringIdValue = 
            2131099678;

    public static final int secondStringIdValue = 
            2131099677;

    public static final int thirdStringIdValue = 
            2131099676;

    public static final int fourthStringIdValue = 
            2131099675;
}
