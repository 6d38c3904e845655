/*
 * Builds analytics events and user properties for the app's book, calendar, tile, checkout and
 * account actions, and hands them to Firebase Analytics. Each event method fills a Bundle with its
 * parameters, usually as strings produced by helpers such as yesNo, photoSourceName, formatDate,
 * hoursSince and purchaseTotalsBundle, and then calls logEvent. All traffic to Firebase passes
 * through logEvent, setUserProperty, setUserId and setCurrentScreen, and each of them checks the
 * shared enabled flag first. initialize must run before anything is sent: until then enabled is
 * false, so every call is silently dropped. setActivity must also have been called before screen
 * names can be reported.
 */
package il.co.eltevik.lupagroupa.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.checkout.AddressDetails;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.CreateAlbumFragment;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;
import il.co.eltevik.lupagroupa.gallery.GallerySourceButton;
import il.co.eltevik.protocol.groupa.UploadStatusResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

public class Analytics2 {
    /**
     * Assigned only in initialize. It stays null before that, which is harmless only because every
     * method that touches it checks enabled first, and enabled is also false until initialize
     * runs.
     */
    public FirebaseAnalytics firebase;
    /**
     * Gates each send in this class and is also passed to Firebase's own collection switch in
     * initialize. A disabled instance drops events instead of queuing them.
     */
    public boolean enabled;
    /**
     * Read only by setCurrentScreen. While it is null, logScreen still logs its Screen_ event but
     * reports no current screen.
     */
    public Activity activity = null;

    /**
     * Only spaces are replaced and all other characters pass through, so "Enter_Screen_" plus "My
     * Books" becomes "Enter_Screen_My_Books".
     */
    public static String toUnderscoreName(String name) {
        return name.replace(' ', '_');
    }

    /**
     * Like most book events below, this sends the token under "Event_Token" with a fixed event
     * name. The Bundle is built even when analytics is disabled, and logEvent then discards it.
     */
    public void logBookDelete(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Delete", bundle);
    }

    /**
     * Stored as an ordinary user property, which is separate from the Firebase user id set by
     * setUserId and updateUserId.
     */
    public void setObjectId(String objectId) {
        this.setUserProperty("ct_objectId", objectId);
    }

