package com.dorbeno.csui;

/** Empty resource class. */
public final class ResourceIndex
{
}
