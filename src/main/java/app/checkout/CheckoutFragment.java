/*
 * Runs checkout as a web page inside a WebView and registers a JavaScript bridge under the name
 * "LupaNative" so the page can call back into native code. Those callbacks do one of three things:
 * record analytics, update the page and title state, or ask the screen manager to navigate.
 * Navigation callbacks go through runWhenResumed, so they wait until the fragment is resumed, and
 * onResume reloads the page before replaying a postponed action. Three flags (ordered,
 * checkoutStartReported and snapshotsCompleted) are kept through the saved-state bundle.
 * snapshotsCompleted both blocks repeated snapshot uploads and is passed into the URL built for
 * the page.
 */
package app.checkout;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.ScreenManager;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessParams;
import il.co.eltevik.lupagroupa.BaseWebFragment;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StyleIds;

import java.util.Currency;

public class CheckoutFragment extends BaseWebFragment implements CheckoutJsInterface.CheckoutListener, ScreenManager.ScreenFlagsProvider {

    private static final String TAG = "CheckoutFragment";
    /**
     * Argument key under which setEventToken stores the token it receives.
     */
    private static final String EVENT_TOKEN = "EVENT_TOKEN";
    private static final String SAVE_ORDERED = "SAVE_ORDERED";
    private static final String CHECKOUT_START_REPORTED = "CHECKOUT_START_REPORTED";
    private static final String SAVE_SNAPSHOTS_COMPLETED = "SAVE_SNAPSHOTS_COMPLETED";
    public CheckoutJsInterface bridge;
    /**
     * Becomes true once onPurchase runs and is handed to exitCheckout when the page asks to exit.
     */
    public boolean ordered;
    /**
     * Stays empty until the first onPageChange, and canGoBack reports false while it is empty.
     */
    public String currentPage = "";
    /**
     * Holds the last title the page set, so onViewReady can apply it again.
     */
    public String lastPage = "";
    /**
     * Makes sure trackCheckoutStarted fires at most once, even when the basket page is shown again
     * or the fragment is recreated.
     */
    public boolean checkoutStartReported;
    public boolean snapshotsCompleted;
    /**
     * Holds a single slot, so a second postponed action replaces the first before it has run.
     */
    public Runnable pendingAction;


    @Override
    public int getContainerId() {
        return LupaGroupResourceIds.webContainer;
    }

    @Override
    public int getLayoutResId() {
        return StyleIds.checkout;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation there is no bundle, so all three flags keep their default value of
        // false.
        if (savedInstanceState != null) {
            ordered = savedInstanceState.getBoolean(SAVE_ORDERED, false);
            checkoutStartReported = savedInstanceState.getBoolean(CHECKOUT_START_REPORTED, false);
            snapshotsCompleted = savedInstanceState.getBoolean(SAVE_SNAPSHOTS_COMPLETED, false);
        }
        // Fires on every onCreate, including recreation after a saved state, unlike the once-only
        // start event.
        getApp().getAnalytics2().trackCheckoutStartConfigurator();
    }

    @Override
    public void onDestroyView() {
        // The bridge is created in onViewCreated, so it is released here before the view goes
        // away, and the listener is detached first so the page can no longer call this fragment.
        bridge.clear();
        bridge.setListener(null);
        bridge = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls the page's own reload on every resume, before any postponed action is replayed.
        this.reloadWebView();

        if (this.pendingAction != null) {
            this.pendingAction.run();
            // Cleared after running so the postponed action fires only once.
            this.pendingAction = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_ORDERED, ordered);
        outState.putBoolean(CHECKOUT_START_REPORTED, checkoutStartReported);
        outState.putBoolean(SAVE_SNAPSHOTS_COMPLETED, snapshotsCompleted);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.bridge = new CheckoutJsInterface();
        this.bridge.setListener(this);
        this.getWebView().addJavascriptInterface(this.bridge, "LupaNative");
    }

    @Override
    public void onViewReady() {
        // Also reached from onPageChange, so each page change restores the last title the page
        // set.
        this.setToolbarTitle(this.lastPage);
    }

    @Override
    public void onShowLoader() {
        super.showLoader2();
    }

    @Override
    public void onHideLoader() {
        super.hideLoader2();
    }

    @Override
    public void onSetTitle(String title) {
        setToolbarTitle(title);
        this.lastPage = title;
    }

    @Override
    public void onOpenExternalLink(String url) {
        getScreenManager().openExternalLink(url, 0, "CheckoutFragment." + "openExternalLink");
    }

    @Override
    public void onShowFlipbook(String albumCode, boolean bookCase) {
        runWhenResumed(() -> getScreenManager().openFlipbook(albumCode, bookCase));
    }

    @Override
    public void onShowCalendar(String target) {
        runWhenResumed(() -> getScreenManager().navigateTo(target));
    }

