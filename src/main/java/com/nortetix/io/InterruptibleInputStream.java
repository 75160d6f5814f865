/*
 * Checks the current thread's interrupt flag before each single-byte and array read and throws
 * InterruptedIOException if the flag is set. The check runs only before a read starts, so a read
 * already blocked in the wrapped stream is not ended by it.
 */
package com.nortetix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Fails with InterruptedIOException on the first read after the reading thread was interrupted.
 */
public class InterruptibleInputStream extends FilterInputStream
{
    public InterruptibleInputStream(InputStream in)
    {
        super(in);
    }

    private void checkInterrupted() throws InterruptedIOException
    {
        // isInterrupted does not clear the flag, so code higher up still sees the interrupt.
        if (Thread.currentThread().isInterrupted())
        {
            throw new InterruptedIOException("Reading was interrupted");
        }
    }

    @Override
    public int read() throws IOException
    {
        checkInterrupted();
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        checkInterrupted();
        return super.read(b, off, len);
    }
}
