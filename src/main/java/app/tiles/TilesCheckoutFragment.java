/*
 * Hosts the web checkout for tiles. It supplies the checkout URL to the base web fragment and
 * registers a TilesCheckoutJsInterface on the WebView that forwards page events back here as
 * CheckoutListener calls. Page changes drive the toolbar title, the back behaviour and analytics.
 * The checkout-start event is reported at most once, and that fact is kept across saved state.
 * Back presses go to the page's showPrevScreen script except on the basket page or before any page
 * is known. An exit request from the page waits in pendingAction until the fragment is resumed.
 */
package app.tiles;

import android.os.Bundle;
import android.view.View;

import app.checkout.AddressDetails;
import app.checkout.ShipmentDetails;

import il.co.eltevik.lupagroupa.BaseWebFragment;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.checkout.LupaPurchase;

import java.util.Currency;

public class TilesCheckoutFragment extends BaseWebFragment implements TilesCheckoutJsInterface.CheckoutListener {

    /**
     * Name from the last pageChange call; empty until the page sends one, which keeps canGoBack
     * false.
     */
    public String currentPage = "";
    public String pageTitle = "";
    public TilesCheckoutJsInterface jsInterface;
    /**
     * True once the checkout-start event has been sent; saved and restored so a recreated fragment
     * does not send it again.
     */
    public boolean startReported;
    /**
     * Holds one action that runWhenResumed could not run; a later deferral replaces it, and
     * onResume runs and clears it.
     */
    public Runnable pendingAction;

    private void runWhenResumed(Runnable action) {
        if (isResumed()) {
            action.run();
        } else {
            Loggy.verbose("TilesCheckout", "runWhenResumed postpone till resumed");
            pendingAction = action;
        }
    }

    @Override
    public boolean canGoBack() {
        // False on the basket page and before any page name arrives, so back then falls to the
        // default handling in onBackPressed2.
        return currentPage.length() != 0 && !currentPage.equals(TilesCheckoutJsInterface.PAGE_BASKET);
    }

    @Override
    public int getLayoutResId() {
        return LayoutIds.fragmentTilesCheckout;
    }

    @Override
    public String getUrl() {
        return getApp().getProtocol().getCheckoutUrl();
    }

    @Override
    public int getContainerId() {
        return ViewIds.tilesCheckoutContainer;
    }

    @Override
    public void onExit() {
        // finishCheckout waits for the resumed state, since the page's exit call can arrive while
        // the fragment is not resumed.
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                getScreenManager().finishCheckout();
            }
        });
    }

    @Override
    public void setPageTitle(String title) {
        setToolbarTitle(title);
        pageTitle =  title;
    }

    @Override
    public void onPageChange(String pageName) {
        currentPage = pageName;
        // onViewReady reapplies pageTitle to the toolbar on each page change.
        onViewReady();
        LupaApplication app = getApp();
        if (currentPage.equals(TilesCheckoutJsInterface.PAGE_BASKET)) {
            // The start event fires only on the first basket visit; later basket visits only log a
            // screen view.
            if (!startReported) {
                startReported = true;
                app.getAnalytics().trackCheckoutStartedTiles();
            }
            app.getAnalytics().trackScreen("Tiles Checkout Basket");
        } else if (currentPage.equals(TilesCheckoutJsInterface.PAGE_SHIPMENT)) {
            app.getAnalytics().trackScreen("Tiles Checkout Shipment");
        } else if (currentPage.equals(TilesCheckoutJsInterface.PAGE_DELIVERY)) {
            app.getAnalytics().trackScreen("Tiles Checkout Delivery");
        } else if (currentPage.equals(TilesCheckoutJsInterface.PAGE_ADD_COUPON)) {
            app.getAnalytics().trackScreen("Tiles Checkout Coupon");
        } else if (currentPage.equals(TilesCheckoutJsInterface.PAGE_PAYMENT)) {
            app.getAnalytics().trackScreen("Tiles Checkout Payment");
        } else if (currentPage.equals(TilesCheckoutJsInterface.PAGE_THANKS)) {
            app.getAnalytics().trackScreen("Tiles Checkout Thanks");
        } else {
            Loggy.error("TilesCheckout", "unknown page " + pageName);
        }
    }

    @Override
    public void showLoader() {
        super.showLoader2();
    }

    @Override
    public void hideLoader() {
        super.hideLoader2();
    }

    @Override
    public boolean onBackPressed2() {
        if (!canGoBack()) {
            return super.onBackPressed2();
        }
        // The page steps back through its own showPrevScreen function; returning true consumes the
        // press.
        getWebView().loadUrl("javascript:showPrevScreen()");
        return true;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(pageTitle);
    }

    @Override
    public void onShipmentDetails(ShipmentDetails details) {
        LupaApplication app = getApp();
        app.getAnalytics().trackShipmentDetailsTiles(details.getShipmentType());
    }

    @Override
    public void onRemoveItem(String tileId, String tileToken, String tileName) {
        LupaApplication app = getApp();
        app.getAnalytics().trackCheckoutDelete(tileId, tileToken, tileName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            startReported = savedInstanceState.getBoolean("CHECKOUT_START_REPORTED", false);
        }
    }

    @Override
    public void onDestroyView() {
        // Queued callbacks are removed and the listener detached before the reference is dropped,
        // so no pending JavaScript event reaches this fragment after its view is gone.
        jsInterface.clear();
        jsInterface.setListener(null);
        jsInterface = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("CHECKOUT_START_REPORTED", startReported);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        jsInterface = new TilesCheckoutJsInterface();
        jsInterface.setListener(this);
        // Page scripts reach the interface under the JSI_OBJECT name; each view creation makes a
        // new one, which onDestroyView tears down.
        getWebView().addJavascriptInterface(jsInterface, TilesCheckoutJsInterface.JSI_OBJECT);
    }

    @Override
    public void onBasketDetails(LupaPurchase purchase) {
        LupaApplication app = getApp();
        app.getAnalytics().trackCheckoutDetailsTiles(purchase);
    }

    @Override
    public void onAddressDetails(AddressDetails details) {
        LupaApplication app = getApp();
        app.getAnalytics().trackCheckoutAddressDetailsTiles(details);
    }

    @Override
    public void onPurchase(LupaPurchase purchase) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a code that is not a valid
            // ISO 4217 currency, so such purchases skip analytics and only log a warning.
            Currency.getInstance(purchase.getCurrency());
            LupaApplication app = getApp();
            app.getAnalytics().trackPurchase(purchase);
        } catch (IllegalArgumentException e) {
            Loggy.warn("TilesCheckout", "ignoring analytics for not valid currency: " + purchase.getCurrency());
        }
    }
}
