/*
 * Hosts the postcard campaign checkout page in a WebView and reacts to its script through
 * PostcardCampaignJsInterface, which is registered as LupaNative when the view is created and
 * detached when it is destroyed. The page URL is built from the stored auth token plus the event
 * token and image id that initArguments puts in the arguments bundle, so initArguments must run
 * before the URL is needed. Callbacks from the page drive the toolbar title, analytics screens and
 * back navigation, and a close request is held until the fragment is resumed.
 */
package postcard;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import il.co.eltevik.lupagroupa.BaseWebFragment;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.ScreenManager;
import il.co.eltevik.lupagroupa.StyleIds;

import app.settings.AppSettings;

public class CheckoutFragment extends BaseWebFragment implements PostcardCampaignJsInterface.PostcardCampaignListener {

    public PostcardCampaignJsInterface jsInterface;

    public Runnable pendingRunnable;
    /**
     * Last title sent by the page, kept so onViewReady can reapply it.
     */
    public String title = "";

    @Override
    public String getUrl() {
        AppSettings appSettings = getApp().getSettings();
        Bundle args = getArguments();
        String authToken = appSettings.getToken();
        String eventToken = args.getString("EVENT_TOKEN");
        String imageId = args.getString("IMAGE_ID");
        return getApp().getProtocol().getPostcardCampaignUrl(authToken, eventToken, imageId);
    }

    @Override
    public int getContainerId() {
        return LupaGroupResourceIds.postcard_campaign_container;
    }

    @Override
    public int getLayoutResId() {
        return StyleIds.postcard_campaign_checkout;
    }

    public void initArguments(String token, String imageId) {
        Bundle args = new Bundle();
        args.putString("EVENT_TOKEN", token);
        args.putString("IMAGE_ID", imageId);
        setArguments(args);
    }

    @Override
    public void onExit() {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                ScreenManager manager = getScreenManager();
                manager.closePostcardCampaign();
            }
        });
    }

    @Override
    public void onTitleChanged(String title) {
        setToolbarTitle(title);
        this.title = title;
    }

    @Override
    public void onPageChange(String page) {
        // Each page change reapplies the stored title, then maps the four known page names to an
        // analytics screen; any other name is only logged.
        onViewReady();
        if (page.equals("postcard")) {
            getApp().getAnalytics().trackScreen("Postcard Campaign Theme");
        } else if (page.equals("postcardaddress")) {
            getApp().getAnalytics().trackScreen("Postcard Campaign Address");
        } else if (page.equals("postcardpreview")) {
            getApp().getAnalytics().trackScreen("Postcard Campaign Preview");
        } else if (page.equals("postcardsend")) {
            getApp().getAnalytics().trackScreen("Postcard Campaign Send");
        } else {
            Loggy.error("CheckoutFragment", "unknown page " + page);
        }
    }

    @Override
    public void showLoader2() {
        super.showLoader2();
    }

    @Override
    public void hideLoader2() {
        super.hideLoader2();
    }

    @Override
    public void onWebDialogChanged(boolean opened) {

    }

    @Override
    public boolean onBackPressed2() {
        // Back presses are handed to the page's own showPrevScreen script and reported as handled
        // unconditionally.
        getWebView().loadUrl("javascript:showPrevScreen()");
        return true;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(title);
    }

    @Override
    public void onDestroyView() {
        // Queued bridge callbacks are dropped and the listener is detached first, so nothing
        // posted by the page reaches this fragment after its view is gone.
        jsInterface.cancelPendingCallbacks();
        jsInterface.setListener(null);
        jsInterface = null;
        super.onDestroyView();
    }

    private void runWhenResumed(Runnable runnable) {
        if (isResumed()) {
            runnable.run();
        } else {
            Loggy.verbose("CheckoutFragment", "runWhenResumed postpone till resumed");
            // Only one deferred action is held; a later call made while the fragment is not
            // resumed replaces it.
            pendingRunnable = runnable;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Runnable runnable = pendingRunnable;
        if (runnable != null) {
            runnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        jsInterface = new PostcardCampaignJsInterface();
        jsInterface.setListener(this);
        WebView webView = this.getWebView();
        webView.addJavascriptInterface(jsInterface, "LupaNative");
    }

}
