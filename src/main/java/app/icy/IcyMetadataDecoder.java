/*
 * Decodes an ICY metadata block into an IcyInfo that holds the raw bytes plus any stream title and
 * URL. decodeText turns the buffer into text, trying UTF-8 first and ISO-8859-1 after a coding
 * error, then rewinds the buffer so decode can copy every byte from position zero. The text is
 * scanned for key='value'; pairs. Both decoders are fields reused on every call and reset after
 * each use.
 */
package app.icy;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.SimpleMetadataDecoder;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataDecoder extends SimpleMetadataDecoder {

    /**
     * With Pattern.DOTALL keys and values may span line breaks; each pair must end with a quote
     * and semicolon.
     */
    public static final Pattern streamInfoPattern = Pattern.compile("(.+?)='(.*?)';", Pattern.DOTALL);
    public final CharsetDecoder latin1Decoder;
    public final CharsetDecoder utf8Decoder;

    public IcyMetadataDecoder() {
        this.utf8Decoder = com.google.common.base.Charsets.UTF_8.newDecoder();
        this.latin1Decoder = com.google.common.base.Charsets.ISO_8859_1.newDecoder();
    }

    @Override
    public Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        String text = decodeText(buffer);
        // This relies on decodeText having rewound the buffer; otherwise the position would sit at
        // the limit and get would underflow.
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        String title = null;
        if (text == null) {
            // When neither charset decodes the bytes, only the raw bytes are kept, with no title
            // or URL.
            return new Metadata(new IcyInfo(bytes, null, null));
        }
        Matcher matcher = streamInfoPattern.matcher(text);
        String url = null;
        // find(i) resumes at the previous match's end, so "StreamTitle='A';StreamUrl='B';" yields
        // StreamTitle and A, then StreamUrl and B.
        for (int i = 0; matcher.find(i); i = matcher.end()) {
            String key = matcher.group(1);
            // The value stops at the first "';", so "StreamTitle='It';s';" gives "It".
            String value = matcher.group(2);
            if (key != null) {
                // Case is ignored, and when a key repeats the later value wins.
                String normalizedKey = com.google.common.base.Ascii.toLowerCase(key);
                if (!normalizedKey.equals("streamurl")) {
                    if (normalizedKey.equals("streamtitle")) {
                        title = value;
                    }
                } else {
                    url = value;
                }
            }
        }
        return new Metadata(new IcyInfo(bytes, title, url));
    }

    // Tries the first decoder, then the fallback one; the buffer is rewound afterwards.
    public final String decodeText(ByteBuffer buffer) {
        String text;
        try {
            text = this.utf8Decoder.decode(buffer).toString();
        } catch (CharacterCodingException e) {
            this.utf8Decoder.reset();
            buffer.rewind();
            try {
                return this.latin1Decoder.decode(buffer).toString();
            } catch (CharacterCodingException e2) {
                return null;
            } finally {
                this.latin1Decoder.reset();
                buffer.rewind();
            }
        } catch (Throwable th) {
            this.utf8Decoder.reset();
            buffer.rewind();
            throw th;
        }
        this.utf8Decoder.reset();
        buffer.rewind();
        return text;
    }
}
