/*
 * Holds one carousel card's display fields, copied from a server card item, and turns the card id
 * into the category key that the fragment's click switch and the adapter's lookup compare.
 * normalizeCategory is used both by the constructor and by ProductCarouselAdapter.indexOfCategory,
 * so ids from the server and ids passed in for selection map to the same key.
 */
package app.product;

import il.co.eltevik.protocol.groupa.CardsResponse;

public class ProductCard {
    public String category;
    public String imageUrl;
    public String backgroundColor;
    public String title;
    public String titleColor;
    public boolean titleBold;
    public float titleSize;
    public String subtitle;
    public String subtitleColor;
    public float subtitleSize;
    public boolean subtitleBold;
    public String link;
    
    public ProductCard(CardsResponse.CardItem item) {
        // item.getCardId() has to be non-null, because normalizeCategory calls equals on it.
        this.category = normalizeCategory(item.getCardId());
        this.imageUrl = item.getCardImage();
        this.backgroundColor = item.getCardBg();
        this.title = item.getTitle();
        this.titleColor = item.getTitleColor();
        this.titleSize = item.getTitleSize();
        this.titleBold = item.isTitleBold();
        // The server's description fields fill the subtitle fields.
        this.subtitle = item.getDescription();
        this.subtitleColor = item.getDescriptionColor();
        this.subtitleSize = item.getDescriptionSize();
        this.subtitleBold = item.isDescriptionBold();
        this.link = item.getExternalLink();
    }
    
    /**
     * Maps plural server ids to singular keys, for example "calendars" to "calendar". Ids already
     * in key form and unknown ids come back unchanged, so normalising twice gives the same result.
     */
    public static String normalizeCategory(String category) {
        if (category.equals("books")) {
            return "book";
        } else if (category.equals("haggadah")) {
            return "haggadah";
        } else if (category.equals("minilupa")) {
            return "minilupa";
        } else if (category.equals("calendars")) {
            return "calendar";
        } else if (category.equals("tiles")) {
            return "tile";
        } else if (category.equals("externalLink1")) {
            return "externalLink1";
        } else if (category.equals("externalLink2")) {
            return "externalLink2";
        } else {
            return category;
        }
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getSubtitleColor() {
        return this.subtitleColor;
    }

    public float getSubtitleSize() {
        return this.subtitleSize;
    }

    public String getLink() {
        return this.link;
    }

    public String getCategory() {
        return this.category;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public boolean isSubtitleBold() {
        return this.subtitleBold;
    }

    public boolean isTitleBold() {
        return this.titleBold;
    }

    public String getBackgroundColor() {
        return this.backgroundColor;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTitleColor() {
        return this.titleColor;
    }

    public float getTitleSize() {
        return this.titleSize;
    }
}
