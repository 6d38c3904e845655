/*
 * Lets the user pick images from one category's list in a two-column grid. It keeps a working
 * selection that starts as a copy of the selected list in the arguments and survives recreation
 * through saved state. Adapter toggles go through toggleSelection, which edits the selection and
 * shows the banner while anything is selected; dismissing the banner clears the selection. Next,
 * the action button and the save choice on back all hand the category index and selection to the
 * screen manager, while back with no change, or discard, only closes the gallery.
 * putGalleryArguments must run before onCreate, because nearly every callback reads the arguments.
 */
package app.tiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A simple {@link Fragment} subclass.
 */
public class TilesGalleryFragment2 extends BaseFragment {

    private static final String ARG_CATEGORY_INDEX = "ARG_CATEGORY_INDEX";
    private static final String ARG_IMAGES_LIST = "ARG_IMAGES_LIST";
    private static final String ARG_SELECTED_LIST = "ARG_SELECTED_LIST";
    private static final String ARG_GALLERY_LIMIT = "ARG_GALLERY_LIMIT";
    private static final String ARG_TOTAL_LIMIT = "ARG_TOTAL_LIMIT";
    private static final String SAVE_SELECTED_LIST = "SAVE_SELECTED_LIST";

    /**
     * Working selection of image strings, set in onCreate either from saved state or as a new list
     * copied from the argument list, so toggling never edits the argument list itself.
     */
    public ArrayList<String> selectedImages;

