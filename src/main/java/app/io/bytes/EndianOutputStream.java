/*
 * Wraps an OutputStream, counts every byte written through it, and writes shorts and ints as
 * separate bytes in the chosen order. writeShort and writeInt send each byte through write(int),
 * while the array writes forward in a single call. All three add to count. flush and close go
 * straight to the wrapped stream.
 */
package app.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class EndianOutputStream extends OutputStream {
    public final OutputStream out;
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    /**
     * Holds the running total of bytes handed to the wrapped stream. Array writes add their
     * length, and single writes add one.
     */
    public int count;

    public EndianOutputStream(OutputStream out, final ByteOrder byteOrder) {
        // The constructor argument replaces the BIG_ENDIAN default. Any other value, null
        // included, takes the little-endian branches.
        this.byteOrder = byteOrder;
        this.out = out;
    }

    public final void writeShort(final int value) throws IOException {
        // Only the low 16 bits are written, and higher bits are dropped. 0x1234 goes out as 0x12,
        // 0x34 big-endian or 0x34, 0x12 little-endian.
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            write((value >> 8) & 0xff);
            write(value & 0xff);
        } else {
            write(value & 0xff);
            write((value >> 8) & 0xff);
        }
    }

    public final void writeInt(final int value) throws IOException {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            // 0x0A0B0C0D goes out as 0A 0B 0C 0D big-endian or 0D 0C 0B 0A little-endian. The &
            // 0xff keeps each shifted value to one byte.
            write((value >> 24) & 0xff);
            write((value >> 16) & 0xff);
            write((value >> 8) & 0xff);
            write(value & 0xff);
        } else {
            write(value & 0xff);
            write((value >> 8) & 0xff);
            write((value >> 16) & 0xff);
            write((value >> 24) & 0xff);
        }
    }

    @Override
    public final void write(byte[] b) throws IOException {
        // The whole array is forwarded as one offset-and-length write and its full length is
        // counted. A null array throws NullPointerException before anything is counted.
        out.write(b, 0, b.length);
        count += b.length;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        ++count;
    }

    @Override
    public final void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
