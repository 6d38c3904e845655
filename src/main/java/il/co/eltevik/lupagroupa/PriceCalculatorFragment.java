/*
 * Shows a price web page chosen by product type, with a matching toolbar title and analytics
 * screen name. The type travels in the arguments as its enum ordinal and is read back by getUrl,
 * onViewReady and onResume, each switching over the same five types.
 */
package il.co.eltevik.lupagroupa;

import android.os.Bundle;

import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

public class PriceCalculatorFragment extends BaseWebFragment {

    @Override
    public int getLayoutResId() {
        return LupaGroupaLayoutIds.fragmentPriceCalculator;
    }

    @Override
    public String getUrl() {
        // An absent key reads as 0, which is the first ProductType constant. Any constant outside
        // the five cases logs an error and returns an empty URL.
        ProductType productType = ProductType.values()[getArguments().getInt("ARG_PRODUCT_TYPE")];
        LupaGroupaProtocol protocol = getApp().getProtocol();

        switch (productType) {
            case ALBUM:
                return protocol.getSimulatorUrl();
            case HAGGADAH:
                return protocol.getPriceListHaggadotUrl();
            case CALENDAR:
                return protocol.getPriceListCalendarUrl();
            case TILE:
                return protocol.getPriceListTilesUrl();
            case MOSAIC:
                return protocol.getPriceListMosaicTilesUrl();
            default:
                Loggy.error("PriceCalculatorFragment", "Unknown product type: " + productType);
                return "";
        }
    }

    @Override
    public int getContainerId() {
        return LupaGroupResourceIds.priceCalculatorContainer;
    }

    public void setProductType(ProductType productType) {
        Bundle bundle = new Bundle();
        // Storing the ordinal ties saved arguments to the enum's order, so reordering ProductType
        // changes which type a restored fragment reads.
        bundle.putInt("ARG_PRODUCT_TYPE", productType.ordinal());
        setArguments(bundle);
    }

    @Override
    public void onViewReady() {
        ProductType productType = ProductType.values()[getArguments().getInt("ARG_PRODUCT_TYPE")];
        String title;

        switch (productType) {
            case ALBUM:
                title = getString(StringIds2.priceCalculatorTitle);
                break;
            case HAGGADAH:
                title = getString(StringIds2.priceHaggadahTitle);
                break;
            case CALENDAR:
                title = getString(StringIds2.priceCalendarTitle);
                break;
            case TILE:
                title = getString(StringIds2.priceTileTitle);
                break;
            case MOSAIC:
                title = getString(StringIds2.priceMosaicTitle);
                break;
            default:
                Loggy.error("PriceCalculatorFragment", "Unknown product type: " + productType);
                title = "";
        }

        setToolbarTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same mapping is repeated in three switches, so a new product type needs a case in
        // all three or it falls to the defaults.
        ProductType productType = ProductType.values()[getArguments().getInt("ARG_PRODUCT_TYPE")];
        String productName;

        switch (productType) {
            case ALBUM:
                productName = "Price Calculator";
                break;
            case HAGGADAH:
                productName = "Price Haggadah";
                break;
            case CALENDAR:
                productName = "Price Calendar";
                break;
            case TILE:
                productName = "Price Tile";
                break;
            case MOSAIC:
                productName = "Price Mosaic";
                break;
            default:
                Loggy.error("PriceCalculatorFragment", "Unknown product type: " + productType);
                productName = "";
        }

        // An unknown type yields an empty name, and then no screen is tracked.
        if (!productName.isEmpty()) {
            getApp().getAnalytics2().trackScreen(productName);
        }
    }
}
