package app.encoding;

import androidx.annotation.NonNull;

import java.io.OutputStream;

/**
 * An {@link OutputStream} that discards the written bytes and only counts them.
 */
public final class CountingOutputStream extends OutputStream {

    public long count = 0;

    @Override
    public void write(@NonNull byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    /**
     * Increments counter by 1 and writes the int to nothing
     */
    @Override
    public void write(int i) {
        count++;
    }

    /**
     * @return Returns the count bytes written to stream so far.
     */
    public long getCount() {
        return count;
    }

    /**
     * Increments counter by len and writes the b bytes to nothing
     */
    @Override
    public void write(@NonNull byte[] b, int off, int len) {
        // These are the usual OutputStream bounds checks. The off + len < 0 test catches int
        // overflow. No bytes are kept; only len is added to count.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        count += len;
    }
}
