/*
 * Edits one text item of an album text page. The item, layout id, text settings and a new-item
 * flag arrive as arguments through newArguments. onCreate and onViewCreated read them, as do the
 * splitter callbacks, so they must be set before the fragment is created. onViewCreated fills a
 * multi-line editor and builds two drop-down pickers for alignment and font style. Each picker's
 * drawable-id array (alignStates, fontStyleStates) both draws its icons and records the current
 * choice, and setAlign and applyFontStyle rewrite an array and then rebuild its picker. On Next,
 * readItem turns the editor's text, alignment, typeface and paint flags back into a new TextItem,
 * which is passed to the screen manager.
 */
package app.epilog;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContentInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OnReceiveContentListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaFont;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.lupagroupa.album_text_page.TextSettings;
import il.co.eltevik.text.TextSplitter;
import il.co.eltevik.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TextEditorFragment extends BaseFragment {

    private static final String TAG = "TextEditorFragment";
    private static final String ARG_LAYOUT_ID = "ARG_LAYOUT_ID";
    private static final String ARG_TEXT_ITEM = "ARG_TEXT_ITEM";
    private static final String ARG_TEXT_SETTINGS = "ARG_TEXT_SETTINGS";
    private static final String ARG_NEW_ITEM = "ARG_NEW_ITEM";
    /**
     * Bundle key for the item saved in onSaveInstanceState; onCreate reads it in preference to
     * ARG_TEXT_ITEM.
     */
    private static final String SAVE_TEXT_ITEM = "SAVE_TEXT_ITEM";

    /**
     * Receives the zero-based index of the row picked in a setupAutoComplete drop-down, which is
     * also the index into the drawable array the picker was built from.
     */
    public interface ItemPickListener {
        void onItemPicked(final int position);
    }

    /**
     * Row order is left, center, right, matching positions 0, 1 and 2 in invalidateAlign's
     * listener; setAlign swaps in a copy where the chosen entry uses its selected icon.
     */
    public int[] alignStates = new int[]{DrawableIds.ic_align_left, DrawableIds.ic_align_center, DrawableIds.ic_align_right};
    /**
     * Index 0 is bold and 1 is underline; index 2 (italic) exists only when prologHasItalic was
     * true in onViewCreated, which is why every access to it is guarded by that setting.
     */
    public int[] fontStyleStates;

    /**
     * Holds the restored or argument item until Next or a state save replaces it with a fresh
     * readItem result.
     */
    public TextItem item;

    /**
     * Registered as a text watcher on the editor; it pulls its limits and style from the arguments
     * and app settings on each call rather than caching them.
     */
    public final TextSplitter splitter = new TextSplitter() {
        @Override
        public LayoutLimits provideLimits() {
            TextSettings textSettings = (TextSettings) getArguments().getSerializable(ARG_TEXT_SETTINGS);
            // Width and line-count limits both come from the TextSettings passed to newArguments.
            return TextSplitter.LayoutLimits.of(textSettings.getMaxWidth(), textSettings.getMaxCount());
        }

        @Override
        public Context getContext() {
            return TextEditorFragment.this.getContext();
        }

        @Override
        public int getLogLevel() {
            return getApp().getSettings().textSplitterDebugLevel.getValue();
        }

        @Override
        public TextStyle provideTextStyle() {
            TextSettings textSettings = (TextSettings) getArguments().getSerializable(ARG_TEXT_SETTINGS);
            // Bold, italic and underline come from the item field, not the editor, so they reflect
            // the item as last loaded or read, not picker changes made since.
            return TextStyle.of(LupaFont.OPENSANS.getTypeface(getContext()), textSettings.getFontSize(), item.isBold(), item.isItalic(), item.isUnderline());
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
            return true;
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
            // The exceeded flag from the splitter directly selects the active or inactive edit
            // frame.
            setCursorVisible(exceeded);
        }
    };

    /**
     * Runs after the splitter watcher, since onViewCreated adds it second; it only keeps the
     * editor's text direction in step with the content.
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
            invalidateEditorTextDirection();
        }
    };

    @Override
    public boolean canDelete() {
        // Only items opened as existing ones offer deletion; a freshly created item has nothing to
        // remove.
        return !getArguments().getBoolean(ARG_NEW_ITEM);
    }

    /**
     * Re-detects direction from the current text and applies it; any result other than LTR maps to
     * RTL. The change is logged only when the direction differs, but it is set every time.
     */
    private void invalidateEditorTextDirection() {

        View view = getView();
        if (view == null) {
            return;
        }

        TextView editor = view.findViewById(R.id.fte_text_view);
        TextUtil.StringDirectionality direction = TextUtil.StringDirectionality.detect(editor.getText());
        int newDirection = direction == TextUtil.StringDirectionality.LTR ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL;
        int textDirection = editor.getTextDirection();
        if (newDirection != editor.getTextDirection()) {
            String format1 = String.format(Locale.getDefault(), " new: %x", newDirection);
            String format2 = String.format(Locale.getDefault(), " was: %x", textDirection);
            String message = "invalidateEditorTextDirection:" + format1 + format2;
            Loggy.error(TAG, message);
        }
        editor.setTextDirection(newDirection);
    }

    /**
     * Rebuilds the alignment picker from the current alignStates and shows drawable as its start
     * icon; the null check covers calls from setAlign after the view is gone.
     */
    private void invalidateAlign(final View view, final int drawable) {

        if (view == null) {
            return;
        }

        setupAutoComplete(view,
                R.id.fte_align_auto,
                R.id.fte_align_auto_layout,
                alignStates,
                true,
                new ItemPickListener() {
                    @Override
                    public void onItemPicked(final int position) {
                        Log.d(TAG, "invalidateAlign: align item selected = " + position);
                        TextView textView = view.findViewById(R.id.fte_text_view);
                        // Positions past 1 fall through to right, so any third or later row means
                        // right.
                        switch (position) {
                            case 0:
                                setAlign(textView, "left");
                                break;
                            case 1:
                                setAlign(textView, "center");
                                break;
                            default:
                                setAlign(textView, "right");
                                break;
                        }
                    }
                });

        TextInputLayout alignLayout = view.findViewById(R.id.fte_align_auto_layout);
        alignLayout.setStartIconDrawable(drawable);
    }

    /**
     * Rebuilds the font-style picker from fontStyleStates; unlike alignment it shows no start
     * icon, since setupAutoComplete gets icon = false.
     */
    private void invalidateFontStyle(final View view) {

        if (view == null) {
            return;
        }

        setupAutoComplete(view,
                R.id.fte_font_style_auto,
                R.id.fte_font_style_auto_layout,
                fontStyleStates,
                false,
                new ItemPickListener() {
                    @Override
                    public void onItemPicked(final int position) {

                        View rootView = getView();
                        if (rootView == null) {
                            return;
                        }

                        Log.d(TAG, "invalidateFontStyle: style item selected = " + position);

                        // The current on/off state is recovered from which icon each slot holds,
                        // then the picked slot is toggled; for example, picking row 0 while slot 0
                        // is ic_bold_selected turns bold off.
                        boolean bold = fontStyleStates[0] == DrawableIds.ic_bold_selected;
                        boolean underline = fontStyleStates[1] == DrawableIds.ic_underline_selected;
                        // When italic is disabled the array has only two slots, so the setting
                        // check must short-circuit before fontStyleStates[2] is read.
                        boolean italic = getApp().getSettings().prologHasItalic.getValue() && fontStyleStates[2] == DrawableIds.ic_italic_selected;

                        TextView textView = rootView.findViewById(R.id.fte_text_view);
                        switch (position) {
                            case 0:
                                bold = !bold;
                                break;
                            case 1:
                                underline = !underline;
                                break;
                            case 2:
                                italic = !italic;
                                break;
                            default:
                                textView.setTypeface(null, Typeface.NORMAL);
                                break;
                        }

                        applyFontStyle(textView, bold, italic, underline);
                    }
                });
    }

    /**
     * Maps a logical align name to a view alignment and gravity, with start and end swapped in
     * RTL. For example, "right" with rtl true gives TEXT_ALIGNMENT_VIEW_START and Gravity.START,
     * since start is on the right there. Any other string leaves picker at 0 and alignStates
     * unchanged.
     */
    private void setAlign(final TextView textView, String align) {

        boolean rtl = getMainActivity().isRtl();
        Loggy.error(TAG, "setAlign: align: " + align + " is.rtl: " + rtl);

        int picker = 0;
        int[] states = alignStates;
        switch (align) {

            case "center":
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                picker = DrawableIds.ic_align_center;
                states = new int[]{DrawableIds.ic_align_left, DrawableIds.ic_align_center_selected, DrawableIds.ic_align_right};
                break;

            case "right":
                textView.setTextAlignment(rtl ? View.TEXT_ALIGNMENT_VIEW_START : View.TEXT_ALIGNMENT_VIEW_END);
                textView.setGravity((rtl ? Gravity.START : Gravity.END) | Gravity.TOP);
                picker = DrawableIds.ic_align_right;
                states = new int[]{DrawableIds.ic_align_left, DrawableIds.ic_align_center, DrawableIds.ic_align_right_selected};
                break;

            case "left":
                textView.setTextAlignment(rtl ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
                textView.setGravity((rtl ? Gravity.END : Gravity.START) | Gravity.TOP);
                picker = DrawableIds.ic_align_left;
                states = new int[]{DrawableIds.ic_align_left_selected, DrawableIds.ic_align_center, DrawableIds.ic_align_right};
                break;
        }

        // The new array must be stored before invalidateAlign, which builds the picker from
        // alignStates.
        alignStates = states;
        invalidateAlign(getView(), picker);
    }

    /**
     * Applies the style to the editor, updates the icon array and rebuilds the picker. With
     * Typeface constants NORMAL = 0, BOLD = 1 and ITALIC = 2, bold plus allowed italic sums to 3,
     * which is BOLD_ITALIC; italic is dropped when the setting is off.
     */
    private void applyFontStyle(final TextView textView, final boolean bold, final boolean italic, final boolean underline) {
        boolean italicAllowed = getApp().getSettings().prologHasItalic.getValue();
        int style = (bold ? Typeface.BOLD : Typeface.NORMAL) + (italic && italicAllowed ? Typeface.ITALIC : Typeface.NORMAL);
        // The family always comes from the splitter's text style, so only the style bits vary
        // here.
        textView.setTypeface(splitter.provideTextStyle().getFontFamily(), style);
        // Underline is kept as a paint flag, not as a typeface style, so it is set or cleared by
        // masking without touching other flags.
        textView.setPaintFlags(underline ? (textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG) : (textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG));
        fontStyleStates[0] = bold ? DrawableIds.ic_bold_selected : DrawableIds.ic_bold;
        fontStyleStates[1] = underline ? DrawableIds.ic_underline_selected : DrawableIds.ic_underline;
        if (italicAllowed) {
            fontStyleStates[2] = italic ? DrawableIds.ic_italic_selected : DrawableIds.ic_italic;
        }
        invalidateFontStyle(getView());
    }

    /**
     * Shows the edit layout with the active frame when visible is true, else the plain frame;
     * INVISIBLE keeps the layout's space, so the editor does not shift.
     */
    private void setCursorVisible(boolean visible) {

        View view = getView();
        if (view == null) {
            return;
        }

        View editLayout = view.findViewById(R.id.fte_edit_layout);
        View layoutFocus = view.findViewById(R.id.layout_focus);

        if (visible) {
            layoutFocus.setBackgroundResource(DrawableIds.edit_frame_background_active);
            editLayout.setVisibility(View.VISIBLE);
        } else {
            layoutFocus.setBackgroundResource(DrawableIds.edit_frame_background);
            editLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Deletion runs only after the user confirms in the dialog; it reuses updateTextItem with true
     * as the last argument, where Next passes false.
     */
    @Override
    public void onDeleteSelected() {

        String message = getString(StringIds2.text_delete_message);
        String positive = getString(StringIds2.text_delete_positive);
        String negative = getString(StringIds2.text_delete_negative);

        showDialogWithTwoButtons(message, positive, negative, new ActionCallback() {
            @Override
            public void onConfirm() {
                int layoutId = getArguments().getInt(ARG_LAYOUT_ID);
                getScreenManager().updateTextItem(TextEditorFragment.this, layoutId, item, true);
            }
        }, null);
    }

    @Override
    public void onNextClick() {

        // The item is re-read from the editor before it is handed over, so text and picker changes
        // since loading are included.
        final boolean rtl = getMainActivity().isRtl();
        final int layoutId = getArguments().getInt(ARG_LAYOUT_ID);
        item = readItem(getView(), rtl);

        getScreenManager().updateTextItem(this, layoutId, item, false);
        hideKeyboard();
    }

    /**
     * Builds a new TextItem from the editor state instead of mutating the field. The text is
     * trimmed after conversion by the splitter. Bold and italic come from the current typeface,
     * and underline from the paint flag.
     */
    public final TextItem readItem(final View view, final boolean rtl) {

        TextInputEditText editText = view.findViewById(R.id.fte_text_view);
        String string = splitter.toPlainString(editText.getText());
        int align = editText.getTextAlignment();
        Typeface typeface = editText.getTypeface();
        boolean bold = false;
        boolean italic = false;
        if (typeface != null) {
            bold = typeface.isBold();
            italic = typeface.isItalic();
        }

        boolean underline = (editText.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0;

        final TextItem item = TextItem.empty();
        item.setText(string.trim());

        String fontAlign;
        // This is the inverse of setAlign. For example, rtl true and VIEW_END gives "left". Any
        // other alignment value falls back to the detected direction of the text, so Hebrew-like
        // text yields "right".
        switch (align) {
            case View.TEXT_ALIGNMENT_CENTER:
                fontAlign = "center";
                break;
            case View.TEXT_ALIGNMENT_VIEW_START:
                fontAlign = !rtl ? "left" : "right";
                break;
            case View.TEXT_ALIGNMENT_VIEW_END:
                fontAlign = rtl ? "left" : "right";
                break;
            default:
                fontAlign = TextUtil.isRtl(item.getText()) ? "right" : "left";
                break;
        }

        item.setBold(bold);
        item.setItalic(italic);
        item.setUnderline(underline);
        item.setFontAlign(fontAlign);
        return item;
    }

    public void hideKeyboard() {

        View view = getView();
        if (view != null) {
            // The window token of the fragment's view identifies which window's keyboard to hide;
            // flag 0 hides it unconditionally.
            InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder root = getView().getWindowToken();
            methodManager.hideSoftInputFromWindow(root, 0);
        }
    }

    /**
     * Must be called before the fragment is attached, because onCreate, onViewCreated and the
     * splitter read these keys from getArguments().
     */
    public void newArguments(final int layoutId, final TextItem item, final TextSettings settings, final boolean isNew) {
        final Bundle bundle = new Bundle();
        bundle.putInt(ARG_LAYOUT_ID, layoutId);
        bundle.putSerializable(ARG_TEXT_ITEM, item);
        bundle.putSerializable(ARG_TEXT_SETTINGS, settings);
        bundle.putBoolean(ARG_NEW_ITEM, isNew);
        setArguments(bundle);
    }

    /**
     * Wraps each drawable id as a one-entry map so SimpleAdapter can bind it to the row view, one
     * row per array element in order. On a click, the layout's start icon is optionally set to the
     * picked drawable. The field is then cleared without filtering, so the list stays whole, and
     * the listener is called with the position.
     */
    public final void setupAutoComplete(final View view, final int autoId, final int inputId, final int[] res, final boolean icon, final ItemPickListener pickListener) {

        final List<Map<String, String>> list = new ArrayList<>();
        for (final int r : res) {
            final Map<String, String> map = new HashMap<>();
            map.put("auto_complete_id", Integer.toString(r));
            list.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getContext(),
                list,
                StyleIds.auto_complete_item,
                new String[]{"auto_complete_id"},
                new int[]{R.id.auto_complete_item_id});

        AppCompatAutoCompleteTextView autoCompleteTextView = view.findViewById(autoId);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The fragment's root view is looked up again here because the click parameter
                // named view is the clicked row, not the root.
                TextInputLayout layout = getView().findViewById(inputId);
                if (icon) {
                    layout.setStartIconDrawable(res[position]);
                }
                AppCompatAutoCompleteTextView textView = getView().findViewById(autoId);
                // Passing false suppresses filtering, so the next open of the drop-down still
                // shows every row.
                textView.setText("", false);
                pickListener.onItemPicked(position);
            }
        });
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    public void showKeyboard(final TextInputEditText editText) {
        // Focus is requested first because showSoftInput targets the focused view; SHOW_IMPLICIT
        // lets the system decline.
        editText.requestFocus();
        final InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        methodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.text_editor_title));
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds2.text_editor_next);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A saved item wins over the arguments, so edits made before a configuration change
            // survive.
            item = (TextItem) savedInstanceState.getSerializable(SAVE_TEXT_ITEM);
        } else {
            item = (TextItem) getArguments().getSerializable(ARG_TEXT_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragment_text_editor, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Undoes the setTouchSuspended(true) from onViewCreated so touch is restored once the
        // editor view goes away.
        getMainActivity().setTouchSuspended(false);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Text Editor");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved item is read from the editor only while the view exists; otherwise the
        // current item is kept.
        if (getView() != null) {
            final boolean rtl = getMainActivity().isRtl();
            item = readItem(getView(), rtl);
        }
        outState.putSerializable(SAVE_TEXT_ITEM, item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings come from the arguments, so newArguments must have run before the view is
        // created.
        TextSettings textSettings = (TextSettings) getArguments().getSerializable(ARG_TEXT_SETTINGS);

        getMainActivity().setTouchSuspended(true);

        // The array size is chosen here, and must be set before applyFontStyle below writes into
        // it.
        if (getApp().getSettings().prologHasItalic.getValue()) {
            fontStyleStates = new int[]{DrawableIds.ic_bold, DrawableIds.ic_underline, DrawableIds.ic_italic};
        } else {
            fontStyleStates = new int[]{DrawableIds.ic_bold, DrawableIds.ic_underline};
        }

        final TextInputEditText editText = view.findViewById(R.id.fte_text_view);
        // The filter replaces any filters set in the layout; characters it forbids are filtered
        // out of typed or pasted input.
        editText.setFilters(new InputFilter[]{getApp().getCharFilterPool().createTextpageForbiddenFilter(getContext())});
        // The splitter is registered before setText below, so the initial text already goes
        // through both watchers.
        editText.addTextChangedListener(splitter);
        editText.addTextChangedListener(textWatcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Received text content is inserted as plain text
            editText.setOnReceiveContentListener(new String[]{"text/*"},
                    new OnReceiveContentListener() {
                        @Override
                        public ContentInfo onReceiveContent(final View view, final ContentInfo payload) {
                            ContentInfo result =
                                    new ContentInfo.Builder(payload)
                                            .setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
                                            .build();
                            return result;
                        }
                    });
        }

        final TextInputEditText textEditor = view.findViewById(R.id.fte_text_view);
        showKeyboard(textEditor);

        textEditor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textEditor.setMaxLines(textSettings.getMaxCount() + 100);
        // The stored text is converted by the splitter, the counterpart of toPlainString in
        // readItem.
        textEditor.setText(splitter.toEditable(item.getText()));

        String align = item.getFontAlign();
        // Empty text or the "unknown" value falls back to the app's layout direction, so right for
        // RTL and left otherwise.
        if (TextUtils.isEmpty(textEditor.getText()) || align.equals("unknown")) {
            align = getMainActivity().isRtl() ? "right" : "left";
        }
        setAlign(textEditor, align);
        applyFontStyle(textEditor, item.isBold(), item.isItalic(), item.isUnderline());
        // The edit frame starts inactive; later it follows the splitter's exceeded notifications.
        setCursorVisible(false);
    }

    @Override
    public void onMenuItemEnabled(final MenuItem mi) {
        // The menu item is always enabled on this screen, whatever the editor contains.
        mi.setEnabled(true);
    }
}
