/*
 * Formats an int as a labelled dump of its low-order bytes, showing each byte as a character and a
 * decimal value, then the whole value in hex and binary, and logs the text at FINE. The byteOrder
 * field has only a getter and setter; the dump order comes from the shift loop.
 */
package app.io.bytes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ByteDumper {
    public static final Logger LOGGER = Logger.getLogger(ByteDumper.class.getName());
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    public final void writeHexDump(final PrintWriter writer, final String message, final int value, final int numBytes) {
        writer.print(message + ": " + value + " (");

        // Bytes come out least significant first because n shifts right by 8 on each pass. Value
        // 16706 (0x4142) with numBytes 2 prints B [66],A [65] and ends with [0x4142,
        // 100000101000010]. The shift is arithmetic, so bytes past the fourth are 0 for
        // non-negative values and 255 for negative ones.
        for (int n = value, i = 0; i < numBytes; n >>= 8, i++) {
            // Add a comma if this isn't the first byte
            if (i > 0) {
                writer.print(",");
            }
            // Isolate just the low order byte
            int l = n & 0xff;
            writer.print((char) l + " [" + l + "]");
        }

        writer.println(") [0x" + Integer.toHexString(value) + ", " + Integer.toBinaryString(value) + "]");
        writer.flush();
    }

    public final void logDump(final String message, final int value, final int numBytes) {
        // try-with-resources closes both writers. The IOException catch is required because
        // StringWriter.close declares that exception.
        try (StringWriter stringWriter = new StringWriter();
             PrintWriter printWriter = new PrintWriter(stringWriter);) {
            writeHexDump(printWriter, message, value, numBytes);
            printWriter.flush();
            stringWriter.flush();
            final String log = stringWriter.toString();
            LOGGER.fine(log);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    public void setByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

}
