/*
 * Wraps a stream of a known length and logs at FINE how far it has been read. Each read passes its
 * byte count to advance, which adds it to position. A report is written when at least a tenth of
 * total has built up since the last report, or at end of stream if bytes were read since then.
 */
package com.nortetix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import com.nortetix.format.ByteLengthFormat;

/**
 * A stream that counts the bytes read from it and reports its progress each time another tenth of
 * the total has been read, and at the end.
 */
public class InputStreamRangeModel extends FilterInputStream
{
    private static final Logger log = Logger.getLogger(InputStreamRangeModel.class.getName());

    private final long total;
    private long position = 0;
    private long lastReported = 0;

    public InputStreamRangeModel(InputStream in, long total)
    {
        super(in);
        this.total = total;
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        // A single-byte read counts as one byte, and -1 from it signals end of stream just as it
        // does for array reads.
        advance(b < 0 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int count = super.read(b, off, len);
        advance(count);
        return count;
    }

    private void advance(int count)
    {
        if (count > 0)
        {
            position += count;
        }
        // Example: with total 1000 the threshold is 100, so reads of 60 and 60 report at position
        // 120. With a total under 10 the threshold is 1, so every read reports.
        if ((count < 0 && lastReported < position) || position - lastReported >= Math.max(1, total / 10))
        {
            lastReported = position;
            logStatusMessage();
        }
    }

    protected void logStatusMessage()
    {
        log.fine(getStatusMessage());
    }

    public String getStatusMessage()
    {
        ByteLengthFormat format = new ByteLengthFormat();
        // A total of 0 or less shows 100%, which avoids dividing by zero.
        long percent = total > 0 ? position * 100 / total : 100;
        return "Read " + format.format(position) + " of " + format.format(total) + " (" + percent + "%)";
    }
}
