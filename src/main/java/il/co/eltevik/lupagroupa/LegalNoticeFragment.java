/*
 * Shows a legal notice with an agree checkbox and opens the gallery with the parameters stored in
 * the fragment arguments. On resume it fetches the license version from the server and stores it
 * in settings. If settings then report the license as accepted, it opens the gallery without
 * waiting for a tap. The next button instead requires the checkbox to be checked and records the
 * accepted version. hasLicenseVersionUpdated limits the fetch to one success per fragment,
 * surviving recreation through saved state, and pendingRequest lets onPause dispose an unfinished
 * fetch so that the next resume retries it.
 */
package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.settings.AppSettings;

import il.co.eltevik.lupagroupa.gallery.GalleryParameters;
import il.co.eltevik.protocol.groupa.LicenseResponse;
import il.co.eltevik.util.TextUtil;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Show legal notice that user explicitly need to accept before continue.
 */
public class LegalNoticeFragment extends BaseFragment {
    /**
     * Subscription of the running license fetch, or null; doFinally resets it when the fetch ends
     * or is disposed.
     */
    public Disposable pendingRequest;
    /**
     * Set only after a successful fetch; while it is false, each onResume starts a new fetch.
     */
    public boolean hasLicenseVersionUpdated;

    /**
     * Must be called before the gallery can open, because both opening paths read
     * ARG_GALLERY_PARAMETERS from the arguments with no null check.
     */
    public void setGalleryParameters(GalleryParameters galleryParameters) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("ARG_GALLERY_PARAMETERS", galleryParameters);
        setArguments(arguments);
    }

    @Override
    public void onNextClick() {
        if(getView() != null) {
            CheckBox agreeSwitch = getView().findViewById(LupaGroupResourceIds.f9);
            if (agreeSwitch.isChecked()) {
                AppSettings prefs = getApp().getSettings();
                // Stores the version from getLicenseVersion as the accepted one before navigating.
                prefs.licenseVersionAccepted.setValue(prefs.getLicenseVersion());

                GalleryParameters galleryParameters = (GalleryParameters) getArguments()
                        .getSerializable("ARG_GALLERY_PARAMETERS");

                getScreenManager().openGallery(this, galleryParameters);
            } else {
                // With the box unchecked, a simple dialog is shown and the screen stays where it
                // is.
                showSimpleDialog(
                        getString(StringIds2.n6),
                        getString(StringIds2.y2));
            }
        }
    }

    public final void loadLicense() {
        // Disposes any earlier fetch, so pendingRequest holds at most one subscription.
        cancelLicenseLoad();
        pendingRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
                getApp().getProtocol().requestLicense(), null, null)
                .doOnSuccess(
                        response -> {
                            LicenseResponse.Response payload = response.getPayload();
                            AppSettings featureFlags = getApp().getSettings();
                            // The fetched version is saved before the acceptance check below, so
                            // the check sees it; if the license counts as accepted, the user goes
                            // straight to the gallery.
                            featureFlags.licenseVersionServer.setValue(payload.getVersion());
                            hasLicenseVersionUpdated = true;
                            if(featureFlags.isLicenseVersionAccepted()) {
                                GalleryParameters galleryParameters = (GalleryParameters) getArguments()
                                        .getSerializable("ARG_GALLERY_PARAMETERS");

                                getScreenManager().openGallery(this, galleryParameters);
                            }
                        })
                .doFinally(
                        () -> pendingRequest = null)
                .subscribe();
    }

    public final void cancelLicenseLoad() {
        if(this.pendingRequest != null) {
            this.pendingRequest.dispose();
            this.pendingRequest = null;
        }
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.s6));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flag so that a recreated fragment does not fetch again after a success.
        if(savedInstanceState != null) {
            hasLicenseVersionUpdated = savedInstanceState.getBoolean("SAVE_HAS_LICENSE_VERSION_UPDATED", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.e, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LupaApplication app = getApp();
        // Tracks the acceptance state at destroy time, whether or not the user agreed.
        boolean licenseAccepted = app.getSettings().isLicenseVersionAccepted();
        app.getAnalytics2().trackLegalConditionsApproval(licenseAccepted);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops an unfinished fetch; the flag stays false, so onResume retries it.
        cancelLicenseLoad();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!hasLicenseVersionUpdated) {
            loadLicense();
        }
        getApp().getAnalytics2().trackScreen("Legal Notice");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SAVE_HAS_LICENSE_VERSION_UPDATED", hasLicenseVersionUpdated);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both link texts share this one span, so either link opens the license details in the
        // theme's link color.
        int linkColor = getThemeColor(ColorIds.z);
        ClickableSpan openLicenseSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                getScreenManager().openLicenseDetails();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                // linkColor is set before super.updateDrawState, which applies ds.linkColor as the
                // text color.
                ds.linkColor = linkColor;
                super.updateDrawState(ds);
            }
        };

        SpannableString licenseNotice = TextUtil.createLinkText(
                getString(StringIds2.r6),
                openLicenseSpan);

        TextView licenseNoticeText = view.findViewById(LupaGroupResourceIds.h9);
        licenseNoticeText.setText(licenseNotice);
        licenseNoticeText.setMovementMethod(LinkMovementMethod.getInstance());
        licenseNoticeText.setHighlightColor(getThemeColor(android.R.color.transparent));

        SpannableString licenseTermsNotice = TextUtil.createLinkText(
                getString(StringIds2.o6),
                openLicenseSpan);

        TextView licenseTermsNoticeText = view.findViewById(LupaGroupResourceIds.g9);
        licenseTermsNoticeText.setText(licenseTermsNotice);
        licenseTermsNoticeText.setMovementMethod(LinkMovementMethod.getInstance());
        licenseTermsNoticeText.setHighlightColor(getThemeColor(android.R.color.transparent));
    }
}
