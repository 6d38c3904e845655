package il.co.eltevik.protocol.groupa;

import java.io.Serializable;
import java.util.Date;

import app.net.response.ProtocolResponse;

/**
 * Answer to a theme save or a layout request, with the book's sale and currency info.
 */
public class SmartbookResponse extends ProtocolResponse<SmartbookResponse.SmartbookInfo> {

    public static class SmartbookInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @com.google.gson.annotations.SerializedName("currency_code")
        private String currencyCode;

        @com.google.gson.annotations.SerializedName("sale_name")
        private String saleName;

        @com.google.gson.annotations.SerializedName("sale_desc")
        private String saleDesc;

        /** The tree's creation time as the server sends it; FlipBookTreeResponse.Body turns it into the timestamp. */
        @com.google.gson.annotations.SerializedName("creation_time")
        String creationTime;

        @com.google.gson.annotations.SerializedName("prices")
        private BookPrices prices;

        @com.google.gson.annotations.SerializedName("cover_width")
        private int coverWidth;

        @com.google.gson.annotations.SerializedName("cover_height")
        private int coverHeight;

        /** Whether the book's theme may still be changed: PageEditCache hands it to the cache item's canChangeTheme. */
        @com.google.gson.annotations.SerializedName("can_change_theme")
        private boolean trial;

        private Date timestamp;

        public SmartbookInfo() {
        }

        protected SmartbookInfo(SmartbookInfo other) {
            currencyCode = other.currencyCode;
            saleName = other.saleName;
            saleDesc = other.saleDesc;
            creationTime = other.creationTime;
            prices = other.prices;
            coverWidth = other.coverWidth;
            coverHeight = other.coverHeight;
            trial = other.trial;
            timestamp = other.timestamp;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getSaleName() {
            return saleName;
        }

        public String getSaleDesc() {
            return saleDesc;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public SmartbookInfo withTimestamp(Date timestamp) {
            SmartbookInfo copy = new SmartbookInfo(this);
            copy.timestamp = timestamp;
            return copy;
        }

        public BookPrices getPrices() {
            return prices;
        }

        public int getCoverWidth() {
            return coverWidth;
        }

        public int getCoverHeight() {
            return coverHeight;
        }

        public boolean isTrial() {
            return trial;
        }
    }
}
