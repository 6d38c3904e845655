/*
 * Sends app-usage and checkout events to the Facebook App Events logger, with three flags set
 * through init deciding which events go out. initLogger creates the logger once, and only when
 * enabled or debugMode is true. With the flags as init sets them, analyticsLogger is reached only
 * under enabled or debugMode, because test-only paths pass quiet as true and stop before the
 * logger. Checkout, payment and registration events need enabled. The detailed view-content and
 * add-to-cart events are sent only in debugMode; testMode alone builds them and then drops them.
 */
package app.analytics2;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import il.co.eltevik.lupagroupa.checkout.LupaPurchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class AnalyticsTracker {

    /**
     * enabled turns on production events, debugMode sends the detailed content events, and
     * testMode builds those events without sending them. initialized keeps initLogger from
     * creating a second logger.
     */
    public boolean enabled, debugMode, testMode, initialized;
    public Context context;
    public AppEventsLogger analyticsLogger;

    /**
     * The body runs at most once because initialized is set before the logger is made. If enabled
     * and debugMode are both false, analyticsLogger stays null. context must be an Application, or
     * the cast for activateApp throws ClassCastException.
     */
    public final void initLogger() {
        if (!initialized && (enabled || debugMode)) {
            initialized = true;
            analyticsLogger = AppEventsLogger.newLogger(context);
            AppEventsLogger.activateApp((Application) context);
        }
    }

    public final void logEvent(String event) {
        logEventWithParams(event, null);
    }

    /**
     * Every plain event reaches the logger here. quiet lets callers build parameters in test mode
     * and skip the send.
     */
    public final void logEventInternal(String event, Bundle params, boolean quiet) {
        if (!quiet) analyticsLogger.logEvent(event, params);
    }

    public final void logEventWithParams(String event, Bundle params) {
        logEventInternal(event, params, false);
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 19.9 arrives as exactly 19.9 and not as
     * its binary expansion. When the call is not quiet, Currency.getInstance throws
     * IllegalArgumentException for a code that is not an ISO 4217 currency code.
     */
    public final void logPurchaseAmount(double amount, String currencyCode, Bundle params, boolean quiet) {
        if (!quiet) analyticsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currencyCode), params);
    }

    /**
     * The flags are stored before initLogger runs because it reads them. testMode is reset to
     * false here, so it only takes effect if the field is set after init.
     */
    public void init(Application application, boolean enabled, boolean debugMode) {
        this.context = application;
        this.enabled = enabled;
        this.debugMode = debugMode;
        this.testMode = false;
        initLogger();
    }

    /**
     * Only objectType is sent, as the content ID, with the book item type id as the content type.
     * In testMode without debugMode, quiet is true and nothing leaves.
     */
    public void logViewContent(String objectType, Date date, boolean delegateOnly, int pageNumber, String storyId, String bookId, String position, String uuid) {
        if (debugMode || testMode) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, LupaPurchase.PurchaseItem.ItemType.BOOK.mId);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, objectType);
            logEventInternal(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, parameters, !debugMode);
        }
    }

    public void logAddToCart(String objectType, String title) {
        if (enabled) {
            // This plain intent event needs only enabled and does not depend on the detailed event
            // below.
            logEvent("Book_Checkout_Intent");
        }

        if (debugMode || testMode) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, LupaPurchase.PurchaseItem.ItemType.BOOK.mId);
            // The Java literal keeps a backslash before each quote. objectType "abc" gives [{
            // \"id\": \"abc\", \"quantity\": 1 }], with quantity fixed at 1.
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, String.format(Locale.getDefault(), "[{ \\\"id\\\": \\\"%1$s\\\", \\\"quantity\\\": %2$d }]", objectType, 1));
            parameters.putInt("_valueToSum", 1);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "ILS");
            logEventInternal(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, parameters, !debugMode);
        }
    }

    public void logAddPaymentInfo(String description) {
        if (enabled) {
            Bundle parameters = new Bundle();
            // Success "0" marks the payment-info attempt; logPurchase sends the same event name
            // with success "1".
            parameters.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "0");
            parameters.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
            logEventWithParams(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, parameters);
        }
    }

    public void logCheckoutStart() {
        if (enabled) {
            // Both checkout starts send the standard initiated-checkout event, then a custom name
            // that tells plain and tiles checkouts apart.
            logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
            logEvent("Checkout_Start");
        }
    }

    public void logCheckoutStartTiles() {
        if (enabled) {
            logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
            logEvent("Checkout_Start_Tiles");
        }
    }

    public void logPurchase(LupaPurchase purchase) {
        // The content summary is built in any of the three modes, but quiet makes a test-only run
        // skip the purchase send.
        if (enabled || debugMode || testMode) {
            ArrayList<String> books = new ArrayList<>();
            if (purchase.getItems() != null) {
                for (LupaPurchase.PurchaseItem item : purchase.getItems()) {
                    // Only BOOK and MINI_LUPA items are listed. A null item list leaves the list
                    // empty.
                    if ((item.getItemType() == LupaPurchase.PurchaseItem.ItemType.BOOK) || (item.getItemType() == LupaPurchase.PurchaseItem.ItemType.MINI_LUPA)) {
                        String id = item.getEventToken();
                        if (TextUtils.isEmpty(id)) {
                            // TextUtils.isEmpty is true for null as well as "", so both kinds of
                            // missing token become the placeholder.
                            id = "<unknown>";
                        }
                        books.add(String.format(Locale.getDefault(), "{ \\\"id\\\": \\\"%1$s\\\", \\\"quantity\\\": %2$d }", id, item.getQuantity()));
                    }
                }
            }
            StringBuilder buffer = new StringBuilder();
            for (String book : books) {
                // Entries are joined with ", " and the whole is wrapped in brackets below. Token
                // "a" with quantity 2 and an empty token with quantity 1 give [{ \"id\": \"a\",
                // \"quantity\": 2 }, { \"id\": \"<unknown>\", \"quantity\": 1 }]. No items give
                // [].
                if (buffer.length() > 0) buffer.append(", ");
                buffer.append(book);
            }

            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, LupaPurchase.PurchaseItem.ItemType.BOOK.mId);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, String.format(Locale.getDefault(), "[%s]", buffer));
            logPurchaseAmount(purchase.getTotalOrderPrice(), purchase.getCurrency(), parameters, !debugMode && !enabled);
        }

        // When enabled, a success "1" payment-info event is sent first. Then one event goes out
        // per product category, each with that category's price, price value, quantity, currency
        // and order id.
        if (enabled) {
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
            logEventWithParams(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, parameters);

            // A category whose count is 0 sends nothing, so an order with books only yields
            // checkout_purchased_books alone.
            if (purchase.getCountOfBooks() > 0) {
                Bundle metaData = new Bundle();
                metaData.putDouble("price", purchase.getPriceBooks());
                metaData.putDouble("price_value", purchase.getPriceValueBooks());
                metaData.putInt("quantity", purchase.getCountOfBooks());
                metaData.putString("currency", purchase.getCurrency());
                metaData.putLong("order_id", purchase.getOrderId());
                logEventWithParams("checkout_purchased_books", metaData);
            }

            if (purchase.getCountOfCalendars() > 0) {
                Bundle metaData = new Bundle();
                metaData.putDouble("price", purchase.getPriceCalendars());
                metaData.putDouble("price_value", purchase.getPriceValueCalendars());
                metaData.putInt("quantity", purchase.getCountOfCalendars());
                metaData.putString("currency", purchase.getCurrency());
                metaData.putLong("order_id", purchase.getOrderId());
                logEventWithParams("checkout_purchased_calendars", metaData);
            }

            if (purchase.getCountOfTiles() > 0) {
                Bundle metaData = new Bundle();
                metaData.putDouble("price", purchase.getPriceTiles());
                metaData.putDouble("price_value", purchase.getPriceValueTiles());
                metaData.putInt("quantity", purchase.getCountOfTiles());
                metaData.putString("currency", purchase.getCurrency());
                metaData.putLong("order_id", purchase.getOrderId());
                logEventWithParams("checkout_purchased_tiles", metaData);
            }

            if (purchase.getCountOfMinilupa() > 0) {
                Bundle metaData = new Bundle();
                metaData.putDouble("price", purchase.getPriceMinilupa());
                metaData.putDouble("price_value", purchase.getPriceValueMinilupa());
                metaData.putInt("quantity", purchase.getCountOfMinilupa());
                metaData.putString("currency", purchase.getCurrency());
                metaData.putLong("order_id", purchase.getOrderId());
                logEventWithParams("checkout_purchased_minilupa", metaData);
            }
        }
    }

    public void logRegistration(String method) {
        if (enabled) {
            Bundle parameters = new Bundle();
            // The method string is sent as given, with no check for null or empty.
            parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method);
            logEventWithParams(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
        }
    }

}