    @Override
    public void onPurchase(LupaPurchase purchase) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
            // currency. In that case only the analytics are skipped; ordered is still set below.
            Currency.getInstance(purchase.getCurrency());
            this.getApp().getAnalytics2().trackPurchase(purchase);
        } catch (IllegalArgumentException e) {
            Loggy.warn(TAG, "ignoring analytics for not valid currency: " + purchase.getCurrency());
        }
        this.ordered = true;

    }

    @Override
    public void onPaymentFailed(String reason) {
        this.getApp().getAnalytics2().trackPaymentFailed(reason);

    }

    @Override
    public void onUploadSnapshots(String assetsDir, String orderLabel) {
        runWhenResumed(() -> {
            // The flag is checked when the action runs rather than when it is queued, so an upload
            // postponed before markSnapshotsCompleted will not start afterwards.
            if (!snapshotsCompleted) {
                SnapshotsProcessParams params = SnapshotsProcessParams.createForOrder(assetsDir, orderLabel);
                getScreenManager().processSnapshots(this, params);
            }
        });
    }

    @Override
    public void onUploadSnapshotsWithCookie(String assetsDir, String orderLabel, String cookie) {
        runWhenResumed(() -> {
            if (!snapshotsCompleted) {
                SnapshotsProcessParams params = SnapshotsProcessParams.createWithCookie(assetsDir, orderLabel, cookie);
                getScreenManager().processSnapshots(this, params);
            }
        });
    }

    @Override
    public void onExit() {
        runWhenResumed(() -> getScreenManager().exitCheckout(ordered));
    }

    /**
     * Once set, postponed and future snapshot uploads are skipped, and getUrl passes true to
     * buildUrl.
     */
    public void markSnapshotsCompleted() {
        this.snapshotsCompleted = true;
    }

    @Override
    public void onBasketDetails(LupaPurchase purchase) {
        this.getApp().getAnalytics2().trackCheckoutDetails(purchase);
    }

    @Override
    public void onAddressDetails(AddressDetails addressDetails) {
        this.getApp().getAnalytics2().trackCheckoutAddressDetails(addressDetails);
    }

    @Override
    public void onShipmentDetails(ShipmentDetails shipmentDetails) {
        this.getApp().getAnalytics2().trackShipmentDetails(shipmentDetails.getShipmentType());
    }

    @Override
    public void onAddBooks() {
        runWhenResumed(() -> getScreenManager().addBooks());
    }

    @Override
    public void onRemoveItem(String itemId, String eventItemToken, String eventType) {
        this.getApp().getAnalytics2().trackCheckoutDelete(itemId, eventItemToken, eventType);
    }

    @Override
    public void onAddBookInfo(String itemId, int bookFormat, int cover, int pageType, String theme, int
            pages, int quantity, String bookName, String eventType) {
        this.getApp().getAnalytics2().trackAddToBasket(itemId, bookFormat, cover, pageType, theme, pages, quantity, bookName, eventType);
    }

    @Override
    public void onSetWebDialog(boolean open) {

    }

    @Override
    public void onPageChange(String page) {
        this.currentPage = page;
        this.onViewReady();
        // The page names are compared exactly and case-sensitively. A name that matches none of
        // them is only logged, but the title and navigation button are still updated.
        if (this.currentPage.equals("basket")) {
            LupaApplication application = this.getApp();
            if (!checkoutStartReported) {
                checkoutStartReported = true;
                application.getAnalytics2().trackCheckoutStarted();
            }
            application.getAnalytics2().trackScreen("Checkout Basket");
        } else if (this.currentPage.equals("addcoupon")) {
            this.getApp().getAnalytics2().trackScreen("Checkout Coupon");
        } else if (this.currentPage.equals("delivery")) {
            this.getApp().getAnalytics2().trackScreen("Checkout Delivery");
        } else if (this.currentPage.equals("shipment")) {
            this.getApp().getAnalytics2().trackScreen("Checkout Shipment");
        } else if (this.currentPage.equals("payment")) {
            this.getApp().getAnalytics2().trackScreen("Checkout Payment");
        } else if (this.currentPage.equals("thanks")) {
            this.getApp().getAnalytics2().trackScreen("Checkout Thanks");
        } else {
            Loggy.error(TAG, "unknown page " + page);
        }
        // Runs after every page change, including unknown pages.
        this.updateNavigationButton(null);
    }

    @Override
    public boolean onBackPressed2() {
        if (!this.canGoBack()) {
            return super.onBackPressed2();
        }
        // While past the basket, the back press is handed to the page's showPrevScreen and counted
        // as handled, so the fragment stays open.
        this.getWebView().loadUrl("javascript:showPrevScreen()");
        return true;
    }

    @Override
    public boolean canGoBack() {
        // For example, "" gives false, "basket" gives false and "payment" gives true. On false,
        // onBackPressed2 falls back to the default back handling.
        return !this.currentPage.isEmpty() && !this.currentPage.equals("basket");
    }

    @Override
    public String getUrl() {
        String eventToken = this.getEventToken();
        String language = this.getApp().getLanguage();
        // Including snapshotsCompleted means a page loaded after the uploads have finished is
        // built with that state.
        return this.getApp().getProtocol().buildUrl(eventToken, snapshotsCompleted, language);
    }

    public final void reloadWebView() {
        this.getWebView().loadUrl("javascript:reload()");
    }

    // Runs the action now if resumed, otherwise keeps it for onResume
    public final void runWhenResumed(Runnable action) {
        if (isResumed()) {
            action.run();
        } else {
            Loggy.verbose(TAG, "runWhenResumed postpone till resumed");
            // The action is kept until the next onResume, and it is lost if a later call postpones
            // another one first.
            this.pendingAction = action;

        }
    }

    public void setEventToken(String token) {
        // A fresh bundle replaces any arguments set earlier, so the event token is the only
        // argument kept.
        Bundle arguments = new Bundle();
        arguments.putString(EVENT_TOKEN, token);
        this.setArguments(arguments);
    }

    @Override
    public int getWindowFlags() {
        boolean isV3Flow = getApp().getSettings().checkoutFlow.read() == FlowGoBasket.FlowKind.V3;
        // Flows other than V3 pan the window when the soft keyboard opens, while V3 uses the
        // interface's default flags.
        if (!isV3Flow) {
            return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        }
        return ScreenManager.ScreenFlagsProvider.super.getWindowFlags();
    }
}
