/*
 * Forwards the app's analytics events to the AppsFlyer SDK, gated by one master switch. init
 * stores the application context and the flag, and initialises and starts the SDK only when the
 * flag is on. Every track method builds an event name and an optional parameter map, then calls
 * logEvent, which does nothing while the flag is off. registerConversionListener ties conversion
 * callbacks to an Activity and turns a first-launch deep link into a Uri handed to LupaDeepLink on
 * the UI thread. trackPurchase splits one order into a total event plus per-category events, and
 * yesNo and photoSourceName turn booleans and enums into parameter strings.
 */
package il.co.eltevik.lupagroupa.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaDeepLink;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no SDK object of its own: each method that talks to AppsFlyer fetches the AppsFlyerLib
 * singleton at call time, so the only state kept here is the context and the switch.
 */
public class AppsFlyerIntegration {

    private static final String TAG = "AppsFlyerIntegration";

    /**
     * Set only by init. logEvent and updateUninstallToken read it only while the flag is on, so
     * it is never null when they use it.
     */
    public Context context;

    /**
     * Master switch. As a boolean field it starts false, so until init is called with true every
     * method that reaches the SDK is a no-op. It is read on each call rather than cached, so a
     * later change takes effect on the next event.
     */
    public boolean appsFlyerEnabled;

    /*
     * ##############################################################################
     * #### Master Switch
     * ##############################################################################
     */

    public void init(Application app, boolean enabled) {
        // The application context, not the Application passed in, is what logEvent and
        // updateUninstallToken later hand to the SDK. It is stored even when the switch is off.
        context = app.getApplicationContext();
        this.appsFlyerEnabled = enabled;
        // With the switch off, the SDK is neither initialised nor started, and later calls never
        // touch it.
        if (appsFlyerEnabled) {
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            // The SDK must be initialised before start. No conversion listener is given here;
            // registerConversionListener attaches one later from an Activity.
            appsFlyerLib.init("YOUR_APPSFLYER_DEV_KEY", null, app);
            // start follows init on the same Application. Reversing the two would start an SDK
            // that has not been given its key.
            appsFlyerLib.start(app);
        }
    }


    /**
     * Single gate for all events: every track method ends here, so the switch check lives in one
     * place. Many callers pass null for params, and the map is forwarded exactly as given.
     */
    public final void logEvent(String name, Map<String, Object> params) {
        if (appsFlyerEnabled) {
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            appsFlyerLib.logEvent(context, name, params);
        }
    }

