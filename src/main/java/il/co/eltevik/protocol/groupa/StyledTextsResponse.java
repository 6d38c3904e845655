package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

/**
 * The payload is a TextsData wrapper. getTexts returns null, not an empty list, when no list was
 * set.
 */
public class StyledTextsResponse extends ProtocolResponse<StyledTextsResponse.TextsData> {
    @SuppressWarnings("un, unused")
    public static class TextsData {
        @tj.c_2("texts")
        private ArrayList<StyledText> texts;

        public ArrayList<StyledText> getTexts() {
            return texts;
        }
    }

    public static class StyledText {
        @tj.c_2("color")
        private String color;

        @tj.c_2("font_size")
        private Float fontSize;

        @tj.c_2("id")
        private String id;

        @tj.c_2("text")
        private PluralForms text;

        @tj.c_2("is_bold")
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

        /**
         * PluralPair copies both strings out of this object, and either one may be null.
         */
        public static class PluralForms {
            @tj.c_2("one")
            String one;

            @tj.c_2("other")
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
