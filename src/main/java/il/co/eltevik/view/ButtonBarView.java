package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import androidx.core.content.ContextCompat;

import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.LupaFont;

import java.util.ArrayList;

/**
 * Horizontally scrolling row of rounded buttons, one per item, with at most one styled as
 * selected. Each button's tag holds its item id. A click stores that id as selectedId, restyles
 * every button, centers the clicked one and then tells the listener. setCurrentSelectedId does the
 * same but does not notify. Centering is posted to the message queue because it reads the button's
 * laid-out position. The listener is dropped on detach and must be set again after reattaching.
 */
public class ButtonBarView extends HorizontalScrollView {

    public SelectionListener listener = null;

    public LinearLayout container;

    /**
     * Compared against button tags; if it names an id with no button, no button is styled as
     * selected.
     */
    public String selectedId = null;

    public ButtonBarView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        setup(context);
    }

    public void setListener(SelectionListener pListener) {
        listener = pListener;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

    public void setCurrentSelectedId(String pSelectedId) {
        selectedId = pSelectedId;
        refreshSelection();
        scrollToSelected();
    }

    public void setItems(ArrayList<ButtonItem> buttonItems) {

        // Old buttons are removed first. New ones start unselected and keep that look until
        // refreshSelection runs, even when selectedId matches one of them.
        container.removeAllViews();

        for (ButtonItem item : buttonItems) {
            addButton(item.getTag(), item.getLabel());
        }
    }

    public final void addButton(String id, String label) {
        MaterialButton panelButton = new MaterialButton(getContext());
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, while the padding below is converted from dp; for example,
        // 16 dp becomes 32 px at density 2, truncated by the int cast.
        lp.setMargins(10, 8, 10, 8);
        int paddingVertical = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                getResources().getDisplayMetrics()
        );
        int paddingHorizontal = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                getResources().getDisplayMetrics()
        );
        panelButton.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        panelButton.setTag(id);
        panelButton.setLayoutParams(lp);
        panelButton.setText(label);
        // Dip units mean the text size ignores the user's font scale.
        panelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        panelButton.setAllCaps(false);
        panelButton.setTextColor(getContext().getResources().getColor(ColorIds.colorUpperB));
        panelButton.setTypeface(LupaFont.OPENSANS.getTypeface(getContext()));
        panelButton.setCornerRadius(getResources().getDimensionPixelSize(DimenIds.dimenM));
        styleButton(panelButton, false);

        panelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof MaterialButton) {
                    MaterialButton b = (MaterialButton) v;
                    // The tag set in addButton is read back as the selection, so ids must be
                    // strings.
                    selectedId = (String) b.getTag();
                    refreshSelection();
                    scrollToSelected();
                    // The listener is told only after restyling and the centering request have
                    // been issued.
                    if (listener != null)
                        listener.onSelected(selectedId);
                }
            }
        });

        container.addView(panelButton);
    }

    public boolean hasButtons() {
        return container.getChildCount() > 0;
    }

    public final void setup(Context context) {

        setHorizontalScrollBarEnabled(false);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        int horizontalPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                getResources().getDisplayMetrics()
        );
        container.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        addView(container, params);
    }

    // Helper: center a specific child in the scrollview
    public final void centerOn(View target) {
        if (target == null) return;

        int targetLeft = target.getLeft();
        int targetWidth = target.getWidth();
        int hsvWidth = getWidth();

        // desired scroll x so that target is centered
        int desiredScrollX = targetLeft - hsvWidth / 2 + targetWidth / 2;
        // Example: a button at left 500 and 100 wide, in a view 400 wide, asks for 500 - 200 + 50
        // = 350. With a row 1000 wide the limit is 600, so 350 stands. Negative targets become 0
        // first.
        int containerWidth = container.getWidth();
        int maxScroll = containerWidth - hsvWidth;

        desiredScrollX = desiredScrollX < 0 ? 0 : Math.min(desiredScrollX, maxScroll);

        // smooth scroll to target center
        smoothScrollTo(desiredScrollX, 0);
    }

    // Scrolls so that the selected button gets centered
    public final void scrollToSelected() {

        if (selectedId == null )
            return;

        if (container.getChildCount() == 0)
            return;

        View toView = null;

        String tagToFind = selectedId;

        // Linear search for the first button whose tag equals the id, so duplicate ids center on
        // the first match.
        for (int idx = 0; idx < container.getChildCount(); idx++) {
            View v = container.getChildAt(idx);
            if (v instanceof MaterialButton) {
                if (TextUtils.equals((String) v.getTag(), tagToFind)) {
                    toView = v;
                    break;
                }
            }
        }

        if (toView == null)
            return;

        final View target = toView;


        // Centering is deferred to the view's queue so the position is read later, because a
        // freshly added button may not yet be laid out and would report zero left and width.
        post(new Runnable() {
            @Override
            public void run() {
                centerOn(target);
            }
        });
    }

    public void styleButton(MaterialButton button, boolean selected) {

        Typeface typeface = LupaFont.OPENSANS.getTypeface(getContext());

        if (selected) {
            button.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), ColorIds.colorL));
            button.setTypeface(typeface, Typeface.BOLD);
        } else {
            button.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), ColorIds.colorV));
            button.setTypeface(typeface, Typeface.NORMAL);
        }
    }

    public void refreshSelection() {
        for ( int i=0; i< container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof MaterialButton) {
                MaterialButton button = (MaterialButton) child;
                // TextUtils.equals treats two nulls as equal, so with no selection a button whose
                // tag is null is styled as selected.
                if (TextUtils.equals( (String) button.getTag(), selectedId)) {
                    styleButton(button, true);
                } else {
                    styleButton(button, false);
                }
            }
        }
    }

    /**
     * As a non-static inner class, each item is created through a ButtonBarView instance, for
     * example bar.new ButtonItem(tag, label).
     */
    public class ButtonItem  {

        public String tag;
        public String label;

        public ButtonItem(String pTag, String pLabel) {
            tag = pTag;
            label = pLabel;
        }

        public String getTag() {
            return tag;
        }

        public String getLabel() {
            return label;
        }
    }

    public interface SelectionListener {
        /**
         * Receives the tag of the clicked button.
         */
        void onSelected(String pChosen);
    }
}
