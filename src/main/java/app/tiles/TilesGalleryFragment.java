/*
 * Lets the user pick tile images from categories loaded from the protocol, up to a limit read from
 * the GalleryParameters in the fragment arguments. selectedItems, a list of image paths, holds the
 * selection: the category adapter asks it whether a tile is checked and reports toggles back. Each
 * toggle is then mirrored into other categories that show the same path. A selection made on the
 * full category screen arrives through setPendingSelection and is merged once categories are
 * loaded. The selection survives instance-state saves, and the action turns the chosen paths into
 * CropFileInfo entries passed to the screen manager.
 */
package app.tiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.gallery.GalleryParameters;
import il.co.eltevik.lupagroupa.tiles.TilesCategory;
import il.co.eltevik.lupagroupa.tiles.TilesParameters;
import il.co.eltevik.protocol.groupa.DesignTilesResponse;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

public class TilesGalleryFragment extends BaseFragment {

    /**
     * Each path is held at most once, because toggleItem removes a path that is already present
     * and applyPendingSelection checks before adding.
     */
    private ArrayList<String> selectedItems;
    /**
     * Kept when the view is destroyed, so onViewCreated can show the list again without another
     * request.
     */
    private ArrayList<TilesCategory> categories;

    /**
     * Hold a selection from the category screen until categories are loaded; both are cleared once
     * applied.
     */
    private Integer pendingPosition;
    private ArrayList<String> pendingSelection;

    private Disposable loadSubscription;

    private void updateSelectionState() {
        // The banner stays visible only while at least one image is selected.
        setBannerVisible(selectedItems.size() > 0);
    }

    private void showCategories(ArrayList<TilesCategory> categories) {
        this.categories = categories;

        // The pending selection is merged before the adapter is built, so the first bind already
        // sees it.
        applyPendingSelection();

        //categories
        RecyclerView list = getView().findViewById(IdRes.rll_categories);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layoutManager);

        LupaApplication app = getApp();

        TilesCategoryAdapter adapter = new TilesCategoryAdapter(app.getProtocol(), app.getImageLoaderFactory(), categories,
                new TilesCategoryAdapter.CategoryListener() {
                    @Override
                    public boolean isItemChecked(String path) {
                        return selectedItems.contains(path);
                    }

                    @Override
                    public boolean canSelectMore() {
                        int selected = selectedItems.size();
                        // Reads the parameters stored by setGalleryParameters; the arguments must
                        // be set before any selection is checked.
                        GalleryParameters galleryParameters = (GalleryParameters)getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
                        TilesParameters parameters = galleryParameters.getTilesParameters();
                        // E.g. with a gallery limit of 5 and 5 paths selected, the dialog is shown
                        // and false refuses the selection; the message text is filled with
                        // getTotalLimit.
                        if (selected >= parameters.getGalleryLimit()) {
                            String message = getString(StringIds.gallery_limit_reached, parameters.getTotalLimit());
                            showMessageDialog(
                                    message,
                                    getString(StringIds.limit_dialog_title),
                                    getString(StringIds.limit_dialog_button),
                                    null
                            );

                            return false;
                        }

                        return true;
                    }

                    @Override
                    public void onItemToggled(int categoryIndex, String path) {
                        toggleItem(categoryIndex, path);
                    }

                    @Override
                    public void onMoreClick(int categoryIndex) {
                        // Total count of selected paths across all categories.
                        int happened = selectedItems.size();
                        GalleryParameters galleryParameters = (GalleryParameters)getArguments().getSerializable("ARG_GALLERY_PARAMETERS");

                        TilesParameters parameters = galleryParameters.getTilesParameters();

                        ArrayList<String> images = TilesGalleryFragment.this.categories.get(categoryIndex).getTilesImageIds();
                        ArrayList<String> selected = new ArrayList<>();
                        // Collects, in category order, the images of this category that are
                        // currently selected.
                        for (String image : images) {
                            for (String selectedPath : selectedItems) {
                                if (image.equals(selectedPath)) {
                                    selected.add(image);
                                }
                            }
                        }

                        // images already selected in this category count as free room
                        int canAdd = parameters.getGalleryLimit() - happened + selected.size();

                        // E.g. a gallery limit of 10 with 7 selected overall, 2 of them in this
                        // category, gives canAdd = 10 - 7 + 2 = 5; the selection returned from
                        // that screen replaces this category's picks through
                        // applyPendingSelection.
                        getScreenManager().openCategoryImages(TilesGalleryFragment.this, categoryIndex,
                                images, selected, canAdd, parameters.getBasketLimit());

                    }
                }
        );
        list.setAdapter(adapter);

