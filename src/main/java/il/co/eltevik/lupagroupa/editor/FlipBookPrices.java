/*
 * Holds a book's sale currency, sale name and sale description together with the cover kinds on
 * offer and their prices, built from a BookPrices record plus either a book-info or a
 * smartbook-info record. The two info constructors pass their currency, sale name and description
 * on to the general constructor. It turns each of the three cover kinds into a PriceItem and keeps
 * only those whose price and list price are both positive. The items array therefore lists only
 * kinds on offer, in SOFT, HARD, LAYFLAT order.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookInfoResponse;
import il.co.eltevik.protocol.groupa.BookPrices;
import il.co.eltevik.protocol.groupa.SmartbookResponse;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

/**
 * 書本售價 資料
 */
public class FlipBookPrices implements Serializable {
    private static final long serialVersionUID = 3L;

    @SerializedName(value = "currency_code")
    private final String mCurrencyCode;

    @SerializedName(value = "sale_name")
    private final String mSaleName;

    @SerializedName(value = "sale_desc")
    private final String mSaleDesc;

    @SerializedName(value = "items")
    private final PriceItem[] mItems;


    public FlipBookPrices(BookPrices prices, BookInfoResponse.BookInfo info) {
        this(prices, info.getCurrencyCode(), info.getSaleName(), info.getSaleDesc());
    }

    public FlipBookPrices(BookPrices prices, SmartbookResponse.SmartbookInfo info) {
        this(prices, info.getCurrencyCode(), info.getSaleName(), info.getSaleDesc());
    }

    public FlipBookPrices(BookPrices prices, String currencyCode, String saleName, String saleDesc) {

        ArrayList<PriceItem> itemList = new ArrayList<>();
        // The order of these three calls fixes the order of mItems. Example: soft 10/12, hard 0/20
        // and layflat 30/30 give two items, SOFT then LAYFLAT, because the hard price is not
        // positive.
        PriceItem.addPrice(itemList, Kind.SOFT, prices.getSoftPrice(), prices.getSoftPriceSale());
        PriceItem.addPrice(itemList, Kind.HARD, prices.getHardPrice(), prices.getHardPriceSale());
        PriceItem.addPrice(itemList, Kind.LAYFLAT, prices.getLayflatPrice(), prices.getLayflatPriceSale());

        // When no kind is valid this yields a zero-length array, not null.
        mItems = itemList.toArray(new PriceItem[0]);

        mCurrencyCode = currencyCode;
        mSaleName = saleName;
        mSaleDesc = saleDesc;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public PriceItem[] getItems() {
        return mItems;
    }

    public String getSaleDesc() {
        return mSaleDesc;
    }

    public String getSaleName() {
        return mSaleName;
    }

    // 封面類別 (硬質, 軟質, 全平裝)
    public enum Kind {
        SOFT,
        HARD,
        LAYFLAT;

        public static Kind[] allValues() {
            // Builds a new array on each call, so a caller may change it without affecting other
            // callers.
            return new Kind[]{SOFT, HARD, LAYFLAT};
        }
    }

    public static class PriceItem implements Serializable {
        public final Kind kind;
        public final float price;
        public final float listPrice;

        public PriceItem(Kind kind, float price, float listPrice) {
            this.kind = kind;
            this.price = price;
            this.listPrice = listPrice;
        }

        /**
         * 將 有效的 priveItem (有 price 有 listPrice) 加入資料
         * @param items 有效的 priveItem 資料
         * @param priceItem 要加入的 priveItem
         * @return true: 該 priveItem 有效, 已加入
         */
        public static boolean addIfValid(ArrayList<PriceItem> items, PriceItem priceItem) {
            // A null item is rejected the same way as one with a non-positive price.
            if (priceItem == null || !priceItem.isValid()) {
                return false;
            }
            items.add(priceItem);
            return true;
        }

        public static boolean addPrice(ArrayList<PriceItem> items, Kind kind, float price, float listPrice) {
            return addIfValid(items, new PriceItem(kind, price, listPrice));
        }

        public Kind getKind() {
            return kind;
        }

        public float getListPrice() {
            return listPrice;
        }

        public float getPrice() {
            return price;
        }

        public boolean isValid() {
            // Both amounts must be strictly positive; zero or a negative value marks the kind as
            // not sold.
            return price > 0 && listPrice > 0;
        }

        public boolean hasDiscount() {
            // Exact float comparison: price 80 with list price 100 reports a discount, and equal
            // values report none.
            return price != listPrice;
        }
    }
}
