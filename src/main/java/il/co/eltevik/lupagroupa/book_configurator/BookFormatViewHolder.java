/*
 * View holder for one book-format row. bindFormat fills the title, price, description and size
 * texts, and picks a radio state where a warning outranks selection. It sizes the cover frame to
 * the cover drawable's own proportions and shows or hides the warning block. applyRadioState and
 * setWarningVisible are public, so a caller can restyle a bound row without binding it again.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.view.RatioRelativeLayout;
import recycler.BaseImageViewHolder;

public class BookFormatViewHolder extends BaseImageViewHolder {

    /**
     * The three looks a row can take. WARN also changes the description text colour, while OFF and
     * ON share one colour.
     */
    public enum RadioButtonType {
        OFF, ON, WARN
    }

    public View coverContainer;
    public ImageView radioButton;
    public ImageView coverImage;
    public TextView titleText;
    public TextView priceText;
    public TextView descriptionText;
    public TextView sizeText;
    public View warningLayout;
    public TextView labelOne;
    public TextView labelTwo;
    public TextView widthText;
    public TextView heightText;
    public RatioRelativeLayout ratioLayout;

    /**
     * Every view is looked up once, here, so binding never searches the tree again. The layout
     * must contain every id used below, or a later call on that field will throw.
     */
    public BookFormatViewHolder(View itemView) {
        super(itemView);
        coverContainer = itemView.findViewById(ViewIds.format_cover_container);
        radioButton = itemView.findViewById(ViewIds.format_radio_button);
        coverImage = itemView.findViewById(ViewIds.format_cover_image);
        titleText = itemView.findViewById(ViewIds.format_title);
        priceText = itemView.findViewById(ViewIds.format_price_description);
        descriptionText = itemView.findViewById(ViewIds.format_description);
        sizeText = itemView.findViewById(ViewIds.format_size_text);
        warningLayout = itemView.findViewById(ViewIds.format_warning_layout);
        labelOne = itemView.findViewById(ViewIds.format_label_one);
        labelTwo = itemView.findViewById(ViewIds.format_label_two);
        widthText = itemView.findViewById(ViewIds.format_width);
        heightText = itemView.findViewById(ViewIds.format_height);
        ratioLayout = itemView.findViewById(ViewIds.format_ratio_layout);

        // Both labels always render in capitals, whatever text is set on them later.
        labelOne.setAllCaps(true);
        labelTwo.setAllCaps(true);
    }

    public View getCoverContainer() {
        return coverContainer;
    }

    /**
     * The caller decides warnState; when it is true the row shows WARN even if nf is selected. For
     * example, a selected format with warnState true gets WARN and a visible warning, and with
     * warnState false it gets ON.
     */
    public void bindFormat(BookFormat.CoverFormat nf, boolean warnState) {
        titleText.setText(nf.getTitle());
        priceText.setText(nf.getPriceDescription());
        descriptionText.setText(nf.getDescription());
        RadioButtonType state = RadioButtonType.OFF;
        if (warnState) {
            state = RadioButtonType.WARN;
        } else if (nf.isSelected()) {
            state = RadioButtonType.ON;
        }
        applyRadioState(state);
        int resId = getCoverResId(nf);
        // The drawable is loaded only to read its intrinsic size. A 600 by 800 cover gives a ratio
        // of 0.75, so the ratio layout keeps the cover's proportions before the image itself is
        // set.
        Drawable d = itemView.getResources().getDrawable(resId);
        double ratio = ((double) d.getIntrinsicWidth() / d.getIntrinsicHeight());
        ratioLayout.setAspectRatio(ratio, 0);
        coverImage.setImageResource(resId);
        // Width and height go through the same format_dimension string, so both sides share one
        // unit and one style.
        String dw = itemView.getResources().getString(StringIds.format_dimension, nf.getWidth());
        String dh = itemView.getResources().getString(StringIds.format_dimension, nf.getHeight());
        widthText.setText(dw);
        heightText.setText(dh);
        setWarningVisible(warnState);
    }

    /**
     * Always asks for the cover variant flagged true for this format's id, so binding and any
     * caller of this method use the same drawable.
     */
    public final int getCoverResId(BookFormat.CoverFormat nf) {
        return BookFormat.CoverFormat.getCoverResource(nf.getId(), true);
    }

    /**
     * Each case sets three things together: the radio background, a colour filter over the cover
     * image and the description colour. A new state has to set all three, or it will keep the look
     * the row had before.
     */
    public void applyRadioState(RadioButtonType state) {
        switch (state) {
            case OFF:
                radioButton.setBackgroundResource(DrawableIds.circle_background_dissabled);
                coverImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.radio_icon_off));
                descriptionText.setTextColor(itemView.getResources().getColor(ColorIds.format_description_text));
                break;
            case ON:
                radioButton.setBackgroundResource(DrawableIds.circle_background_enabled);
                coverImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.radio_icon_on));
                descriptionText.setTextColor(itemView.getResources().getColor(ColorIds.format_description_text));
                break;
            case WARN:
                radioButton.setBackgroundResource(DrawableIds.circle_background_warn);
                coverImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.radio_icon_warn));
                descriptionText.setTextColor(itemView.getResources().getColor(ColorIds.format_description_warn_text));
                break;
        }
    }

    public View getLabelOne() {
        return labelOne;
    }

    public View getLabelTwo() {
        return labelTwo;
    }

    public TextView getSizeText() {
        return sizeText;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden warning takes no space in the row.
     */
    public void setWarningVisible(boolean warn) {
        if (warn) {
            warningLayout.setVisibility(View.VISIBLE);
        } else {
            warningLayout.setVisibility(View.GONE);
        }
    }
}
