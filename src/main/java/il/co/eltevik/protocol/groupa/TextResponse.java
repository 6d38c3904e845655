/*
 * Typed protocol response whose payload holds one text string, read through getText.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

public class TextResponse extends ProtocolResponse<TextResponse.TextData> {

    public static class TextData
    {
        @SerializedName("text")
        private String text;

        public String getText() {
            return text;
        }
    }
}
