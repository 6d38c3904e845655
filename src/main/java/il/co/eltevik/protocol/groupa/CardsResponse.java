/*
 * Typed protocol response for a set of cards. CardsData carries the card list and an initialCard
 * string. Each CardItem describes one card's image, background, title and description, with the
 * colour, size and boldness of each text, and an external link. Gson fills every field from the
 * camelCase keys given in the annotations.
 */
package il.co.eltevik.protocol.groupa;

import android.text.TextUtils;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

public class CardsResponse extends ProtocolResponse<CardsResponse.CardsData> {

    /**
     * One card as sent by the server; fields missing from the JSON stay null, 0 or false.
     */
    public static class CardItem
    {
        @SerializedName("cardID")
        private String cardId;

        @SerializedName("cardImage")
        private String cardImage;

        @SerializedName("cardBG")
        private String cardBg;

        @SerializedName("title")
        private String title;

        @SerializedName("titleColor")
        private String titleColor;

        @SerializedName("titleSize")
        private float titleSize;

        @SerializedName("titleBold")
        private boolean titleBold;

        @SerializedName("description")
        private String description;

        @SerializedName("descriptionColor")
        private String descriptionColor;

        @SerializedName("descriptionSize")
        private float descriptionSize;

        @SerializedName("descriptionBold")
        private boolean descriptionBold;

        @SerializedName("externalLink")
        private String externalLink;

        /**
         * True only when cardId equals one of three fixed ids. TextUtils.equals makes a null
         * cardId return false instead of throwing. Example: "books" gives true, but "Books" gives
         * false because the match is case-sensitive.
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
        @SerializedName("initialCard")
        private String initialCard;

        /**
         * Declared as ArrayList so Gson builds that concrete type; it stays null when the JSON has
         * no cards key, so callers must check before iterating.
         */
        @SerializedName("cards")
        private java.util.ArrayList<CardItem> cards;

        public java.util.ArrayList<CardItem> getCards() {
            return cards;
        }

        public String getInitialCard() {
            return initialCard;
        }
    }
}
