/*
 * Models a purchase summary read by Gson from JSON: order totals, per-category counts and prices,
 * shipment details and a list of PurchaseItem entries, each with its own list of Coupon entries.
 * Nothing here computes or checks any amount. Every getter returns its stored field, except two on
 * PurchaseItem: getInsertDate parses the date string through LupaGroupaProtocol.parseIsoDate, and
 * getItemType maps the type string through ItemType.fromId. Keys absent from the JSON leave fields
 * at Java defaults: zero for numbers, false for booleans, null for strings and lists.
 */
package il.co.eltevik.lupagroupa.checkout;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import java.util.ArrayList;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class LupaPurchase {
    /**
     * The order totals are independent values taken from the payload. For example, the order price
     * is not derived here from the item price, shipment price and coupon values.
     */
    @SerializedName(value = "totalOrderPrice")
    private double mTotalOrderPrice;
    @SerializedName(value = "totalItemPrice")
    private double mTotalItemPrice;
    @SerializedName(value = "totalSaleValue")
    private double mTotalSaleValue;
    @SerializedName(value = "totalCouponValue")
    private double mTotalCouponValue;
    @SerializedName(value = "shipmentPrice")
    private double mShipmentPrice;
    @SerializedName(value = "totalGiftPackagePrice")
    private double mTotalGiftPackagePrice;
    @SerializedName(value = "totalOrderQuantity")
    private int mTotalOrderQuantity;
    /**
     * The order id is a long here, while SnapshotsProcessParams carries an order id as a String.
     */
    @SerializedName(value = "orderID")
    private long mOrderId;
    @SerializedName(value = "currency")
    private String mCurrency;
    @SerializedName(value = "totalCount")
    private int mTotalCount;
    /**
     * Calendars, books, tiles and minilupa each have a count, a price and a price value. ItemType
     * has no constant for tiles, so an item whose type string is not one of ItemType's three ids
     * gets null from getItemType.
     */
    @SerializedName(value = "countOfCalendars")
    private int mCountOfCalendars;
    @SerializedName(value = "countOfBooks")
    private int mCountOfBooks;
    @SerializedName(value = "countOfTiles")
    private int mCountOfTiles;
    @SerializedName(value = "countOfMinilupa")
    private int mCountOfMinilupa;
    @SerializedName(value = "priceCalendars")
    private double mPriceCalendars;
    @SerializedName(value = "priceBooks")
    private double mPriceBooks;
    @SerializedName(value = "priceTiles")
    private double mPriceTiles;
    @SerializedName(value = "priceMinilupa")
    private double mPriceMinilupa;
    @SerializedName(value = "priceValueCalendars")
    private double mPriceValueCalendars;
    @SerializedName(value = "priceValueBooks")
    private double mPriceValueBooks;
    @SerializedName(value = "priceValueTiles")
    private double mPriceValueTiles;
    @SerializedName(value = "priceValueMinilupa")
    private double mPriceValueMinilupa;
    @SerializedName(value = "shipmentType")
    private String mShipmentType;
    @SerializedName(value = "shipmentDesc")
    private String mShipmentDesc;
    /**
     * This list is null when arrItems is absent. getItems returns this same list object.
     */
    @SerializedName(value = "arrItems")
    private ArrayList<PurchaseItem> mItems;
    /**
     * The JSON keys mix camelCase, snake_case and a capitalized key (OwnerCode), so each
     * annotation must match its key exactly or the field stays at its default.
     */
    @SerializedName(value = "delivery_city")
    private String mDeliveryCity;


///////////////////////////////////////////////////////////////////////////
// Coupon
///////////////////////////////////////////////////////////////////////////

    public static class Coupon {
          /**
           * One coupon applied to a purchase item. Only the code and value have getters; the
           * owner, owner code and type are read from the JSON but not exposed here.
           */
          @SerializedName(value = "couponOwner")
        private String mCouponOwner;
          @SerializedName(value = "OwnerCode")
        private String mOwnerCode;
          @SerializedName(value = "couponCode")
        private String mCouponCode;
          @SerializedName(value = "couponValue")
        private double mCouponValue;
          @SerializedName(value = "couponType")
        private String mCouponType;

        public String getCouponCode() {
            return mCouponCode;
        }

        public double getCouponValue() {
            return mCouponValue;
        }
    }


///////////////////////////////////////////////////////////////////////////
// PurchaseItem
///////////////////////////////////////////////////////////////////////////

    public static class PurchaseItem {

         /**
          * One ordered product line with its pricing, format, theme, layout and cover names, page
          * and image counts, prologue and epilogue flags and the coupons applied to it.
          */
         @SerializedName(value = "item_id")
        private long mItemId;
         @SerializedName(value = "quantity")
        private int mQuantity;
         @SerializedName(value = "event_token")
        private String mEventToken;
         @SerializedName(value = "item_price")
        private double mItemPrice;
         @SerializedName(value = "item_price_with_discount")
        private double mItemPriceWithDiscount;
         @SerializedName(value = "discount")
        private double mDiscount;
         @SerializedName(value = "formatId")
        private int mFormatId;
         @SerializedName(value = "formatName")
        private String mFormatName;
         @SerializedName(value = "themeName")
        private String mThemeName;
         @SerializedName(value = "layoutName")
        private String mLayoutName;
         @SerializedName(value = "coverName")
        private String mCoverName;
         @SerializedName(value = "coverId")
        private int mCoverId;
         @SerializedName(value = "countPages")
        private int mCountPages;
         @SerializedName(value = "type")
        private String mType;
         @SerializedName(value = "item_title")
        private String mItemTitle;
         @SerializedName(value = "countImages")
        private int mCountImages;
         /**
          * If arrCoupons is absent, getCoupons returns null rather than an empty list.
          */
         @SerializedName(value = "arrCoupons")
        private ArrayList<Coupon> mCoupons;
         @SerializedName(value = "has_epilogue")
        private boolean mHasEpilogue;
         @SerializedName(value = "has_epilogue_qrcode")
        private boolean mHasEpilogueQrcode;
         @SerializedName(value = "has_prologue")
        private boolean mHasPrologue;
         @SerializedName(value = "has_prologue_qrcode")
        private boolean mHasPrologueQrcode;
        /**
         * Kept as the raw insert_date_utc string and parsed only when getInsertDate is called.
         */
        @SerializedName(value = "insert_date_utc")
        private String mInsertDateUtc;

        public ArrayList<Coupon> getCoupons() {
            return mCoupons;
        }

        public String getCoverName() {
            return mCoverName;
        }

        /**
         * Parses the stored string on every call with LupaGroupaProtocol.parseIsoDate; no parsed
         * result is cached.
         */
        public Date getInsertDate() {
            return LupaGroupaProtocol.parseIsoDate(mInsertDateUtc);
        }

        public double getDiscount() {
            return mDiscount;
        }

        public String getEventToken() {
            return mEventToken;
        }

        public int getCountImages() {
            return mCountImages;
        }

        public long getItemId() {
            return mItemId;
        }

        public double getItemPrice() {
            return mItemPrice;
        }

        public String getItemTitle() {
            return mItemTitle;
        }

        /**
         * Maps the raw string through fromId. "calendar" gives CALENDAR, while "Calendar", "" or
         * null give null. getTypeName returns the unmapped string.
         */
        public ItemType getItemType() {
            return ItemType.fromId(mType);
        }

        public String getLayoutName() {
            return mLayoutName;
        }

        public int getCountPages() {
            return mCountPages;
        }

        public int getQuantity() {
            return mQuantity;
        }

        public String getThemeName() {
            return mThemeName;
        }

        public String getTypeName() {
            return mType;
        }

        public boolean hasEpilogue() {
            return mHasEpilogue;
        }

        public boolean hasEpilogueQrcode() {
            return mHasEpilogueQrcode;
        }

        public boolean hasPrologue() {
            return mHasPrologue;
        }

        public boolean hasPrologueQrcode() {
            return mHasPrologueQrcode;
        }

        /**
         * Each constant carries the exact type string used in the JSON, including the space in
         * "mini lupa".
         */
        public enum ItemType {
            BOOK("book"),
            CALENDAR("calendar"),
            MINI_LUPA("mini lupa");

            public final String mId;

            ItemType(String id) {
                this.mId = id;
            }

            /**
             * Builds a new array on each call, listing the three constants in declaration order,
             * so a caller can change it without affecting other callers.
             */
            public static ItemType[] getAll() {
                return new ItemType[]{
                    BOOK, CALENDAR, MINI_LUPA
                };
            }

            /**
             * Null or empty ids return null at once. Other ids are matched exactly and
             * case-sensitively with String.equals, and an unknown id also returns null instead of
             * throwing as valueOf would.
             */
            public static ItemType fromId(String id) {
                if(TextUtils.isEmpty(id)) {
                    return null;
                }

                for(ItemType i: values()) {
                    if(i.mId.equals(id)) {
                        return i;
                    }
                }

                return null;
            }
        }
    }


///////////////////////////////////////////////////////////////////////////
// Геттеры
///////////////////////////////////////////////////////////////////////////

    public double getPriceBooks() {
        // The getters below return fields exactly as deserialized. Prices stay unrounded doubles,
        // and the currency is whatever string the JSON supplied.
        return mPriceBooks;
    }

    public double getPriceValueBooks() {
        return mPriceValueBooks;
    }

    public double getPriceCalendars() {
        return mPriceCalendars;
    }

    public double getPriceValueCalendars() {
        return mPriceValueCalendars;
    }

    public int getCountOfBooks() {
        return mCountOfBooks;
    }

    public int getCountOfCalendars() {
        return mCountOfCalendars;
    }

    public int getCountOfMinilupa() {
        return mCountOfMinilupa;
    }

    public int getCountOfTiles() {
        return mCountOfTiles;
    }

    public String getCurrency() {
        return mCurrency;
    }

    /**
     * This is null when delivery_city is absent from the JSON.
     */
    public String getDeliveryCity() {
        return mDeliveryCity;
    }

    public double getPriceMinilupa() {
        return mPriceMinilupa;
    }

    public double getPriceValueMinilupa() {
        return mPriceValueMinilupa;
    }

    public long getOrderId() {
        return mOrderId;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are visible through this
     * purchase.
     */
    public ArrayList<PurchaseItem> getItems() {
        return mItems;
    }

    public double getShipmentPrice() {
        return mShipmentPrice;
    }

    public String getShipmentType() {
        return mShipmentType;
    }

    public double getPriceTiles() {
        return mPriceTiles;
    }

    public double getPriceValueTiles() {
        return mPriceValueTiles;
    }

    /**
     * The total coupon value is stored separately and is not summed here from the items' coupon
     * lists.
     */
    public double getTotalCouponValue() {
        return mTotalCouponValue;
    }

    public double getTotalSaleValue() {
        return mTotalSaleValue;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public double getTotalItemPrice() {
        return mTotalItemPrice;
    }

    public int getTotalOrderQuantity() {
        return mTotalOrderQuantity;
    }

    public double getTotalOrderPrice() {
        return mTotalOrderPrice;
    }
}