    /**
     * The anonymous listener captures both the activity and deepLink, and uses them later when
     * conversion data arrives. unregisterConversionListener is the counterpart that detaches it.
     */
    public void registerConversionListener(Activity activity, final LupaDeepLink deepLink) {
        if (appsFlyerEnabled) {
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            appsFlyerLib.registerConversionListener(activity, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> data) {
                    // Logs every key and value of the conversion payload, one line per attribute,
                    // before any deep-link handling.
                    Loggy.error(TAG, "onConversionDataSuccess");
                    for (String attrName : data.keySet()) {
                        Loggy.error(TAG, "attribute: " + attrName + " = " + data.get(attrName));
                    }
                    if (data.containsKey("is_first_launch") && data.containsKey("af_dp")) {
                        Object isFirstLaunchValue = data.get("is_first_launch");
                        if (isFirstLaunchValue instanceof Boolean) {
                            if ((Boolean) isFirstLaunchValue) {
                                Object urlValue = data.get("af_dp");
                                if (urlValue instanceof String) {
                                    // The Uri is parsed on the callback's thread, and only the
                                    // parsed value crosses into the UI-thread Runnable, which is
                                    // why it is final.
                                    final Uri uri = Uri.parse((String) urlValue);
                                    // Posting through runOnUiThread makes onNewUri run on the main
                                    // thread whatever thread delivered the callback.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            deepLink.onNewUri(uri);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                @Override
                public void onConversionDataFail(String errorMessage) {
                    // A failed conversion is only logged. No deep link is raised and no state
                    // changes.
                    Loggy.info(TAG, "onConversionDataFail " + errorMessage);
                }
                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    Loggy.error(TAG, "onAppOpenAttribution");
                    for (String attrName : attributionData.keySet()) {
                        Loggy.error(TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
                    }
                }
                @Override
                public void onAttributionFailure(String errorMessage) {
                    Loggy.info(TAG, "onAttributionFailure " + errorMessage);
                }
            });
        }
    }

    /**
     * Detaches the conversion listener from the SDK, and does nothing while the switch is off.
     */
    public void unregisterConversionListener() {
        if (appsFlyerEnabled) {
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            appsFlyerLib.unregisterConversionListener();
        }
    }

    /**
     * Fixed-name events with no parameters. The name strings are sent verbatim, so editing one
     * changes the reported event name.
     */
    public void trackCheckoutStartConfigurator() {
        logEvent("Checkout Start Configurator", null);
    }

    public void trackCheckoutDetailsPage() {
        logEvent("Checkout Details Page", null);
    }

    public void trackCheckoutDetailsPageTiles() {
        logEvent("Checkout Details Page Tiles", null);
    }

    public void trackCheckoutShipmentDetails() {
        logEvent("Checkout Shipment Details", null);
    }

    public void trackCheckoutShipmentDetailsTiles() {
        logEvent("Checkout Shipment Details Tiles", null);
    }

    public void trackCheckoutAddressDetails() {
        logEvent("Checkout Address Details", null);
    }

    public void trackCheckoutAddressDetailsTiles() {
        logEvent("Checkout Address Details Tiles", null);
    }

    /**
     * Each place-order tap sends two events, in this order: the button event first, then the
     * checkout-start event.
     */
    public void trackPlaceOrderStartedCheckout() {
        logEvent("Place order button", null);
        logEvent("Started Checkout", null);
    }

    public void trackPlaceOrderStartedCheckoutTiles() {
        logEvent("Place order button", null);
        logEvent("Started Checkout Tiles", null);
    }

    public void trackScreen(String screenName) {
        // Underscores are replaced across the whole string after the prefix is added. For example,
        // "home_page" becomes "Screen home page".
        logEvent(("Screen " + screenName).replace('_', ' '), null);
    }

    public void trackEnterScreen(String screenName) {
        logEvent(("Enter Screen " + screenName).replace('_', ' '), null);
    }

    /**
     * Parameter keys here contain spaces and are sent as written. eventToken and eventType are
     * stored even when null, because HashMap accepts null values.
     */
    public void trackBookRendered(String eventToken, String eventType) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        eventValue.put("Event Type", eventType);
        logEvent("Book was rendered", eventValue);
    }

    public void trackNewBookCreated(String eventToken, String bookName, String eventType) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        eventValue.put("Event Type", eventType);
        eventValue.put("Book Name", bookName);
        logEvent("New book created", eventValue);
    }

    public void trackBookClosed(String eventToken) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        logEvent("Book was closed", eventValue);
    }

