/*
 * Bridge object that page JavaScript calls through the WebView. Each JavaScript-facing method
 * posts its work to a Handler, so the listener runs on the thread that created this object rather
 * than on the WebView's JavaScript thread. JSON payloads are parsed with Gson into checkout models
 * inside the posted runnable. Every callback is dropped while no listener is set. clear removes
 * all queued runnables, and together with setListener(null) it stops pending events once the
 * host's view is torn down.
 */
package app.tiles;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import app.checkout.AddressDetails;
import app.checkout.ShipmentDetails;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;

public class TilesCheckoutJsInterface {

    /**
     * Name the page scripts use to reach this object, as registered through
     * addJavascriptInterface.
     */
    public static final String JSI_OBJECT = "LupaNative";
    /**
     * Page names pageChange may deliver; the fragment compares against them to choose analytics
     * screens and back behaviour.
     */
    public static final String PAGE_PAYMENT = "payment";
    public static final String PAGE_SHIPMENT = "shipment";
    public static final String PAGE_DELIVERY = "delivery";
    public static final String PAGE_ADD_COUPON = "addcoupon";
    public static final String PAGE_THANKS = "thanks";
    public static final String PAGE_BASKET = "basket";

    /**
     * Bound to the looper of the creating thread; the no-argument Handler constructor throws if
     * that thread has no looper.
     */
    public Handler handler = new Handler();
    /**
     * Read only inside posted runnables, so the null check at run time also covers events queued
     * before the listener was removed.
     */
    public CheckoutListener listener;

    public void clear() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @JavascriptInterface
    public void detailsAddress(final String json) {
        // Posting moves the call off the WebView's JavaScript thread onto the handler's thread;
        // every bridge method below follows the same pattern.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "detailsAddress " + json);
                if (listener != null) {
                    AddressDetails addressDetails = new Gson().fromJson(json, AddressDetails.class);
                    listener.onAddressDetails(addressDetails);
                }
            }
        });
    }

    @JavascriptInterface
    public void detailsBasket(final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "detailsBasket " + json);
                if (listener != null) {
                    // Basket details and purchase both map to LupaPurchase; only the listener
                    // method called differs.
                    LupaPurchase purchase = new Gson().fromJson(json, LupaPurchase.class);
                    listener.onBasketDetails(purchase);
                }
            }
        });
    }

    @JavascriptInterface
    public void detailsShipment(final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "detailsShipment " + json);
                if (listener != null) {
                    ShipmentDetails shipmentDetails = new Gson().fromJson(json, ShipmentDetails.class);
                    listener.onShipmentDetails(shipmentDetails);
                }
            }
        });
    }

    @JavascriptInterface
    public void exit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "exit");
                if (listener != null) {
                    listener.onExit();
                }
            }
        });
    }

    @JavascriptInterface
    public void hideLoader() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "hideLoader");
                if (listener != null) {
                    listener.hideLoader();
                }
            }
        });
    }

    @JavascriptInterface
    public void pageChange(final String pageName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "pageChange " + pageName);
                if (listener != null) {
                    listener.onPageChange(pageName);
                }
            }
        });
    }

    @JavascriptInterface
    public void purchase(final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "purchase " + json);
                if (listener != null) {
                    LupaPurchase purchase = new Gson().fromJson(json, LupaPurchase.class);
                    listener.onPurchase(purchase);
                }
            }
        });
    }

    @JavascriptInterface
    public void removeItem(final String tileId, final String tileToken, final String tileName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "removeItem " + tileId + " token " + tileToken + " name " + tileName);
                if (listener != null) {
                    listener.onRemoveItem(tileId, tileToken, tileName);
                }
            }
        });
    }

    /**
     * Not annotated with JavascriptInterface, so page scripts cannot call it; the same holds for
     * clear.
     */
    public void setListener(CheckoutListener l) {
        listener = l;
    }

    @JavascriptInterface
    public void setTitle(final String title) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "setTitle " + title);
                if (listener != null) {
                    listener.setPageTitle(title);
                }
            }
        });
    }

    @JavascriptInterface
    public void showLoader() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("TilesCheckoutJSI", "showLoader");
                if (listener != null) {
                    listener.showLoader();
                }
            }
        });
    }

    /**
     * Called on the handler thread; the checkout fragment implements these to update the toolbar,
     * loader, navigation and analytics.
     */
    public interface CheckoutListener {
        void setPageTitle(String title);
        void onExit();
        void onPageChange(String pageName);
        void showLoader();
        void hideLoader();

        void onBasketDetails(LupaPurchase purchase);
        void onAddressDetails(AddressDetails addressDetails);
        void onShipmentDetails(ShipmentDetails shipmentDetails);

        void onPurchase(LupaPurchase purchase);
        void onRemoveItem(String tileId, String tileToken, String tileType);
    }
}
