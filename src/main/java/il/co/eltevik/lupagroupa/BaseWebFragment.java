/*
 * Hosts a full-size WebView inside a subclass's layout container and loads the URL the subclass
 * supplies. onViewCreated shows a loader, builds a fresh WebView through initWebView and loads
 * getUrl(). BaseWebViewClient then calls onPageLoadStarted when a page starts and hides the loader
 * and calls onPageLoaded when it finishes; it sends load, HTTP and SSL errors to the crash
 * reporter. The WebView follows the fragment's pause, resume and view destruction. Links in the
 * app's own scheme go to handleCustomUri only while handleLupaDeepLink is set.
 */
package il.co.eltevik.lupagroupa;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public abstract class BaseWebFragment extends BaseFragment {

    private static final String TAG = "BaseWebFragment";
    public WebView webView;
    /**
     * Set through setHandleLupaDeepLink. It is read when deciding whether to intercept a link and
     * again inside handleCustomUri.
     */
    public boolean handleLupaDeepLink;
    public static List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "bmp", "gif", "png", "ico", "dng", "avif");

    /**
     * Forwards page start and finish to the fragment hooks, records load errors and routes
     * "photobook-example" links (the app's own, as LupaDeepLink takes them) to the fragment.
     */
    public class BaseWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Loggy.verbose(TAG, "Finished loading - " + url);
            // Runs for every finished page, so onPageLoaded can fire many times for one fragment.
            hideLoader2();
            onPageLoaded();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Loggy.verbose(TAG, "started loading - " + url);
            onPageLoadStarted(url);
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);

            Loggy.info(TAG, "onReceivedError: " + error);
            // Main-frame errors are already reported by the deprecated overload called from super.
            if (!request.isForMainFrame()) {
                final Exception exception = new Exception("Web load error - " +
                        "WebResourceResponse - " + error.toString());
                reportError(exception);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Loggy.info(TAG, "onReceivedError deprecated: " + errorCode);
            final Exception exception = new Exception("Web load error - " +
                    "error code - " + errorCode + " - " + description);
            reportError(exception);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse err) {
            super.onReceivedHttpError(view, request, err);

            Loggy.info(TAG,
                    "onReceivedHttpError:" +
                    "\n err: " + err + "" +
                    "\n url: " + request.getUrl() +
                    (err != null ? "\n code:" + err.getStatusCode() : ""));

            // Every HTTP error response is reported, whether for the main frame or a subresource.
            // If err is null, the message simply reads "null".
            final Exception exception = new Exception("Web load error - " +
                    "WebResourceResponse - " + err);
            reportError(exception);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // The base WebViewClient cancels the load here, so a page with a certificate error
            // stops loading once it is reported.
            super.onReceivedSslError(view, handler, error);

            Loggy.info(TAG, "onReceivedSslError: " + error);
            final Exception exception = new Exception("Web load error - " +
                    "SslError - " + error.toString());
            reportError(exception);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false for any other scheme, or while deep links are off, lets the WebView
            // load the URL itself. For the app's scheme, the result of handleCustomUri tells the
            // WebView whether the link was handled.
            if (TextUtils.equals(request.getUrl().getScheme(), "photobook-example")) {
                Loggy.debug(TAG, "shouldOverrideUrlLoading: lupa deep link - " +
                        (isHandleLupaDeepLink(BaseWebFragment.this) ? "will handle" : "will not handle") +
                        " url: " + request.getUrl() + " meth: " +
                        request.getMethod());
                if (!isHandleLupaDeepLink(BaseWebFragment.this)) {
                    return false;
                }
                return BaseWebFragment.this.handleCustomUri(request.getUrl());
            }
            return false;
        }

        /**
         * Errors are dropped, not queued, while getMainActivity() returns null.
         */
        public final void reportError(Exception e) {
            if (getMainActivity() != null) {
                getApp().getCrashReporter().recordException(e);
            }
        }
    }

    public static boolean isHandleLupaDeepLink(BaseWebFragment fragment) {
        return fragment.handleLupaDeepLink;
    }

    /**
     * Stops any load and destroys the view before clearing the field, so a later call here finds
     * null and does nothing.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Needs the fragment's view, so it can only run once onCreateView has returned. Any earlier
     * children of the container are removed first.
     */
    public final void attachWebView() {
        FrameLayout container = getView().findViewById(getContainerId());
        container.removeAllViews();
        container.addView(webView);
    }

    public final void initWebView() {
        // Destroys any earlier WebView, so calling this again replaces the view instead of leaving
        // an old one loaded.
        destroyWebView();
        // CookieManager is a process-wide singleton, so this setting applies to every WebView in
        // the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(acceptCookies());
        webView = new WebView(getActivity());
        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lParams);
        attachWebView();
        webView.setWebViewClient(new BaseWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Passing true drops the disk cache as well as memory, and that cache is shared by all of
        // the app's WebViews.
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextZoom(100);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // On press and release the view takes focus if it lacks it. Returning false leaves the
        // touch to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:

                        if (!v.hasFocus()) {
                            v.requestFocusFromTouch();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, getLayoutResId(), container, savedInstanceState);
    }

    public abstract int getLayoutResId();

    @Override
    public void onDestroyView() {
        destroyWebView();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Pauses the WebView before the fragment's own pause. onResume uses the reverse order,
        // resuming it only after super.
        getWebView().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getWebView().onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader shown here is hidden by onPageFinished in BaseWebViewClient.
        showLoader2();
        initWebView();
        String url = getUrl();
        Loggy.debug(TAG, "loadUrl " + url);
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }

    public abstract String getUrl();

    public abstract int getContainerId();

    public boolean canGoBack() {
        // False while no WebView exists, that is, before onViewCreated or after the view is
        // destroyed.
        return webView != null && webView.canGoBack();
    }

    @SuppressWarnings("SameReturnValue")
    public boolean acceptCookies() {
        // Read once per initWebView. A subclass returning false turns cookies off through the
        // shared CookieManager.
        return true;
    }

    public void onPageLoaded() {
    }

    public void onPageLoadStarted(String url) {
    }

    public boolean handleCustomUri(Uri url) {
        // Checks the flag and scheme itself, so a direct call returns false for other schemes or
        // while the flag is off. A match returns whatever the main activity's deep-link handler
        // returns.
        if (handleLupaDeepLink && TextUtils.equals(url.getScheme(), "photobook-example")) {
            Loggy.debug(TAG, "handleCustomUri: lupa deep link - default handling url: " + url);
            return getMainActivity().getDeepLink().onNewUri(url);
        }
        return false;
    }

    public void setHandleLupaDeepLink(boolean v) {
        Loggy.debug(TAG, "setHandleLupaDeepLink: v: " + v);
        handleLupaDeepLink = v;
    }
}
