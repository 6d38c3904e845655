package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

/**
 * The payload is a FormatsData. Its formats and bookDirections lists may be null, unlike metaData.
 */
public class ProductCatalogResponse extends ProtocolResponse<ProductCatalogResponse.FormatsData> {

    public static class Density {
        @tj.c_2("id")
        private String id;

        @tj.c_2("title")
        private String title;

        @tj.c_2("title_button")
        private String titleButton;

        @tj.c_2("description")
        private String description;

        @tj.c_2("brief")
        private String brief;

        @tj.c_2("footer")
        private String footer;

        @tj.c_2("layout")
        private String layout;

        @tj.c_2("image_url")
        private String imageUrl;

        @tj.c_2("thumb_url")
        private String thumbUrl;

        @tj.c_2("media")
        private ArrayList<LupaMedia> media;

        /**
         * Both read 0 when unset.
         */
        @tj.c_2("image_max")
        private int imageMax;

        @tj.c_2("image_min")
        private int imageMin;

        @tj.c_2("warn_dlg_text")
        private String warnDlgText;

        @tj.c_2("meta_data")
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
            // An empty list counts as missing, just like null.
            return (media == null || media.isEmpty()) ?
                    LupaMedia.createFromUrls(thumbUrl, imageUrl) : media;
        }

        /**
         * Never returns null. The empty fallback is not stored, so anything added to it is lost.
         */
        public ArrayList<LupaMetaData> getMetaData() {
            return metaData != null ? metaData : new ArrayList<>();
        }

        public String getTitle() {
            return title;
        }

        public String getWarnDlgText() {
            return warnDlgText;
        }
    }

    public static class Product {
        @tj.c_2("id")
        private String id;

        @tj.c_2("title")
        private String title;

        @tj.c_2("title_button")
        private String titleButton;

        @tj.c_2("description")
        private String description;

        @tj.c_2("price_description")
        private String priceDescription;

        @tj.c_2("image_url")
        private String imageUrl;

        @tj.c_2("thumb_url")
        private String thumbUrl;

        @tj.c_2("media")
        private ArrayList<LupaMedia> media;

        @tj.c_2("image_max")
        private int imageMax;

        /**
         * Reads false when unset, so a product counts as enabled by default.
         */
        @tj.c_2("temporary_disabled")
        private boolean temporaryDisabled;

        @tj.c_2("densities")
        private ArrayList<Density> densities;

        @tj.c_2("meta_data")
        private ArrayList<LupaMetaData> metaData;

        public String getTitleButton() {
            return titleButton;
        }

        /**
         * May return null; unlike getMetaData, there is no fallback.
         */
        public ArrayList<Density> getDensities() {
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
            // An empty list also triggers the fallback, not only null.
            return (media == null || media.isEmpty()) ?
                    LupaMedia.createFromUrls(thumbUrl, imageUrl) : media;
        }

        public ArrayList<LupaMetaData> getMetaData() {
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

    public static class BookFormat2 {

        @tj.c_2("id")
        private String id;

        @tj.c_2("size_horizontal")
        private int sizeHorizontal;

        @tj.c_2("size_vertical")
        private int sizeVertical;

        @tj.c_2("covers")
        private ArrayList<Product> covers;

        @tj.c_2("title")
        private String title;

        /**
         * Reads false when unset. Nothing here ensures that exactly one format is marked as the
         * default.
         */
        @tj.c_2("format_default")
        private boolean formatDefault;

        /**
         * Stored inverted. isAvailable returns its negation, so a format counts as available when
         * the value is unset.
         */
        @tj.c_2("unavailable")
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
            return !unavailable;
        }

        public boolean isFormatDefault() {
            return formatDefault;
        }
    }

    public static class FormatsData {
        @tj.c_2("formats")
        private ArrayList<BookFormat2> formats;

        @tj.c_2("bookDirections")
        private ArrayList<LupaBookDirection> bookDirections;

        public ArrayList<LupaBookDirection> getBookDirections() {
            return bookDirections;
        }

        public ArrayList<BookFormat2> getFormats() {
            return formats;
        }
    }
}
