/*
 * Lets the user edit an album's epilog or prolog page, which holds header, body and footer text
 * items and an optional QR code link. loadText fetches the page into originalEpilogProlog and a
 * cloned working copy, epilogProlog. Tapping a field enters edit mode: enterEditMode loads that
 * item into one shared editor, and commitEditText writes the text and style back. A TextSplitter
 * watches the editor, measures lines against the field's limits and flags overflow. Both copies,
 * the edit mode, the current field and the editor style survive recreation through the saved-state
 * bundle. Next opens a preview, back can discard changes, and delete runs a DeleteTextPage flow.
 */
package il.co.eltevik.lupagroupa.album_text_page;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContentInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumEditEpiProTextPage;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.text.TextSplitter;
import il.co.eltevik.util.TextUtil;
import io.reactivex.rxjava3.disposables.Disposable;
import reactive.Single;
import textfilter.ForbiddenCharFilter;
import textfilter.MaxLengthFilter;
import textfilter.NewlineStripFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A simple {@link BaseFragment} subclass.
 */
public class EpilogPrologTextFragment extends BaseFragment {

    /**
     * Argument keys read through getArguments; the event token itself is stored under the literal
     * "EVENT_TOKEN" key in setFragmentArgs.
     */
    private static final String ARG_IS_EPILOG = "ARG_IS_EPILOG";
    private static final String ARG_HAS_OTHER_TEXT = "ARG_HAS_OTHER_TEXT";
    private static final String ARG_IS_CLOSED = "ARG_IS_CLOSED";
    /**
     * Saved-state keys, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_EDIT_TEXT_MODE = "SAVE_EDIT_TEXT_MODE";

    private static final String SAVE_CURRENT_EDIT_FIELD = "SAVE_CURRENT_EDIT_FIELD";
    private static final String SAVE_EPILOG_PROLOG_DATA = "SAVE_EPILOG_PROLOG_DATA";
    private static final String SAVE_ORIGINAL_EPILOG_PROLOG_DATA = "SAVE_ORIGINAL_EPILOG_PROLOG_DATA";
    private static final String SAVE_EDITOR_ATTR = "SAVE_EDITOR_ATTR";

    /**
     * True while the shared editor is bound to editField; false shows the three-field preview. It
     * decides the next button text, what back does, menu enabling and whether the text splitter is
     * active.
     */
    public boolean editMode = false;

    /**
     * Align dropdown drawables in left, center, right order. setAlign replaces the array so the
     * chosen entry uses its selected drawable, and setupAlignMenu maps the selected index 0 to
     * left, 1 to center and anything else to right.
     */
    public int[] alignIds = new int[]{
            DrawableIds.alignLeft,
            DrawableIds.alignCenter,
            DrawableIds.alignRight
    };

    /**
     * Style dropdown drawables, built in onViewCreated as bold and underline, plus italic only
     * when the italic setting is on. applyStyle swaps slots to their selected variants, and the
     * style menu reads the current state back from which drawable each slot holds.
     */
    public int[] fontStyleIds;

    /**
     * Working copy changed by the UI; it is compared with originalEpilogProlog to show change
     * markers and to decide whether back asks to discard.
     */
    public EpilogProlog epilogProlog;

    public EpilogProlog originalEpilogProlog;

    /**
     * Subscription of the running loadText request, or null when none is running. doFinally clears
     * it and cancelLoad disposes it.
     */
    @Nullable
    public Disposable requestDisposable;

    public enum EditField {
        HEADER,
        BODY,
        FOOTER
    }

    /**
     * Snapshot of the editor's alignment, bold, italic and underline, taken in onSaveInstanceState
     * while editing so updateEditMode can reapply it after recreation. It is Serializable so it
     * can go into the Bundle.
     */
    public static class SaveEditorAttr implements Serializable{

        private String mAlign;

        private boolean mBold;

        private boolean mItalic;

        private boolean mUnderLine;

        /**
         * Alignment is stored as absolute "left" or "right", not start or end. With rtl true,
         * VIEW_START becomes "right"; any other alignment is saved as "unknown". A null typeface
         * counts as neither bold nor italic.
         */
        public SaveEditorAttr(View view, boolean rtl) {
            TextView editor = view.findViewById(LupaGroupResourceIds.editorText);

            switch (editor.getTextAlignment()) {
                case View.TEXT_ALIGNMENT_CENTER:
                    mAlign = "center";
                    break;
                case View.TEXT_ALIGNMENT_VIEW_START:
                    mAlign = !rtl ? "left" : "right";
                    break;
                case View.TEXT_ALIGNMENT_VIEW_END:
                    mAlign = !rtl ? "right" : "left";
                    break;
                default:
                    mAlign = "unknown";
            }

            Typeface typeface = editor.getTypeface();
            if(typeface != null) {
                mBold = typeface.isBold();
                mItalic = typeface.isItalic();
            } else {
                mBold = false;
                mItalic = false;
            }
            int paint_flags = editor.getPaintFlags();
            mUnderLine = (paint_flags & Paint.UNDERLINE_TEXT_FLAG) != 0;
        }

        public String getAlign() {
            return mAlign;
        }
        public boolean getBold() {
            return mBold;
        }
        public boolean getItalic() { return mItalic; }
        public boolean getUnderline() { return mUnderLine; }
    }

    /**
     * Set by onSaveInstanceState or restored in onCreate. updateEditMode applies it once and then
     * resets it to null.
     */
    public SaveEditorAttr savedEditorAttr;

    @Nullable
    public EditField editField;

    /**
     * Immutable bundle of a field, its layout settings, its stored text item and, while editing,
     * an item carrying the live editor style (otherItem). Each with-method returns this when the
     * value is unchanged (objects compared by reference) and otherwise returns a new copy.
     */
    public static class FieldContext {
        public final EditField field;
        public final TextSettings settings;
        public final TextItem item;
        public final TextItem otherItem;
        public final boolean allowScroll;

        public FieldContext(EditField field, TextSettings settings, TextItem item, TextItem otherItem, boolean allowScroll) {
            this.field = field;
            this.settings = settings;
            this.item = item;
            this.otherItem = otherItem;
            this.allowScroll = allowScroll;
        }

