/*
 * Lets the user pick a book format and one of its covers in the album configurator, then routes to
 * density selection or the next step. Formats come from saved state or from a catalog request,
 * which converts each server format to a BookFormat and can drop layflat covers for Haggadah
 * albums. Selection lives in flags on the shared BookFormat and CoverFormat objects: format boxes
 * are inflated into formatHolder, while a FormatAdapter shows the selected format's covers and
 * calls back into this fragment. The next button is enabled when the selected cover's image
 * maximum is at least imagesCount.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.DismissCallback;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.protocol.groupa.LupaBookDirection;
import il.co.eltevik.protocol.groupa.ProductCatalogResponse;
import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class AlbumFormatFragment extends BaseFragment implements FormatAdapter.FormatAdapterListener {

    /**
     * Read from the "ARG_PARAMS" argument written by setParams; onNextClick replaces it with
     * copies built through the with... methods.
     */
    public AlbumProcessParams params;
    /**
     * Null until restored or loaded; at most one format and one cover inside it are meant to carry
     * the selected flag.
     */
    public ArrayList<BookFormat> bookFormats;
    /**
     * Taken from params on a fresh start or from saved state, then reduced by offsetCount in
     * onViewCreated.
     */
    public int imagesCount;
    /**
     * Subtracted once in onViewCreated and then zeroed, so a recreated view does not subtract it
     * again; e.g. 120 images with offset 20 leaves 100.
     */
    public int offsetCount;
    /**
     * Filled only when the catalog response carries book directions, otherwise stays null; it is
     * passed unchanged to the following screens.
     */
    public ArrayList<BookConfDirection> directions = null;
    /**
     * Handle of the running catalog request, cleared when the request finishes or is cancelled.
     */
    public Disposable requestDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so setParams has to be called before the fragment
        // is created.
        params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");

        if (savedInstanceState != null) {
            // Restored formats keep their selection flags, so the user's choice survives
            // recreation.
            bookFormats = (ArrayList<BookFormat>) savedInstanceState.getSerializable("SAVE_BOOK_FORMATS");
            imagesCount = savedInstanceState.getInt("SAVE_IMAGES_COUNT");
        } else {
            imagesCount = params.getImageCount();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragmentAlbumFormat, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Disposes the pending catalog request before the view goes away so its success callback
        // does not rebuild views that no longer exist.
        cancelRequest();
        super.onDestroyView();
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds2.albumFormatNext);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Album Formats");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SAVE_BOOK_FORMATS", bookFormats);
        outState.putInt("SAVE_IMAGES_COUNT", imagesCount);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Offset is applied after imagesCount is settled in onCreate, so it also reduces a
        // restored count.
        if (offsetCount > 0) {
            imagesCount -= offsetCount;
            offsetCount = 0;
        }
        RecyclerView list = view.findViewById(LupaGroupResourceIds.coverList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this fragment as its listener, the adjusted image count and a list
        // height that does not depend on orientation.
        list.setAdapter(new FormatAdapter(this, imagesCount, computeListHeight()));

        // Restored formats are redrawn without a network call; only a missing list triggers
        // loading.
        if (bookFormats == null) {
            loadBookFormats();
        } else {
            addAllFormatViews();
        }
    }

    @Override
    public void onNextClick() {

       // Collect the density data if existing
        ArrayList<BookFormat.Density> densityArrayList = new ArrayList<>();
        // Stays empty when no cover is selected, and that empty id is what gets passed on.
        String coverFormatId = "";
        String densityID = null;
        String layout = null;
        boolean next = false;
        boolean isCoverDis = false;
        // Takes the first selected cover, copies its densities by clone so later density selection
        // does not mark the catalog's own objects, and stops both loops.
        for (BookFormat format : bookFormats) {
            for (BookFormat.CoverFormat coverFormat : format.getCovers()) {
                if (coverFormat.isSelected()) {
                    coverFormatId = coverFormat.getId();
                    isCoverDis = coverFormat.isDisabled();
                    // A disabled cover is deselected right away, and the dialog below stops
                    // navigation.
                    if (isCoverDis) {
                        coverFormat.setSelected(false);
                    }
                    next = true;
                    for (BookFormat.Density density : coverFormat.getDensities()) {
                        densityArrayList.add(density.clone());
                    }
                    break;
                }
            }

            if (next) {
                break;
            }
        }
        if(isCoverDis) {
            // Confirming and dismissing both clear every radio button and refresh the menu, so the
            // next button reflects the now empty selection.
            showDialogWithListener(getString(StringIds2.disabledCoverTitle), getString(StringIds2.disabledCoverMessage), getString(StringIds2.disabledCoverButton), null, new ActionCallback() {
                @Override
                public void onConfirm() {
                    resetRadioButtons();
                    refreshOptionsMenu();
                }
            }, null, new DismissCallback() {
                @Override
                public void onDismiss() {
                    resetRadioButtons();
                    refreshOptionsMenu();
                }
            });
            return;
        }

        // select the density that fits the images count
        boolean showDensities = false;
        // Density handling runs only when the setting is on and the chosen cover has densities;
        // otherwise the step continues without one.
        if(getApp().getSettings().densityEnabled.resolveEnabled() && densityArrayList.size()>0) {
            if (densityArrayList.size() != 1) {
                boolean onlyWarned = false;
                for (BookFormat.Density density : densityArrayList) {
                    // Ranges are inclusive: with 45 images, a density of 40 to 60 fits and one of
                    // 61 to 80 is skipped.
                    if (imagesCount < density.getImageMin() || imagesCount > density.getImageMax()) {
                        continue;
                    }
                    showDensities = true;
                    // The first fitting density with no warning text wins and ends the search with
                    // onlyWarned false.
                    if (TextUtils.isEmpty(density.getWarnDlgText())) {
                        density.setSelected(true);
                        onlyWarned = false;
                        break;
                    }
                    // A fitting density with a warning is remembered but the search goes on for
                    // one without a warning.
                    onlyWarned = true;
                }

                // every fitting density has a warning: take the first one without its warning
                if (onlyWarned) {
                    for (BookFormat.Density density : densityArrayList) {
                        if (imagesCount >= density.getImageMin() && imagesCount <= density.getImageMax()) {
                            density.setSelected(true);
                            density.clearWarnDlgText();
                            break;
                        }
                    }
                }
            } else {
                // A single density needs no choice screen; its id and layout go straight into
                // params below.
                densityID = densityArrayList.get(0).getId();
                layout = densityArrayList.get(0).getLayout();
            }
        }
        // True whenever at least one density fits imagesCount; when none fit, navigation goes
        // straight to the next step with no density.
        if(showDensities) {
            // Builds a new params object for the density screen; the params field itself is left
            // unchanged on this path.
            getScreenManager().showDensitySelection(params.withFormatId(coverFormatId).withImageCount(imagesCount), densityArrayList, directions);
            return;
        }
        params = params.withFormatId(coverFormatId).withImageCount(imagesCount);
        if (densityID != null) {
            params = params.withDensityAndLayout(densityID, layout);
        }
        getScreenManager().showNextStep(params, directions);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.albumFormatTitle));
    }

    @Override
    public void onQuantityChanged(BookFormatViewHolder holder, int position, boolean selected) {
        // The reporting holder is reset to OFF and its warning hidden before the selection flags
        // are updated below.
        holder.applyRadioState(BookFormatViewHolder.RadioButtonType.OFF);
        holder.setWarningVisible(false);

        for (BookFormat bookFormat : bookFormats) {
            if (bookFormat.isSelected()) {
                // position indexes the covers of the selected format, the same list
                // getCoverFormats hands to the adapter.
                BookFormat.CoverFormat coverFormat = bookFormat.getCovers().get(position);
                coverFormat.setSelected(selected);
                if (selected) {
                    String eventToken = params.getEventToken();
                    // Number of photos the user must drop to fit the cover, e.g. 130 images
                    // against a maximum of 100 gives 30.
                    int overImgCount = imagesCount - coverFormat.getImageMax();
                    getScreenManager().showPhotoReduction(this, eventToken, overImgCount, Collections.singletonList(params.getCoverImageId()));
                } else {
                    // On deselection, falls back to the format's first cover and redraws adapter
                    // item 0 so the list shows that choice.
                    selectOnlyCover(bookFormat.getCovers());
                    ((FormatAdapter) ((RecyclerView) getView().findViewById(LupaGroupResourceIds.coverList)).getAdapter()).notifyItemChanged(0);
                    refreshOptionsMenu();
                }
                break;
            }
        }
    }

    @Override
    public void onMenuItemEnabled(final MenuItem item) {
        // Stays false when formats are not loaded or no cover is selected.
        boolean enable = false;
        if (bookFormats != null) {
            for (BookFormat bookFormat : bookFormats) {
                for (BookFormat.CoverFormat coverFormat : bookFormat.getCovers()) {
                    // The inner break leaves only the cover loop; since unselected formats have
                    // every cover cleared, only the selected format's cover decides. For example,
                    // 100 images against a maximum of 120 enables the item.
                    if (coverFormat.isSelected()) {
                        enable = imagesCount <= coverFormat.getImageMax();
                        break;
                    }
                }
            }
        }
        item.setEnabled(enable);
    }

    @Override
    public void onCoverClicked(final BookFormatViewHolder holder, int position) {
        // selOff marks a tap on the already selected cover, which changes nothing; selOn marks a
        // new selection.
        boolean selOff = false;
        boolean selOn = false;
        boolean warn = false;
        for (BookFormat bookFormat : bookFormats) {
            if (bookFormat.isSelected()) {
                ArrayList<BookFormat.CoverFormat> covers = bookFormat.getCovers();
                for (int i = 0; i < covers.size(); ++i) {
                    BookFormat.CoverFormat coverFormat = covers.get(i);
                    if (i == position) {
                        if (coverFormat.isSelected()) {
                            selOff = true;
                            break;
                        } else {
                            // An oversized selection is still accepted but flagged, e.g. 150
                            // images on a cover with maximum 100 shows the warning state.
                            if (imagesCount > coverFormat.getImageMax()) warn = true;
                            coverFormat.setSelected(true);
                            selOn = true;
                        }
                    } else {
                        // Deselects every other cover in the selected format so only the tapped
                        // one remains selected.
                        coverFormat.setSelected(false);
                    }
                }
                if (selOff) {
                    break;
                }
            } else {
                // Covers of unselected formats are cleared too, keeping a single selected cover
                // across all formats.
                for (BookFormat.CoverFormat coverFormat : bookFormat.getCovers()) {
                    coverFormat.setSelected(false);
                }
            }
        }
        if (selOn) {
            // Every bound holder is cleared first because the holder of the previously selected
            // cover still shows ON.
            resetRadioButtons();
            BookFormatViewHolder.RadioButtonType rtb = warn ? BookFormatViewHolder.RadioButtonType.WARN : BookFormatViewHolder.RadioButtonType.ON;
            if (warn) holder.setWarningVisible(true);
            holder.applyRadioState(rtb);
            refreshOptionsMenu();
        }
    }

    @Override
    public ArrayList<BookFormat.CoverFormat> getCoverFormats() {
        // Returns null when formats are not loaded or none is selected, otherwise the live list of
        // the selected format's covers.
        ArrayList<BookFormat.CoverFormat> covers = null;
        if (bookFormats != null) {
            for (BookFormat bookFormat : bookFormats) {
                if (bookFormat.isSelected()) {
                    covers = bookFormat.getCovers();
                }
            }
        }
        return covers;
    }

    @Override
    public boolean isCoverSelected(int position) {
        // Returns true only when the cover at position is selected and its maximum is below
        // imagesCount, which is the warning case; a selected cover that fits returns false.
        for (BookFormat bookFormat : bookFormats) {
            if (bookFormat.isSelected()) {
                BookFormat.CoverFormat cf = bookFormat.getCovers().get(position);
                if (!cf.isSelected()) continue;
                return imagesCount > cf.getImageMax();
            }
        }
        return false;
    }

    /**
     * Removes all format boxes and clears every selection flag; with no view, nothing is changed
     * at all, flags included.
     */
    public final void unselectAll() {
        View view = getView();
        if (view != null) {
            final ViewGroup formatHolder = (ViewGroup) view.findViewById(LupaGroupResourceIds.formatHolder);
            formatHolder.removeAllViews();

            for (BookFormat bookFormat : bookFormats) {
                bookFormat.setSelected(false);
                ArrayList<BookFormat.CoverFormat> covers = bookFormat.getCovers();
                for (BookFormat.CoverFormat cf : covers) {
                    cf.setSelected(false);
                }
            }
        }
    }

    /*
   In current usage this may be called a few times in order to edit the holder's radio button states
    */
    public final void addAllFormatViews() {
        View view = getView();
        if (view != null) {
            final ViewGroup formatHolder = (ViewGroup) view.findViewById(LupaGroupResourceIds.formatHolder);

            for (BookFormat bookFormat : bookFormats) {
                addFormatView(formatHolder, bookFormat);
            }
            equalizeLabelWidths(formatHolder);

            RecyclerView list = view.findViewById(LupaGroupResourceIds.coverList);
            FormatAdapter coverAdapter = (FormatAdapter) list.getAdapter();
            // Redraws the whole cover list because the selected format, and with it the covers
            // list, may have changed.
            coverAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one format box whose icon and selection mark reflect the format's current selected
     * flag.
     */
    public final void addFormatView(final ViewGroup formatHolder, final BookFormat format) {
        final LayoutInflater inflater = getLayoutInflater();
        View formatBox = inflater.inflate(StyleIds.itemBookFormat, formatHolder, false);
        View selectionMark = formatBox.findViewById(LupaGroupResourceIds.formatSelectionMark);
        ImageView formatTypeIcon = (ImageView) formatBox.findViewById(LupaGroupResourceIds.formatIcon);
        TextView titleText = (TextView) formatBox.findViewById(LupaGroupResourceIds.formatTitle);
        TextView sizeText = (TextView) formatBox.findViewById(LupaGroupResourceIds.formatSize);

        titleText.setText(format.getTitle());
        // The size label is filled from the formatSize string with the format's width and height.
        sizeText.setText(getResources().getString(StringIds2.formatSize, format.getWidth(), format.getHeight()));
        formatTypeIcon.setImageResource(getFormatIcon(format));
        if (format.isSelected()) {
            selectionMark.setVisibility(View.VISIBLE);
        } else {
            selectionMark.setVisibility(View.INVISIBLE);
        }
        formatBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected format does nothing; otherwise all views are
                // rebuilt with this format selected and its first cover preselected.
                if (!format.isSelected()) {
                    unselectAll();
                    format.setSelected(true);
                    selectOnlyCover(format.getCovers());
                    addAllFormatViews();
                    refreshOptionsMenu();
                }
            }
        });
        formatHolder.addView(formatBox);
    }

    /**
     * Icon resource depends on the format id, its selection state and whether the activity runs on
     * a tablet.
     */
    public final int getFormatIcon(BookFormat bookFormat) {
        boolean isTablet = getMainActivity().isTablet();
        return BookFormat.getFormatResource(bookFormat.getId(), bookFormat.isSelected(), isTablet, true);
    }

    /**
     * Uses the longer display side so the height is the same in either orientation; e.g. 1920 px,
     * 32 px margins, 112 px action bar, 200 px offset and a 48 px status bar give 1920 - 176 - 200
     * - 48 = 1496.
     */
    private int computeListHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int scrnHeight = Math.max(metrics.heightPixels, metrics.widthPixels);

        final int MARG = getResources().getDimensionPixelOffset(DimenIds.screenMargin);
        final int ACTBAR = getResources().getDimensionPixelOffset(DimenIds.actionBarHeight);

        scrnHeight -= (2 * MARG + ACTBAR);
        scrnHeight -= getResources().getDimensionPixelOffset(DimenIds.listHeightOffset);

        return scrnHeight - getStatusBarHeight();
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar height dimension by name; 0 is used when it cannot be
        // found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Selects the first cover and clears the rest; an empty list is left untouched.
     */
    public final void selectOnlyCover(ArrayList<BookFormat.CoverFormat> coversF) {
        if (coversF.size() >= 1) {
            coversF.get(0).setSelected(true);
            for (int i = 1; i < coversF.size(); ++i) {
                coversF.get(i).setSelected(false);
            }
        }
    }

    private void loadBookFormats() {
        Loggy.error("FormatSelection", "startBookFormatsRequest()");
        // Any earlier request is cancelled so only one catalog request runs at a time.
        cancelRequest();
        requestDisposable = wrapRequest(
                true,
                ErrorUIType.UI,
                RequestType.GET_DATA,
                getApp().getProtocol().fetchAlbumStats(params.getEventToken()),
                null,
                null
        ).doOnSuccess(response -> {
            ProductCatalogResponse.FormatsData data = response.getPayload();
            bookFormats = new ArrayList<>(data.getFormats().size());
            for (ProductCatalogResponse.BookFormat2 format : data.getFormats()) {
                if(params.getAlbumType().equals("HAGGADAH") && getApp().getSettings().haggadahNoLayflat.resolveEnabled()) {
                    ArrayList<ProductCatalogResponse.Product> covers = format.getCovers();
                    // Walks backwards so removing a cover does not shift the indexes still to be
                    // visited; any cover whose id contains "layflat" is dropped.
                    for (int i = covers.size() - 1; i >= 0; i--) {
                        if (covers.get(i).getId().contains("layflat")) {
                            covers.remove(i);
                        }
                    }
                }
                bookFormats.add(new BookFormat(format));
            }

            ArrayList<LupaBookDirection> lupaBookDirections = data.getBookDirections();
            if (lupaBookDirections != null) {
                directions = new ArrayList<>();
                for (LupaBookDirection direction : lupaBookDirections) {
                    directions.add(new BookConfDirection(direction));
                }
            }

            // Draws the format boxes and refreshes the menu so the next button matches the loaded
            // selection state.
            addAllFormatViews();
            refreshOptionsMenu();
        }).doFinally(() -> {
            // Runs after success or error, clearing the handle so cancelRequest has nothing left
            // to dispose.
            requestDisposable = null;
            hideLoader2();
        }).subscribe();
    }

    private void cancelRequest() {
        // Disposes the request, drops the handle and hides the loader, since a cancelled request
        // has no result to wait for.
        if (requestDisposable != null) {
            requestDisposable.dispose();
            requestDisposable = null;
            hideLoader2();
        }
    }


    /**
     * Stores params as arguments so they are read back in onCreate and kept across recreation.
     */
    public void setParams(AlbumProcessParams params) {
        Bundle args = new Bundle();
        args.putSerializable("ARG_PARAMS", params);
        setArguments(args);
    }

    /**
     * Takes effect at the next onViewCreated, where it is subtracted from imagesCount.
     */
    public void setOffsetCount(int offsetCount) {
        this.offsetCount = offsetCount;
    }

    public final void equalizeLabelWidths(final ViewGroup formatHolder) {

        // Widths are adjusted only when the bookformatTypeWidthWeight setting is on.
        if (!getApp().getSettings().bookformatTypeWidthWeight.resolveEnabled()) {
            return;
        }

        int count = formatHolder.getChildCount();
        if (count <= 0) {
            return;
        }

        // Each box gets a layout weight equal to the pixel width of its wider label and a width of
        // 0, so boxes share the row in proportion to their text; e.g. a 120 px title with an 80 px
        // size label gets weight 120.
        for (int i = 0; i < count; i++) {
            View bookFormatView = formatHolder.getChildAt(i);
            // This local params shadows the fragment's field; the cast relies on formatHolder
            // being a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bookFormatView.getLayoutParams();
            TextView title = (TextView)bookFormatView.findViewById(LupaGroupResourceIds.formatTitle);
            TextView subtitle = (TextView)bookFormatView.findViewById(LupaGroupResourceIds.formatSize);
            float titleSizeMeasure = 0;
            float subtitleSizeMeasure = 0;
            if (title != null) {
                titleSizeMeasure = title.getPaint().measureText(title.getText().toString());
            }
            if (subtitle != null) {
                subtitleSizeMeasure = subtitle.getPaint().measureText(subtitle.getText().toString());
            }
            float labelTextWidth = Math.max(titleSizeMeasure, subtitleSizeMeasure);
            // Boxes whose labels measure 0 keep their inflated layout params.
            if (labelTextWidth > 0) {
                params.weight = labelTextWidth;
                params.width = 0;
            }
        }
    }

    /**
     * Turns off the radio and warning on every holder the adapter still tracks; holders already
     * collected by the garbage collector are skipped.
     */
    private void resetRadioButtons() {
        View rootView = getView();
        if (rootView != null) {
            RecyclerView list = (RecyclerView) rootView.findViewById(LupaGroupResourceIds.coverList);
            if (list != null) {
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    FormatAdapter coverAdapter = (FormatAdapter) adapter;

                    SparseArray<WeakReference<BookFormatViewHolder>> map = coverAdapter.getBoundViewHolders();
                    for (int i = 0; i < map.size(); ++i) {
                        WeakReference<BookFormatViewHolder> wr = map.valueAt(i);
                        if (wr != null) {
                            BookFormatViewHolder holder = wr.get();
                            if (holder != null) {
                                holder.applyRadioState(BookFormatViewHolder.RadioButtonType.OFF);
                                holder.setWarningVisible(false);
                            }
                        }
                    }
                }
            }
        }
    }
}
