/*
 * Bridges calls from the checkout web page's JavaScript to a native CheckoutListener. Every bridge
 * method, except openExternalLink given an empty link, posts its work onto handler. The listener
 * therefore runs on the handler's looper thread rather than on the WebView thread that made the
 * call. JSON arguments are parsed with Gson into LupaPurchase, ShipmentDetails or AddressDetails
 * inside the posted task. Each posted task checks listener only when it runs, so a listener
 * cleared meanwhile drops the event, and clear() removes all pending posts.
 */
package app.checkout;

import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;

public class CheckoutJsInterface {

    /**
     * new Handler() binds to the looper of the thread constructing this object, so that thread
     * needs a looper, normally the main thread.
     */
    public Handler handler = new Handler();

    public static final String PAGE_ADD_COUPON = "addcoupon";

    public static final String PAGE_DELIVERY = "delivery";

    public static final String PAGE_SHIPMENT = "shipment";

    public static final String PAGE_PAYMENT = "payment";

    public static final String PAGE_THANKS = "thanks";

    public static final String PAGE_BASKET = "basket";

    public static final String JSI_OBJECT = "LupaNative";

    private static final String TAG = "CheckoutJSI";

    /**
     * Read inside each posted task, not when the JavaScript call arrives, so whatever is set at
     * run time receives the event.
     */
    public CheckoutListener listener;


    public interface CheckoutListener {


        void onSetTitle(String title  );


        void onPageChange(String page  );


        void onShipmentDetails(ShipmentDetails details  );


        void onOpenExternalLink( String link  );


        void onBasketDetails( LupaPurchase lupaPurchase  );


        void onAddressDetails( AddressDetails addressDetails  );


        void onAddBookInfo(String itemId, int bookFormat, int cover, int pageType, String theme, int pages, int quantity, String bookName, String eventType);


        void onRemoveItem( String itemId, String eventItemToken, String eventType  );


        void onAddBooks();


        void onExit();


        void onShowCalendar( String calendarData  );


        void onShowFlipbook( String flipBookData, boolean data  );


        void onPurchase( LupaPurchase lupaPurchase  );


        void onPaymentFailed( String errorDescription  );


        void onShowLoader();


        void onHideLoader();


        void onSetWebDialog( boolean isDialog  );


        void onUploadSnapshotsWithCookie( String eventToken, String opCode, String cookie  );


        void onUploadSnapshots( String eventToken, String orderId  );
    }

    @JavascriptInterface
    public void setTitle(String jsonStr) {
        // The title string is passed through raw, without JSON parsing.
        handler.post(() -> {
            Loggy.error(TAG,  "setTitle " + jsonStr);

            if (listener != null) {
                listener.onSetTitle(jsonStr);
            }
        });
    }

    @JavascriptInterface
    public void paymentFailed(String message) {
        handler.post(() -> {
            Loggy.error(TAG,  "paymentFailed " + message);

            if (listener != null) {
                listener.onPaymentFailed(message);
            }
        });
    }

    @JavascriptInterface
    public void purchase(String jsonStr) {
        handler.post(() -> {
            Loggy.error(TAG,  "purchase " + jsonStr);

            if (listener != null) {
                // Parsing runs only when a listener is set; malformed JSON makes Gson throw inside
                // the posted task, on the handler's thread.
                LupaPurchase purchase = new Gson().fromJson(jsonStr, LupaPurchase.class);

                listener.onPurchase(purchase);
            }
        });
    }

    @JavascriptInterface
    public void pageChange(String jsonStr) {
        handler.post(() -> {
            Loggy.error(TAG,  "pageChange " + jsonStr);

            if (listener != null) {
                listener.onPageChange(jsonStr);
            }
        });
    }

    @JavascriptInterface
    public void showCalendar(String jsonStr) {
        handler.post(() -> {
            Loggy.error(TAG,  "showCalendar " + jsonStr);

            if (listener != null) {
                listener.onShowCalendar(jsonStr);
            }
        });
    }

    @JavascriptInterface
    public void showFlipbook(String jsonStr, boolean data) {
        handler.post(() -> {
            Loggy.error(TAG,  "showFlipbook " + jsonStr + " " + data);

            if (listener != null) {
                // Both arguments go to the listener unchanged.
                listener.onShowFlipbook(jsonStr, data);
            }
        });
    }

    @JavascriptInterface
    public void exit() {
        handler.post(() -> {
            Loggy.error(TAG,  "exit");

            if (listener != null) {
                listener.onExit();
            }
        });
    }

    @JavascriptInterface
    public void addBooks() {
        handler.post(() -> {
            Loggy.error(TAG,  "addBooks");

            if (listener != null) {
                listener.onAddBooks();
            }
        });
    }

