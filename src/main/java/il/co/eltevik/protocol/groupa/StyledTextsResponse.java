/*
 * Gson-bound model of server-styled texts: TextsData holds a list of StyledText, each with an id,
 * a color string, a font size, a bold flag and a PluralForms pair of one and other strings, which
 * PluralPair takes in. fontSize and bold are boxed, so a missing key stays null rather than
 * becoming 0 or false.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

public class StyledTextsResponse extends ProtocolResponse<StyledTextsResponse.TextsData> {
    @SuppressWarnings("un, unused")
    public static class TextsData {
        @com.google.gson.annotations.SerializedName("texts")
        private ArrayList<StyledText> texts;

        public ArrayList<StyledText> getTexts() {
            return texts;
        }
    }

    public static class StyledText {
        @com.google.gson.annotations.SerializedName("color")
        private String color;

        /**
         * Returned boxed; unboxing a null result into a float throws, so check it first.
         */
        @com.google.gson.annotations.SerializedName("font_size")
        private Float fontSize;

        @com.google.gson.annotations.SerializedName("id")
        private String id;

        @com.google.gson.annotations.SerializedName("text")
        private PluralForms text;

        @com.google.gson.annotations.SerializedName("is_bold")
        private Boolean bold;

        public String getColor() {
            return color;
        }

        public Float getFontSize() {
            return fontSize;
        }

        public String getId() {
            return id;
        }

        public PluralForms getText() {
            return text;
        }

        public Boolean getBold() {
            return bold;
        }

        public static class PluralForms {
            /**
             * Package-private, with no setters; Gson fills both strings and PluralPair reads them
             * through the getters.
             */
            @com.google.gson.annotations.SerializedName("one")
            String one;

            @com.google.gson.annotations.SerializedName("other")
            String other;

            public String getOne() {
                return one;
            }

            public String getOther() {
                return other;
            }
        }
    }
}
