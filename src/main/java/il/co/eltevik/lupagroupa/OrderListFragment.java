/*
 * Shows the order list web page, appending the user's protocol token to the configured URL for
 * signed-in users, and lets the page's app deep links be handled.
 */
package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.text.TextUtils;

public class OrderListFragment extends BaseWebFragment {

    @Override
    public int getLayoutResId() {
        return LupaGroupaLayoutIds.fragmentOrderList;
    }

    @Override
    public String getUrl() {
        return getOrderListUrl(getApp());
    }

    public static String getOrderListUrl(LupaApplication app) {
        String url = app.getSettings().orderlistUri.getValue();
        // Signed-in users get their token appended when the URL ends with an open parameter
        if (!TextUtils.isEmpty(url) && !app.getSettings().isAnonymousUser()) {
            // Only a URL ending in "=" gets the token: "...?token=" becomes "...?token=" plus the
            // token. Any other URL is returned unchanged.
            if (url.endsWith("=")) {
                url += app.getProtocol().getToken();
            }
        }
        return url;
    }

    @Override
    public int getContainerId() {
        return LupaGroupResourceIds.orderListContainer;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.orderListTitle));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on deep-link handling before the view and its WebView are created.
        setHandleLupaDeepLink(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics2().trackScreen("Order List");
    }
}
