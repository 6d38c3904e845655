/*
 * Gson-bound model of the product catalog: FormatsData lists BookFormat2 formats and book
 * directions, each format lists Product covers, and each product lists Density options. Product
 * and Density share two fallbacks. getMedia builds media from the thumb and image urls when the
 * media list is missing or empty, and getMetaData returns a new empty list when meta_data is
 * missing. Other list getters, such as getDensities, getCovers and getFormats, return null when
 * their key is absent. BookFormat2 exposes its unavailable flag inverted, as isAvailable.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

public class ProductCatalogResponse extends ProtocolResponse<ProductCatalogResponse.FormatsData> {

    /**
     * One density option of a Product; imageMin and imageMax are plain ints left at 0 when absent,
     * and nothing here checks that min does not exceed max.
     */
    public static class Density {
        @com.google.gson.annotations.SerializedName("id")
        private String id;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        @com.google.gson.annotations.SerializedName("title_button")
        private String titleButton;

        @com.google.gson.annotations.SerializedName("description")
        private String description;

        @com.google.gson.annotations.SerializedName("brief")
        private String brief;

        @com.google.gson.annotations.SerializedName("footer")
        private String footer;

        @com.google.gson.annotations.SerializedName("layout")
        private String layout;

        @com.google.gson.annotations.SerializedName("image_url")
        private String imageUrl;

        @com.google.gson.annotations.SerializedName("thumb_url")
        private String thumbUrl;

        @com.google.gson.annotations.SerializedName("media")
        private ArrayList<LupaMedia> media;

        @com.google.gson.annotations.SerializedName("image_max")
        private int imageMax;

        @com.google.gson.annotations.SerializedName("image_min")
        private int imageMin;

        @com.google.gson.annotations.SerializedName("warn_dlg_text")
        private String warnDlgText;

        @com.google.gson.annotations.SerializedName("meta_data")
        private ArrayList<LupaMetaData> metaData;

        public String getBrief() {
            return brief;
        }

        public String getTitleButton() {
            return titleButton;
        }

        public String getDescription() {
            return description;
        }

        public String getFooter() {
            return footer;
        }

        public String getId() {
            return id;
        }

        public int getImageMax() {
            return imageMax;
        }

        public int getImageMin() {
            return imageMin;
        }

        public String getLayout() {
            return layout;
        }

        // falls back to media built from the thumb and image urls
        public ArrayList<LupaMedia> getMedia() {
            // An empty media array counts as missing, so [] also takes the url fallback; a
            // non-empty list is returned itself.
            return (media == null || media.isEmpty()) ?
                    LupaMedia.createFromUrls(thumbUrl, imageUrl) : media;
        }

        public ArrayList<LupaMetaData> getMetaData() {
            // The fallback list is new on each call and not stored, so items added to it are lost.
            return metaData != null ? metaData : new ArrayList<>();
        }

        public String getTitle() {
            return title;
        }

        public String getWarnDlgText() {
            return warnDlgText;
        }
    }

    /**
     * A cover option inside a BookFormat2 that carries its own Density list; temporaryDisabled
     * reads false when its key is absent.
     */
    public static class Product {
        @com.google.gson.annotations.SerializedName("id")
        private String id;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        @com.google.gson.annotations.SerializedName("title_button")
        private String titleButton;

        @com.google.gson.annotations.SerializedName("description")
        private String description;

        @com.google.gson.annotations.SerializedName("price_description")
        private String priceDescription;

        @com.google.gson.annotations.SerializedName("image_url")
        private String imageUrl;

        @com.google.gson.annotations.SerializedName("thumb_url")
        private String thumbUrl;

        @com.google.gson.annotations.SerializedName("media")
        private ArrayList<LupaMedia> media;

        @com.google.gson.annotations.SerializedName("image_max")
        private int imageMax;

        @com.google.gson.annotations.SerializedName("temporary_disabled")
        private boolean temporaryDisabled;

        @com.google.gson.annotations.SerializedName("densities")
        private ArrayList<Density> densities;

        @com.google.gson.annotations.SerializedName("meta_data")
        private ArrayList<LupaMetaData> metaData;

        public String getTitleButton() {
            return titleButton;
        }

        public ArrayList<Density> getDensities() {
            // Null when densities is absent; there is no empty-list fallback here.
            return densities;
        }

        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public int getImageMax() {
            return imageMax;
        }

        // falls back to media built from the thumb and image urls
        public ArrayList<LupaMedia> getMedia() {
            // Same fallback as Density.getMedia, using this product's own thumb and image urls.
            return (media == null || media.isEmpty()) ?
                    LupaMedia.createFromUrls(thumbUrl, imageUrl) : media;
        }

        public ArrayList<LupaMetaData> getMetaData() {
            // Same fallback as Density.getMetaData: a new, unstored empty list whenever meta_data
            // is missing.
            return metaData != null ? metaData : new ArrayList<>();
        }

        public String getPriceDescription() {
            return priceDescription;
        }

        public String getTitle() {
            return title;
        }

        public boolean isTemporaryDisabled() {
            return temporaryDisabled;
        }
    }

    /**
     * sizeHorizontal and sizeVertical are raw ints that are 0 when missing; no ratio or unit is
     * derived from them here.
     */
    public static class BookFormat2 {

        @com.google.gson.annotations.SerializedName("id")
        private String id;

        @com.google.gson.annotations.SerializedName("size_horizontal")
        private int sizeHorizontal;

        @com.google.gson.annotations.SerializedName("size_vertical")
        private int sizeVertical;

        @com.google.gson.annotations.SerializedName("covers")
        private ArrayList<Product> covers;

        @com.google.gson.annotations.SerializedName("title")
        private String title;

        @com.google.gson.annotations.SerializedName("format_default")
        private boolean formatDefault;

        @com.google.gson.annotations.SerializedName("unavailable")
        private boolean unavailable;

        public ArrayList<Product> getCovers() {
            return covers;
        }

        public int getSizeVertical() {
            return sizeVertical;
        }

        public int getSizeHorizontal() {
            return sizeHorizontal;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isAvailable() {
            // Inverts the parsed flag: unavailable true gives false, and a missing key gives true,
            // so a format counts as available unless it is marked otherwise.
            return !unavailable;
        }

        public boolean isFormatDefault() {
            // A per-format flag; nothing here ensures that only one format in FormatsData has it
            // set.
            return formatDefault;
        }
    }

    /**
     * Root payload; both lists are null when their keys are missing, so check them before
     * iterating.
     */
    public static class FormatsData {
        @com.google.gson.annotations.SerializedName("formats")
        private ArrayList<BookFormat2> formats;

        @com.google.gson.annotations.SerializedName("bookDirections")
        private ArrayList<LupaBookDirection> bookDirections;

        public ArrayList<LupaBookDirection> getBookDirections() {
            return bookDirections;
        }

        public ArrayList<BookFormat2> getFormats() {
            return formats;
        }
    }
}