        /**
         * Null-safe check used by getFieldData to reject a context that was never built or that
         * lacks a field, settings or item.
         */
        public static boolean isValid(FieldContext fieldContext) {
            return fieldContext != null && fieldContext.isComplete();
        }

        /**
         * Builds a context with scrolling off and no otherItem; getFieldData adjusts both later.
         */
        public static FieldContext of(EditField field, TextSettings settings, TextItem item) {
            return create(field, settings, item, false);
        }

        public static FieldContext create(EditField field, TextSettings settings, TextItem item, boolean allowScroll) {
            return new FieldContext(field, settings, item, null, allowScroll);
        }

        public FieldContext withSettings(TextSettings settings) {
            if(this.settings == settings) {
                return this;
            }
            return new FieldContext(field, settings, item, otherItem, allowScroll);
        }

        public FieldContext withAllowScroll(boolean allowScroll) {
            if(this.allowScroll == allowScroll) {
                return this;
            }
            return new FieldContext(field, settings, item, otherItem, allowScroll);
        }

        public FieldContext withOtherItem(TextItem item) {
            if(otherItem == item) {
                return this;
            }
            return new FieldContext(field, settings, this.item, item, allowScroll);
        }

        /**
         * Horizontal scrolling only applies to one-line fields: allowScroll must be set and the
         * settings must allow exactly one line. enterEditMode uses this to choose which setting
         * controls horizontal scrolling.
         */
        public boolean canScroll() {
            return allowScroll && settings.getMaxCount() == 1;
        }

        public boolean isComplete() {
            return field != null && settings != null && item != null;
        }
    }

    /**
     * Attached to the editor as a text listener in onViewCreated. It reads limits and style from
     * the current field on every call, so it follows editField, and it reports overflow through
     * setEditBackground.
     */
    public final TextSplitter textSplitter = new TextSplitter() {
        @Override
        public LayoutLimits provideLimits() {
            final FieldContext fieldContext = getCurrentFieldData(true);
            return LayoutLimits.of(fieldContext.settings.getMaxWidth(), fieldContext.settings.getMaxCount());
        }

        @Override
        public Context getContext() {
            return EpilogPrologTextFragment.this.getContext();
        }

        @Override
        public int getLogLevel() {
            return getApp().getSettings().textSplitterDebugLevel.getValue();
        }

        @Override
        public TextStyle provideTextStyle() {
            final FieldContext fieldContext = getCurrentFieldData(true);
            // The live editor style in otherItem takes priority over the stored item, so a bold
            // toggle affects measuring before anything is committed.
            @NonNull TextItem source = fieldContext.otherItem != null ? fieldContext.otherItem : fieldContext.item;
            return TextStyle.of(getApp().getSettings().textpagesFontFamily.read().getTypeface(getContext()), fieldContext.settings.getFontSize(), source.isBold(), source.isItalic(), source.isUnderline());
        }

        @Override
        public boolean keepsHardBreaks() {
            return getApp().getSettings().prologBreakLinesServer.getValue();
        }

        @Override
        public boolean isWrapEnabled() {
            return getApp().getSettings().prologWrapLines.getValue();
        }

        @Override
        public boolean isEnabled() {
            // The field click listeners call enterEditMode before setting editMode to true, so
            // this returns false while enterEditMode fills the editor; updateEditMode then calls
            // reformatIfReady.
            return editMode && getCurrentFieldData(true) != null;
        }

        @Override
        public boolean isStrict() {
            return getApp().getSettings().prologStrictSingleLine.getValue();
        }

        @Override
        public boolean trimsSpaces() {
            return getApp().getSettings().textpagesStripLines.getValue();
        }

        @Override
        public void notifyExceeded(boolean exceeded) {
            setEditBackground(exceeded);
        }
    };
    /**
     * Re-detects the editor's text direction after every change, so typing right-to-left text
     * switches the editor to RTL.
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            updateTextDirection();
        }
    };

    /**
     * Disposes any pending request first, so only one load runs at a time. A server error response
     * is reported and shows a dialog whose button goes back. A thrown error is reported and goes
     * back at once. Both return an empty Single, so doOnSuccess is skipped. On success the payload
     * becomes the baseline and a clone becomes the working copy, so edits never change the
     * baseline used for change detection.
     */
    public final void loadText() {
        cancelLoad();
        final String eventToken = getArguments().getString("EVENT_TOKEN");
        final boolean isEpilog = getArguments().getBoolean(ARG_IS_EPILOG);
        requestDisposable = wrapRequest(true, ErrorUIType.TOAST, RequestType.GET_DATA, getApp().getProtocol().getEpilogPrologText(eventToken, isEpilog),
            response -> {
                reportError(ErrorUIType.TOAST, RequestType.GET_DATA, response, null, null);
                showDialogWithButton("Oops, server failed with error: " + response.getErrorMessage(),
                    getString(StringIds2.errorDialogButton), () -> getScreenManager().goBack(this, eventToken, true));
                return Single.empty();
            },
            throwable -> {
                Loggy.info("EpilogPrologTextFragment", "get text error");
                reportError(ErrorUIType.TOAST, null, null, null, throwable);
                getScreenManager().goBack(this, eventToken, true);
                return Single.empty();
            }
        ).doOnSuccess(textBlocksResponse -> {
            originalEpilogProlog = new EpilogProlog(textBlocksResponse.getPayload());
            epilogProlog = originalEpilogProlog.clone();
            refreshDisplay();
            // Delete is only offered when the server version has content.
            setDeleteVisible(originalEpilogProlog.hasContent());
        }).doFinally(() -> requestDisposable = null).subscribe();
    }

    public final void cancelLoad() {
        if(requestDisposable != null) {
            requestDisposable.dispose();
            requestDisposable = null;
        }
    }

    /**
     * editField must be non-null here: a switch on a null enum throws NullPointerException. An
     * unmatched case leaves the title unchanged.
     */
    public final void setFieldHint(final View view) {
        TextView title = view.findViewById(LupaGroupResourceIds.editorTitle);
        switch (editField) {
            case HEADER:
                title.setText(getString(StringIds2.headerHint));
                break;
            case BODY:
                title.setText(getString(StringIds2.bodyHint));
                break;
            case FOOTER:
                title.setText(getString(StringIds2.footerHint));
                break;
        }
    }