    public void trackBookReopened(String eventToken) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        logEvent("Book was reopened", eventValue);
    }

    /**
     * photoSourceName is called before the map is sent, so a null source throws from its switch
     * and no event is logged.
     */
    public void trackBookGallerySourceSelected(String eventToken, Analytics.PhotoSource source) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        eventValue.put("Photo Source", photoSourceName(source));
        logEvent("Book Gallery Source Selected", eventValue);
    }

    public void trackBookPhotosAdded(String eventToken, Analytics.PhotoSource source, int photoCount) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        eventValue.put("Photo Source", photoSourceName(source));
        // photoCount is sent as a String here. trackTilePhotosSelected sends its count as a boxed
        // Integer instead.
        eventValue.put("Photos Count", String.valueOf(photoCount));
        logEvent("Book Photos Added", eventValue);
    }

    public void trackBookViewPhotos(String eventToken) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        logEvent("Book View Photos", eventValue);
    }

    public void trackBookThemeSelected(String eventToken, String theme) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        eventValue.put("Theme Name", theme);
        logEvent("Book Theme Selected", eventValue);
    }

    public void trackBookReopen(String eventToken) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        logEvent("Book Reopen", eventValue);
    }

    public void trackCalendarStarted() {
        logEvent("Calendar Started", null);
    }

    public void trackCalendarFormatSelected(String format) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Calendar Size", format);
        logEvent("Calendar Format Selected", eventValue);
    }

    public void trackCalendarGallerySourceSelected(Analytics.PhotoSource source) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Photo Source", photoSourceName(source));
        logEvent("Calendar Gallery Source Selected", eventValue);
    }

    public void trackCalendarDetails(int calendarFirstMonth) {
        Map<String, Object> eventValue = new HashMap<>();
        // The month number is converted to a String, for example 3 becomes "3".
        // trackCalendarSkinSelected sends its id as a boxed Integer.
        eventValue.put("Calendar First Month", String.valueOf(calendarFirstMonth));
        logEvent("Calendar Details", eventValue);
    }

    public void trackCalendarSkinSelected(int skinId) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Calendar Design Id", skinId);
        logEvent("Calendar Skin Selected", eventValue);
    }

    public void trackCalendarSetupFinished() {
        logEvent("Calendar Setup Finished", null);
    }

    public void trackCalendarAddToBasket() {
        logEvent("Calendar Add To Basket", null);
    }

    /**
     * The email is sent as given. The newsletter flag becomes "Yes" or "NO" through yesNo, and the
     * sign-up method name is passed through unchanged.
     */
    public void trackUserRegistered(String email, boolean optInNewsletter, String method) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Email", email);
        eventValue.put("Newsletter", yesNo(optInNewsletter));
        eventValue.put("Method Name", method);
        logEvent("User Registered", eventValue);
    }

    /**
     * Same parameters and keys as trackUserRegistered, under the event name "Login".
     */
    public void trackLogin(String email, boolean optInNewsletter, String method) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Email", email);
        eventValue.put("Newsletter", yesNo(optInNewsletter));
        eventValue.put("Method Name", method);
        logEvent("Login", eventValue);
    }

    /**
     * The acceptance flag is sent through yesNo, so it arrives as "Yes" or "NO".
     */
    public void trackLegalConditionsApproval(boolean accepted) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Accepted", yesNo(accepted));
        logEvent("Legal Conditions Approval", eventValue);
    }

    public void trackCheckoutDelete(String eventType) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Type", eventType);
        logEvent("Checkout Delete", eventValue);
    }

    public void trackTileGallerySourceSelected(Analytics.PhotoSource source) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Photo Source", photoSourceName(source));
        logEvent("Tile Gallery Source Selected", eventValue);
    }

    /**
     * totalPhotos goes into the map as a boxed Integer rather than a String.
     */
    public void trackTilePhotosSelected(Analytics.PhotoSource source, int totalPhotos) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Photo Source", photoSourceName(source));
        eventValue.put("Photos Count", totalPhotos);
        logEvent("Tile Photos Selected", eventValue);
    }

    public void trackTileEditSave() {
        logEvent("Tile Edit Save", null);
    }

    public void trackTileUploadSummaryEdit() {
        logEvent("Tile Upload Summary Edit", null);
    }

    public void trackTileUploadSummaryDelete() {
        logEvent("Tile Upload Summary Delete", null);
    }

    /**
     * Always sends af_purchase with order totals, then one event for each category whose count is
     * above zero. For example, an order with 2 books, 0 calendars and 1 tile produces three
     * logEvent calls: af_purchase, checkout_purchased_books and checkout_purchased_tiles.
     */
    public void trackPurchase(LupaPurchase purchase) {
        Map<String, Object> eventValue = new HashMap<>();
        // The order id is turned into a String for af_content_id, while the category events
        // further down store the value from getOrderId unchanged under order_id.
        eventValue.put("af_content_id", String.valueOf(purchase.getOrderId()));
        eventValue.put("af_quantity", purchase.getTotalOrderQuantity());
        eventValue.put("af_revenue", purchase.getTotalOrderPrice());
        eventValue.put("af_currency", purchase.getCurrency());
        logEvent("af_purchase", eventValue);

        if (purchase.getCountOfBooks() > 0) {

            Map<String, Object> booksEventValue = new HashMap<>();
            booksEventValue.put("price", purchase.getPriceBooks());
            booksEventValue.put("price_value", purchase.getPriceValueBooks());
            booksEventValue.put("quantity", purchase.getCountOfBooks());
            booksEventValue.put("currency", purchase.getCurrency());
            booksEventValue.put("order_id", purchase.getOrderId());

            // Joins the event tokens of every item in the order, not only the books, skipping null
            // tokens and adding a comma only between entries. For example, tokens "a", null and
            // "b" give "a,b".
            StringBuilder eventTokens = new StringBuilder();
            for (LupaPurchase.PurchaseItem item : purchase.getItems()) {
                String token = item.getEventToken();
                if (token != null) {
                    if (eventTokens.length() > 0) {
                        eventTokens.append(",");
                    }
                    eventTokens.append(token);
                }
            }
            booksEventValue.put("Event Token", eventTokens.toString());

            logEvent("checkout_purchased_books", booksEventValue);
        }

        // Calendar and tile events carry the same keys as the book event except "Event Token".
        if (purchase.getCountOfCalendars() > 0) {
            Map<String, Object> calsEventValue = new HashMap<>();
            calsEventValue.put("price", purchase.getPriceCalendars());
            calsEventValue.put("price_value", purchase.getPriceValueCalendars());
            calsEventValue.put("quantity", purchase.getCountOfCalendars());
            calsEventValue.put("currency", purchase.getCurrency());
            calsEventValue.put("order_id", purchase.getOrderId());
            logEvent("checkout_purchased_calendars", calsEventValue);
        }

        if (purchase.getCountOfTiles() > 0) {
            Map<String, Object> tilesEventValue = new HashMap<>();
            tilesEventValue.put("price", purchase.getPriceTiles());
            tilesEventValue.put("price_value", purchase.getPriceValueTiles());
            tilesEventValue.put("quantity", purchase.getCountOfTiles());
            tilesEventValue.put("currency", purchase.getCurrency());
            tilesEventValue.put("order_id", purchase.getOrderId());
            logEvent("checkout_purchased_tiles", tilesEventValue);
        }
    }

    public void trackChooseProductSelected(String product) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Product", product);
        logEvent("Choose Product Selected", eventValue);
    }

    public void trackPageEditorSave() {
        logEvent("Page Editor Save", null);
    }

    public void trackFlipBookPhotoArrange(String eventToken) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        logEvent("Flip Book Photo Arrange", eventValue);
    }

    public void trackFlipBookBadTree(String eventToken) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        logEvent("Flip Book Bad Tree", eventValue);
    }

    public void trackEpilogPrologueEditFinished(boolean isEpilog, boolean hasQrCode) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("is_epilog", yesNo(isEpilog));
        eventValue.put("has_qr_code", yesNo(hasQrCode));
        logEvent("epilogue_prologue_edit_finished", eventValue);
    }

    /**
     * Passes the token to the SDK's uninstall measurement using the stored context, and does
     * nothing while the switch is off.
     */
    public void updateUninstallToken(String token) {
        if (appsFlyerEnabled) {
            AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
            appsFlyerLib.updateServerUninstallToken(context, token);
        }
    }

    /**
     * true maps to "Yes" and false to "NO". These exact strings become the parameter values, so
     * changing them changes the reported data.
     */
    public final String yesNo(boolean value) {
        return value ? "Yes" : "NO";
    }

    /**
     * Turns each listed PhotoSource constant into its display label. Switching on a null enum
     * throws NullPointerException, so callers must pass a non-null source.
     */
    public final String photoSourceName(Analytics.PhotoSource source) {
        switch (source) {
            case GALLERY:
                return "Gallery";
            case GOGGLE_PHOTOS:
                return "Google Photos";
            case INSTAGRAM:
                return "Instagram";
            case DESIGN_TILES:
                return "Design Tiles";
            case GENERIC:
                return "Generic";
            // Reached by any constant not listed above.
            default:
                return "";
        }
    }

    /**
     * Sends the basket event with only the event token as a parameter.
     */
    public void trackBookAddToBasket(String eventToken) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("Event Token", eventToken);
        logEvent("Book Add To Basket", eventValue);
    }
}
