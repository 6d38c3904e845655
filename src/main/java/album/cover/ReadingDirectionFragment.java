/*
 * Lets the user choose between right-to-left and left-to-right reading, starting with
 * right-to-left, and hands the choice to the screen manager as params carrying an RTL flag. Each
 * option shows a front and back cover image chosen by the album's format id. Tapping an option
 * changes the direction and retints the front images and marks so the chosen side stands out. Next
 * is always enabled, and the direction string survives recreation through saved state.
 */
package album.cover;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorRes;
import il.co.eltevik.lupagroupa.DrawableRes;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.StringIds;

public class ReadingDirectionFragment extends BaseFragment {

    private static final String ARGS_PARAMS = "ARG_PARAMS";

    private static final String SAVE_BOOK_DIRECTION = "SAVE_BOOK_DIRECTION";

    /**
     * These are the only values assigned to direction. onNextClick and updateArrowColors compare
     * against RTL only, so any other string counts as left-to-right.
     */
    private static final String RTL = "rtl";
    private static final String LTR = "ltr";

    public String direction = RTL;

    public AlbumProcessParams params;

    public void putArguments(AlbumProcessParams params) {
        Bundle args = new Bundle();

        args.putSerializable(ARGS_PARAMS, params);

        setArguments(args);
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.next);
    }

    @Override
    public void onNextClick() {
        // A direction equal to RTL gives withRtl(true), and LTR gives false.
        getScreenManager().onBookDirectionSelected(params.withRtl(direction.equals(RTL)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_reading_direction, container, savedInstanceState);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.screen_title_book_direction));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Params come from the arguments on every creation, because onNextClick and
        // updateCoverImages need them.
        params = (AlbumProcessParams) getArguments().getSerializable(ARGS_PARAMS);

        if (savedInstanceState != null) {
            // Restores the direction stored by onSaveInstanceState, replacing the RTL default.
            this.direction = savedInstanceState.getString(SAVE_BOOK_DIRECTION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getApp().getAnalytics().trackScreen("Album Directions");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVE_BOOK_DIRECTION, this.direction);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.findViewById(IdRes.direction_rtl_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                direction = RTL;
                applyDirection();
            }
        });

        v.findViewById(IdRes.direction_ltr_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                direction = LTR;
                applyDirection();
            }
        });

        // Both options get their own image pair first, then the highlight for the current
        // direction is applied.
        updateCoverImages(true);
        updateCoverImages(false);
        updateArrowColors();
    }

    public final void updateCoverImages(boolean rtl) {
        View v = getView();
        if (v != null) {
            ImageView frontView;
            ImageView backView;

            if (rtl) {
                frontView = (ImageView) v.findViewById(IdRes.direction_rtl_front);
                backView = (ImageView) v.findViewById(IdRes.direction_rtl_back);
            } else {
                frontView = (ImageView) v.findViewById(IdRes.direction_ltr_front);
                backView = (ImageView) v.findViewById(IdRes.direction_ltr_back);
            }

            // Format ids outside the six listed cases leave both images as the layout defines
            // them, because the switch has no default. The layflat and normal variants of a shape
            // share the same pictures.
            switch (params.getFormatId()) {
                case "classic_layflat":
                case "classic_normal":
                    if (rtl) {
                        backView.setImageResource(DrawableRes.classic_rtl_back);
                        frontView.setImageResource(DrawableRes.classic_rtl_front);
                    } else {
                        backView.setImageResource(DrawableRes.classic_ltr_back);
                        frontView.setImageResource(DrawableRes.classic_ltr_front);
                    }
                    break;

                case "panoramic_layflat":
                case "panoramic_normal":
                    if (rtl) {
                        backView.setImageResource(DrawableRes.panoramic_rtl_back);
                        frontView.setImageResource(DrawableRes.panoramic_rtl_front);
                    } else {
                        backView.setImageResource(DrawableRes.panoramic_ltr_back);
                        frontView.setImageResource(DrawableRes.panoramic_ltr_front);
                    }
                    break;

                case "square_normal":
                case "square_layflat":
                    if (rtl) {
                        backView.setImageResource(DrawableRes.square_rtl_back);
                        frontView.setImageResource(DrawableRes.square_rtl_front);
                    } else {
                        backView.setImageResource(DrawableRes.square_ltr_back);
                        frontView.setImageResource(DrawableRes.square_ltr_front);
                    }
                    break;
            }
        }
    }

    private void applyDirection() {
        updateArrowColors();
    }

    public final void updateArrowColors() {
        if (getView() != null) {
            ImageView leftArrow = (ImageView) getView().findViewById(IdRes.direction_rtl_front);
            ImageView rightArrow = (ImageView) getView().findViewById(IdRes.direction_ltr_front);

            // The RTL option's front image gets the selected tint and the LTR one the unselected
            // tint, or the reverse. For example, after a tap on the LTR option the LTR front image
            // gets the selected color.
            boolean rtl = this.direction.equals(RTL);

            if (rtl) {
                leftArrow.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), ColorRes.direction_selected));
                rightArrow.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), ColorRes.direction_unselected));
            } else {
                rightArrow.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), ColorRes.direction_selected));
                leftArrow.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), ColorRes.direction_unselected));
            }

            updateDirectionIcons(rtl);

            // Refreshes the menu after every change, although Next stays enabled here regardless.
            refreshOptionsMenu();
        }
    }

    public final void updateDirectionIcons(boolean rtl) {
        View v = getView();
        if (v != null) {
            ImageView mark1 = (ImageView) v.findViewById(IdRes.direction_rtl_mark);
            ImageView mark2 = (ImageView) v.findViewById(IdRes.direction_ltr_mark);

            final Resources res = getResources();

            // Exactly one mark is on at a time: the RTL mark when rtl is true, the LTR mark
            // otherwise.
            if (rtl) {
                mark2.setImageDrawable(res.getDrawable(DrawableRes.direction_mark_off));
                mark1.setImageDrawable(res.getDrawable(DrawableRes.direction_mark_on));
            } else {
                mark1.setImageDrawable(res.getDrawable(DrawableRes.direction_mark_off));
                mark2.setImageDrawable(res.getDrawable(DrawableRes.direction_mark_on));
            }
        }
    }

    @Override
    public void onMenuItemEnabled(MenuItem menuItem) {
        // A direction is always set because of the RTL default, so Next is never disabled on this
        // screen.
        menuItem.setEnabled(true);
    }

}
