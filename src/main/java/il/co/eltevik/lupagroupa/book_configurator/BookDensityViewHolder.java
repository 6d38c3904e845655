/*
 * Binds one density option of a book format to a radio-style list row. The constructor looks up
 * the row's views once and keeps them in public fields. bindDensity then fills the texts, hides an
 * empty description or footer, picks one of the four RadioButtonType looks, sizes the image frame
 * to the drawable's proportions, and shows or hides the warning block. applyButtonType and
 * setWarnVisible can also be called on their own to restyle a row that is already bound.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.view.RatioRelativeLayout;
import recycler.BaseImageViewHolder;

public class BookDensityViewHolder extends BaseImageViewHolder {

    /**
     * These are the visual states of a row. applyButtonType maps each one to a background
     * drawable, an image tint and a description text colour. DISSABLED and OFF share the off
     * background but differ in tint and text colour.
     */
    public enum RadioButtonType {

        DISSABLED,
        OFF,
        ON,
        WARN

    }

    /**
     * Stores the selected argument from the last bindDensity call. isChecked reports this value,
     * not the density's own selected flag.
     */
    public boolean selected;

    public View selectorView;
    public RatioRelativeLayout ratioLayout;
    public ImageView backgroundImage;
    public ImageView densityImage;
    public TextView titleText;
    public TextView briefText;
    public TextView descriptionText;
    public TextView footerText;
    public View warnContainer;
    public TextView warnText;
    public TextView captionLeftText;
    public TextView captionRightText;


    /**
     * Some fields read views whose ids differ from the field names; for example, briefText reads
     * radioButtonFlagImageView. findViewById is generic, so the layout must hold views of the
     * declared types under these ids, or the assignment throws ClassCastException.
     */
    public BookDensityViewHolder(View itemView) {
        super(itemView);

        selectorView = itemView.findViewById(R.id.dimmerView);
        backgroundImage = itemView.findViewById(R.id.radioButtonImageView);
        densityImage = itemView.findViewById(R.id.radioButtonBookImageView);
        titleText = itemView.findViewById(R.id.radioButtonSubLabelTextView);
        briefText = itemView.findViewById(R.id.radioButtonFlagImageView);
        descriptionText = itemView.findViewById(R.id.radioButtonLabelTextView);
        footerText = itemView.findViewById(R.id.bookDensityFooter);
        warnContainer = itemView.findViewById(R.id.warningWrapper);
        warnText = itemView.findViewById(R.id.warningBrief);
        captionLeftText = itemView.findViewById(R.id.radioButtonLeftCaptionTextView);
        captionRightText = itemView.findViewById(R.id.radioButtonRightCaptionTextView);
        ratioLayout = itemView.findViewById(R.id.radioButtonRatioLayout);

        captionLeftText.setAllCaps(true);
        captionRightText.setAllCaps(true);
    }

    /**
     * Each text and visibility is set on both branches, so a recycled row carries nothing over
     * from the density it showed before.
     */
    public void bindDensity(BookFormat.Density density, @DrawableRes int resId, boolean selected, boolean warn) {
        this.selected = selected;

        titleText.setText(density.getTitle());

        if (!TextUtils.isEmpty(density.getDescription())) {
            descriptionText.setText(density.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        }
        else {
            descriptionText.setVisibility(View.GONE);
        }

        briefText.setText(density.getBrief());

        String footerText1 = density.getFooter();

        if (!TextUtils.isEmpty(footerText1)) {
            footerText.setText(footerText1);
            footerText.setVisibility(View.VISIBLE);
        }
        else {
            footerText.setVisibility(View.GONE);
        }

        warnText.setText(density.getWarnDlgText());

        // If selected and warn are both true, the type is WARN. If selected is true without warn,
        // the type is ON only when the density itself is marked selected; otherwise it stays OFF.
        // If selected is false, the type is DISSABLED whatever warn is.
        RadioButtonType type = RadioButtonType.OFF;
        if (selected) {
            if (warn) {
                type = RadioButtonType.WARN;
            }
            else {
                if (density.isSelected()) {
                    type = RadioButtonType.ON;
                }
            }
        }
        else {
            type = RadioButtonType.DISSABLED;
        }
        applyButtonType(type);

        // The frame ratio comes from the drawable's intrinsic size. For example, a 300x200 px
        // drawable gives 1.5, so the image area keeps the artwork's proportions before the image
        // is set.
        Drawable drawable = itemView.getResources().getDrawable(resId);
        double ratio = (double) drawable.getIntrinsicWidth() / (double) drawable.getIntrinsicHeight();
        ratioLayout.setAspectRatio(ratio, 0);

        densityImage.setImageResource(resId);
        // The warning block depends on warn alone, so a DISSABLED row can still show it.
        setWarnVisible(warn);
    }

    public View getSelectorView() {
        return selectorView;
    }

    public View getCaptionRightText() {
        return captionRightText;
    }

    public View getCaptionLeftText() {
        return captionLeftText;
    }

    public boolean isChecked() {
        return selected;
    }

    public void applyButtonType(RadioButtonType type) {
        switch (type) {
            case DISSABLED:
                backgroundImage.setBackgroundResource(DrawableIds.radio_button_off);
                densityImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.density_image_inactive));
                descriptionText.setTextColor(itemView.getResources().getColor(ColorIds.density_text_disabled));
                break;
            case ON:
                backgroundImage.setBackgroundResource(DrawableIds.radio_button_on);
                densityImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.density_image_on));
                descriptionText.setTextColor(itemView.getResources().getColor(ColorIds.density_text_normal));
                break;
            case OFF:
                backgroundImage.setBackgroundResource(DrawableIds.radio_button_off);
                densityImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.density_image_off));
                descriptionText.setTextColor(itemView.getResources().getColor(ColorIds.density_text_normal));
                break;
            case WARN:
                backgroundImage.setBackgroundResource(DrawableIds.radio_button_warn);
                densityImage.setColorFilter(ContextCompat.getColor(itemView.getContext(), ColorIds.density_image_inactive));
                descriptionText.setTextColor(itemView.getResources().getColor(ColorIds.density_text_warn));
                break;
        }
    }

    public void setWarnVisible(boolean visible) {
        if (visible) {
            warnContainer.setVisibility(View.VISIBLE);
        }
        else {
            warnContainer.setVisibility(View.GONE);
        }
    }

}
