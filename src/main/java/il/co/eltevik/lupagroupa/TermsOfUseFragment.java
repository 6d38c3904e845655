/*
 * Shows the terms of use. Once the view is created, it requests the license from the server, saves
 * the version it read in settings, and adds one TextView per chapter and per section to the
 * license container. requestDisposable tracks the request in flight. It is disposed before a new
 * fetch and when the view is destroyed, and it is cleared when the request finishes.
 * addLicenseSections, addTextView and makeBoldSpan are static, so they only need a Context and a
 * target ViewGroup.
 */
package il.co.eltevik.lupagroupa;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import il.co.eltevik.protocol.groupa.LicenseResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

public class TermsOfUseFragment extends BaseFragment {
    /**
     * Non-null only while a license request is in flight.
     */
    public Disposable requestDisposable;

    /**
     * Safe to call repeatedly: after the first call the field is null and the rest is skipped.
     */
    private void disposeRequest() {
        if (requestDisposable != null) {
            requestDisposable.dispose();
            requestDisposable = null;
        }
    }

    public final void fetchLicense() {
        Loggy.debug("TermsOfUseFragment", "startGetLicense()");
        // Cancels any earlier request, so only one response at a time can add sections to the
        // container.
        disposeRequest();
        requestDisposable = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
                getApp().getProtocol().requestLicense(), null, null)
                .doOnSuccess(this::onLicenseLoaded)
                .doFinally(() -> requestDisposable = null)
                .subscribe();
    }

    public final void onLicenseLoaded(LicenseResponse licenseResponse) {
        View view = getView();
        // The response can arrive after the view is gone; in that case nothing is saved or added.
        if (view == null) {
            return;
        }
        LicenseResponse.Response response = licenseResponse.getPayload();
        // Records the license version as read before any text is added.
        getApp().getSettings().licenseVersionRead.setValue(response.getVersion());
        ViewGroup root = view.findViewById(Ids.license_container);
        addLicenseSections(getContext(), response, root);
    }

    /**
     * Reads the colors and sizes once, then appends views in server order: each chapter header
     * followed by its sections. Existing children of root are not cleared, so calling this twice
     * on the same root duplicates the text.
     */
    public static void addLicenseSections(Context context, LicenseResponse.Response response, ViewGroup root) {
        Resources res = context.getResources();
        int chapterColor = context.getColor(ColorIds.license_chapter_text);
        int sectionColor = context.getColor(ColorIds.license_section_text);
        float chapterFontSize = res.getDimension(DimenIds.license_chapter_text_size);
        float sectionFontSize = res.getDimension(DimenIds.license_section_text_size);
        int chapterTopMargin = res.getDimensionPixelSize(DimenIds.license_chapter_margin_top);
        int chapterBottomMargin = res.getDimensionPixelSize(DimenIds.license_chapter_margin_bottom);
        int sectionTopMargin = res.getDimensionPixelSize(DimenIds.license_section_margin_top);
        int sectionBottomMargin = res.getDimensionPixelSize(DimenIds.license_section_margin_bottom);
        ArrayList<LicenseResponse.Chapter> chapters = response.getChapters();
        int chaptersSize = chapters.size();
        for (int i = 0; i < chaptersSize; i++) {
            LicenseResponse.Chapter chapter = chapters.get(i);
            // For example, number "2" and title "Privacy" give "2 Privacy", and the whole string
            // is bold.
            String chapterTitle = chapter.getNumber() + " " + chapter.getTitle();
            addTextView(
                    context,
                    root,
                    makeBoldSpan(chapterTitle, 0, chapterTitle.length()),
                    chapterTopMargin,
                    chapterBottomMargin,
                    chapterFontSize,
                    chapterColor);
            ArrayList<LicenseResponse.Section> sections = chapter.getSections();
            int sectionsSize = sections.size();
            for (int j = 0; j < sectionsSize; j++) {
                LicenseResponse.Section section = sections.get(j);
                String sectionNumber = section.getNumber();
                // The String on the left makes + with ' ' plain string concatenation. For example,
                // "2.1" and "Data use" give "2.1 Data use".
                String sectionTitle = sectionNumber + ' ' + section.getDescription();
                addTextView(
                        context,
                        root,
                        makeBoldSpan(sectionTitle, 0, sectionNumber.length()),
                        sectionTopMargin,
                        sectionBottomMargin,
                        sectionFontSize,
                        sectionColor);
            }
        }
    }

    public static void addTextView(
            Context context,
            ViewGroup root,
            SpannableString title,
            int topMargin,
            int bottomMargin,
            float fontSize,
            int color) {
        TextView view = new TextView(context);
        view.setText(title);
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        view.setTextColor(color);
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only vertical margins are set, so chapters and sections are spaced differently but share
        // the same horizontal position.
        lp.setMargins(0, topMargin, 0, bottomMargin);
        view.setLayoutParams(lp);
        root.addView(view);
    }

    public static SpannableString makeBoldSpan(String text, int start, int end) {
        SpannableString spannableString = new SpannableString(text);
        // setSpan throws if start or end falls outside the text. With EXCLUSIVE_EXCLUSIVE, text
        // inserted at either edge is not bolded.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.terms_of_use_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_terms_of_use, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Disposing before super stops a late response from reaching a view that is being torn
        // down.
        disposeRequest();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen is tracked again.
        getApp().getAnalytics().trackScreen("Terms Of Use");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts a fresh request, and its sections fill the newly inflated
        // container.
        fetchLicense();
    }
}
