/*
 * Output stream that discards every byte written to it, one at a time or from an array.
 */
package com.dorbeno.install;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream
{
    @Override
    public final void write(int b)
    {

    }

    @Override
    public final void write(byte[] b, int off, int len)
    {
    }
};
