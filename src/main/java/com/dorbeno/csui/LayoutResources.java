package com.dorbeno.csui;

/** Layout resource values. */
public final class LayoutResources 
{	
    /**
     * Compile-time constant inlined into callers; recompile every user after changing it.
     */
    public static final int layoutIdValue =
        2130903076;
}
