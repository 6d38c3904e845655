package il.co.eltevik.protocol.groupa;

import java.io.Serializable;

/** Small protocol value types the editor reads (il.co.eltevik.lupagroupa.editor.FlipPageItemTextSize). */
public final class ProtocolMessages {

    /** A text's measured size: its widest line, its font size and its height. */
    public static class TextSizeParams implements Serializable {
        private final double maximumWidth;
        private final double textSize;
        private final double height;

        public TextSizeParams(double maximumWidth, double textSize, double height) {
            this.maximumWidth = maximumWidth;
            this.textSize = textSize;
            this.height = height;
        }

        public double getMaximumWidth() {
            return maximumWidth;
        }

        public double getTextSize() {
            return textSize;
        }

        public double getHeight() {
            return height;
        }
    }

    private ProtocolMessages() {
    }
}
