package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import tj.c_2;

public class TextResponse extends ProtocolResponse<TextResponse.TextData> {

    /**
     * Holds only the text field, which stays null unless set.
     */
    public static class TextData
    {
        @c_2("text")
        private String text;

        public String getText() {
            return text;
        }
    }
}