    @Override
    public String getNextButtonText() {
        int resId = StringIds2.nextButton;
        if(editMode) resId = StringIds2.doneButton;
        return getString(resId);
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    /**
     * In edit mode it commits the editor into the current item, staying in edit mode if there are
     * too many lines, then refreshes the preview and leaves edit mode. Otherwise it validates the
     * QR link when one is required, fills in missing alignments and opens the preview with the
     * working copy. A failed commit or validation returns early, so the keyboard stays open in
     * those cases.
     */
    @Override
    public void onNextClick() {
        if (editMode) {
            if(!commitEditText()) {
                return;
            }
            refreshDisplay();
            editMode = false;
            updateEditMode();
        } else {
            if(epilogProlog.isNeedQrCode()) {
                if(!validateUrl()) {
                    return;
                }
            }
            // Done just before the preview so each item carries an explicit left, center or right
            // alignment.
            normalizeAlign(epilogProlog.getHeader());
            normalizeAlign(epilogProlog.getBody());
            normalizeAlign(epilogProlog.getFooter());
            final boolean isEpilog = getArguments().getBoolean(ARG_IS_EPILOG);
            final boolean hasOtherText = getArguments().getBoolean(ARG_HAS_OTHER_TEXT);
            String eventToken = getArguments().getString("EVENT_TOKEN");
            final boolean isClosed = getArguments().getBoolean(ARG_IS_CLOSED);
            getApp().getAnalytics().trackEpiloguePrologueEditFinished(
                isEpilog,
                epilogProlog.isNeedQrCode()
            );
            // The working copy, not the baseline, is passed, so uncommitted-to-server edits appear
            // in the preview.
            getScreenManager().showEpilogPrologPreview(eventToken, isEpilog, hasOtherText, epilogProlog, true, false, isClosed);
        }
        hideKeyboard();
    }

    /**
     * Returns false only when the editor holds more lines than the field allows, after showing a
     * dialog. A missing view or field context returns true, so the caller still leaves edit mode.
     * For example, with prologBodyFewLines on, a four-line body against a limit of 3 is rejected
     * and editing continues.
     */
    public final boolean commitEditText() {
        View view = getView();
        if(view == null) return true;

        // fromEditor true makes otherItem a fresh snapshot of the editor style, which the splitter
        // uses when counting lines.
        final FieldContext fieldContext = getCurrentFieldData(true);

        if(fieldContext == null) {
            Loggy.error("EpilogPrologTextFragment", "completeEditText: no field data - field: " + editField);
            return true;
        }

        TextInputEditText et = view.findViewById(LupaGroupResourceIds.editorText);
        // The editor text is replaced by its trimmed form first, so the line count and the stored
        // text both use the trimmed text.
        et.setText(TextUtil.trim(et.getText(), true, true));
        int lines = textSplitter.countLines(et.getText());
        if(lines > fieldContext.settings.getMaxCount()) {
            Loggy.error("EpilogPrologTextFragment", "completeEditText: too many lines - " + lines + " > " + fieldContext.settings.getMaxCount() + " - field: " + editField);
            showDialogWithTitleAndButton(getString(StringIds2.tooManyLinesTitle), getString(StringIds2.tooManyLinesMessage), getString(StringIds2.tooManyLinesButton), null);
            return false;
        }

        textSplitter.dumpLayout(et.getText());

        TextView headerText = view.findViewById(LupaGroupResourceIds.headerText);
        TextView bodyText = view.findViewById(LupaGroupResourceIds.bodyText);
        TextView footerText = view.findViewById(LupaGroupResourceIds.footerText);

        // The preview label shows the hint for empty or whitespace-only text, but the item still
        // stores the text as given.
        final String text = textSplitter.toPlainString(et.getText());
        final boolean isNullContent = TextUtils.isEmpty(text.trim());
        final TextItem item = fieldContext.item;
        switch (editField) {
            case HEADER:
                if(!isNullContent) {
                    headerText.setText(text);
                } else {
                    headerText.setText(getString(StringIds2.headerHint));
                }
                break;
            case BODY:
                if(!isNullContent) {
                    bodyText.setText(text);
                } else {
                    bodyText.setText(getString(StringIds2.bodyHint));
                }
                break;
            case FOOTER:
                footerText.setText(text);
                if(!isNullContent) {
                    footerText.setText(text);
                } else {
                    footerText.setText(getString(StringIds2.footerHint));
                }
                break;
        }

        // item is the TextItem held inside epilogProlog, so this writes straight into the working
        // copy. fillStyleFromView then copies the editor's align, bold, italic and underline onto
        // it.
        if(item != null) {
            item.setText(text);
            fillStyleFromView(item);
        }

        return true;
    }

    /**
     * Keeps left, center and right as they are. Any other value, such as "unknown" or null,
     * becomes "right" when TextUtil.isRtl reports the item's text as right-to-left, and "left"
     * otherwise.
     */
    public final void normalizeAlign(TextItem item) {
        if(item == null) return;
        final String align = item.getFontAlign();
        if(!TextUtils.equals("left", align)
                && !TextUtils.equals("center", item.getFontAlign())
                && !TextUtils.equals("right", item.getFontAlign())) {
            item.setFontAlign(TextUtil.isRtl(item.getText()) ? "right" : "left");
        }
    }

    /**
     * Returns null when there is no view. A null item becomes TextItem.empty(), which lets
     * getFieldData take a style-only snapshot. View start and end are turned into absolute sides
     * using the activity's RTL flag: VIEW_END in an RTL activity gives "left". Any other alignment
     * leaves "unknown".
     */
    public final @Nullable TextItem fillStyleFromView(@Nullable TextItem item) {
        View view = getView();
        if(view == null) {
            return null;
        }
        if(item == null) {
            item = TextItem.empty();
        }
        TextView editor = view.findViewById(LupaGroupResourceIds.editorText);
        // Bold Italic
        Typeface typeface = editor.getTypeface();
        // Underline
        int paint_flags = editor.getPaintFlags();
        // Align
        String align = "unknown";
        final int textAlignment = editor.getTextAlignment();
        final boolean rtl = getMainActivity().isRtl();
        switch (textAlignment) {
            case View.TEXT_ALIGNMENT_VIEW_END:
                align = rtl ? "left" : "right";
                break;
            case View.TEXT_ALIGNMENT_VIEW_START:
                align = !rtl ? "left" : "right";
                break;
            case View.TEXT_ALIGNMENT_CENTER:
                align = "center";
                break;
        }
        item.setFontAlign(align);
        item.setBold(typeface != null && typeface.isBold());
        item.setItalic(typeface != null && typeface.isItalic());
        item.setUnderline((paint_flags & Paint.UNDERLINE_TEXT_FLAG) != 0);
        return item;
    }

    /**
     * Returns null when the field or working copy is null, or when the chosen settings or item is
     * missing.
     */
    public final FieldContext getFieldData(EditField editField, boolean fromEditor) {
        if(editField == null) {
            return null;
        }
        final EpilogProlog epilogProlog = this.epilogProlog;
        if(epilogProlog == null) {
            return null;
        }
        FieldContext fieldContext = null;
        switch (editField) {
            case HEADER:
                fieldContext = FieldContext.of(editField, epilogProlog.getHeaderSettings(), epilogProlog.getHeader());
                break;
            case BODY:
                fieldContext = FieldContext.of(editField, epilogProlog.getBodySettings(), epilogProlog.getBody());
                break;
            case FOOTER:
                fieldContext = FieldContext.of(editField, epilogProlog.getFooterSettings(), epilogProlog.getFooter());
                break;
        }
        if(!FieldContext.isValid(fieldContext)) {
            return null;
        }
        // Scrolling follows prologStrictSingleLine, and canScroll later requires a one-line limit
        // as well.
        fieldContext = fieldContext.withAllowScroll(getApp().getSettings().prologStrictSingleLine.getValue());

        // Settings can force header and footer to one line and the body to three, overriding the
        // server's line limits.
        switch (editField) {
            case HEADER:
            case FOOTER:
                // Single line text
                if(getApp().getSettings().prologHeaderSingleLine.getValue()) {
                    fieldContext = fieldContext.withSettings(fieldContext.settings.withMaxCount(1));
                }
                break;
            case BODY:
                // Limit the lines count to 3
                if(getApp().getSettings().prologBodyFewLines.getValue()) {
                    fieldContext = fieldContext.withSettings(fieldContext.settings.withMaxCount(3));
                }
                break;
        }
        // The live editor style is attached only for the field being edited, in edit mode, when
        // fromEditor is requested. Callers reading stored values pass false.
        if(fromEditor && editField == this.editField && editMode) {
            fieldContext = fieldContext.withOtherItem(fillStyleFromView(null));
        }
        return fieldContext;
    }

    /**
     * In edit mode, back leaves edit mode without calling commitEditText, so the editor's text is
     * not written to the item. Otherwise, if the working copy no longer equals the baseline, it
     * asks before going back. Returns true when the press was handled here.
     */
    @Override
    public boolean onBackPressed2() {
        boolean result = false;
        if(editMode) {
            editMode = false;
            updateEditMode();
            result = true;
        } else if(originalEpilogProlog != null && epilogProlog != null) {
            if(!epilogProlog.equals(originalEpilogProlog)) {
                showDialogWithSubtitle(getString(StringIds2.discardChangesTitle), null,
                        getString(StringIds2.discardChangesConfirm), getString(StringIds2.discardChangesCancel), new ActionCallback() {
                            @Override
                            public void onConfirm() {
                                getScreenManager().goBack(EpilogPrologTextFragment.this, getEventToken(), false);
                            }
                        }, null);
                result = true;
            }
        }
        hideKeyboard();
        return result;
    }

    public final FieldContext getCurrentFieldData(boolean fromEditor) {
        return getFieldData(editField, fromEditor);
    }

    @Override
    public void onViewReady() {
        boolean isEpilog = getArguments().getBoolean(ARG_IS_EPILOG);
        setToolbarTitle(isEpilog ? getString(StringIds2.epilogTitle) : getString(StringIds2.prologTitle));
    }

    public void hideKeyboard() {
        View view = getView();
        if(view != null) {
            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called by the splitter with its overflow state. INVISIBLE rather than GONE keeps the warning
     * frame's space reserved when it is hidden.
     */
    public final void setEditBackground(boolean overflow) {
        View view = getView();
        if (view == null) return;
        View editText = view.findViewById(LupaGroupResourceIds.editorScroll);
        View frame = view.findViewById(LupaGroupResourceIds.overflowWarning);
        if(overflow) {
            editText.setBackgroundResource(DrawableIds.editorBackgroundOverflow);
            frame.setVisibility(View.VISIBLE);
        } else {
            editText.setBackgroundResource(DrawableIds.editorBackground);
            frame.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * Set up QR Code Url Edit Text & Validation
     */
    public final void setupFilters(View view) {
        // Set the character counter
        final TextInputLayout edContainer = view.findViewById(LupaGroupResourceIds.qrLinkLayout);
        // The counter shows 300 while the length filter admits 301, so typing one character too
        // many is possible and triggers the too-long error below.
        edContainer.setCounterMaxLength(300);

        ForbiddenCharFilter forbiddenCharFilter = getApp().getCharFilterPool().createTextpageForbiddenFilter(getContext());

        TextInputEditText qrLink = view.findViewById(LupaGroupResourceIds.qrLinkEdit);
        MaxLengthFilter maxLengthFilter = new MaxLengthFilter(301, null, null);
        // Filters run in order: newlines are stripped, forbidden characters removed, then the
        // length is capped.
        qrLink.setFilters(new InputFilter[]{new NewlineStripFilter(), forbiddenCharFilter, maxLengthFilter});

        qrLink.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                View view = getView();
                if (view == null) return;
                TextInputLayout tl = view.findViewById(LupaGroupResourceIds.qrLinkLayout);
                if (s.toString().trim().length() > 300) {
                    tl.setError(getString(StringIds2.qrLinkTooLong));
                } else {
                    if (tl.getError() != null) {
                        tl.setError(null);
                    }
                    epilogProlog.setQrCodeLink(s.toString());
                    refreshOptionsMenu();
                }
            }
        });
    }

    /**
     * Checks in order for an empty value, a WEB_URL pattern mismatch and more than 300 characters.
     * On the first failure it focuses the field and shows the matching error. Returns false
     * without a view. On success it stores the trimmed link.
     */
    public final boolean validateUrl() {
        View view = getView();
        if (view == null) return false;
        TextInputEditText qrLink = view.findViewById(LupaGroupResourceIds.qrLinkEdit);
        TextInputLayout edContainer = view.findViewById(LupaGroupResourceIds.qrLinkLayout);
        String qrLinkStr = qrLink.getText().toString().trim();

        if (qrLinkStr.isEmpty()) {
            qrLink.requestFocus();
            edContainer.setError(getString(StringIds2.qrLinkEmpty));
            return false;
        }

        if (!Patterns.WEB_URL.matcher(qrLinkStr).matches()) {
            qrLink.requestFocus();
            edContainer.setError(getString(StringIds2.qrLinkInvalid));
            return false;
        }

        if(qrLinkStr.length() > 300){
            qrLink.requestFocus();
            edContainer.setError(getString(StringIds2.qrLinkTooLong));
            return false;
        }

        //At this point QR code link url is good to go
        epilogProlog.setQrCodeLink(qrLinkStr);
        return true;
    }

    /**
     * Turns an absolute alignment into view start or end according to the activity direction. For
     * example, "right" gives VIEW_END with END gravity in an LTR activity and VIEW_START with
     * START gravity in an RTL one. It also swaps alignIds to mark the choice and rebuilds the
     * dropdown. An unrecognised value such as "unknown" leaves the editor unchanged and passes
     * drawable 0 to the menu.
     */
    public final void setAlign(TextView editor, String align) {
        final boolean rtl = getMainActivity().isRtl();
        Loggy.error("EpilogPrologTextFragment", "setAlign: align: " + align + " is.rtl: " + rtl);
        int drawableId = 0;
        switch (align) {
            case "center":
                editor.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                editor.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                drawableId = DrawableIds.alignCenter;
                alignIds = new int[]{
                        DrawableIds.alignLeft,
                        DrawableIds.alignCenterSelected,
                        DrawableIds.alignRight
                };
                break;
            case "right":
                editor.setTextAlignment(!rtl ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
                editor.setGravity(Gravity.TOP | (!rtl ? Gravity.END : Gravity.START));
                drawableId = DrawableIds.alignRight;
                alignIds = new int[]{
                        DrawableIds.alignLeft,
                        DrawableIds.alignCenter,
                        DrawableIds.alignRightSelected
                };
                break;
            case "left":
                editor.setTextAlignment(!rtl ? View.TEXT_ALIGNMENT_VIEW_START : View.TEXT_ALIGNMENT_VIEW_END);
                editor.setGravity(Gravity.TOP | (!rtl ? Gravity.START : Gravity.END));
                drawableId = DrawableIds.alignLeft;
                alignIds = new int[]{
                        DrawableIds.alignLeftSelected,
                        DrawableIds.alignCenter,
                        DrawableIds.alignRight,
                };
                break;
        }
        // Update align menu
        setupAlignMenu(getView(), drawableId);
    }

    /**
     * Rebuilds the adapter from the current alignIds, so it must run after setAlign has replaced
     * them. The start icon shows drawableId.
     */
    public final void setupAlignMenu(@Nullable View view, int drawableId) {
        if(view == null) return;

        setupDropdown(view, LupaGroupResourceIds.alignDropdown, LupaGroupResourceIds.alignLayout, alignIds, true, new ItemSelectListener() {
            @Override
            public void onSelected(int which) {
                Log.d("EpilogPrologTextFragment", "invalidateAlign: align item selected = " + which);
                TextView target = view.findViewById(LupaGroupResourceIds.editorText);
                switch (which){
                    case 0:
                        setAlign(target, "left");
                        break;
                    case 1:
                        setAlign(target, "center");
                        break;
                    default:
                        setAlign(target, "right");
                        break;
                }
            }
        });

        TextInputLayout layout = view.findViewById(LupaGroupResourceIds.alignLayout);
        layout.setStartIconDrawable(drawableId);
    }

    public final void setViewVisible(View view, int viewId, boolean visible) {
        View v = view.findViewById(viewId);
        if(visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a loaded working copy. Empty items show their hint. The body label shows only its
     * first line, with "..." when there are more lines: "Hello\nWorld" shows "Hello...". The QR
     * link field is refilled from the model.
     */
    public final void populateFields() {
        View view = getView();
        if(view == null) return;
        TextView headerTextView = view.findViewById(LupaGroupResourceIds.headerText);
        TextView bodyTextView = view.findViewById(LupaGroupResourceIds.bodyText);
        TextView footerTextView = view.findViewById(LupaGroupResourceIds.footerText);
        TextInputEditText ed = view.findViewById(LupaGroupResourceIds.qrLinkEdit);
        TextItem header = epilogProlog.getHeader();
        if(header.hasText()) {
            headerTextView.setText(header.getText());
        } else {
            headerTextView.setText(getString(StringIds2.headerHint));
        }
        TextItem body = epilogProlog.getBody();
        if(body.hasText()) {
            String [] parts = body.getText().split("\n");
            String content = parts[0];
            if (parts.length > 1) {
                content += "...";
            }
            bodyTextView.setText(content);
        } else {
            bodyTextView.setText(getString(StringIds2.bodyHint));
        }
        TextItem footer = epilogProlog.getFooter();
        if(footer.hasText()) {
            footerTextView.setText(footer.getText());
        } else {
            footerTextView.setText(getString(StringIds2.footerHint));
        }

        ed.setText(epilogProlog.getQrCodeLink());
    }

    public final void setDeleteVisible(final boolean visible) {
        View view = getView();
        if(view == null) return;

        view.findViewById(LupaGroupResourceIds.deleteButton).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The normal variable holds editContainer, shown while editing, and edit holds
     * previewContainer, shown otherwise. Entering edit mode re-runs the splitter on the editor
     * text. A style restored from saved state is applied once, since savedEditorAttr is cleared at
     * the end.
     */
    public final void updateEditMode() {
        View view = getView();
        if(view == null) return;

        View normal = view.findViewById(LupaGroupResourceIds.editContainer);
        View edit = view.findViewById(LupaGroupResourceIds.previewContainer);

        if(editMode) {
            normal.setVisibility(View.VISIBLE);
            edit.setVisibility(View.GONE);

            TextInputEditText editor = view.findViewById(LupaGroupResourceIds.editorText);
            textSplitter.reformatIfReady(editor.getText());
            if(savedEditorAttr != null) {
                setAlign(editor, savedEditorAttr.getAlign());
                applyStyle(editor, savedEditorAttr.getBold(), savedEditorAttr.getItalic(), savedEditorAttr.getUnderline());
                setFieldHint(view);
            }

            // Unless keepEditorHeight is on, the editor height follows the current field.
            if(!getApp().getSettings().keepEditorHeight.getValue()) {
                setScrollHeight(view);
            }
        } else {
            hideKeyboard();
            normal.setVisibility(View.GONE);
            edit.setVisibility(View.VISIBLE);
        }

        refreshOptionsMenu();
        savedEditorAttr = null;
    }

    /**
     * A detected LTR result gives TEXT_DIRECTION_LTR; every other result gives RTL. A change is
     * only logged; the direction is always set.
     */
    public final void updateTextDirection() {
        View view = getView();
        if(view == null) return;
        TextView textView = view.findViewById(LupaGroupResourceIds.editorText);
        // Update text direction by real content
        final TextUtil.StringDirectionality dir = TextUtil.StringDirectionality.detect(textView.getText());
        final int newDir = dir == TextUtil.StringDirectionality.LTR ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL;
        final int oldDir = textView.getTextDirection();
        if (newDir != textView.getTextDirection()) {
            Loggy.error("EpilogPrologTextFragment",
                    "invalidateEditorTextDirection:" + String.format(Locale.getDefault(), " new: %x", newDir)
                            + String.format(Locale.getDefault(), " was: %x", oldDir));
        }
        textView.setTextDirection(newDir);
    }

    /**
     * A restored working copy makes onViewCreated skip loadText and redraw from these values.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            epilogProlog = (EpilogProlog)savedInstanceState.getSerializable(SAVE_EPILOG_PROLOG_DATA);
            originalEpilogProlog = (EpilogProlog)savedInstanceState.getSerializable(SAVE_ORIGINAL_EPILOG_PROLOG_DATA);
            editMode = savedInstanceState.getBoolean(SAVE_EDIT_TEXT_MODE);
            editField = (EditField)savedInstanceState.getSerializable(SAVE_CURRENT_EDIT_FIELD);
            savedEditorAttr = (SaveEditorAttr)savedInstanceState.getSerializable(SAVE_EDITOR_ATTR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.epilogPrologTextFragment, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        String analyticsStatus = getArguments().getBoolean(ARG_IS_EPILOG) ? "Epilog Prolog Text Page Epilogue" : "Epilog Prolog Text Page Prologue";
        getApp().getAnalytics().trackScreen(analyticsStatus);
    }

    /**
     * The style snapshot is taken only in edit mode, where the view is expected to exist, because
     * SaveEditorAttr reads the editor from it.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_EPILOG_PROLOG_DATA, epilogProlog);
        outState.putSerializable(SAVE_ORIGINAL_EPILOG_PROLOG_DATA, originalEpilogProlog);
        outState.putBoolean(SAVE_EDIT_TEXT_MODE, editMode);
        outState.putSerializable(SAVE_CURRENT_EDIT_FIELD, editField);
        if(editMode) {
            savedEditorAttr = new SaveEditorAttr(getView(), getMainActivity().isRtl());
            outState.putSerializable(SAVE_EDITOR_ATTR, savedEditorAttr);
        }
    }

    /**
     * Undoes the touch suspension set in onViewCreated and cancels the load, so its callbacks do
     * not reach a destroyed view.
     */
    @Override
    public void onDestroyView() {
        getMainActivity().setTouchSuspended(false);
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * Must be called before the fragment is shown: loadText, onNextClick, onResume and
     * onViewCreated read these arguments without null checks.
     */
    public void setFragmentArgs(String eventToken, boolean isEpilog, boolean hasOtherText, boolean isClosed) {
        Bundle args = new Bundle();
        args.putString("EVENT_TOKEN", eventToken);
        args.putBoolean(ARG_IS_EPILOG, isEpilog);
        args.putBoolean(ARG_HAS_OTHER_TEXT, hasOtherText);
        args.putBoolean(ARG_IS_CLOSED, isClosed);

        setArguments(args);
    }

    public interface ItemSelectListener {
        void onSelected(int which);
    }

    /**
     * Each drawable id becomes a row whose "auto_complete_id" value is that id as a string.
     * SimpleAdapter treats a numeric string bound to an ImageView as a resource id, so each row
     * shows its drawable. On click, align menus update the start icon, the text is cleared so the
     * field stays empty, and the listener gets the row position.
     */
    public final void setupDropdown(View view, int dropDownId, int layoutId, int[] itemIds, boolean isAlign, ItemSelectListener itemSelectListener) {
        List<Map<String, String>> entries = new ArrayList<>();
        for (int itemId : itemIds) {
            Map<String, String> item = new HashMap<>();
            item.put("auto_complete_id", Integer.toString(itemId));
            entries.add(item);
        }

        String [] ids = {"auto_complete_id"};
        int[] drawables = {LupaGroupResourceIds.autoCompleteIcon};
        SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), entries, StyleIds.autoCompleteItem, ids, drawables);
        AppCompatAutoCompleteTextView dropdown = view.findViewById(dropDownId);
        dropdown.setAdapter(simpleAdapter);
        dropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long l) {
                TextInputLayout layout = getView().findViewById(layoutId);
                if(isAlign) {
                    layout.setStartIconDrawable(itemIds[which]);
                }
                ((AppCompatAutoCompleteTextView)getView().findViewById(dropDownId)).setText("", false);
                itemSelectListener.onSelected(which);
            }
        });
    }

    /**
     * The body fills the remaining height through weight 1 with zero height; header and footer
     * wrap their content.
     */
    public final void setScrollHeight(View view) {
        ScrollView scrollView = view.findViewById(LupaGroupResourceIds.editorScroll);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();

        if(editField == EditField.BODY) {
            layoutParams.height = 0;
            layoutParams.weight = 1;
            scrollView.setLayoutParams(layoutParams);
        } else {
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = 0;
            scrollView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Loads the current item's stored values (fromEditor false) into the editor and shows the
     * keyboard. It needs editField set first, and returns quietly when there is no view or field
     * context.
     */
    public final void enterEditMode() {
        View view = getView();
        if(view == null) return;

        final FieldContext fieldContext = getCurrentFieldData(false);
        if(fieldContext == null) return;
        setFieldHint(view);

        TextInputEditText editText = view.findViewById(LupaGroupResourceIds.editorText);

        showKeyboard(editText);

        // Set the input type of EditText
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Limit the lines count and horizontally scrolling
        editText.setMaxLines(fieldContext.settings.getMaxCount() + 100);
        boolean horizontal;
        if(fieldContext.canScroll()) {
            horizontal = !getApp().getSettings().prologStrictSingleWrap.getValue();
        } else {
            horizontal = !getApp().getSettings().prologBreakLinesUi.getValue();
        }
        editText.setHorizontallyScrolling(horizontal);

        editText.setText(textSplitter.toEditable(fieldContext.item.getText()));

        updateTextDirection();

        // The prologCursorPos setting puts the cursor at the start; otherwise it goes to the end.
        editText.setSelection(getApp().getSettings().prologCursorPos.getValue() ? 0 : editText.getText().length());

        String align = fieldContext.item.getFontAlign();
        // An empty editor or an "unknown" alignment falls back to the activity direction: "right"
        // for RTL, "left" otherwise.
        if(TextUtils.isEmpty(editText.getText()) || align.equals("unknown")) {
            align = getMainActivity().isRtl() ? "right" : "left";
        }
        // Set Align and Update Menu Icon
        setAlign(editText, align);

        applyStyle(editText, fieldContext.item.isBold(), fieldContext.item.isItalic(), fieldContext.item.isUnderline());

        // Set edit background
        setEditBackground(false);
    }

    /**
     * Italic only applies when prologHasItalic is on; bold and italic with the setting off gives
     * BOLD only. Underline replaces every paint flag. Slot 2 of fontStyleIds is only touched when
     * italic is enabled, because the array has two entries otherwise. The font family comes from
     * the splitter's style, so editor and measuring share it.
     */
    public final void applyStyle(TextView target, boolean isBold, boolean isItalic, boolean isUnderLine) {
        final boolean semi = getApp().getSettings().prologHasItalic.getValue();
        final int styleFlags = (isBold ? Typeface.BOLD : 0) | (semi && isItalic ? Typeface.ITALIC : 0);
        target.setTypeface(textSplitter.provideTextStyle().getFontFamily(), styleFlags);
        target.setPaintFlags(isUnderLine ? Paint.UNDERLINE_TEXT_FLAG : 0);

        // Update Font Style Drawable
        fontStyleIds[0] = isBold ? DrawableIds.styleBoldSelected : DrawableIds.styleBold;
        fontStyleIds[1] = isUnderLine ? DrawableIds.styleUnderlineSelected : DrawableIds.styleUnderline;
        if(semi) fontStyleIds[2] = isItalic ? DrawableIds.styleItalicSelected : DrawableIds.styleItalic;
        setupFontStyleMenu(getView());
    }

    public void showKeyboard(final TextInputEditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Undone in onDestroyView.
        getMainActivity().setTouchSuspended(true);

        fontStyleIds = getApp().getSettings().prologHasItalic.getValue() ? new int[]{
                DrawableIds.styleBold,
                DrawableIds.styleUnderline,
                DrawableIds.styleItalic,
        } : new int[] {
                DrawableIds.styleBold,
                DrawableIds.styleUnderline,
        };

        boolean isEpilog = getArguments().getBoolean(ARG_IS_EPILOG);

        ImageView imageView = view.findViewById(LupaGroupResourceIds.pageImage);
        if(isEpilog) {
            imageView.setImageResource(DrawableIds.epilogPage);
        } else {
            imageView.setImageResource(DrawableIds.prologPage);
        }

        // Select the header/footer item
        view.findViewById(LupaGroupResourceIds.headerItem).setOnClickListener(view1 -> {
            editField = EditField.HEADER;
            enterEditMode();
            editMode = true;
            updateEditMode();
        });

        // View on Click Listeners
        view.findViewById(LupaGroupResourceIds.bodyItem).setOnClickListener(view1 -> {
            editField = EditField.BODY;
            enterEditMode();
            editMode = true;
            updateEditMode();
        });
        view.findViewById(LupaGroupResourceIds.footerItem).setOnClickListener(view1 -> {
            editField = EditField.FOOTER;
            enterEditMode();
            editMode = true;
            updateEditMode();
        });

        // After confirmation, a DELETE flow starts with the page's tree creation time.
        // "ERROR_TREE_OUTDATED" offers a reload through loadText, other failures are reported, and
        // success goes back. Inside these lambdas, this is the fragment.
        view.findViewById(LupaGroupResourceIds.deleteButton).setOnClickListener(view1 ->{
            showDialogWithTwoButtons(getString(StringIds2.deleteTextTitle), getString(StringIds2.deleteTextMessage), getString(StringIds2.deleteTextConfirm), () ->
                new DeleteTextPage(EpilogPrologTextFragment.this, EpilogPrologTextFragment.this, getEventToken(), FlowAlbumEditEpiProTextPage.Mode.DELETE, getArguments().getBoolean(ARG_IS_EPILOG), null, epilogProlog.getTreeCreationTime(), result -> {
                    if(!result.isSuccess()) {
                        if(TextUtils.equals("ERROR_TREE_OUTDATED", result.getErrorMessage())) {
                            showDialogWithSubtitle(getString(StringIds2.treeOutdatedTitle), getString(StringIds2.treeOutdatedMessage),
                                    getString(StringIds2.treeOutdatedButton), null, () -> {
                                        Loggy.error("EpilogPrologTextFragment", "onViewCreated.delete: conflict - reload");
                                        loadText();
                                    }, null);
                        } else {
                            reportError(ErrorUIType.UI, RequestType.SEND_DATA, result, null, null);
                        }
                        return;
                    }
                    getScreenManager().goBack(this, getEventToken(), true);
                }).start(), null);
        });

        setupFilters(view);
        setupAlignMenu(view, getMainActivity().isRtl() ? DrawableIds.alignRight : DrawableIds.alignLeft);
        setupFontStyleMenu(view);

        CheckBox checkBox = view.findViewById(LupaGroupResourceIds.qrCheckbox);
        // The model flag is flipped first and the checkbox is set from it, so the view and the
        // model always agree.
        checkBox.setOnClickListener(view1 -> {
            epilogProlog.setNeedQrCode(!epilogProlog.isNeedQrCode());
            checkBox.setChecked(epilogProlog.isNeedQrCode());
            updateCheckbox();
            refreshOptionsMenu();
        });

        // Set Text Field Filters
        final TextInputEditText editText =  view.findViewById(LupaGroupResourceIds.editorText);
        // The editor only gets the forbidden-character filter; line limits are handled by the
        // splitter and commitEditText.
        editText.setFilters(new InputFilter[] { getApp().getCharFilterPool().createTextpageForbiddenFilter(getContext())});
        editText.addTextChangedListener(textSplitter);
        editText.addTextChangedListener(textWatcher);
        // Content-receive listeners exist only from API 31 (S).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Pasted content is converted to plain text
            editText.setOnReceiveContentListener(new String[]{"text/*"}, (view1, payload) ->
                    new ContentInfo.Builder(payload).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build());
        }

        // A non-null working copy means onCreate restored both copies, so originalEpilogProlog is
        // available here too.
        if(epilogProlog != null) {
            // epilogProlog data already loaded on onCreate
            refreshDisplay();
            updateEditMode();
            setDeleteVisible(originalEpilogProlog.hasContent());
        } else {
            loadText();
        }
    }

    /**
     * An empty item is never marked as changed, even if the baseline had text. For example,
     * clearing the header hides its marker. Markers are skipped until both copies exist. Then the
     * labels and the QR checkbox are refreshed.
     */
    public final void refreshDisplay(){
        View view = getView();
        if(view == null) {
            return;
        }
        if(originalEpilogProlog != null && epilogProlog != null) {
            boolean headerNull = TextUtils.isEmpty(epilogProlog.getHeader().getText());
            boolean bodyNull = TextUtils.isEmpty(epilogProlog.getBody().getText());
            boolean footerNull = TextUtils.isEmpty(epilogProlog.getFooter().getText());
            boolean headerSame = headerNull || epilogProlog.getHeader().equals(originalEpilogProlog.getHeader());
            boolean bodySame = bodyNull || epilogProlog.getBody().equals(originalEpilogProlog.getBody());
            boolean footerSame = footerNull || epilogProlog.getFooter().equals(originalEpilogProlog.getFooter());

            setViewVisible(view, LupaGroupResourceIds.headerChanged, !headerSame);
            setViewVisible(view, LupaGroupResourceIds.bodyChanged, !bodySame);
            setViewVisible(view, LupaGroupResourceIds.footerChanged, !footerSame);
        }
        populateFields();
        updateCheckbox();
    }

    public final void setupFontStyleMenu(View view) {
        if(view == null) return;

        // The current state is read back from the drawables in fontStyleIds, and the chosen index
        // is flipped: 0 for bold, 1 for underline, 2 for italic. applyStyle then stores the new
        // state in those same slots.
        setupDropdown(view, LupaGroupResourceIds.styleDropdown, LupaGroupResourceIds.styleLayout, fontStyleIds, false, new ItemSelectListener() {
            @Override
            public void onSelected(int which) {
                final View view = getView();
                if(view == null) return;
                Log.d("EpilogPrologTextFragment", "invalidateFontStyle: style item selected = " + which);
                boolean is_bold = fontStyleIds[0] == DrawableIds.styleBoldSelected;
                boolean is_underline = fontStyleIds[1] == DrawableIds.styleUnderlineSelected;
                boolean is_italic = getApp().getSettings().prologHasItalic.getValue()
                        && fontStyleIds[2] == DrawableIds.styleItalicSelected;
                TextView target = view.findViewById(LupaGroupResourceIds.editorText);
                switch (which){
                    case 0:
                        is_bold = !is_bold;
                        break;
                    case 1:
                        is_underline = !is_underline;
                        break;
                    case 2:
                        is_italic = !is_italic;
                        break;
                    default:
                        target.setTypeface(null, Typeface.NORMAL);
                        break;
                }

                applyStyle(target, is_bold, is_italic, is_underline);
                // The style change can alter text width, so the splitter re-measures the editor
                // text.
                textSplitter.reformatIfReady(((TextInputEditText)target).getText());
            }
        });
    }

    /**
     * The link field is shown only when a QR code is required.
     */
    public final void updateCheckbox() {
        View view = getView();
        if(view == null) return;

        TextInputLayout edContainer = view.findViewById(LupaGroupResourceIds.qrLinkLayout);
        CheckBox checkBox = view.findViewById(LupaGroupResourceIds.qrCheckbox);

        boolean checked = epilogProlog.isNeedQrCode();
        checkBox.setChecked(checked);
        edContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    /**
     * Always enabled in edit mode; otherwise enabled only when a working copy exists and has
     * content.
     */
    @Override
    public void onMenuItemEnabled(MenuItem item) {
        final boolean enabled;
        if(editMode) {
            enabled = true;
        } else {
            enabled = epilogProlog == null ? false : epilogProlog.hasContent();
        }
        item.setEnabled(enabled);
    }
}