    public TilesGalleryFragment2() {
        // Required empty public constructor
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.tiles_gallery_title));
    }


    @Override
    public boolean onBackPressed2()
    {
        // Compares the two selections ignoring order: both lists are sorted in place before
        // equals, so [b, a] against [a, b] counts as unchanged and the gallery closes without
        // asking. Sorting reorders the stored argument list and selectedImages as a side effect.
        ArrayList<String> sourceImagesList = (ArrayList<String>) getArguments().getSerializable(ARG_SELECTED_LIST);
        Collections.sort(sourceImagesList);
        Collections.sort(selectedImages);
        if(sourceImagesList.equals(selectedImages)) {
            getScreenManager().closeTilesGallery();
            return true;
        }
        // Changed selection: save passes the current selection to the screen manager the same way
        // Next does, discard closes without passing it. The method returns true on both paths.
        showDialogWithTwoButtons(getResources().getString(StringIds2.tiles_gallery_unsaved_message),
                                 getResources().getString(StringIds2.tiles_gallery_save),
                                 getResources().getString(StringIds2.tiles_gallery_discard), new ActionCallback() {
            @Override
            public void onConfirm()
            {
                int categoryIndex = getArguments().getInt(ARG_CATEGORY_INDEX);
                getScreenManager().onTilesGalleryDone(TilesGalleryFragment2.this, categoryIndex, selectedImages);

            }
        }, new ActionCallback() {
            @Override
            public void onConfirm()
            {
                getScreenManager().closeTilesGallery();
            }
        });
        return true;
    }

    @Override
    public void onNextClick()
    {
        int categoryIndex = getArguments().getInt(ARG_CATEGORY_INDEX);
        getScreenManager().onTilesGalleryDone(TilesGalleryFragment2.this, categoryIndex, selectedImages);
    }

    @Override
    public void onActionClick()
    {

        int categoryIndex = getArguments().getInt(ARG_CATEGORY_INDEX);
        getScreenManager().onTilesGalleryDone(TilesGalleryFragment2.this, categoryIndex, selectedImages);
    }

    @Override
    public void onBannerShown()
    {
        // Formats the selected count against the gallery limit, for example 3 selected with a
        // limit of 5.
        setBannerText(getString(StringIds2.tiles_gallery_selected_count, selectedImages.size(), getArguments().getInt(ARG_GALLERY_LIMIT)));
    }

    @Override
    public void onBannerDismiss()
    {
        super.onBannerDismiss();
        // Clearing the list alone does not redraw the grid; the adapter asks isItemChecked per
        // item, so notifyDataSetChanged is what removes the check marks.
        selectedImages.clear();
        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(LupaGroupResourceIds.tiles_gallery_recycler);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After recreation the saved selection wins over the arguments, so edits made before
        // recreation are kept.
        if(savedInstanceState != null) {
            selectedImages = (ArrayList<String>) savedInstanceState.getSerializable(SAVE_SELECTED_LIST);
        }
        else {
            ArrayList<String> sourceImagesList = (ArrayList<String>) getArguments().getSerializable(ARG_SELECTED_LIST);
            selectedImages = new ArrayList<>(sourceImagesList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragment_tiles_gallery, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(LupaGroupResourceIds.tiles_gallery_recycler);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Removes the span size lookup from the grid's layout manager before the base class tears
        // the view down.
        layoutManager.setSpanSizeLookup(null);
        super.onDestroyView();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        getApp().getAnalytics2().trackScreen("Tiles Gallery Design Images");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; without it a recreated gallery would reset to the argument list.
        outState.putSerializable(SAVE_SELECTED_LIST, selectedImages);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(LupaGroupResourceIds.tiles_gallery_recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(true);
        // Two columns, scrolling vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        Bundle args = getArguments();
        ArrayList<String> imagesList = (ArrayList<String>) args.getSerializable(ARG_IMAGES_LIST);

        int categoryIndex = args.getInt(ARG_CATEGORY_INDEX);

        LupaApplication application = getApp();
        // The adapter's callbacks route back into this fragment: toggles go to toggleSelection,
        // check state is membership in selectedImages, and canSelectMore enforces the gallery
        // limit.
        ImageTilesAdapter adapter = new ImageTilesAdapter(
                application.getProtocol(),
                application.getImageLoaderFactory(),
                categoryIndex,
                imagesList,
                new ImageTilesAdapter.ImageListener() {
                    @Override
                    public void onItemToggled(int categoryIndex, String imageUrl)
                    {
                        toggleSelection(imageUrl);
                    }

                    @Override
                    public boolean isItemChecked(String imageUrl) {
                        return selectedImages.contains(imageUrl);
                    }

                    @Override
                    public boolean canSelectMore() {
                        // With a gallery limit of 5 and 5 images selected, the sixth selection is
                        // refused and a dialog is shown. Its message is formatted with the total
                        // limit, not the gallery limit, and it has no callback.
                        if(selectedImages.size() >= getArguments().getInt(ARG_GALLERY_LIMIT)) {
                            String text = getString(StringIds2.tiles_gallery_limit_reached, getArguments().getInt(ARG_TOTAL_LIMIT));
                            showConfirmDialog(text, getString(StringIds2.tiles_limit_dialog_positive), getString(StringIds2.tiles_limit_dialog_negative), null);
                            return false;
                        }
                        return true;
                    }
                }
        );
        recyclerView.setAdapter(adapter);
        // Syncs banner visibility with the restored selection each time the view is created.
        updateSelectionState();
    }

    /**
     * Removes the image if present, otherwise adds it, so this path never stores the same string
     * twice, then refreshes the banner.
     */
    public final void toggleSelection(String imageUrl)
    {
        if(selectedImages.contains(imageUrl))
            selectedImages.remove(imageUrl);
        else
            selectedImages.add(imageUrl);
        updateSelectionState();
    }

    private void updateSelectionState()
    {
        // The banner is shown exactly while at least one image is selected.
        if(selectedImages.size() > 0) {
            setBannerVisible(true);
        }
        else {
            setBannerVisible(false);
        }
    }

    /**
     * Stores all inputs in a new argument bundle; the selected list here is the baseline that
     * onBackPressed2 compares against to detect unsaved changes.
     */
    public void putGalleryArguments(int categoryIndex, ArrayList<String> imagesList, ArrayList<String> selectedImages, int galleryLimit, int totalLimit)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_INDEX, categoryIndex);
        args.putSerializable(ARG_IMAGES_LIST, imagesList);
        args.putSerializable(ARG_SELECTED_LIST, selectedImages);
        args.putInt(ARG_GALLERY_LIMIT, galleryLimit);
        args.putInt(ARG_TOTAL_LIMIT, totalLimit);
        setArguments(args);
    }
}
