/*
 * Density screen that shows one density at a time, picked from a button bar. The chosen id is the
 * only state the fragment keeps, and it is saved across recreation. showDensity resolves that id
 * against the argument list, then fills the title, texts, warning, media preview and metadata
 * rows, and refreshes the menu. Next is enabled only when a density has been chosen and no warning
 * is showing. When next is disabled, a tap on it explains why.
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

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.PluralIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.book_configurator.BookFormat.Density;
import il.co.eltevik.view.ButtonBarView;
import il.co.eltevik.view.LineIndicatorView;
import il.co.eltevik.view.MediaImageView;

import java.util.ArrayList;

public class SingleDensityFragment extends BaseFragment {

    /**
     * Null until the user taps a button. While it is null, the first density is shown but does not
     * count as chosen.
     */
    public String selectedDensityId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedDensityId = savedInstanceState.getString("SAVE_DENSITY_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragment_single_density, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview's adapter is cleared whenever the screen leaves the foreground. onResume
        // sets the media again through showDensity.
        stopMediaPlayback();
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onMenuItemEnabled(MenuItem nextItem) {
        View v = getView();
        if (v != null) {
            View warnLayout = v.findViewById(ViewIds.density_warning_layout);
            // Both conditions must hold: for example, a chosen density whose range excludes the
            // image count keeps next disabled.
            nextItem.setEnabled(selectedDensityId != null && warnLayout.getVisibility() != View.VISIBLE);
        }
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.density_screen_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The restored choice is pushed back into the button bar before showDensity renders it.
        if (selectedDensityId != null) {
            ((ButtonBarView) getView().findViewById(ViewIds.density_button_bar)).setCurrentSelectedId(selectedDensityId);
        }
        showDensity();
        getApp().getAnalytics().trackScreen("Album Density");
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.next_button_text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SAVE_DENSITY_ID", selectedDensityId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AlbumProcessParams params = (AlbumProcessParams) getArguments().getSerializable("ARG_PARAMS");
        String indicatorStr = params.getIndicatorDesc();
        // The indicator string has one character per step, and this screen's step is its "D". For
        // example, "FDC" gives 3 pages with progress 1; with no "D" the progress is -1.
        int page = indicatorStr.indexOf("D");
        LineIndicatorView indicator = view.findViewById(ViewIds.density_line_indicator);
        indicator.setPageCount(indicatorStr.length());
        indicator.setProgress(page);
        ArrayList<Density> densities = (ArrayList<Density>) getArguments().getSerializable("ARG_DENSITY");
        ((TextView)view.findViewById(ViewIds.density_image_count)).setText(getResources().getQuantityString(PluralIds.image_count, params.getImageCount(), params.getImageCount()));
        // The details stay hidden until showDensity fills them, which happens on resume.
        view.findViewById(ViewIds.density_details_layout).setVisibility(View.GONE);
        // pre-load first density media preview
        MediaImageView previewView = view.findViewById(ViewIds.density_media_preview);
        // Loads the first density's media now, so the preview has content before any choice. An
        // empty density list would throw here.
        previewView.setMedia(densities.get(0).getMedia(), getMainActivity().getAppServices().getProductCardCache(), getMainActivity().isRtl());
        ButtonBarView bb = view.findViewById(ViewIds.density_button_bar);
        ArrayList<ButtonBarView.ButtonItem> items = new ArrayList<>();
        for (Density den : densities) {
            items.add(bb.new ButtonItem(den.getId(), den.getButtonTitle()));
        }
        bb.setItems(items);
        // Each tap stores the id and redraws at once. The id is not checked against the list.
        bb.setListener(new ButtonBarView.SelectionListener() {
            @Override
            public void onSelected(String id) {
                selectedDensityId = id;
                showDensity();
            }
        });
    }

    public void putArguments(AlbumProcessParams param, ArrayList<Density> densities, ArrayList<BookConfDirection> directions) {
        Bundle arg = new Bundle();
        arg.putSerializable("ARG_PARAMS", param);
        arg.putSerializable("ARG_DENSITY", densities);
        arg.putSerializable("ARG_CONF_DIRECTION", directions);
        setArguments(arg);
    }

    @Override
    public void onNextClick() {
        Bundle args = getArguments();
        // The id is matched against the argument list. If no density matches, "unknown" and an
        // empty layout are sent on.
        AlbumProcessParams params = (AlbumProcessParams) args.get("ARG_PARAMS");
        ArrayList<Density> densities = (ArrayList<Density>) args.getSerializable("ARG_DENSITY");
        String density = "unknown";
        String layout = "";
        for (Density d : densities) {
            if (TextUtils.equals(selectedDensityId, d.getId())) {
                density = d.getId();
                layout = d.getLayout();
            }
        }
        ArrayList<BookConfDirection>dirs = (ArrayList<BookConfDirection>) args.getSerializable("ARG_CONF_DIRECTION");
        getScreenManager().openNextStep(params.withDensityAndLayout(density, layout), dirs);
    }

    public final void showDensity() {
        View view = getView();
        if (view == null)
            return;
        Bundle args = getArguments();
        AlbumProcessParams params = (AlbumProcessParams) args.getSerializable("ARG_PARAMS");
        MediaImageView previewView = view.findViewById(ViewIds.density_media_preview);
        Density density = null;
        ArrayList<Density> densities = (ArrayList<Density>) args.getSerializable("ARG_DENSITY");
        // Marks only the matching density as selected. Without a choice, the first density is
        // shown and no flags are changed.
        if (selectedDensityId != null) {
            for (Density den : densities) {
                if (TextUtils.equals(selectedDensityId, den.getId())) {
                    den.setSelected(true);
                    density = den;
                } else {
                    den.setSelected(false);
                }
            }
        } else {
            density = densities.get(0);
        }
        if (density != null) {
            TextView title = view.findViewById(ViewIds.density_title);
            TextView brief = view.findViewById(ViewIds.density_brief);
            View descriptionLayout = view.findViewById(ViewIds.density_brief_layout);
            TextView description = view.findViewById(ViewIds.density_description);
            View warnLayout = view.findViewById(ViewIds.density_warning_layout);
            TextView warnText = view.findViewById(ViewIds.density_warning_text);
            view.findViewById(ViewIds.density_details_layout).setVisibility(View.VISIBLE);
            title.setText(density.getTitle());
            String biefText = density.getBrief();
            brief.setText(biefText);
            // The brief block is hidden when the brief is empty or null.
            descriptionLayout.setVisibility(TextUtils.isEmpty(biefText) ? View.GONE : View.VISIBLE);
            description.setText(density.getDescription());
            int imageCount = params.getImageCount();
            // The image count must lie within the density's min and max. For example, a range of
            // 20 to 60 with 70 images shows the warning.
            if (imageCount < density.getImageMin() || imageCount > density.getImageMax()) {
                warnLayout.setVisibility(View.VISIBLE);
                String warn = density.getWarnDlgText();
                // An empty warning text falls back to the generic warning string.
                if (TextUtils.isEmpty(warn)) {
                    warn = getString(StringIds.density_default_warning);
                }
                warnText.setText(warn);
            } else {
                warnLayout.setVisibility(View.GONE);
            }
            previewView.setMedia(density.getMedia(), getMainActivity().getAppServices().getProductCardCache(), getMainActivity().isRtl());
            showMetaData(density.getMetaData());
            // Called after the warning visibility is set, so the next button reflects it.
            refreshOptionsMenu();
        }
    }

    public final void showMetaData(ArrayList<MetaData>items) {
        View view = getView();
        // With no items, or no view, the metadata layout is left as it was.
        if (items == null || view == null) {
            return;
        }
        ViewGroup metaDataLayout = view.findViewById(ViewIds.density_meta_data_layout);
        metaDataLayout.setVisibility(View.VISIBLE);
        // Old rows are removed first, so switching density does not add to the previous entries.
        metaDataLayout.removeAllViews();
        ImageLoader ir = getMainActivity().getAppServices().getProductCardCache().getImageLoader();
        for (MetaData meta : items) {
            // Inflated with the parent for layout params but not attached to it; addView attaches
            // the row below.
            View metaView = getLayoutInflater().inflate(LayoutIds.item_meta_data, metaDataLayout, false);
            NetworkImageView image = metaView.findViewById(ViewIds.meta_data_icon);
            image.setImageUrl(meta.getIconUrl(), ir);
            TextView description = metaView.findViewById(ViewIds.meta_data_description);
            description.setText(meta.getDescription());
            metaDataLayout.addView(metaView);
        }
    }

    public final void stopMediaPlayback() {
        View view = getView();
        if (view != null) {
            MediaImageView previewView = view.findViewById(ViewIds.density_media_preview);
            previewView.clearAdapter();
        }
    }

    @Override
    public void onNextDisabledClick() {
        View view = getView();
        if (view != null) {
            View warnLayout = view.findViewById(ViewIds.density_warning_layout);
            String warnText = getString(StringIds.density_select_prompt);
            // Shows the density's own warning when one is visible. Otherwise it shows the prompt
            // to choose a density.
            if (warnLayout.getVisibility() == View.VISIBLE) {
                warnText = (String) ((TextView)view.findViewById(ViewIds.density_warning_text)).getText();
            }
            showWarning(warnText);
        }
    }
}
