package okhttp3;

import java.io.IOException;

public final class c0_2 {
    /**
     * Always throws a checked IOException whose message is prefix plus value.
     */
    public static void a(String prefix, Object codeValue) throws IOException {
        throw new IOException(new StringBuilder(prefix).append(codeValue).toString());
    }
}