    @JavascriptInterface
    public void removeItem(String itemId, String eventItemToken, String eventType) {

        handler.post(() -> {
            Loggy.error(TAG, "removeItem " + itemId + " token " + eventItemToken + " name " + eventType);

            if (listener != null) {
                listener.onRemoveItem(itemId, eventItemToken, eventType);
            }
        });
    }

    /**
     * JavaScript passes quantity second and pages fifth; the listener call reorders them to
     * format, cover, pageType, theme, pages, quantity.
     */
    @JavascriptInterface
    public void addBookInfo(String itemId, int quantity, int bookFormat, int cover, int pages, String theme, int pageType, String bookName,
                            String eventType) {

        handler.post(() -> {
            Loggy.error(TAG, "addBookInfo  token " + itemId + " format " + bookFormat + " cover "+ cover + " pageType " + pageType + " theme " +
                    theme + " pages " + pages + " quantity " + quantity + " name " + bookName + " eventType " + eventType);

            if (listener != null) {
                listener.onAddBookInfo(itemId, bookFormat, cover, pageType, theme, pages, quantity, bookName, eventType);
            }
        });
    }

    @JavascriptInterface
    public void detailsBasket(String jsonStr) {
        handler.post(() -> {
            Loggy.error(TAG, "detailsBasket " + jsonStr);

            if (listener != null) {
                // Gson returns null for a null string, so the listener can receive a null
                // LupaPurchase.
                LupaPurchase lupaPurchase = new Gson().fromJson(jsonStr, LupaPurchase.class);

                listener.onBasketDetails(lupaPurchase);
            }
        });
    }

    @JavascriptInterface
    public void detailsShipment(String jsonStr) {
        handler.post(() -> {
            Loggy.error(TAG, "detailsShipment " + jsonStr);

            if (listener != null) {
                // As with the basket, a null string gives a null ShipmentDetails to the listener.
                ShipmentDetails details = new Gson().fromJson(jsonStr, ShipmentDetails.class);
                listener.onShipmentDetails(details);
            }
        });
    }

    @JavascriptInterface
    public void detailsAddress(String jsonStr) {
        handler.post(() -> {
            Loggy.error(TAG, "detailsAddress " + jsonStr);

            if (listener != null) {
                AddressDetails details = new Gson().fromJson(jsonStr, AddressDetails.class);
                listener.onAddressDetails(details);
            }
        });
    }

    @JavascriptInterface
    public void showLoader() {
        handler.post(() -> {
            Loggy.error(TAG, "showLoader");

            if (listener != null) {
                listener.onShowLoader();
            }
        });
    }

    @JavascriptInterface
    public void hideLoader() {
        handler.post(() -> {
            Loggy.error(TAG, "hideLoader");

            if (listener != null) {
                listener.onHideLoader();
            }
        });
    }

    @JavascriptInterface
    public void setWebDialog(boolean isDialog) {
        handler.post(() -> {
            Loggy.error(TAG, "setWebDialog " + isDialog);

            if (listener != null) {
                listener.onSetWebDialog(isDialog);
            }
        });
    }

    /**
     * JavaScript passes orderId first, but the listener gets eventToken first.
     */
    @JavascriptInterface
    public void uploadSnapshots(String orderId, String eventToken) {

        handler.post(() -> {
            Loggy.error(TAG, "uploadSnapshots: eventToken: "+eventToken+" orderId: "+ orderId);

            if (listener != null) {
                listener.onUploadSnapshots(eventToken, orderId);
            }
        });
    }

    @JavascriptInterface
    public void uploadSnapshotsWithCookie(String eventToken, String opId, String cookie) {

        handler.post(() -> {
            // the cookie value is a credential and is kept out of the log
            Loggy.error(TAG, "uploadSnapshotsWithCookie: eventToken: "+eventToken+" opId: "+ opId);

            if (listener != null) {
                listener.onUploadSnapshotsWithCookie(eventToken, opId, cookie);
            }
        });
    }

    @JavascriptInterface
    public void openExternalLink(String link){
        // Unlike the other bridge methods, an empty or null link is rejected on the calling thread
        // and nothing is posted.
        if (TextUtils.isEmpty(link)) {
            Loggy.error(TAG, "openExternalLink:  no link");
            return;
        }

        handler.post(() -> {
            Loggy.error(TAG, "openExternalLink: link: " +link);
            if (listener != null) {
                listener.onOpenExternalLink(link);
            }
        });
    }


    /**
     * Drops every pending post, so events queued before this call never reach the listener; calls
     * after it still post.
     */
    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * May be replaced or set to null at any time; pending tasks use whichever listener is set when
     * they run.
     */
    public void setListener(CheckoutListener listener) {
        this.listener = listener;
    }
}
