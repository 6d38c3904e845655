package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * Epilog or prolog text page: three text blocks, the QR link and the tree creation time.
 */
public class TextBlocksResponse extends ProtocolResponse<TextBlocksResponse.TextBlocks> {

    public static class TextSettings2 {
        @com.google.gson.annotations.SerializedName("font_size")
        private int fontSize;

        @com.google.gson.annotations.SerializedName("max_width_field")
        private int maxWidthField;

        @com.google.gson.annotations.SerializedName("max_line_count")
        private int maxLineCount;

        public int getFontSize() {
            return fontSize;
        }

        public int getMaxWidthField() {
            return maxWidthField;
        }

        public int getMaxLineCount() {
            return maxLineCount;
        }
    }

    public static class TextBlock {
        @com.google.gson.annotations.SerializedName("text")
        private String text;

        @com.google.gson.annotations.SerializedName("style")
        private String style;

        @com.google.gson.annotations.SerializedName("align")
        private String align;

        @com.google.gson.annotations.SerializedName("settings")
        private TextSettings2 settings;

        public String getText() {
            return text;
        }

        public String getStyle() {
            return style;
        }

        public String getAlign() {
            return align;
        }

        public TextSettings2 getSettings() {
            return settings;
        }
    }

    public static class TextBlocks {
        @com.google.gson.annotations.SerializedName("header")
        private TextBlock header;

        @com.google.gson.annotations.SerializedName("header2")
        private TextBlock header2;

        @com.google.gson.annotations.SerializedName("footer")
        private TextBlock footer;

        @com.google.gson.annotations.SerializedName("qr_link")
        private String qrLink;

        /**
         * The tree creation time.
         */
        @com.google.gson.annotations.SerializedName("body")
        private String body;

        public TextBlock getHeader() {
            return header;
        }

        public TextBlock getHeader2() {
            return header2;
        }

        public TextBlock getFooter() {
            return footer;
        }

        public String getQrLink() {
            return qrLink;
        }

        public String getBody() {
            return body;
        }
    }
}
