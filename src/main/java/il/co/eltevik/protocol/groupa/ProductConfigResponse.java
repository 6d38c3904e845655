package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to the tiles settings (LupaApi settings): the tiles product's spec.
 */
public class ProductConfigResponse extends ProtocolResponse<ProductConfigResponse.ProductSpec> {

    /** The tiles product: basket limits, sizes (in the print unit), currency, stock, prices and quantity adverts. */
    public static class ProductSpec {
        @SerializedName("tiles_limit")
        private int tilesLimit;
        @SerializedName("total_tiles_limit")
        private int totalTilesLimit;
        @SerializedName("image_size")
        private int imageSize;
        @SerializedName("min_image_size")
        private int minImageSize;
        @SerializedName("bleed_size")
        private float bleedSize;
        @SerializedName("frame_width_size")
        private float frameWidthSize;
        @SerializedName("currency_code")
        private String currencyCode;
        @SerializedName("currency_sign")
        private String currencySign;
        @SerializedName("passepartout_size")
        private float passepartoutSize;
        @SerializedName("tile_size")
        private float tileSize;
        @SerializedName("in_stock")
        private boolean inStock;
        @SerializedName("tiles_about_description")
        private String tilesAboutDescription;
        @SerializedName("prices")
        private ArrayList<PriceTier> prices;
        @SerializedName("prices_frames")
        private ArrayList<PriceTier> pricesFrames;
        @SerializedName("stock")
        private StockInfo stock;
        @SerializedName("advert")
        private ArrayList<AdvertMessage> advert;

        public int getTilesLimit() {
            return tilesLimit;
        }

        public int getTotalTilesLimit() {
            return totalTilesLimit;
        }

        public int getImageSize() {
            return imageSize;
        }

        public int getMinImageSize() {
            return minImageSize;
        }

        public float getBleedSize() {
            return bleedSize;
        }

        public float getFrameWidthSize() {
            return frameWidthSize;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getCurrencySign() {
            return currencySign;
        }

        public float getPassepartoutSize() {
            return passepartoutSize;
        }

        public float getTileSize() {
            return tileSize;
        }

        public boolean isInStock() {
            return inStock;
        }

        public String getTilesAboutDescription() {
            return tilesAboutDescription;
        }

        public ArrayList<PriceTier> getPrices() {
            return prices;
        }

        public ArrayList<PriceTier> getPricesFrames() {
            return pricesFrames;
        }

        public StockInfo getStock() {
            return stock;
        }

        public ArrayList<AdvertMessage> getAdvert() {
            return advert;
        }
    }

    /** A unit price for quantities from min to max. */
    public static class PriceTier {
        @SerializedName("min_quantity")
        private int minQuantity;
        @SerializedName("max_quantity")
        private int maxQuantity;
        @SerializedName("unit_price")
        private float unitPrice;

        public int getMinQuantity() {
            return minQuantity;
        }

        public int getMaxQuantity() {
            return maxQuantity;
        }

        public float getUnitPrice() {
            return unitPrice;
        }
    }

    /** The tile types (frame styles) in stock. */
    public static class StockInfo {
        @SerializedName("items")
        private ArrayList<FrameStyle> items;

        public ArrayList<FrameStyle> getItems() {
            return items;
        }
    }

    /** One tile type: its frame, border, material, colours of its faces and the filter it prints with. */
    public static class FrameStyle {
        @SerializedName("frame_color")
        private String frameColor;
        @SerializedName("display_text")
        private String displayText;
        @SerializedName("title")
        private String title;
        @SerializedName("border")
        private String border;
        @SerializedName("material")
        private String material;
        @SerializedName("front_color")
        private String frontColor;
        @SerializedName("right_side_color")
        private String rightSideColor;
        @SerializedName("bottom_side_color")
        private String bottomSideColor;
        @SerializedName("filter")
        private String filter;

        public String getFrameColor() {
            return frameColor;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getTitle() {
            return title;
        }

        public String getBorder() {
            return border;
        }

        public String getMaterial() {
            return material;
        }

        public String getFrontColor() {
            return frontColor;
        }

        public String getRightSideColor() {
            return rightSideColor;
        }

        public String getBottomSideColor() {
            return bottomSideColor;
        }

        public String getFilter() {
            return filter;
        }
    }

    /** A message shown for quantities from min to max. */
    public static class AdvertMessage {
        @SerializedName("min_quantity")
        private int minQuantity;
        @SerializedName("max_quantity")
        private int maxQuantity;
        @SerializedName("message")
        private String message;

        public int getMinQuantity() {
            return minQuantity;
        }

        public int getMaxQuantity() {
            return maxQuantity;
        }

        public String getMessage() {
            return message;
        }
    }
}
