package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;

import app.net.response.ProtocolResponse;

/**
 * A closed book as the flip-book shows it: pages, prices and sale info.
 */
public class BookInfoResponse extends ProtocolResponse<BookInfoResponse.BookInfo> {

    public static class PageThumbnail {
        @com.google.gson.annotations.SerializedName("image_url_medium")
        private String imageUrlMedium;

        public String getImageUrlMedium() {
            return imageUrlMedium;
        }
    }

    public static class BookInfo {
        @com.google.gson.annotations.SerializedName("album_name")
        private String albumName;

        @com.google.gson.annotations.SerializedName("is_owner")
        private boolean owner;

        @com.google.gson.annotations.SerializedName("prices")
        private BookPrices prices;

        @com.google.gson.annotations.SerializedName("is_rtl")
        private boolean rightToLeft;

        @com.google.gson.annotations.SerializedName("albums_total_images")
        private int albumsTotalImages;

        @com.google.gson.annotations.SerializedName("page_count")
        private int pageCount;

        @com.google.gson.annotations.SerializedName("page_list")
        private ArrayList<PageThumbnail> pageList;

        @com.google.gson.annotations.SerializedName("is_cover_landscape")
        private boolean coverLandscape;

        @com.google.gson.annotations.SerializedName("currency_code")
        private String currencyCode;

        @com.google.gson.annotations.SerializedName("sale_name")
        private String saleName;

        @com.google.gson.annotations.SerializedName("sale_desc")
        private String saleDesc;

        @com.google.gson.annotations.SerializedName("snapshot_date")
        private java.util.Date snapshotDate;

        @com.google.gson.annotations.SerializedName("has_stack_images")
        private boolean stackImages;

        @com.google.gson.annotations.SerializedName("page_width")
        private float pageWidth;

        @com.google.gson.annotations.SerializedName("page_height")
        private float pageHeight;

        @com.google.gson.annotations.SerializedName("cover_width")
        private float coverWidth;

        @com.google.gson.annotations.SerializedName("cover_height")
        private float coverHeight;

        public String getAlbumName() {
            return albumName;
        }

        public boolean isOwner() {
            return owner;
        }

        public BookPrices getPrices() {
            return prices;
        }

        public boolean isRightToLeft() {
            return rightToLeft;
        }

        public int getAlbumsTotalImages() {
            return albumsTotalImages;
        }

        public int getPageCount() {
            return pageCount;
        }

        public ArrayList<PageThumbnail> getPageList() {
            return pageList;
        }

        public boolean isCoverLandscape() {
            return coverLandscape;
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

        public java.util.Date getSnapshotDate() {
            return snapshotDate;
        }

        public boolean hasStackImages() {
            return stackImages;
        }

        public float getPageWidth() {
            return pageWidth;
        }

        public float getPageHeight() {
            return pageHeight;
        }

        public float getCoverWidth() {
            return coverWidth;
        }

        public float getCoverHeight() {
            return coverHeight;
        }
    }
}
