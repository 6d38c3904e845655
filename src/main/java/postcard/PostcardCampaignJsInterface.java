/*
 * Exposes methods that the WebView page's script can call and relays each one to a
 * PostcardCampaignListener. Every bridge method only posts a Runnable to handler, so the listener
 * runs on the thread whose Looper the handler was created on, not on the thread the WebView uses
 * for script calls. The listener is read when the Runnable runs, so clearing it with
 * setListener(null) silently drops callbacks still queued, and cancelPendingCallbacks removes them
 * outright.
 */
package postcard;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import il.co.eltevik.lupagroupa.Loggy;

public class PostcardCampaignJsInterface {

    public interface PostcardCampaignListener {
        public void onExit();

        public void onTitleChanged(String title);

        public void onPageChange(String page);

        public void showLoader2();

        public void hideLoader2();

        public void onWebDialogChanged(boolean opened);
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this object has
     * to be created on a thread that has one, such as the main thread.
     */
    public Handler handler = new Handler();
    public PostcardCampaignListener listener;

    public static PostcardCampaignListener getListener(PostcardCampaignJsInterface jsInterface) {
        return jsInterface.listener;
    }

    public void setListener(PostcardCampaignListener listener) {
        this.listener = listener;
    }

    public void cancelPendingCallbacks() {
        // A null token removes every pending Runnable posted by the bridge methods, whatever its
        // kind.
        handler.removeCallbacksAndMessages(null);
    }

    @JavascriptInterface
    public void exit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("PostcardCampaignJSI", "exit");
                if (listener != null)
                    listener.onExit();
            }
        });
    }

    @JavascriptInterface
    public void setTitle(final String title) {
        // The final parameter is captured by the Runnable, so the value the page passed is
        // delivered later unchanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("PostcardCampaignJSI", "setTitle " + title);
                if (listener != null)
                    listener.onTitleChanged(title);
            }
        });
    }

    @JavascriptInterface
    public void pageChange(final String page) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("PostcardCampaignJSI", "pageChange " + page);
                if (listener != null)
                    listener.onPageChange(page);
            }
        });
    }

    @JavascriptInterface
    public void showLoader() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("PostcardCampaignJSI", "showLoader");
                if (listener != null)
                    listener.showLoader2();
            }
        });
    }

    @JavascriptInterface
    public void hideLoader() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("PostcardCampaignJSI", "hideLoader");
                if (listener != null)
                    listener.hideLoader2();
            }
        });
    }

    @JavascriptInterface
    public void setWebDialog(final boolean opened) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Loggy.debug("PostcardCampaignJSI", "setWebDialog " + opened);
                if (listener != null)
                    listener.onWebDialogChanged(opened);
            }
        });
    }
}