    /**
     * The boolean is sent as the string "Yes" or "No" through yesNo, as are all boolean parameters
     * in this class.
     */
    public void logBookFriendAdd(String eventToken, boolean isPrivate) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Private", yesNo(isPrivate));
        logEvent("Book_Friend_Add", bundle);
    }

    public void logBookFriendDelete(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Friend_Delete", bundle);
    }

    public void logBookFriendIntent(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Friend_Intent", bundle);
    }

    public void logBookFriendInvite(String eventToken, boolean isPrivate) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Private", yesNo(isPrivate));
        logEvent("Book_Friend_Invite", bundle);
    }

    public void logBookFriendUnshare(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Friend_Unshare", bundle);
    }

    public void logBookPhotoCover(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Photo_Cover", bundle);
    }

    public void logBookPhotoDelete(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Photo_Delete", bundle);
    }

    public void logBookPhotoText(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Photo_Text", bundle);
    }

    public void logBookThemeSelected(String eventToken, String theme_name) {
        Bundle bundle = new Bundle();
        bundle.putString("Theme_Name", theme_name);
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Theme_Selected", bundle);
    }

    public void logBookViewPhotos(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_View_Photos", bundle);
    }

    /**
     * A null bundle sends the event with no custom parameters. The other no-argument log methods
     * here work the same way.
     */
    public void logCalendarAddToBasket() {
        logEvent("Calendar_Add_To_Basket", null);
    }

    /**
     * Numbers are turned into strings before they are stored, so skin 3 and startMonth 1 arrive as
     * "3" and "1", not as numeric parameters.
     */
    public void logCalendarDetails(String size, int skin, int startYear, int startMonth,
                                   boolean usesHebrewDates, boolean showsSabbathHours, String sabbathHoursPosition) {
        Bundle bundle = new Bundle();
        bundle.putString("Calendar_Size", size);
        bundle.putString("Calendar_Design_Id", String.valueOf(skin));
        bundle.putString("Calendar_Start_Year", String.valueOf(startYear));
        bundle.putString("Calendar_First_Month", String.valueOf(startMonth));
        bundle.putString("Hebrew_Dates_Used", yesNo(usesHebrewDates));
        bundle.putString("Sabbath_Hours_Shown", yesNo(showsSabbathHours));
        logEvent("Calendar_Details", bundle);
    }

    public void logCalendarFormatSelected(String size) {
        Bundle bundle = new Bundle();
        bundle.putString("Calendar_Size", size);
        logEvent("Calendar_Format_Selected", bundle);
    }

    public void logCalendarGallerySourceSelected(Analytics.PhotoSource source) {
        Bundle bundle = new Bundle();
        bundle.putString("Photo_Source", photoSourceName(source));
        logEvent("Calendar_Gallery_Source_Selected", bundle);
    }

    /**
     * Carries the same keys as logCalendarDetails plus Personal_Dates_Count, so the two events
     * share their parameter names.
     */
    public void logCalendarSetupFinished(String size, int skin, int startYear, int startMonth,
                                   boolean usesHebrewDates, boolean showsSabbathHours, String sabbathHoursPosition, int personalDatesCount) {
        Bundle bundle = new Bundle();
        bundle.putString("Calendar_Size", size);
        bundle.putString("Calendar_Design_Id", String.valueOf(skin));
        bundle.putString("Calendar_Start_Year", String.valueOf(startYear));
        bundle.putString("Calendar_First_Month", String.valueOf(startMonth));
        bundle.putString("Hebrew_Dates_Used", yesNo(usesHebrewDates));
        bundle.putString("Sabbath_Hours_Shown", yesNo(showsSabbathHours));
        bundle.putString("Personal_Dates_Count", String.valueOf(personalDatesCount));
        logEvent("Calendar_Setup_Finished", bundle);
    }

    public void logCalendarSkinSelected(int skin) {
        Bundle bundle = new Bundle();
        bundle.putString("Calendar_Design_Id", String.valueOf(skin));
        logEvent("Calendar_Skin_Selected", bundle);
    }

    public void logCalendarStarted() {
        logEvent("Calendar_Started", null);
    }

    /**
     * Only the city and business-owner fields leave the address object. addressDetails is
     * dereferenced at once, so a null argument throws before anything is logged.
     */
    public void logCheckoutAddressDetails(AddressDetails addressDetails) {
        Bundle bundle = new Bundle();
        bundle.putString("City", addressDetails.getCity());
        bundle.putString("Business_Owner", addressDetails.getBusinessOwner());
        logEvent("Checkout_Address_Details", bundle);
    }

    /**
     * The parameters come entirely from purchaseTotalsBundle. logCheckoutDetailsPageTiles sends
     * the same bundle under a different event name.
     */
    public void logCheckoutDetailsPage(LupaPurchase purchase) {
        Bundle bundle = purchaseTotalsBundle(purchase);
        logEvent("Checkout_Details_Page", bundle);
    }

    public void logCheckoutDelete(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("Type", type);
        logEvent("Checkout_Delete", bundle);
    }

    /**
     * The key here is lowercase "reason", unlike the capitalised keys used by most other events in
     * this class.
     */
    public void logPaymentFailed(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("reason", reason);
        logEvent("Payment_Failed", bundle);
    }

    public void logCheckoutShipmentDetails() {
        logEvent("Checkout_Shipment_Details", null);
    }

    public void logCheckoutStartConfigurator() {
        logEvent("Checkout_Start_Configurator", null);
    }

    /**
     * Two events are sent in order: the generic "begin_checkout", then the app-specific
     * "Checkout_Start". logCheckoutStartTiles sends "begin_checkout" as well, so that event is
     * recorded for both checkout flows.
     */
    public void logCheckoutStart() {
        logEvent("begin_checkout", null);
        logEvent("Checkout_Start", null);
    }

    public void logCheckoutAddressDetailsTiles(AddressDetails addressDetails) {
        Bundle bundle = new Bundle();
        bundle.putString("City", addressDetails.getCity());
        bundle.putString("Business_Owner", addressDetails.getBusinessOwner());
        logEvent("Checkout_Address_Details_Tiles", bundle);
    }

    /**
     * Single send point for every event in this class. It is final, so a subclass cannot skip the
     * enabled check, and when analytics is disabled the event is dropped rather than stored.
     */
    public final void logEvent(String eventName, Bundle bundle) {
        if (enabled) {
            firebase.logEvent(eventName, bundle);
        }
    }

    public void logCheckoutDetailsPageTiles(LupaPurchase purchase) {
        Bundle bundle = purchaseTotalsBundle(purchase);
        logEvent("Checkout_Details_Page_Tiles", bundle);
    }

    /**
     * The prefix is added before toUnderscoreName runs, so "Photo Editor" becomes
     * "Enter_Screen_Photo_Editor". Unlike logScreen, this does not change Firebase's current
     * screen.
     */
    public final void logEnterScreen(String screenName, Bundle bundle) {
        logEvent(toUnderscoreName("Enter_Screen_" + screenName), bundle);
    }

    public void logCheckoutShipmentDetailsTiles() {
        logEvent("Checkout_Shipment_Details_Tiles", null);
    }

    /**
     * Two steps in order. The current screen is set with the raw name, spaces kept, and then an
     * event named "Screen_" plus the underscored name is logged, for example "Screen_My_Books" for
     * "My Books".
     */
    public final void logScreen(String screenName, Bundle bundle) {
        setCurrentScreen(screenName);
        logEvent(toUnderscoreName("Screen_" + screenName), bundle);
    }

    public void logCheckoutStartTiles() {
        logEvent("begin_checkout", null);
        logEvent("Checkout_Start_Tiles", null);
    }

    /**
     * Both an enabled flag and a stored activity are needed, because Firebase ties the screen to
     * an Activity. The null third argument supplies no screen-class override.
     */
    public final void setCurrentScreen(String screenName) {
        if (enabled && activity != null) {
            firebase.setCurrentScreen(activity, screenName, null);
        }
    }

    /**
     * The flags go out under "Is_Epilog" and "Has_QR_Code" regardless of which of the two parts
     * was edited.
     */
    public void logEpiloguePrologueEditFinished(boolean isEpilogue, boolean addedQrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("Is_Epilog", yesNo(isEpilogue));
        bundle.putString("Has_QR_Code", yesNo(addedQrCode));
        logEvent("Epilogue_Prologue_Edit_Finished", bundle);
    }

    /**
     * A null id is passed straight through. logout relies on this to clear the user id.
     */
    public final void setUserId(String userId) {
        if (enabled) {
            firebase.setUserId(userId);
        }
    }

    public void logFlipBookBadTree(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Flip_Book_Bad_Tree", bundle);
    }

    /**
     * Firebase removes a user property when it is given a null value. logout uses this to wipe the
     * account and album-summary properties.
     */
    public final void setUserProperty(String name, String value) {
        if (enabled) {
            firebase.setUserProperty(name, value);
        }
    }

    public void logFlipBookPhotoArrange(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Flip_Book_Photo_Arrange", bundle);
    }

    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe.
     * Locale.US keeps the digits ASCII whatever the device locale is. A null date throws.
     */
    public final String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * A refusal is recorded as "Leave App", not the "No" that yesNo would give.
     */
    public void logLegalConditionsApproval(boolean approval) {
        String approvalString = approval ? "Yes" : "Leave App";
        Bundle bundle = new Bundle();
        bundle.putString("Accepted", approvalString);
        logEvent("Legal_Conditions_Approval", bundle);
    }

    /**
     * Switching on a null enum throws NullPointerException, so every caller must pass a non-null
     * source. Any constant not listed below falls through to the empty string.
     */
    public final String photoSourceName(Analytics.PhotoSource source) {
        switch (source){
            case DESIGN_TILES:
                return "Design Tiles";
            case GOGGLE_PHOTOS:
                return "Google Photos";
            case INSTAGRAM:
                return "Instagram";
            case GALLERY:
                return "Gallery";
            case GENERIC:
                return "Generic";
        }
        return "";
    }

    public void logPageEditorSave(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Page_Editor_Save", bundle);
    }

    /**
     * Integer division truncates toward zero, so 5,399,999 ms since the date gives 1. A date two
     * hours in the future gives -2, and one 30 minutes ahead gives 0. A null date throws.
     */
    public final long hoursSince(Date date) {
        long msec = new Date().getTime() - date.getTime();
        return msec / (60 * 60 * 1000);
    }

    public void logChooseProductSelected(String productId) {
        Bundle bundle = new Bundle();
        bundle.putString("Product", productId);
        logEvent("Choose_Product_Selected", bundle);
    }

    public final String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Sends Firebase's standard "purchase" event, built from one nested Bundle per order line
     * using the standard item keys (item_id, item_name, price, quantity and so on) together with
     * the order-level transaction_id, value and shipping. The item bundles are built even when
     * analytics is disabled.
     */
    public void logPurchase(LupaPurchase purchase) {
        // A single "now" is taken before the loop, so every item's hour count is measured from the
        // same instant.
        Date date = new Date();
        ArrayList<Bundle> items = new ArrayList();
        ArrayList<LupaPurchase.PurchaseItem> products = purchase.getItems();
        for (LupaPurchase.PurchaseItem item : products) {
            Bundle product = new Bundle();
            Date createdAt = item.getInsertDate();
            // Items without an insert date simply leave out Hours_from_Book_Creation instead of
            // failing.
            if (createdAt != null) {
                // Dividing the milliseconds by 3,600,000 turns them into whole hours, so 7,200,000
                // ms becomes 2.
                long msec = date.getTime() - createdAt.getTime();
                product.putLong("Hours_from_Book_Creation", msec / (60 * 60 * 1000));
            }

            product.putString("item_id", String.valueOf(item.getItemId()));
            product.putLong("quantity", item.getQuantity());
            product.putString("item_name", item.getItemTitle());
            product.putDouble("price", item.getItemPrice());
            product.putString("item_category", item.getTypeName());
            product.putString("item_brand", item.getThemeName());
            product.putString("item_variant", item.getLayoutName());
            // A null coupon list is treated as empty and gives "". Two coupons with codes X and Y
            // give "X, Y".
            String couponOwners = Optional.ofNullable(item.getCoupons()).orElseGet(ArrayList::new).stream()
                    .map(LupaPurchase.Coupon::getCouponCode)
                    .collect(Collectors.joining(", "));
            product.putString("coupon", couponOwners);
            product.putString("currency", purchase.getCurrency());
            product.putString("Has_Epilogue", yesNo(item.hasEpilogue()));
            product.putString("Has_Epilogue_QR_Code", yesNo(item.hasEpilogueQrcode()));
            product.putString("Has_Prologue", yesNo(item.hasPrologue()));
            product.putString("Has_Prologue_QR_Code", yesNo(item.hasPrologueQrcode()));
            items.add(product);
        }

        Bundle bundle = new Bundle();
        // The nested item Bundles can be stored this way because Bundle is itself Parcelable.
        bundle.putParcelableArrayList("items", items);
        bundle.putString("transaction_id", String.valueOf(purchase.getOrderId()));
        // "value" holds the order total, and the per-item "price" values are sent separately
        // inside items.
        bundle.putDouble("value", purchase.getTotalOrderPrice());
        bundle.putString("currency", purchase.getCurrency());
        bundle.putDouble("shipping", purchase.getShipmentPrice());
        bundle.putString("currency", purchase.getCurrency());
        logEvent("purchase", bundle);
    }

    /**
     * Must be called before any other method here has an effect. The application context is used
     * so the Firebase instance is not tied to a single activity, and the same flag drives both the
     * local gate and Firebase's own collection switch.
     */
    public void initialize(Application application, boolean enabled) {
        this.enabled = enabled;
        this.firebase = FirebaseAnalytics.getInstance(application.getApplicationContext());
        firebase.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Shortcut for logEnterScreen with no parameters. It does not touch the current screen.
     */
    public void enterScreen(String screenName) {
        logEnterScreen(screenName, null);
    }

    /**
     * Every total is stored as a string. The with-discount figure is computed here as items price
     * minus sale value, so 100 and 15 give 85, formatted by String.valueOf for whatever numeric
     * type the getters return. purchase must be non-null.
     */
    public final Bundle purchaseTotalsBundle(LupaPurchase purchase) {
        Bundle bundle = new Bundle();
        bundle.putString("Total_Order_Price", String.valueOf(purchase.getTotalOrderPrice()));
        bundle.putString("Total_Items_Price", String.valueOf(purchase.getTotalItemPrice()));
        bundle.putString("Total_Discount", String.valueOf(purchase.getTotalSaleValue()));
        bundle.putString("Total_Items_Price_With_Discount", String.valueOf(purchase.getTotalItemPrice() - purchase.getTotalSaleValue()));
        bundle.putString("Total_Coupon_Value", String.valueOf(purchase.getTotalCouponValue()));
        bundle.putString("Total_Items_Count", String.valueOf(purchase.getTotalCount()));
        bundle.putString("Total_Items_Quantity", String.valueOf(purchase.getTotalOrderQuantity()));
        bundle.putString("Total_Books_Count", String.valueOf(purchase.getCountOfBooks()));
        bundle.putString("Total_Tiles_Count", String.valueOf(purchase.getCountOfTiles()));
        bundle.putString("Total_Calendars_Count", String.valueOf(purchase.getCountOfCalendars()));
        bundle.putString("Currency", purchase.getCurrency());
        return bundle;
    }

    /**
     * Sends the four epilogue and prologue flags through logEnterScreen, so the current screen is
     * left unchanged.
     */
    public void logEnterScreenWithEpilogueInfo(String screenName, boolean hasEpilogue, boolean epilogueHasQrCode,
                                               boolean hasPrologue, boolean prologueHasQrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("Has_Epilogue", yesNo(hasEpilogue));
        bundle.putString("Has_Epilogue_QR_Code", yesNo(epilogueHasQrCode));
        bundle.putString("Has_Prologue", yesNo(hasPrologue));
        bundle.putString("Has_Prologue_QR_Code", yesNo(prologueHasQrCode));
        logEnterScreen(screenName, bundle);
    }

    /**
     * Shortcut for logScreen with no parameters. It also updates the current screen when an
     * activity is set.
     */
    public void screenView(String screenName) {
        logScreen(screenName, null);
    }

    /**
     * Maps the source to a label: CHOOSE_PRODUCT gives "Choose_Product", DEEP_LINK gives
     * "Deep_Link", and any other value, null included, gives "". The comparisons use ==, so a null
     * source does not throw.
     */
    public void logNewBookStarted(String eventToken, String bookName, CreateAlbumFragment.Source source, String event_type) {
        String from = "";
        if (source == CreateAlbumFragment.Source.CHOOSE_PRODUCT) {
            from = "Choose_Product";
        }
        else if (source == CreateAlbumFragment.Source.DEEP_LINK)
        {
            from = "Deep_Link";
        }

        Bundle bundle = new Bundle();
        bundle.putString("Screen_Shown_From", from);
        bundle.putString("Book_Name", bookName);
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Event_Type", event_type);
        logEvent("New_Book_Started", bundle);
    }

    /**
     * The same flags as logEnterScreenWithEpilogueInfo, but sent through logScreen, so the current
     * screen is also set.
     */
    public void logScreenWithEpilogueInfo(String screenName, boolean hasEpilogue, boolean epilogueHasQrCode,
                                          boolean hasPrologue, boolean prologueHasQrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("Has_Epilogue", yesNo(hasEpilogue));
        bundle.putString("Has_Epilogue_QR_Code", yesNo(epilogueHasQrCode));
        bundle.putString("Has_Prologue", yesNo(hasPrologue));
        bundle.putString("Has_Prologue_QR_Code", yesNo(prologueHasQrCode));
        logScreen(screenName, bundle);
    }

    /**
     * photoSource goes through photoSourceName, so a null value throws before anything is logged.
     */
    public void logBookGallerySourceSelected(String eventToken, Analytics.PhotoSource photoSource) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Photo_Source", photoSourceName(photoSource));
        logEvent("Book_Gallery_Source_Selected", bundle);
    }

    public void logTileUploadSummaryDelete() {
        logEvent("Tile_Upload_Summary_Delete", null);
    }

    /**
     * Hours and minutes are both totals, not hours plus a remainder. Ninety minutes gives 1 hour
     * and 90 minutes. "Time_From_Book_Creation" and "Hours_from_Book_Creation" always carry the
     * same value. A null creationDate throws.
     */
    public void logBookPhotosAdded(String eventToken, Date creationDate, Analytics.PhotoSource photoSource,
                                   int photosCount, boolean textAdded) {
        long msec = new Date().getTime() - creationDate.getTime();
        long minutes = msec / (60 * 1000);
        long hours = msec / (60 * 60 * 1000);


        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Time_From_Book_Creation", String.valueOf(hours));
        bundle.putString("Hours_from_Book_Creation", String.valueOf(hours));
        bundle.putString("Minutes_from_Book_Creation", String.valueOf(minutes));
        bundle.putString("Photo_Source", photoSourceName(photoSource));
        bundle.putString("Photos_Count", String.valueOf(photosCount));
        bundle.putString("Text_Added", yesNo(textAdded));
        logEvent("Book_Photos_Added", bundle);
    }

    public void logTileUploadSummaryEdit() {
        logEvent("Tile_Upload_Summary_Edit", null);
    }

    /**
     * Both counts are computed from one shared msec, so 150 minutes gives hours 2 and minutes 150.
     * A null date throws, and so does a null gallerySourceButton, because Java's switch rejects a
     * null enum.
     */
    public void logBookPhotosSelected(String eventToken, Date date, int photosCount, Analytics.PhotoSource photoSource,
                                      boolean isJustReOpened, GallerySourceButton gallerySourceButton) {
        long msec = new Date().getTime() - date.getTime();
        long minutes = msec / (60 * 1000);
        long hours = msec / (60 * 60 * 1000);
        String sourceScreen = isJustReOpened ? "Just Reopened" : "General";
        String sourceButton = "";
        // Constants not listed below leave sourceButton as "", so the key is still sent, with an
        // empty value.
        switch (gallerySourceButton)
        {
            case NEW:
                sourceButton = "New";
                break;
            case PHOTOS:
                sourceButton = "Photos";
                break;
            case ALBUMS:
                sourceButton = "Albums";
                break;
            case EDITOR:
                sourceButton = "Editor";
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Time_From_Book_Creation", String.valueOf(hours));
        bundle.putString("Hours_from_Book_Creation", String.valueOf(hours));
        bundle.putString("Minutes_from_Book_Creation", String.valueOf(minutes));
        bundle.putString("Photos_Count", String.valueOf(photosCount));
        bundle.putString("Photo_Source", photoSourceName(photoSource));
        bundle.putString("Source_Screen", sourceScreen);
        bundle.putString("Source_Button", sourceButton);
        logEvent("Book_Photos_Selected", bundle);
    }

    public void logTileEditSave() {
        logEvent("Tile_Edit_Save", null);
    }

    /**
     * Only the hour count is sent, truncated by hoursSince. A null date throws.
     */
    public void logBookPhotosSelectionDecline(String eventToken, Date date) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Hours_from_Book_Creation", String.valueOf(hoursSince(date)));
        logEvent("Book_Photos_Selection_Decline", bundle);
    }

    public void logTileGallerySourceSelected(Analytics.PhotoSource photoSource) {
        Bundle bundle = new Bundle();
        bundle.putString("Photo_Source", photoSourceName(photoSource));
        logEvent("Tile_Gallery_Source_Selected", bundle);
    }

    public void logBookPhotosUploaded(String eventToken, int uploadedCount, int failureCount) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Uploaded_Count", String.valueOf(uploadedCount));
        bundle.putString("Failed_Count", String.valueOf(failureCount));
        logEvent("Book_Photos_Uploaded", bundle);
    }

    public void logTilePhotosSelected(Analytics.PhotoSource photoSource, int photosCount) {
        Bundle bundle = new Bundle();
        bundle.putString("Photo_Source", photoSourceName(photoSource));
        bundle.putString("Photos_Count", String.valueOf(photosCount));
        logEvent("Tile_Photos_Selected", bundle);
    }

    /**
     * Error_Code always carries the raw number. Error_Type gets a label only when the code equals
     * one of the two compared status constants and is "" otherwise. creationDate must be non-null
     * for hoursSince.
     */
    public void logBookProcessed(String eventToken, Date creationDate, boolean wasRendered, int errorCode, String theme, String layout, String event_type) {
        String errorType = "";
        if (errorCode == UploadStatusResponse.UploadStatus.STATUS_PENDING) {
            errorType = "Unknown";
        }
        else if (errorCode == UploadStatusResponse.UploadStatus.STATUS_ACTIVE) {
            errorType = "Not_enough_photos";
        }

        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Event_Type", event_type);
        bundle.putString("Was_Rendered", yesNo(wasRendered));
        bundle.putString("Hours_from_Book_Creation", String.valueOf(hoursSince(creationDate)));
        bundle.putString("Error_Code", String.valueOf(errorCode));
        bundle.putString("Error_Type", errorType);
        bundle.putString("Theme_Name", theme);
        bundle.putString("Layout_Name", layout);
        logEvent("Book_Processed", bundle);
    }

    /**
     * Makes one pass over the albums, collecting counts and the most recent album of each kind,
     * and then writes them all as user properties instead of logging an event. An empty list sets
     * every count to "0", every image figure to "0" and every name, date and token to "".
     */
    public void logAlbumSummary(ArrayList<Album> albums) {
        Album lastPurchasedAlbum = null;
        Album lastInBasketAlbum = null;
        int openBooksCount = 0;
        int invitesCount = 0;
        int imagesCount = 0;
        int purchasedCount = 0;
        int closedCount = 0;
        Album lastCreatedAlbum = null;
        Album lastClosedAlbum = null;
        Album lastOpenAlbum = null;
        int sharedCount = 0;
        int joinedCount = 0;
        int rangeImages0_24 = 0;
        int rangeImages25_250 = 0;
        int rangeImages251_864 = 0;
        int inBasketCount = 0;

        for (Album album : albums) {
            // Open and closed are exclusive branches, so an album reporting both is counted only
            // as open.
            if (album.isOpen()) {
                openBooksCount++;

                int imagesCount0 = album.getImageCount();
                // Image buckets apply only to open albums. A count of 24 lands in the first bucket
                // and 25 in the second, while a negative count or one above 864 is counted in none
                // of them.
                if (imagesCount0 >= 0 && imagesCount0 <= 24) {
                    rangeImages0_24++;
                }
                else if (25 <= imagesCount0 && imagesCount0 <= 250) {
                    rangeImages25_250++;
                }
                else if (251 <= imagesCount0 && imagesCount0 <= 864) {
                    rangeImages251_864++;
                }

            } else if (album.isClosed()) {
                // Comparisons use a strict after(), so an album whose date equals the current
                // latest one does not replace it and the earlier one in the list wins. Each closed
                // album after the first must have a non-null close date, or the comparison throws.
                // The same holds for the purchased, basket and creation dates below.
                if (lastClosedAlbum == null || album.getCloseDate().after(lastClosedAlbum.getCloseDate())) {
                    lastClosedAlbum = album;
                }
                closedCount++;
            }

            // Only public albums are split by ownership: owned ones count as shared and the rest
            // as joined. Private albums count toward neither.
            if (album.isPublic()) {
                if (album.isAlbumOwner()) {
                    sharedCount++;
                } else {
                    joinedCount++;
                }
            }

            // These totals cover every album in the list, whatever its open, closed, purchased or
            // basket state.
            imagesCount += album.getImageCount();
            invitesCount += album.getShareUserCount();

            if (album.isPurchased()) {
                purchasedCount++;
                if (lastPurchasedAlbum == null || album.getPurchasedDate().after(lastPurchasedAlbum.getPurchasedDate())) {
                    lastPurchasedAlbum = album;
                }
            }

            if (album.isInBasket()) {
                inBasketCount++;
                if (lastInBasketAlbum == null || album.getBasketDate().after(lastInBasketAlbum.getBasketDate())) {
                    lastInBasketAlbum = album;
                }
            }

            // The creation date is compared for every album, so any album after the first with a
            // null creation date throws.
            if (lastCreatedAlbum == null || album.getCreationDate().after(lastCreatedAlbum.getCreationDate())) {
                lastCreatedAlbum = album;
            }

            // Only open albums owned by the user qualify. The count must be at least getImageMin
            // and, because one is subtracted first, at most one above getImageMax: with a minimum
            // of 24 and a maximum of 250, counts from 24 to 251 qualify.
            if (album.isOpen() && album.isAlbumOwner()) {
                int totalImages = album.getImageCount();
                if (totalImages >= album.getImageMin() && totalImages - 1 <= album.getImageMax()) {
                    if (lastOpenAlbum == null || album.getCreationDate().after(lastOpenAlbum.getCreationDate())) {
                        lastOpenAlbum = album;
                    }
                }
            }
        }

        // Each missing album kind becomes "" for text values and 0 for image counts, so every
        // property below is written on each call.
        String lastPurchasedBookName = lastPurchasedAlbum != null ? lastPurchasedAlbum.getName() : "";
        String lastPurchasedBookDate = lastPurchasedAlbum != null ? formatDate(lastPurchasedAlbum.getPurchasedDate()) : "";
        String lastInBasketBookName = lastInBasketAlbum != null ? lastInBasketAlbum.getName() : "";
        String lastInBasketBookDate = lastInBasketAlbum != null ? formatDate(lastInBasketAlbum.getBasketDate()) : "";
        String lastInBasketBookToken = lastInBasketAlbum != null ? lastInBasketAlbum.getEventToken() : "";

        String lastCreatedBookName = lastCreatedAlbum != null ? lastCreatedAlbum.getName() : "";
        String lastCreatedBookDate = lastCreatedAlbum != null ? formatDate(lastCreatedAlbum.getCreationDate()) : "";
        int lastCreatedBookImages = lastCreatedAlbum != null ? lastCreatedAlbum.getImageCount() : 0;
        String lastCreatedOwner = lastCreatedAlbum != null ? yesNo(lastCreatedAlbum.isAlbumOwner()) : "";

        String lastClosedBookDate = lastClosedAlbum != null ? formatDate(lastClosedAlbum.getCloseDate()) : "";
        int lastClosedBookImages = lastClosedAlbum != null ? lastClosedAlbum.getImageCount() : 0;
        String lastClosedBookTheme = lastClosedAlbum != null ? lastClosedAlbum.getThemeId() : "";
        String lastClosedBookToken = lastClosedAlbum != null ? lastClosedAlbum.getEventToken() : "";
        String lastCreatedOpenToken = lastOpenAlbum != null ? lastOpenAlbum.getEventToken() : "";

        // The property names written here are the same ones that logout clears, so the two lists
        // must change together.
        setUserProperty("Total_Open_Books", String.valueOf(openBooksCount));
        setUserProperty("Total_Closed_Books", String.valueOf(closedCount));
        setUserProperty("Total_Shared_Books", String.valueOf(sharedCount));
        setUserProperty("Total_Joined_Books", String.valueOf(joinedCount));
        setUserProperty("Total_Images", String.valueOf(imagesCount));
        setUserProperty("Total_Invites", String.valueOf(invitesCount));
        setUserProperty("Total_Purchased_Books", String.valueOf(purchasedCount));
        setUserProperty("Last_Purchased_Book_Name", lastPurchasedBookName);
        setUserProperty("Last_Purchased_Book_Date", lastPurchasedBookDate);
        setUserProperty("Last_InBasket_Book_Name", lastInBasketBookName);
        setUserProperty("Total_InBasket_Books", String.valueOf(inBasketCount));
        setUserProperty("Last_InBasket_Book_Date", lastInBasketBookDate);
        setUserProperty("Last_InBasket_Book_Token", lastInBasketBookToken);
        setUserProperty("Last_Created_Book_Name", lastCreatedBookName);
        setUserProperty("Last_Created_Book_Date", lastCreatedBookDate);
        setUserProperty("Last_Created_Book_Images", String.valueOf(lastCreatedBookImages));
        setUserProperty("Last_Created_Book_Owner", lastCreatedOwner);
        setUserProperty("Last_Created_OpenBook", lastCreatedOpenToken);
        setUserProperty("Last_Closed_Book_Date", lastClosedBookDate);
        setUserProperty("Last_Closed_Book_Images", String.valueOf(lastClosedBookImages));
        setUserProperty("Last_Closed_Book_Theme", lastClosedBookTheme);
        setUserProperty("Last_Closed_Book_Token", lastClosedBookToken);
        setUserProperty("Open_Books_0_24_Imgs", String.valueOf(rangeImages0_24));
        setUserProperty("Open_Books_25_250_Imgs", String.valueOf(rangeImages25_250));
        setUserProperty("Open_Books_251_864_Imgs", String.valueOf(rangeImages251_864));
    }

    public void logBookReopen(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Reopen", bundle);
    }

    /**
     * A null date leaves any earlier Account_Created value in place, because that property is
     * skipped rather than cleared.
     */
    public void setUserDetails(String email, String firstName, String lastName, Date date) {
        setUserProperty("email", email);
        setUserProperty("first_name", firstName);
        setUserProperty("last_name", lastName);
        if (date != null) {
            setUserProperty("Account_Created", formatDate(date));
        }
    }

    public void logBookCheckoutIntent(String eventToken, String event_type, boolean hasEpilogue, boolean epilogueHasQrCode,
                                      boolean hasPrologue, boolean prologueHasQrCode) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Event_Type", event_type);
        bundle.putString("Has_Epilogue", yesNo(hasEpilogue));
        bundle.putString("Has_Epilogue_QR_Code", yesNo(epilogueHasQrCode));
        bundle.putString("Has_Prologue", yesNo(hasPrologue));
        bundle.putString("Has_Prologue_QR_Code", yesNo(prologueHasQrCode));
        logEvent("Book_Checkout_Intent", bundle);
    }

    /**
     * The user id is set before the login event is logged, so it is already in place when the
     * event is sent.
     */
    public void logLogin(String objectId, String firstName, String lastName, boolean newsletter, String method) {
        setUserId(objectId);
        Bundle bundle = new Bundle();
        bundle.putString("first_name", firstName);
        bundle.putString("last_name", lastName);
        bundle.putString("Newsletter", yesNo(newsletter));
        bundle.putString("method", method);
        logEvent("login", bundle);
    }

    public void logBookCropSave(String eventToken, boolean rotated, boolean flipped, boolean textChanged) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        bundle.putString("Rotated", yesNo(rotated));
        bundle.putString("Flipped", yesNo(flipped));
        bundle.putString("Text_Changed", yesNo(textChanged));
        logEvent("Book_Crop_Save", bundle);
    }

    public void logCalendarCropSave(boolean rotated, boolean flipped, boolean textChanged) {
        Bundle bundle = new Bundle();
        bundle.putString("Rotated", yesNo(rotated));
        bundle.putString("Flipped", yesNo(flipped));
        bundle.putString("Text_Changed", yesNo(textChanged));
        logEvent("Calendar_Crop_Save", bundle);
    }

    public void logCalendarCropDelete() {
        logEvent("Calendar_Crop_Delete", null);
    }

    public void logBookCropDelete(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Crop_Delete", bundle);
    }

    /**
     * Clears the user id and, by passing null, removes the properties written by setUserDetails
     * and logAlbumSummary. The "Logout" event is logged only after all of this clearing.
     */
    public void logout() {
        setUserId(null);

        setUserProperty("email", null);
        setUserProperty("first_name", null);
        setUserProperty("last_name", null);
        setUserProperty("Account_Created", null);
        setUserProperty("Total_Open_Books", null);
        setUserProperty("Total_Closed_Books", null);
        setUserProperty("Total_Shared_Books", null);
        setUserProperty("Total_Joined_Books", null);
        setUserProperty("Total_Images", null);
        setUserProperty("Total_Invites", null);
        setUserProperty("Total_Purchased_Books", null);
        setUserProperty("Last_Purchased_Book_Name", null);
        setUserProperty("Last_Purchased_Book_Date", null);
        setUserProperty("Last_InBasket_Book_Name", null);
        setUserProperty("Total_InBasket_Books", null);
        setUserProperty("Last_InBasket_Book_Date", null);
        setUserProperty("Last_InBasket_Book_Token", null);
        setUserProperty("Last_Created_Book_Name", null);
        setUserProperty("Last_Created_Book_Date", null);
        setUserProperty("Last_Created_Book_Images", null);
        setUserProperty("Last_Created_Book_Owner", null);
        setUserProperty("Last_Created_OpenBook", null);
        setUserProperty("Last_Closed_Book_Date", null);
        setUserProperty("Last_Closed_Book_Images", null);
        setUserProperty("Last_Closed_Book_Theme", null);
        setUserProperty("Last_Closed_Book_Token", null);
        setUserProperty("Open_Books_0_24_Imgs", null);
        setUserProperty("Open_Books_25_250_Imgs", null);
        setUserProperty("Open_Books_251_864_Imgs", null);

        logEvent("Logout", null);
    }

    public void logBookCropFlip(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Crop_Flip", bundle);
    }

    /**
     * The phone and birth-date strings are sent as given, with no formatting, unlike the Date
     * values that other methods pass through formatDate.
     */
    public void logSignUp(String objectId, String firstName, String lastName, String phoneNumber, String birthdate, boolean newsletter, String method) {
        setUserId(objectId);
        Bundle bundle = new Bundle();
        bundle.putString("first_name", firstName);
        bundle.putString("last_name", lastName);
        bundle.putString("Mobile", phoneNumber);
        bundle.putString("BirthDate", birthdate);
        bundle.putString("Newsletter", yesNo(newsletter));
        bundle.putString("method", method);
        logEvent("sign_up", bundle);
    }

    public void logBookCropRotate(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Crop_Rotate", bundle);
    }

    /**
     * The activity stays stored until it is replaced, and setCurrentScreen always reports screens
     * against the activity set here most recently.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void logBookCropText(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Crop_Text", bundle);
    }

    /**
     * Does exactly what setUserId does, including doing nothing while analytics is disabled.
     */
    public void updateUserId(String objectId) {
        setUserId(objectId);
    }

    public void logBookAddToBasket(String eventToken) {
        Bundle bundle = new Bundle();
        bundle.putString("Event_Token", eventToken);
        logEvent("Book_Add_To_Basket", bundle);
    }

    public void logPresentClick() {
        logEvent("Present_Click", null);
    }
}
