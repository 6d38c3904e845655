/*
 * Full-screen dialog, themed with ThemeOverlay over a dialog background colour, that shows a web
 * page in a WebView. Two views in its layout both dismiss it. The address comes from the
 * inAppInfoUri setting, and the application context must be a LupaApplication.
 */
package il.co.eltevik.lupagroupa;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public class InAppInfoDialog extends Dialog {
    public InAppInfoDialog(@NonNull Context context) {
        super(context, android.R.style.ThemeOverlay);

        Window window = getWindow();
        // The window background is replaced here, before onCreate sets the content.
        window.setBackgroundDrawableResource(ColorResIds.dialogBackground);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View content = inflater.inflate(StyleIds.dialogInAppInfo, null, false);

        setContentView(content);

        // Close buttons
        content.findViewById(IdRes.inAppInfoClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        content.findViewById(IdRes.inAppInfoDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Webview
        WebView webView = content.findViewById(IdRes.inAppInfoWebView);

        final WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled so the page's scripts can run and keep local
        // storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself load every link, keeping navigation
                // inside the dialog instead of handing it to another app.
                return false;
            }
        });

        // The page (the in_app_info_uri setting) is loaded again every time the dialog runs onCreate.
        webView.loadUrl(((LupaApplication) getContext().getApplicationContext()).getSettings().inAppInfoUri.getValue());
    }
}
