package il.co.eltevik.lupagroupa.checkout;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import java.util.ArrayList;
import java.util.Date;

import tj.c_2;

/**
 * Nothing in this class assigns these fields, so any value that is never supplied stays at its
 * Java default of 0, 0.0, false or null.
 */
public class LupaPurchase {
    @c_2(value = "totalOrderPrice")
    private double mTotalOrderPrice;
    @c_2(value = "totalItemPrice")
    private double mTotalItemPrice;
    @c_2(value = "totalSaleValue")
    private double mTotalSaleValue;
    @c_2(value = "totalCouponValue")
    private double mTotalCouponValue;
    @c_2(value = "shipmentPrice")
    private double mShipmentPrice;
    @c_2(value = "totalGiftPackagePrice")
    private double mTotalGiftPackagePrice;
    @c_2(value = "totalOrderQuantity")
    private int mTotalOrderQuantity;
    @c_2(value = "orderID")
    private long mOrderId;
    @c_2(value = "currency")
    private String mCurrency;
    @c_2(value = "totalCount")
    private int mTotalCount;
    @c_2(value = "countOfCalendars")
    private int mCountOfCalendars;
    @c_2(value = "countOfBooks")
    private int mCountOfBooks;
    @c_2(value = "countOfTiles")
    private int mCountOfTiles;
    @c_2(value = "countOfMinilupa")
    private int mCountOfMinilupa;
    @c_2(value = "priceCalendars")
    private double mPriceCalendars;
    @c_2(value = "priceBooks")
    private double mPriceBooks;
    @c_2(value = "priceTiles")
    private double mPriceTiles;
    @c_2(value = "priceMinilupa")
    private double mPriceMinilupa;
    @c_2(value = "priceValueCalendars")
    private double mPriceValueCalendars;
    @c_2(value = "priceValueBooks")
    private double mPriceValueBooks;
    @c_2(value = "priceValueTiles")
    private double mPriceValueTiles;
    @c_2(value = "priceValueMinilupa")
    private double mPriceValueMinilupa;
    @c_2(value = "shipmentType")
    private String mShipmentType;
    @c_2(value = "shipmentDesc")
    private String mShipmentDesc;
    @c_2(value = "arrItems")
    private ArrayList<PurchaseItem> mItems;
    @c_2(value = "delivery_city")
    private String mDeliveryCity;


///////////////////////////////////////////////////////////////////////////
// Coupon
///////////////////////////////////////////////////////////////////////////

    public static class Coupon {
          /**
           * Only the code and the value have getters here. Owner, owner code and type are held but
           * not exposed.
           */
          @c_2(value = "couponOwner")
        private String mCouponOwner;
          @c_2(value = "OwnerCode")
        private String mOwnerCode;
          @c_2(value = "couponCode")
        private String mCouponCode;
          @c_2(value = "couponValue")
        private double mCouponValue;
          @c_2(value = "couponType")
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

         @c_2(value = "item_id")
        private long mItemId;
         @c_2(value = "quantity")
        private int mQuantity;
         @c_2(value = "event_token")
        private String mEventToken;
         @c_2(value = "item_price")
        private double mItemPrice;
         @c_2(value = "item_price_with_discount")
        private double mItemPriceWithDiscount;
         @c_2(value = "discount")
        private double mDiscount;
         @c_2(value = "formatId")
        private int mFormatId;
         @c_2(value = "formatName")
        private String mFormatName;
         @c_2(value = "themeName")
        private String mThemeName;
         @c_2(value = "layoutName")
        private String mLayoutName;
         @c_2(value = "coverName")
        private String mCoverName;
         @c_2(value = "coverId")
        private int mCoverId;
         @c_2(value = "countPages")
        private int mCountPages;
         @c_2(value = "type")
        private String mType;
         @c_2(value = "item_title")
        private String mItemTitle;
         @c_2(value = "countImages")
        private int mCountImages;
         @c_2(value = "arrCoupons")
        private ArrayList<Coupon> mCoupons;
         @c_2(value = "has_epilogue")
        private boolean mHasEpilogue;
         @c_2(value = "has_epilogue_qrcode")
        private boolean mHasEpilogueQrcode;
         @c_2(value = "has_prologue")
        private boolean mHasPrologue;
         @c_2(value = "has_prologue_qrcode")
        private boolean mHasPrologueQrcode;
        @c_2(value = "insert_date_utc")
        private String mInsertDateUtc;

        /**
         * Returns the stored list itself and may be null, so callers must check it before
         * iterating.
         */
        public ArrayList<Coupon> getCoupons() {
            return mCoupons;
        }

        public String getCoverName() {
            return mCoverName;
        }

        /**
         * Parses the raw string again on every call. Nothing parsed is cached.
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
         * Null when the type string is empty or matches no constant. getTypeName still returns the
         * raw string in that case.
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
         * No constant covers tiles, although the purchase keeps tile counts and prices.
         */
        public enum ItemType {
            BOOK("book"),
            CALENDAR("calendar"),
            /**
             * The id contains a space, and fromId uses equals, so an incoming type must match
             * exactly, including case and spacing.
             */
            MINI_LUPA("mini lupa");

            public final String mId;

            ItemType(String id) {
                this.mId = id;
            }

            /**
             * Builds a new array on each call, so callers may change it without affecting the
             * enum. Keep it in step when constants are added.
             */
            public static ItemType[] getAll() {
                return new ItemType[]{
                    BOOK, CALENDAR, MINI_LUPA
                };
            }

            /**
             * Unlike valueOf, this matches on mId and returns null for null, empty or unmatched
             * ids instead of throwing.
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
     * The list itself, not a copy. It may be null when no items were supplied.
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
