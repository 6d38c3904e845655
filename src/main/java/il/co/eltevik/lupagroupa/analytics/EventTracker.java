/*
 * Sends the app's analytics events and user profile updates to the CleverTap SDK. Each tracking
 * method builds a map of property names to values and hands it to sendEvent, which passes it to
 * CleverTapAPI.pushEvent; events with no properties go through trackEvent instead. Helper methods
 * turn booleans into "yes"/"no", enums into lower-case labels and dates into elapsed hours or
 * formatted strings, so every event uses the same encodings. trackPurchase sends one event per
 * purchased item and then a single charged event, and the login and registration methods push
 * profile attributes and then report the CleverTap device id to a listener. initialize must be
 * called first, because it sets the cleverTap field that every other method uses.
 */
package il.co.eltevik.lupagroupa.analytics;

import android.text.TextUtils;

import com.clevertap.android.sdk.CleverTapAPI;

import app.checkout.AddressDetails;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.album.CreateAlbumFragment;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;
import il.co.eltevik.lupagroupa.gallery.GallerySourceButton;
import il.co.eltevik.protocol.groupa.UploadStatusResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class EventTracker {

    /**
     * Set by initialize; it may be null, and then updateUserAttributes skips the device id
     * callback.
     */
    public DeviceIdListener deviceIdListener;
    /**
     * Assigned only in initialize; any tracking method called before initialize dereferences a
     * null field and throws NullPointerException.
     */
    public CleverTapAPI cleverTap;

    // Receives the CleverTap device id once user attributes have been pushed
    public interface DeviceIdListener {
        void onDeviceId(String id);
    }

    /**
     * Must run before any other method here: it stores the listener, gets the SDK's default
     * instance for the application, enables device network info reporting and creates a
     * notification channel with id "default".
     */
    public void initialize(LupaApplication app, DeviceIdListener listener) {
        deviceIdListener = listener;
        cleverTap = CleverTapAPI.getDefaultInstance(app);
        cleverTap.enableDeviceNetworkInfoReporting(true);
        CleverTapAPI.createNotificationChannel(app, "default", "default", "Lupa Channel Description", 5, true);
    }

    /**
     * Sends book_create with the album token under event_token, the name and event type as given,
     * and a trigger label taken from the source.
     */
    public void bookCreate(String albumToken, String name, CreateAlbumFragment.Source source, String eventType) {
        Map<String, Object> data = new HashMap<>();
        // Only CHOOSE_PRODUCT and DEEP_LINK get labels ("choose_product" and "deep_link"); any
        // other source, including null, sends an empty trigger, because == is used rather than a
        // switch.
        data.put("trigger", (source == CreateAlbumFragment.Source.CHOOSE_PRODUCT) ? "choose_product" : ((source == CreateAlbumFragment.Source.DEEP_LINK) ? "deep_link" : ""));
        data.put("name", name);
        data.put("event_token", albumToken);
        data.put("event_type", eventType);

        sendEvent("book_create", data);
    }

    public void bookDelete(String eventToken) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_delete", data);
    }

    public void bookPhotoText(String eventToken) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_photo_text", data);
    }

    public void bookPhotoCover(String eventToken) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_photo_cover", data);
    }

    public void bookPhotoDelete(String eventToken) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_photo_delete", data);
    }

    /**
     * Each flag becomes "yes" or "no"; for example rotated true, flipped false and textEdited
     * false send rotate "yes", flip "no", text "no".
     */
    public void bookImageSave(String eventToken, boolean rotated, boolean flipped, boolean textEdited) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("rotate", yesNo(rotated));
        data.put("flip", yesNo(flipped));
        data.put("text", yesNo(textEdited));
        sendEvent("book_image_save", data);
    }

    public void bookImageDelete(String eventToken) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_image_delete", data);
    }

    /**
     * Both counts are sent as plain ints, unlike the time values elsewhere, which are turned into
     * strings.
     */
    public void bookUploadComplete(String eventToken, int successCount, int errorCount) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("uploaded_count", successCount);
        data.put("failed_count", errorCount);
        sendEvent("book_upload_complete", data);
    }

    /**
     * insertDate must not be null, since hoursSince reads it; source must not be null, since
     * photoSourceName switches on it.
     */
    public void bookUploadAdded(String eventToken, Date insertDate, Analytics.PhotoSource source, int count) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        // The hour count is sent as a string, while count below is an int.
        data.put("time_from_book_creation", String.valueOf(hoursSince(insertDate)));
        data.put("source", photoSourceName(source));
        data.put("count", count);
        sendEvent("book_upload_added", data);
    }

    public void bookFriendUnshare(String eventToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_friend_unshare", data);
    }

    /**
     * The private flag is sent as "yes" or "no" under the key private.
     */
    public void bookFriendInvite(String eventToken, boolean isPrivate) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("private", yesNo(isPrivate));
        sendEvent("book_friend_invite", data);
    }

    /**
     * The trigger label comes from friendIntentName, so a null triggerSource throws there before
     * any event is sent.
     */
    public void bookFriendIntent(String eventToken, FriendIntentSource triggerSource) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("trigger", friendIntentName(triggerSource));
        sendEvent("book_friend_intent", data);
    }

    public void bookFriendAdd(String eventToken, boolean isPrivate) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("private", yesNo(isPrivate));
        sendEvent("book_friend_add", data);
    }

    public void bookFriendDelete(String eventToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_friend_delete", data);
    }

    /**
     * Screen names get a prefix and underscores become spaces; for example "home_page" is recorded
     * as the screen "Screen home page".
     */
    public void trackScreen(String name) {
        cleverTap.recordScreen( ("Screen " + name).replace('_', ' '));
    }

    /**
     * Sent with no properties, through trackEvent.
     */
    public void pop_up_newsletter() {
        trackEvent("pop_up_newsletter");
    }

    public void bookEditTheme(String eventToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_edit_theme", data);
    }

    public void bookEditSave(String eventToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_edit_save", data);
    }

    public void bookEditIntent(String eventToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_edit_intent", data);
    }

    /**
     * The themeTitle argument is stored under theme_id, the same key bookProcessed uses for its
     * theme.
     */
    public void bookThemeSelected(String eventToken, String themeTitle) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("theme_id", themeTitle);
        data.put("event_token", eventToken);
        sendEvent("book_theme_selected", data);
    }

    public void bookReopen(String eventToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_reopen", data);
    }

    public void homeStart() {
        trackEvent("home_start");
    }

    public void bookViewPhotos(String eventToken) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        sendEvent("book_view_photos", data);
    }

    /**
     * The trigger label comes from closeAlbumTriggerName, so trigger must not be null.
     */
    public void bookCloseIntent(String eventToken, CloseAlbumTrigger trigger) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("trigger", closeAlbumTriggerName(trigger));
        sendEvent("book_close_intent", data);
    }

    /**
     * Reports the result of processing a book: rendered is "yes"/"no" from success, the raw
     * errorCode is sent as an int, and error_type is derived from it. layout is accepted but not
     * put into the event.
     */
    public void bookProcessed(String eventToken, Date creationDate, boolean success, int errorCode, String theme, String layout, String name, String eventType) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("event_type", eventType);
        data.put("rendered", yesNo(success));
        data.put("time_from_book_creation", String.valueOf(hoursSince(creationDate)));
        data.put("error_code", errorCode);
        String errorType = "";
        // errorCode is compared with the upload status constants: STATUS_PENDING gives "unknown"
        // and STATUS_ACTIVE gives "not_enough_photos".
        if (errorCode == UploadStatusResponse.UploadStatus.STATUS_PENDING) {
            errorType = "unknown";
        } else if (errorCode == UploadStatusResponse.UploadStatus.STATUS_ACTIVE) {
            errorType = "not_enough_photos";
        } else {
            // Any other code gives an empty error_type; the raw code is still sent under
            // error_code.
            errorType = "";
        }
        data.put("error_type", errorType);
        data.put("theme_id", theme);
        data.put("name", name);
        sendEvent("book_processed", data);
    }

    public void calendarConfigurationStart() {
        trackEvent("calendar_configuration_start");
    }

    /**
     * startMonth is sent under first_month, the two boolean options as "yes"/"no", and size and
     * sabbathHoursPosition as the strings given.
     */
    public void calendarConfigurationComplete(String size, int designId, int startYear, int startMonth, boolean showHebrewDates, boolean showSabbathHours, String sabbathHoursPosition) {
        Map<String, Object> data = new HashMap<>();
        data.put("size", size);
        data.put("design_id", designId);
        data.put("start_year", startYear);
        data.put("first_month", startMonth);
        data.put("hebrew_dates", yesNo(showHebrewDates));
        data.put("sabbath_hours", yesNo(showSabbathHours));
        data.put("sabbath_hours_place", sabbathHoursPosition);
        sendEvent("calendar_configuration_complete", data);
    }

    /**
     * count is sent under personal_dates_count.
     */
    public void calendarRenderStart(String calendarId, int count) {
        Map<String, Object> data = new HashMap<>();
        data.put("calendar_id", calendarId);
        data.put("personal_dates_count", count);
        sendEvent("calendar_render_start", data);
    }

    public void calendarRenderComplete(String calendarId) {
        Map<String, Object> data = new HashMap<>();
        data.put("calendar_id", calendarId);
        sendEvent("calendar_render_complete", data);
    }

    /**
     * Formats as year-month-day in the US locale. A new SimpleDateFormat is made on each call, so
     * no formatter instance is shared between threads.
     */
    public final String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Date, a literal T, time of day in 24-hour form and a numeric time zone offset, formatted in
     * the US locale so digits stay ASCII.
     */
    public final String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    /**
     * Same keys and "yes"/"no" encoding as bookImageSave, but with no event token.
     */
    public void calendarImageSave(boolean rotated, boolean flipped, boolean textEdited) {
        Map<String, Object> data = new HashMap<>();
        data.put("rotate", yesNo(rotated));
        data.put("flip", yesNo(flipped));
        data.put("text", yesNo(textEdited));
        sendEvent("calendar_image_save", data);
    }

    /**
     * Sends the product, token and name as given, under product, token and name.
     */
    public void checkoutDelete(String product, String token, String name) {
        Map<String, Object> data = new HashMap<>();
        data.put("product", product);
        data.put("token", token);
        data.put("name", name);
        sendEvent("checkout_delete", data);
    }

    public void productSelect(String productType) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("product", productType);
        sendEvent("product_select", data);
    }

    public void checkoutStart() {
        trackEvent("checkout_start");
    }

    public void checkoutStartTiles() {
        trackEvent("checkout_start_tiles");
    }

    /**
     * newsletter and company are passed through exactly as AddressDetails returns them, with no
     * yesNo conversion.
     */
    public void checkoutPersonalDetails(AddressDetails addressDetails) {
        Map<String, Object> data = new HashMap<>();
        data.put("newsletter", addressDetails.getNewsletter());
        data.put("company", addressDetails.getCompany());
        sendEvent("checkout_personal_details", data);
    }

    public void checkoutDelivery(String shipmentType) {
        Map<String, Object> data = new HashMap<>();
        data.put("shipment_type", shipmentType);
        sendEvent("checkout_delivery", data);
    }

    /**
     * format, cover and pageType are sent as the ints given; they are not turned into labels.
     */
    public void checkoutAddBasket(String productType, String token, int format, int cover, int pageType, String theme, int pages, int quantity, String name) {
        Map<String, Object> data = new HashMap<>();
        data.put("product", productType);
        data.put("token", token);
        data.put("quantity", quantity);
        data.put("format", format);
        data.put("cover", cover);
        data.put("pages", pages);
        data.put("theme", theme);
        data.put("page_type", pageType);
        data.put("name", name);
        sendEvent("checkout_addbasket", data);
    }

    /**
     * source is turned into its label by photoSourceName, so it must not be null.
     */
    public void calendarGallerySourceSelected(Analytics.PhotoSource source) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("source", photoSourceName(source));
        sendEvent("calendar_gallery_source_selected", data);
    }

    /**
     * The album token goes under event_token, the same key the other book events use.
     */
    public void bookGallerySourceSelected(String albumToken, Analytics.PhotoSource source) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", albumToken);
        data.put("source", photoSourceName(source));
        sendEvent("book_gallery_source_selected", data);
    }

    /**
     * The button is turned into its label by gallerySourceName and sent under trigger.
     */
    public void bookGallerySource(String eventToken, GallerySourceButton button) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("trigger", gallerySourceName(button));
        sendEvent("book_gallery_source", data);
    }

    /**
     * The trigger is "crop" or "summary" from tileDeleteSourceName.
     */
    public void tileImageDelete(TileDeleteSource source) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("trigger", tileDeleteSourceName(source));
        sendEvent("tile_image_delete", data);
    }

    /**
     * Sends the source label together with the number of selected images.
     */
    public void tileGallerySelected(Analytics.PhotoSource source, int count) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("source", photoSourceName(source));
        data.put("count", count);
        sendEvent("tile_gallery_selected", data);
    }

    /**
     * Same time_from_book_creation calculation as bookUploadAdded: whole hours since creationDate,
     * sent as a string.
     */
    public void bookGallerySelected(String eventToken, Date creationDate, int count, Analytics.PhotoSource source) {
        Map<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("time_from_book_creation", String.valueOf(hoursSince(creationDate)));
        data.put("count", count);
        data.put("source", photoSourceName(source));
        sendEvent("book_gallery_selected", data);
    }

    public void tileGallerySourceSelected(Analytics.PhotoSource source) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("source", photoSourceName(source));
        sendEvent("tile_gallery_source_selected", data);
    }

    /**
     * The border and filter flags use their own labels rather than yesNo: withBorder true gives
     * "passepartout", withFilter true gives "bw", and false gives "no" for either.
     */
    public void tileImageSave(boolean withBorder, boolean withFilter, boolean rotated, boolean flipped) {
        Map<String, Object> data = new HashMap<>();
        data.put("border", withBorder ? "passepartout" : "no");
        data.put("filter", withFilter ? "bw" : "no");
        data.put("rotate", yesNo(rotated));
        data.put("flip", yesNo(flipped));
        sendEvent("tile_image_save", data);
    }

    /**
     * Uses the same order-level property map that trackPurchase builds on, so both events share
     * these keys.
     */
    public void checkoutEntry(LupaPurchase purchase) {
        HashMap<String, Object> data = purchaseProperties(purchase);
        sendEvent("checkout_entry", data);
    }

    /**
     * isEpilogue is sent under is_epilog.
     */
    public void epiloguePrologueEditFinished(boolean isEpilogue, boolean hasQrCode) {
        Map<String, Object> data = new HashMap<>();
        data.put("is_epilog", yesNo(isEpilogue));
        data.put("has_qr_code", yesNo(hasQrCode));
        sendEvent("epilogue_prologue_edit_finished", data);
    }

    /**
     * Builds the order-level properties shared by checkoutEntry and trackPurchase. It returns a
     * new HashMap, so the caller can add keys to it without changing other calls.
     */
    public final HashMap<String, Object> purchaseProperties(LupaPurchase purchase) {
        HashMap<String, Object> data = new HashMap<>();
        // The order id is sent twice: as a string under order_number and in the type getOrderId
        // returns under order_id.
        data.put("order_number", String.valueOf(purchase.getOrderId()));
        data.put("order_id",  purchase.getOrderId());
        data.put("total_items_price", purchase.getTotalItemPrice());
        data.put("sale_discount", purchase.getTotalSaleValue());
        data.put("coupons_discount", purchase.getTotalCouponValue());
        // couponCodes iterates the purchase's item list directly, so this needs a non-null item
        // list.
        data.put("coupon_codes", couponCodes(purchase));
        data.put("books_value", purchase.getPriceValueBooks());
        data.put("tiles_value", purchase.getPriceValueTiles());
        data.put("calendars_value", purchase.getPriceValueCalendars());
        data.put("books_count", purchase.getCountOfBooks());
        data.put("calendars_count", purchase.getCountOfCalendars());
        data.put("tiles_count", purchase.getCountOfTiles());
        data.put("currency_code", purchase.getCurrency());
        return data;
    }

    /**
     * Builds the charged event: the order-level properties plus shipment and total fields, and a
     * list with one map per book, mini book or calendar item. Each of those maps is also sent as
     * its own event first.
     */
    public void trackPurchase(LupaPurchase purchase) {
        HashMap<String, Object> properties = purchaseProperties(purchase);

        // These keys are added only here, not in checkoutEntry. The currency is stored under both
        // currency_code and currency.
        properties.put("shipment_price", purchase.getShipmentPrice());
        properties.put("shipment_type", purchase.getShipmentType());
        properties.put("delivery_city", purchase.getDeliveryCity());
        properties.put("product", productType(purchase));
        properties.put("total_price", purchase.getTotalOrderPrice());
        properties.put("currency", purchase.getCurrency());

        // Collects the same per-item maps that are sent as separate events; it becomes the item
        // list of the charged event.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        // A purchase with no item list still reaches the final cleverTap.pushChargedEvent call, with an empty
        // items list.
        ArrayList<LupaPurchase.PurchaseItem> purchaseItems = Optional.ofNullable(purchase.getItems()).orElseGet(ArrayList::new);

        for (LupaPurchase.PurchaseItem item : purchaseItems) {
            // An item with a null type is handled as a BOOK. A type that matches no case is
            // neither sent nor added to items.
            switch (Optional.ofNullable(item.getItemType()).orElse(LupaPurchase.PurchaseItem.ItemType.BOOK)) {
                case CALENDAR: {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("order_id",  purchase.getOrderId());
                    data.put("item_price", item.getItemPrice());
                    data.put("quantity", item.getQuantity());
                    data.put("discount_value", item.getDiscount());
                    // Empty or null coupon codes are dropped before joining; for example codes
                    // "A", "" and "B" give "A,B", and no coupons give an empty string.
                    data.put("coupon_codes", Optional.ofNullable(item.getCoupons())
                            .orElseGet(ArrayList::new)
                            .stream()
                            .map(c -> TextUtils.isEmpty(c.getCouponCode()) ? null : c.getCouponCode())
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(",")));
                    // Adds up the coupon values as doubles; for example values 10.0 and 5.5 give
                    // 15.5, and an item with no coupon list gives 0.0.
                    data.put("coupon_total_value", Optional.ofNullable(item.getCoupons())
                            .orElseGet(ArrayList::new)
                            .stream()
                            .map(LupaPurchase.Coupon::getCouponValue)
                            .collect(Collectors.summarizingDouble(Double::doubleValue)).getSum());

                    Date insertDate = item.getInsertDate();
                    // insert_date is left out when the item has no insert date, so consumers can't
                    // rely on the key being present.
                    if (insertDate != null) {
                        data.put("insert_date", formatDate(insertDate));
                    }
                    data.put("theme", item.getThemeName());
                    // The per-item event is sent right away, before the charged event is pushed at
                    // the end of the method.
                    sendEvent("Purchase_calendar", data);
                    items.add(data);
                    break;
                }
                // Mini books share the BOOK branch, so they are reported as Purchase_book with the
                // book fields.
                case MINI_LUPA:
                case BOOK: {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("order_id", purchase.getOrderId());
                    data.put("item_price", item.getItemPrice());
                    data.put("quantity", item.getQuantity());
                    data.put("discount_value", item.getDiscount());
                    data.put("coupon_codes", Optional.ofNullable(item.getCoupons())
                            .orElseGet(ArrayList::new)
                            .stream()
                            .map(c -> TextUtils.isEmpty(c.getCouponCode()) ? null : c.getCouponCode())
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(",")));
                    data.put("coupon_total_value", Optional.ofNullable(item.getCoupons())
                            .orElseGet(ArrayList::new)
                            .stream()
                            .map(LupaPurchase.Coupon::getCouponValue)
                            .collect(Collectors.summarizingDouble(Double::doubleValue)).getSum());

                    Date insertDate = item.getInsertDate();
                    if (insertDate != null) {
                        data.put("insert_date", formatDate(insertDate));
                    }
                    // Books add token, page and image counts, title and cover on top of the fields
                    // calendars send.
                    data.put("token", item.getEventToken());
                    data.put("pages", item.getCountPages());
                    data.put("images", item.getCountImages());
                    data.put("title", item.getItemTitle());
                    data.put("theme", item.getThemeName());
                    data.put("cover", item.getCoverName());
                    sendEvent("Purchase_book", data);
                    items.add(data);
                    break;
                }
            }
        }
        // Pushed once, after all items are processed, so every per-item event is sent before the
        // charged event.
        cleverTap.pushChargedEvent(properties, items);
    }

    /**
     * Every event in this class passes through here, so a change here affects all tracked events.
     */
    public final void sendEvent(String name, Map<String, Object> props) {
        cleverTap.pushEvent(name, props);
    }

    /**
     * Sends the event with a null property map.
     */
    public final void trackEvent(String eventName) {
        sendEvent(eventName, null);
    }

    /**
     * Like trackScreen, but recorded as an event; for example "home_page" becomes the event "Enter
     * Screen home page".
     */
    public void trackEnterScreen(String name) {
        trackEvent( ("Enter Screen " + name).replace('_', ' '));
    }

    /**
     * The single boolean encoding that most events here use.
     */
    public final String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Maps each photo source to the label sent under source; GOGGLE_PHOTOS gives "google". A
     * constant with no case returns an empty string, and a null source throws NullPointerException
     * at the switch.
     */
    public final String photoSourceName(Analytics.PhotoSource source) {
        switch (source) {
            case GALLERY:
                return "gallery";
            case GOGGLE_PHOTOS:
                return "google";
            case INSTAGRAM:
                return "instagram";
            case DESIGN_TILES:
                return "design_tiles";
            case GENERIC:
                return "generic";
        }
        return "";
    }

    /**
     * A constant with no case gives an empty string; a null trigger throws at the switch.
     */
    public final String closeAlbumTriggerName(CloseAlbumTrigger trigger) {
        switch (trigger) {
            case BOOKS:
                return "books";
            case PHOTOS:
                return "photos";
        }
        return "";
    }

    /**
     * A constant with no case gives an empty string; a null source throws at the switch.
     */
    public final String tileDeleteSourceName(TileDeleteSource source) {
        switch (source) {
            case CROP:
                return "crop";
            case SUMMARY:
                return "summary";
        }
        return "";
    }

    /**
     * A constant with no case gives an empty string; a null source throws at the switch.
     */
    public final String friendIntentName(FriendIntentSource source) {
        switch (source) {
            case NEW_BOOK:
                return "new_book";
            case BOOKS:
                return "books";
            case GALLERY_SOURCE:
                return "gallery_source";
        }
        return "";
    }

    /**
     * NEW is reported as "new_book", the same label friendIntentName uses for NEW_BOOK. A constant
     * with no case gives an empty string.
     */
    public final String gallerySourceName(GallerySourceButton source) {
        switch (source) {
            case NEW:
                return "new_book";
            case PHOTOS:
                return "photos";
            case ALBUMS:
                return "albums";
            case EDITOR:
                return "editor";
        }
        return "";
    }

    /**
     * Whole hours between date and now, truncated by integer division; for example 90 minutes ago
     * gives 5,400,000 / 3,600,000 = 1. A future date gives a negative or zero result, and a null
     * date throws.
     */
    public final long hoursSince(Date date) {
        return (new Date().getTime() - date.getTime()) / (60 * 60 * 1000);
    }

    /**
     * Maps SIGNIN to "signin" and REGISTER to "checkout"; any other constant gives an empty
     * string.
     */
    public final String deepLinkTypeName(Analytics.DeepLinkType source) {
        switch (source) {
            case SIGNIN:
                return "signin";
            case REGISTER:
                return "checkout";
        }
        return "";
    }

    /**
     * redirected is "yes" when isAuthValid is true.
     */
    public void deeplinkHandled(Analytics.DeepLinkType type, boolean isAuthValid) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("deeplink_type", deepLinkTypeName(type));
        data.put("redirected", yesNo(isAuthValid));
        sendEvent("deeplink_handled", data);
    }

    public void updateUser(String userId, String email, String firstName, String lastName) {
        // No phone, DOB or registration date, so this always takes the pushProfile path.
        updateUserAttributes(userId, email, firstName, lastName, null, null, null);
    }

    /**
     * Builds the profile map and chooses the SDK call: with a registration date it calls
     * onUserLogin, otherwise pushProfile. It then reads the device id and reports it to the
     * listener.
     */
    public void updateUserAttributes(String userId, String email, String firstName, String lastName, String phone, String dob, Date registrationDate) {

        HashMap<String, Object> userAttributeProperties = new HashMap<>();
        // logged_in is "yes" only when email is non-empty; email must not be null, since isEmpty
        // is called on it.
        userAttributeProperties.put("logged_in", yesNo(!email.isEmpty()));

        if (userId != null) {
            // Set the Identity
            userAttributeProperties.put("Identity", userId);
        }

        // Set the Email address of the user
        userAttributeProperties.put("Email", email);

        // Set the user's name
        userAttributeProperties.put("Name", firstName);
        // The first name is stored both as Name and as first_name; the last name appears only
        // under last_name.
        userAttributeProperties.put("first_name", firstName);
        userAttributeProperties.put("last_name", lastName);

        // Set the user's phone number
        if (phone != null) {
            userAttributeProperties.put("Phone", phone);
        }

        // Set the user's DOB
        if (dob != null) {
            userAttributeProperties.put("DOB", dob);
        }

        // account_created is present only on the onUserLogin path. Callers without a registration date
        // go through pushProfile instead.
        if (registrationDate != null) {
            userAttributeProperties.put("account_created", formatDate(registrationDate));
            cleverTap.onUserLogin(userAttributeProperties);
        } else {
            cleverTap.pushProfile(userAttributeProperties);
        }
        // Read after the profile push, so the id reflects any identity change onUserLogin made.
        String deviceId = getDeviceId();

        Loggy.error("CleverTapIntegration", "Update User Attributes: " + " userId: " + userId + " device id: " + deviceId + " email: " + email + " firstName: " + firstName + " lastName: " + lastName + " registrationDate: " + registrationDate);

        // The listener is told only when one was set in initialize and the SDK returned a
        // non-empty id; otherwise the id is only logged.
        if (null != deviceIdListener && !TextUtils.isEmpty(deviceId)) {
            Loggy.error("CleverTapIntegration", "set clevertap deviceId: " + deviceId);
            deviceIdListener.onDeviceId(deviceId);
        }
    }

    /**
     * Returns whatever id the SDK currently holds, which may be null or empty;
     * updateUserAttributes checks for both.
     */
    public String getDeviceId() {
        return cleverTap.getCleverTapID();

    }

    /**
     * Sends user_login before updating the profile. A non-null registrationDate sends the
     * attributes through onUserLogin; a null one sends them through pushProfile.
     */
    public void userLogin(String id,  String email, String firstName, String lastName, boolean newsletter, Date registrationDate, String provider) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("newsletter", yesNo(newsletter));
        data.put("method", provider);
        sendEvent("user_login", data);
        updateUserAttributes(id, email, firstName, lastName, null, null, registrationDate);
    }

    /**
     * The phone number and birth date are sent both in the user_register event and as the Phone
     * and DOB profile attributes.
     */
    public void userRegister(String id, String email, String firstName, String lastName, String phoneNumber, String birthDate, Date registrationDate, boolean newsletter, String provider) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("newsletter", yesNo(newsletter));
        data.put("mobile", phoneNumber);
        data.put("birth_date", birthDate);
        data.put("method", provider);
        sendEvent("user_register", data);
        updateUserAttributes(id, email, firstName, lastName, phoneNumber, birthDate, registrationDate);
    }

    /**
     * Sends user_logout first, then pushes a profile update with only logged_in set to "no"; the
     * other attributes are left as they were.
     */
    public void userLogout() {
        trackEvent("user_logout");

        HashMap<String, Object> data = new HashMap<>();
        data.put("logged_in", yesNo(false));
        cleverTap.pushProfile(data);
    }

    /**
     * Declining is sent as "leave_app" rather than "no", with the time of the call as a formatted
     * timestamp.
     */
    public void legalConditionsApproval(boolean approved) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("accepted", approved ? "yes" : "leave_app");
        data.put("timestamp", formatDateTime(new Date()));
        sendEvent("legal_conditions_approval", data);
    }

    /**
     * Passes the push token to the SDK with the flag set to true.
     */
    public void setPushToken(String token) {
        cleverTap.pushFcmRegistrationId(token, true);
    }

    /**
     * Reports which kinds of product an order holds. For example one BOOK and one CALENDAR give
     * "book_calendar", calendars only give "calendar", and books only, no items, a null list or
     * only null item types give "book".
     */
    public static String productType(LupaPurchase lupaPurchase) {
        boolean isBook = false;
        boolean isCalendar = false;
        ArrayList<LupaPurchase.PurchaseItem> orderItems = lupaPurchase.getItems();
        if (orderItems != null) {
            for (LupaPurchase.PurchaseItem item : orderItems) {
                LupaPurchase.PurchaseItem.ItemType itemType = item.getItemType();
                if (itemType != null) {
                    switch (itemType) {
                        case BOOK:
                        case MINI_LUPA:
                            isBook = true;
                            break;
                        case CALENDAR:
                            isCalendar = true;
                            break;
                    }
                }
            }
        }
        // A calendar decides the label; without one the result is always "book".
        if (isCalendar) {
            return isBook ? "book_calendar" : "calendar";
        }
        return "book";
    }

    /**
     * Joins coupon codes across all items by string concatenation; items whose coupon list is null
     * are skipped. Unlike trackPurchase, it does not null-check the item list or drop empty codes.
     */
    public final String couponCodes(LupaPurchase lupaPurchase) {
        ArrayList<LupaPurchase.PurchaseItem> orderItems = lupaPurchase.getItems();
        String couponCodes = "" ;
        for (LupaPurchase.PurchaseItem item : orderItems) {
            final ArrayList<LupaPurchase.Coupon> coupons = item.getCoupons();
            if (coupons != null) {
                for (int j = 0; j < coupons.size(); j++) {
                    if (j > 0) {
                        couponCodes = couponCodes + ",";
                    }
                    couponCodes = couponCodes + coupons.get(j).getCouponCode();

                }
            }
        }
        return couponCodes;
    }

    /**
     * Sent with no properties, through trackEvent.
     */
    public void presentClick() {
        trackEvent("present_click");
    }

    /**
     * Sends the event token and the album id as given.
     */
    public void bookGalleryClosed(String eventToken, String albumId) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event_token", eventToken);
        data.put("album_id", albumId);
        sendEvent("book_gallery_closed", data);
    }
}
