package il.co.eltevik.protocol.groupa;

import android.text.TextUtils;

import app.net.response.ProtocolResponse;

import tj.c_2;

public class CardsResponse extends ProtocolResponse<CardsResponse.CardsData> {

    public static class CardItem
    {
        @c_2("cardID")
        private String cardId;

        @c_2("cardImage")
        private String cardImage;

        @c_2("cardBG")
        private String cardBg;

        @c_2("title")
        private String title;

        @c_2("titleColor")
        private String titleColor;

        /**
         * A size missing from the response stays 0, and a missing bold flag stays false.
         */
        @c_2("titleSize")
        private float titleSize;

        @c_2("titleBold")
        private boolean titleBold;

        @c_2("description")
        private String description;

        @c_2("descriptionColor")
        private String descriptionColor;

        @c_2("descriptionSize")
        private float descriptionSize;

        @c_2("descriptionBold")
        private boolean descriptionBold;

        @c_2("externalLink")
        private String externalLink;

        /**
         * TextUtils.equals is null-safe, so a null cardId gives false. The match is case-sensitive
         * and exact on the three ids.
         */
        public boolean isBundledCard() {
            return TextUtils.equals(cardId, "books") || TextUtils.equals(cardId, "haggadah") || TextUtils.equals(cardId, "minilupa");
        }
        public String getDescription() {
            return description;
        }
        public String getDescriptionColor() {
            return descriptionColor;
        }
        public float getDescriptionSize() {
            return descriptionSize;
        }
        public String getExternalLink() {
            return externalLink;
        }
        public String getCardId() {
            return cardId;
        }
        public String getCardImage() {
            return cardImage;
        }
        public boolean isDescriptionBold() {
            return descriptionBold;
        }
        public boolean isTitleBold() {
            return titleBold;
        }
        public String getCardBg() {
            return cardBg;
        }
        public String getTitle() {
            return title;
        }
        public String getTitleColor() {
            return titleColor;
        }
        public float getTitleSize() {
            return titleSize;
        }
    }

    public static class CardsData
    {
        @c_2("initialCard")
        private String initialCard;

        @c_2("cards")
        private java.util.ArrayList<CardItem> cards;

        /**
         * Returns the stored list itself, so changes made by callers show here. It is null when
         * the response has no cards.
         */
        public java.util.ArrayList<CardItem> getCards() {
            return cards;
        }

        public String getInitialCard() {
            return initialCard;
        }
    }
}