        updateSelectionState();
    }

    @Override
    public void onActionClick() {
        LupaGroupaProtocol protocol = getApp().getProtocol();
        // Files follow the order in which paths were selected, each paired with the gallery URL
        // the protocol builds for it.
        ArrayList<CropFileInfo> files = new ArrayList<>(selectedItems.size());
        for (String image : selectedItems) {
            String url = protocol.getGalleryImageUrl(image);

            CropFileInfo cropData = new CropFileInfo(image, url, 0L, ImageSource.DESIGN_TILES);
            files.add(cropData);
        }

        GalleryParameters galleryParameters = (GalleryParameters)getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
        getScreenManager().proceedWithImages(galleryParameters, files, "NATIVE", this);
    }

    @Override
    public void onBannerDismiss() {
        super.onBannerDismiss();

        // The old list is kept only to find which rows to refresh after the selection is cleared.
        ArrayList<String> notSelected = selectedItems;
        selectedItems = new ArrayList<>();
        // The selection is cleared even without a view or loaded categories; only the refresh is
        // skipped.
        if (categories == null || getView() == null) {
            return;
        }

        RecyclerView list = getView().findViewById(IdRes.rll_categories);
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < categories.size(); ++i) {
            TilesCategory category = categories.get(i);
            ArrayList<String> images = category.getTilesImageIds();
            for (String image : images) {
                if (notSelected.contains(image)) {
                    // One notify per category that contained any cleared path; break avoids
                    // notifying the same row again for further matches.
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    //PUBLIC ACCESS
    public void setPendingSelection(int categoryIndex, ArrayList<String> indices) {
        pendingPosition = categoryIndex;
        pendingSelection = indices;

        applyPendingSelection();
    }

    //UTILS
    private void toggleItem(int categoryIndex, String path) {
        // A second toggle on the same path removes it, so the list works as a set.
        boolean isSelected = selectedItems.contains(path);
        if (isSelected) {
            selectedItems.remove(path);
        }
        else {
            selectedItems.add(path);
        }

        // The new state is pushed to other categories showing the same path; the category the
        // toggle came from is skipped because its tile has already changed itself.
        notifySelectionChanged(categoryIndex, path, !isSelected);

        updateSelectionState();
    }

    private void applyPendingSelection() {
        // Returns until both categories and a pending selection exist; whichever arrives second
        // triggers the merge.
        if (categories == null || pendingPosition == null || pendingSelection == null) {
            return;
        }

        ArrayList<String> tilesImageIds = categories.get(pendingPosition).getTilesImageIds();
        // Only this category's paths are added or removed; selections in other categories are
        // untouched, and pending paths not in this category are ignored.
        for (String image : tilesImageIds) {
            if (pendingSelection.contains(image)) {
                if (!selectedItems.contains(image)) {
                    selectedItems.add(image);
                }
            }
            else {
                if (selectedItems.contains(image)) {
                    selectedItems.remove(image);
                }
            }
        }

        // Cleared so the same pending selection is applied only once.
        pendingPosition = null;
        pendingSelection = null;
    }

    private void notifySelectionChanged(int notifyPosition, String path, boolean result) {
        RecyclerView list = getView().findViewById(IdRes.rll_categories);
        TilesCategoryAdapter adapter = (TilesCategoryAdapter)list.getAdapter();
        if (adapter == null) {
            return;
        }

        // For each other category containing the path, setItemChecked updates only its currently
        // bound tiles.
        for (int i = 0; i < categories.size(); ++i) {
            if (i != notifyPosition) {
                TilesCategory category = categories.get(i);
                ArrayList<String> images = category.getTilesImageIds();
                for (String image : images) {
                    if (image.equals(path)) {
                        adapter.setItemChecked(i, path, result);
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole arguments bundle; every reader fetches the parameters under this same
     * key.
     */
    public void setGalleryParameters(GalleryParameters galleryParameters) {
        Bundle args = new Bundle();
        args.putSerializable("ARG_GALLERY_PARAMETERS", galleryParameters);
        setArguments(args);
    }

    private void loadCategories() {
        LupaApplication app = getApp();

        // On success each response category is wrapped in a TilesCategory and shown; doFinally
        // clears the field after success, error or disposal.
        loadSubscription = wrapRequest(true, ErrorUIType.UI,
                RequestType.GET_DATA, app.getProtocol().fetchTilesState(),
                null, null).doOnSuccess(response -> {
            DesignTilesResponse.CategoryList tilesState = response.getPayload();
            ArrayList<TilesCategory> categories = new ArrayList<>();
            for (DesignTilesResponse.Category category : tilesState.getCategories()) {
                categories.add(new TilesCategory(category));
            }

            showCategories(categories);

        }).doFinally(() -> {
            loadSubscription = null;
        }).subscribe();
    }

    @Override
    public void onBannerShown() {
        GalleryParameters galleryParameters = (GalleryParameters)getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
        int limit = galleryParameters.getTilesParameters().getGalleryLimit();
        setBannerText(getString(StringIds.selected_images_count, selectedItems.size(), limit));
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.tiles_gallery_title));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start gets an empty selection; otherwise the list written by onSaveInstanceState
        // is read back under the same key.
        if (savedInstanceState == null) {
            selectedItems = new ArrayList<>();
        }
        else {
            selectedItems = (ArrayList<String>)savedInstanceState.getSerializable("SAVE_SELECTED_LIST");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.layout_tiles_gallery, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Disposing the pending load keeps showCategories from running after the view is gone,
        // since it looks up the list through getView().
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        LupaApplication app = getApp();
        app.getAnalytics2().trackScreen("Tiles Gallery Design Categories");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SAVE_SELECTED_LIST", selectedItems);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Categories still held from an earlier view are shown directly; the request runs only
        // when none have been loaded.
        if (categories != null) {
            showCategories(categories);
        }
        else {
            loadCategories();
        }
    }
}
