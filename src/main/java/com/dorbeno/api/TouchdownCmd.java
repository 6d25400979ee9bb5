/*
 * Command carrying a commands payload with version and correlation id, on top of Cmd's fields.
 */
package com.dorbeno.api;

public class TouchdownCmd extends Cmd
{
    public String commands;
    public String version;
    public String correlationid;

}
