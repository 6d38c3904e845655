/*
 * Lets the user pick a book format and one of its covers before the flow moves on. On resume it
 * either fetches the product catalog from the protocol or, after a saved-state restore, redraws
 * from the kept formats. Three render methods (format buttons, cover buttons, cover details) read
 * and write the shared selectedFormatId and selectedCoverId, and the options-menu state is
 * recomputed from the same pair. The Next action takes the chosen cover's densities to the
 * density-selection screen or straight to photo selection, passing along the book directions that
 * came with the catalog. All methods read the AlbumProcessParams stored by setParams.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import io.reactivex.rxjava3.disposables.Disposable;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DismissCallback;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.protocol.groupa.LupaBookDirection;
import il.co.eltevik.protocol.groupa.ProductCatalogResponse;
import il.co.eltevik.view.ButtonBarView;
import il.co.eltevik.view.LineIndicatorView;
import il.co.eltevik.view.MediaImageView;
import il.co.eltevik.view.VertButtonBarView;

import java.util.ArrayList;

public class FormatSelectionFragment extends BaseFragment
{
    /**
     * Null until the catalog arrives or is restored; onResume uses null to decide whether to
     * fetch.
     */
    public ArrayList<BookFormat> formats;
    /**
     * Handle of the in-flight catalog request, or null when none is pending.
     */
    public Disposable formatsRequest;
    public String selectedFormatId = null;
    public String selectedCoverId = null;
    /**
     * Replaced only when the catalog response carries directions; otherwise it keeps its previous
     * value and is still passed on.
     */
    public ArrayList<BookConfDirection> confDirections = null;


    private void populateMetaData(ArrayList<MetaData> metaData)
    {
        View v = getView();
        if(metaData != null && v != null){
            ViewGroup metaDataContainer = v.findViewById(LupaGroupResourceIds.cover_meta_data_container);
            // Cleared first so switching covers replaces the rows instead of appending to the
            // previous cover's rows.
            metaDataContainer.removeAllViews();

            LayoutInflater inflater = getLayoutInflater();
            ImageLoader imageLoader = getMainActivity().getAppServices().getProductCardCache().getImageLoader();

            for(MetaData md : metaData){
                View view = inflater.inflate(StyleIds.meta_data_item, metaDataContainer, false);
                NetworkImageView iv = view.findViewById(LupaGroupResourceIds.meta_data_image);
                iv.setImageUrl(md.getIconUrl(), imageLoader);

                TextView tv = view.findViewById(LupaGroupResourceIds.meta_data_text);
                tv.setText(md.getDescription());

                metaDataContainer.addView(view);
            }
        }
    }

    private void requestBookFormats()
    {
        Loggy.error("FormatSelection", "startBookFormatsRequest()");
        // Disposes any earlier request first so only one catalog fetch is live at a time.
        cancelFormatsRequest();
        final AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");
        formatsRequest = wrapRequest(
                true,
                ErrorUIType.UI,
                RequestType.GET_DATA,
                getApp().getProtocol().fetchAlbumStats(params.getEventToken()),
                null,
                null
        ).doOnSuccess(
                response -> {
                    ProductCatalogResponse.FormatsData data = response.getPayload();
                    formats = new ArrayList<BookFormat>(data.getFormats().size());
                    String selFormatId = null;
                    for(ProductCatalogResponse.BookFormat2 currFormat: data.getFormats()){
                        if (params.getAlbumType().equals("HAGGADAH") && getApp().getSettings().haggadahNoLayflat.resolveEnabled()) {
                            ArrayList<ProductCatalogResponse.Product> products = currFormat.getCovers();
                            // Walks backward so removing an entry does not shift the indices still
                            // to be visited. The filter runs on every format, before the
                            // availability check.
                            for (int i = products.size() - 1; i >= 0; i--) {
                                if (products.get(i).getId().contains("layflat")) {
                                    products.remove(i);
                                }
                            }
                        }
                        // Unavailable formats are dropped entirely, so they never get a button.
                        if(currFormat.isAvailable()){
                            formats.add(new BookFormat(currFormat));

                            // The format marked as default becomes the initial selection
                            if(currFormat.isFormatDefault()){
                                // If several available formats are marked default, the last one
                                // wins; if none is, the selection stays null and the render
                                // methods fall back to the first format.
                                selFormatId = currFormat.getId();
                            }
                        }
                    }
                    selectedFormatId = selFormatId;

                    ArrayList<LupaBookDirection> conf = data.getBookDirections();
                    if (conf != null) {
                        confDirections = new ArrayList<>();
                        for (LupaBookDirection curr : conf) {
                            confDirections.add(new BookConfDirection(curr));
                        }

                    }

                    // Format buttons go first, then cover buttons, which can auto-select a single
                    // cover, then details, which read that selection.
                    showFormatButtons();
                    showCoverButtons();
                    showCoverDetails();
                }
        ).doFinally(
            () -> {
                // Cleared before hideLoader2 so a later cancelFormatsRequest finds nothing
                // to dispose and cannot report the same request finished a second time.
                formatsRequest = null;
                hideLoader2();
            }
        ).subscribe();
    }

    private void cancelFormatsRequest()
    {
        if(formatsRequest != null){
            // Nulling the handle after disposing makes a repeated call a no-op.
            formatsRequest.dispose();
            formatsRequest = null;
        }
    }

    private void clearCoverImage()
    {
        View v = getView();
        if(v != null){
            MediaImageView mediaImageView = v.findViewById(LupaGroupResourceIds.cover_image);
            mediaImageView.clearAdapter();
        }
    }

    @Override
    public String getNextButtonText()
    {
        return getString(StringIds2.go_to_photo_selection);
    }

    @Override
    public void onNextClick()
    {
        // Collect the densities of the selected cover of the selected format
        boolean disabled = false;
        ArrayList<BookFormat.Density> selectedDensities = new ArrayList<>();
        // The label lets a match on the cover leave both loops at once; a matching format without
        // a matching cover leaves via the plain break below.
        cover_loop:
        for(BookFormat format: formats){
            if(TextUtils.equals(format.getId(), selectedFormatId)){
                for(BookFormat.CoverFormat c: format.getCovers()){
                    if(TextUtils.equals(c.getId(), selectedCoverId)){
                        for(BookFormat.Density d: c.getDensities()){
                            // Cloned, so the list handed to the next screen is separate from the
                            // Density objects held in formats.
                            selectedDensities.add(d.clone());
                        }
                        disabled = c.isDisabled();
                        if (disabled) {
                            // Clearing the cover makes the option menu disabled when refreshed and
                            // forces a new choice, unless showCoverButtons reselects a lone cover.
                            selectedCoverId = null;
                        }
                        break cover_loop;
                    }
                }
                break;
            }
        }

        if(disabled) {
        /*
            Display a message if disabled
         */
            showDialogWithListener(getString(StringIds2.missing_prod), getString(StringIds2.missing_prod_message), getString(StringIds2.understood), null, new ActionCallback() {
                @Override
                public void onConfirm() {
                    // Both the confirm and the dismiss path redraw the cover buttons and refresh
                    // the menu, so the cleared selection is reflected however the dialog closes.
                    showCoverButtons();
                    refreshOptionsMenu();
                }
            }, null, new DismissCallback() {
                @Override
                public void onDismiss() {
                    showCoverButtons();
                    refreshOptionsMenu();
                }
            });
            return;
        }
        String pricer = null;
        String density = null;
        boolean allCommon = false;
        // With the density feature on and densities present, one density is applied directly and
        // more than one opens density selection. For example [A] sends A's id and layout to photo
        // selection, and [A, B] shows both on the density screen.
        if(getApp().getSettings().densityEnabled.resolveEnabled() && !selectedDensities.isEmpty()){
            allCommon = true;
            if(selectedDensities.size() == 1){
                density = selectedDensities.get(0).getId();
                pricer = selectedDensities.get(0).getLayout();
                allCommon = false;
            }
        }

        AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");
        if(allCommon){
            // The selected cover id, not the format id, is passed to withFormatId on both
            // branches.
            AlbumProcessParams apparams = params.withFormatId(selectedCoverId);

            getScreenManager().showDensitySelection(apparams, selectedDensities, confDirections);

        } else {
            AlbumProcessParams apparams = params.withFormatId(selectedCoverId);
            // Density stays null when the feature is off or there are no densities, so photo
            // selection then gets no density or layout.
            if(density != null){
                apparams = apparams.withDensityAndLayout(density, pricer);
            }

            getScreenManager().showPhotoSelection(apparams, confDirections);


        }
    }

    @Override
    public void onNextDisabledClick()
    {
        boolean notEnoughPhotos = false;
        // Picks the specific "too many images" warning only when a cover is chosen and the image
        // count exceeds its maximum, for example 150 images against a maximum of 120; otherwise
        // the generic format warning is shown.
        if(selectedFormatId != null && selectedCoverId != null){
            AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");
            int imagesCount = params.getImageCount();

            for(BookFormat format: formats){
                if(TextUtils.equals(format.getId(), selectedFormatId)){
                    for(BookFormat.CoverFormat c: format.getCovers()){
                        if(TextUtils.equals(c.getId(), selectedCoverId)){
                            notEnoughPhotos = imagesCount > c.getImageMax();
                        }
                    }
                }
            }
        }

        String warningMsg = notEnoughPhotos ? getString(StringIds2.more_images_desc_all) : getString(StringIds2.no_redso_format);
        showWarning(warningMsg);
    }

    public final void showCoverButtons()
    {
        View v = getView();
        if(v != null){
            final ButtonBarView buttonBarView = v.findViewById(LupaGroupResourceIds.cover_buttons);
            if(selectedFormatId != null){
                for(BookFormat format: formats){
                    if(TextUtils.equals(format.getId(), selectedFormatId)){
                        ArrayList<ButtonBarView.ButtonItem> coverNames = new ArrayList<ButtonBarView.ButtonItem>();
                        ArrayList<BookFormat.CoverFormat> covers = format.getCovers();
                        // If only one cover is available, this button bar shouldn't be
                        // displayed and it is set to the selected cover
                        if(covers.size() == 1){
                            // A lone cover is selected automatically; its bar is hidden and
                            // setItems is skipped.
                            selectedCoverId = covers.get(0).getId();
                            buttonBarView.setVisibility(View.GONE);
                        }else{
                            buttonBarView.setVisibility(View.VISIBLE);
                            for(BookFormat.CoverFormat c: covers){
                                coverNames.add(buttonBarView.new ButtonItem(c.getId(), c.getButtonTitle()));
                            }
                            buttonBarView.setItems(coverNames);
                        }
                        break;
                    }
                }
            }else{
                // By default, show the covers of the first format
                ArrayList<ButtonBarView.ButtonItem> coverNames = new ArrayList<ButtonBarView.ButtonItem>();
                // No format selected: lists the first format's covers, matching the fallback used
                // by showCoverDetails.
                ArrayList<BookFormat.CoverFormat> covers = formats.get(0).getCovers();
                for(BookFormat.CoverFormat c: covers){
                    coverNames.add(buttonBarView.new ButtonItem(c.getId(), c.getButtonTitle()));
                }
                buttonBarView.setItems(coverNames);
            }
            buttonBarView.setCurrentSelectedId(selectedCoverId);
            buttonBarView.setListener(new ButtonBarView.SelectionListener()
            {
                @Override
                public void onSelected(String selectedItemId)
                {
                    // Reacts only to an actual change; it redraws the details but not the cover
                    // bar itself.
                    if(!TextUtils.equals(selectedCoverId, selectedItemId)){
                        selectedCoverId = selectedItemId;
                        showCoverDetails();
                    }
                }
            });
        }
    }

    public final void showFormatButtons()
    {
        View v = getView();
        if(v != null){
            VertButtonBarView buttonBarView = v.findViewById(LupaGroupResourceIds.book_formats);
            ArrayList<VertButtonBarView.ButtonItem> formatNames = new ArrayList<VertButtonBarView.ButtonItem>();

            boolean isHebrew = getMainActivity().isRtl();
            for(BookFormat format: formats){
                // Each button gets two resources from getFormatResource that differ only in the
                // second argument, plus the RTL flag from the activity.
                formatNames.add(buttonBarView.new ButtonItem(format.getId(), format.getTitle(), BookFormat.getFormatResource(format.getId(), false, isHebrew, false), BookFormat.getFormatResource(format.getId(), true, isHebrew, false)));
            }
            buttonBarView.setButtons(formatNames);
            buttonBarView.setCurrentSelectedId(selectedFormatId);
            buttonBarView.setListener(new VertButtonBarView.OnSelectListener()
            {
                @Override
                public void onSelected(String selectedButtonId)
                {
                    if(!TextUtils.equals(selectedFormatId, selectedButtonId)){
                        selectedFormatId = selectedButtonId;
                        // A new format invalidates the old cover id, and showCoverButtons runs
                        // before showCoverDetails so an auto-selected lone cover is shown.
                        selectedCoverId = null;
                        showCoverButtons();
                        showCoverDetails();
                    }
                }
            });
        }
    }

    public final void showCoverDetails()
    {
        View v = getView();
        if(v != null){
            // Resolution order is the matching cover when both ids are set, the format's first
            // cover when only the format is set, and the first format's first cover when nothing
            // is set. Unmatched ids leave it null and the view unchanged.
            BookFormat.CoverFormat selectedCover = null;
            if(selectedFormatId != null){
                for(BookFormat format: formats){
                    if(TextUtils.equals(selectedFormatId, format.getId())){
                        if(selectedCoverId != null){
                            for(BookFormat.CoverFormat cover: format.getCovers()){
                                if(TextUtils.equals(selectedCoverId, cover.getId())){
                                    selectedCover = cover;
                                    break;
                                }
                            }
                        }else{
                            // Just retrieve the first one
                            selectedCover = format.getCovers().get(0);
                        }
                        break;
                    }
                }
            }else{
                selectedCover = formats.get(0).getCovers().get(0); // Again, take first
            }

            if(selectedCover != null){
                // Cover image
                MediaImageView mediaImageView = v.findViewById(LupaGroupResourceIds.cover_image);
                mediaImageView.setMedia(selectedCover.getMedia(), getMainActivity().getAppServices().getProductCardCache(), getMainActivity().isRtl());
                populateMetaData(selectedCover.getMetaData());

                // Cover format details
                TextView coverTitle = v.findViewById(LupaGroupResourceIds.cover_title);
                coverTitle.setText(selectedCover.getTitle());

                // Cover price
                View coverPricePanel = v.findViewById(LupaGroupResourceIds.price_panel);
                TextView coverPriceDesc = v.findViewById(LupaGroupResourceIds.cover_price_desc);
                String priceDesc = selectedCover.getPriceDescription();
                coverPriceDesc.setText(priceDesc);
                // An empty or null price description hides the whole price panel.
                coverPricePanel.setVisibility(TextUtils.isEmpty(priceDesc) ? View.GONE : View.VISIBLE);

                // Cover description
                TextView coverDesc = v.findViewById(LupaGroupResourceIds.cover_desc);
                coverDesc.setText(selectedCover.getDescription());

                // Book images count
                AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");
                final int numOfImages = params.getImageCount();
                View wrongImageCountPanel = v.findViewById(LupaGroupResourceIds.wrong_number_of_photos);
                // For example 120 photos against a maximum of 100 shows the wrong-count panel;
                // exactly 100 hides it.
                if(numOfImages > selectedCover.getImageMax()){
                    wrongImageCountPanel.setVisibility(View.VISIBLE);
                }else{
                    wrongImageCountPanel.setVisibility(View.GONE);
                }

                // Refreshes the menu so the Next item picks up the new selection through
                // onMenuItemEnabled.
                refreshOptionsMenu();
            }
        }
    }

    public void setParams(AlbumProcessParams params)
    {
        Bundle args = new Bundle();
        // Every other method reads the params back from "ARG_PARAMS", so this must be called
        // before the fragment is used.
        args.putSerializable("ARG_PARAMS", params);
        setArguments(args);
    }

    @Override
    public boolean hasNextButton()
    {
        return true;
    }

    @Override
    public void onViewReady()
    {
        setToolbarTitle(getString(StringIds2.book_format_header));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            // Restoring formats makes onResume redraw from the kept data instead of fetching
            // again; the keys match onSaveInstanceState.
            formats = (ArrayList<BookFormat>) savedInstanceState.getSerializable("SAVE_BOOK_FORMATS");
            selectedFormatId = savedInstanceState.getString("SAVE_SELECTED_FORMAT_ID");
            selectedCoverId = savedInstanceState.getString("SAVE_SELECTED_COVER_ID");
            confDirections = (ArrayList<BookConfDirection>) savedInstanceState.getSerializable("SAVE_CONF_DIRECTION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater, StyleIds.book_format_selection, container, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancel any pending API requests
        cancelFormatsRequest();

        // Clear the cover image
        clearCoverImage();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(formats == null){
            requestBookFormats();
        }else{
            showFormatButtons();
            showCoverButtons();
            showCoverDetails();
        }
        getApp().getAnalytics().trackScreen("Album Formats");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putSerializable("SAVE_BOOK_FORMATS", formats);
        outState.putString("SAVE_SELECTED_FORMAT_ID", selectedFormatId);
        outState.putString("SAVE_SELECTED_COVER_ID", selectedCoverId);
        outState.putSerializable("SAVE_CONF_DIRECTION", confDirections);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");
        String indicatorDesc = params.getIndicatorDesc();
        LineIndicatorView liv = view.findViewById(LupaGroupResourceIds.indicator);
        // One page per character of the description, with progress at the index of "F". For
        // example a length-4 string with F at index 1 gives 4 pages and progress 1, and without F
        // the index is -1.
        liv.setPageCount(indicatorDesc.length());
        int position = indicatorDesc.indexOf("F");
        liv.setProgress(position);
    }

    @Override
    public void onMenuItemEnabled(MenuItem item)
    {
        // Enabled only when both ids are set and the image count is at most the matched cover's
        // maximum; for example 100 images against a maximum of 100 enables it. The loops do not
        // break, so a later matching cover overrides an earlier one.
        boolean enalbe = false;
        if(selectedFormatId != null && selectedCoverId != null){
            AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");
            int numOfImages = params.getImageCount();

            for(BookFormat format: formats){
                if(TextUtils.equals(format.getId(), selectedFormatId)){
                    for(BookFormat.CoverFormat c: format.getCovers()){
                        if(TextUtils.equals(c.getId(), selectedCoverId)){
                            enalbe = numOfImages <= c.getImageMax();
                        }
                    }
                }
            }
        }
        item.setEnabled(enalbe);
    }

}
