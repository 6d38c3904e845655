/*
 * Builds the album cover editor screen: it loads a cover tree from the server, turns each cover
 * folder into a FlipPage, and shows the one picked by the current theme and layout indices. The
 * covers sit in one flat list, grouped by theme, with coverLayoutsCount entries per theme. The
 * design and theme buttons pass slices of that list to other screens, and those screens report
 * back through the index setters and setPendingImageInfo. onViewCreated then applies any pending
 * image edit and redraws the preview. Next either applies the cover on the server or returns the
 * selection in the params, depending on where the screen was opened from.
 */
package album.cover;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumEditCover;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.editor.EditorBookData;
import il.co.eltevik.lupagroupa.editor.FlipImageCropPosition;
import il.co.eltevik.lupagroupa.editor.FlipImageInfo;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.FlipPageItem;
import il.co.eltevik.lupagroupa.editor.FlipPageItemEmptyContainer;
import il.co.eltevik.lupagroupa.editor.FlipPageItemImage;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.editor.PageImageEditorFragment;
import il.co.eltevik.lupagroupa.editor.PageItemPercentRect;
import il.co.eltevik.lupagroupa.editor.PageItemRect;
import il.co.eltevik.lupagroupa.editor.PageItemSize;
import il.co.eltevik.lupagroupa.editor.PageItemSource;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import app.net.response.ProtocolResponse;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;

import reactive.Single;

import app.net.response.OptionalPayloadResponse;

import scheduling.Schedulers;

import app.util.BundleUtil;

public class BookCoverEditorFragment extends BaseFragment {
    private static final String TAG = "BookCoverEditorFragment";
    private static final String ARG_PARAMS = "ARG_PARAMS";
    private static final String ARG_WAS_OPEN_FROM_EDITOR = "ARG_WAS_OPEN_FROM_EDITOR";
    private static final String ARG_THEMES_ONLY = "ARG_THEMES_ONLY";


    /**
     * Process parameters read from the arguments in onCreate; they supply the event token, theme,
     * format, layout and RTL flag for requests and for the result.
     */
    public AlbumProcessParams params;
    //Save States fields
    private static final String TREE_CREATION_TINE = "TREE_CREATION_TINE";
    /**
     * Creation time of the loaded tree, kept across restarts. The apply flow sends it so that the
     * server can answer ERROR_TREE_OUTDATED.
     */
    public String treeCreationTime;
    private static final String SAVE_FLIPBOOK_COVERS = "SAVE_FLIPBOOK_COVERS";
    /**
     * All covers of the tree in theme-major order, so index = theme * coverLayoutsCount + layout.
     * With 3 layouts, theme 1 and layout 2 are at index 5. A null value means nothing has loaded
     * yet, and most handlers check for it before doing anything.
     */
    public ArrayList<FlipPage> flipBookCovers;
    private static final String SAVE_ORIGINAL_FLIP_IMAGES = "SAVE_ORIGINAL_FLIP_IMAGES";
    /**
     * Snapshot of the distinct cover images taken right after loading. imagesChanged compares the
     * current covers against it to decide whether the reload button is worth enabling.
     */
    public ArrayList<FlipPageItemImage> originalFlipImages;
    private static final String SAVE_SELECTED_COVER_LAYOUT_INDEX = "SAVE_SELECTED_COVER_LAYOUT_INDEX";
    private static final String SAVE_SELECTED_COVER_THEME_INDEX = "SAVE_SELECTED_COVER_THEME_INDEX";
    private static final String SAVE_COVER_LAYOUTS_COUNT = "SAVE_COVER_LAYOUTS_COUNT";
    private static final String SAVE_MIN_IMAGE_RESOLUTION_RATIO = "SAVE_MIN_IMAGE_RESOLUTION_RATIO";
    private static final String SAVE_DEBUG_DPI = "SAVE_DEBUG_DPI";
    private static final String SAVE_DEBUG_DPI_MIN = "SAVE_DEBUG_DPI_MIN";

    /**
     * Number of layouts in each theme, taken from the tree resources. It is the stride and slice
     * length for every index computation on flipBookCovers.
     */
    public int coverLayoutsCount;
    /**
     * Defaults to 0.5 and is replaced by the tree's DPI ratio on load. openImageEditor scales the
     * required pixel width by it, and it is handed to the designs screen.
     */
    public double minImageResolutionRatio = 0.5;
    /**
     * DPI values passed unchanged to the designs screen and the image editor's debug zoom
     * argument. They are saved and restored, but nothing here recalculates them.
     */
    public int debugDpi = 300;
    public int debugDpiMin = 150;

    public final int defaultLayoutIndex = 0;
    public final int defaultThemeIndex = 0;
    /**
     * Current selection. getSelectedCoverIndex combines the two indices, and a load resets both to
     * the defaults.
     */
    public int selectedCoverLayoutIndex = defaultLayoutIndex;
    public int selectedCoverThemeIndex = defaultThemeIndex;

    //Not Saved
    public boolean wasOpenFromEditor;
    /**
     * Read from the arguments, so they survive recreation without being written to the saved
     * state.
     */
    public boolean themesOnly;
    /**
     * The subscription of the current tree request. It is non-null only while a request is active
     * or has not yet been cancelled.
     */
    public Disposable loadDisposable;
    /**
     * Image editor result waiting to be written into the selected cover. It is consumed and
     * cleared by applyPendingImageEdit the next time the view is created.
     */
    public FlipImageInfo pendingImageInfo;

    // ----------------------------------------------------------------
    // Public API
    // ----------------------------------------------------------------

    public void initArguments(AlbumProcessParams params, boolean wasOpenFromEditor, boolean themesOnly) {
        // Must run before the fragment is created, because onCreate reads these three keys from
        // getArguments() without a null check.
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAMS, params);
        args.putBoolean(ARG_WAS_OPEN_FROM_EDITOR, wasOpenFromEditor);
        args.putBoolean(ARG_THEMES_ONLY, themesOnly);
        setArguments(args);
    }

    public void setPendingImageInfo(FlipImageInfo imageInfo) {
        this.pendingImageInfo = imageInfo;
    }

    public void setSelectedLayoutIndex(int layoutIndex) {
        this.selectedCoverLayoutIndex = layoutIndex;
    }

    public void setSelectedThemeIndex(int themeIndex) {
        this.selectedCoverThemeIndex = themeIndex;
    }

    // ----------------------------------------------------------------
    // Fragment lifecycle
    // ----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        params = (AlbumProcessParams) getArguments().getSerializable(ARG_PARAMS);
        wasOpenFromEditor = getArguments().getBoolean(ARG_WAS_OPEN_FROM_EDITOR);
        themesOnly = getArguments().getBoolean(ARG_THEMES_ONLY);

        // Restores the loaded covers and the selection after recreation. pendingImageInfo and
        // loadDisposable are not part of the saved state.
        if (savedInstanceState != null) {
            treeCreationTime = savedInstanceState.getString(TREE_CREATION_TINE);
            flipBookCovers = (ArrayList<FlipPage>) BundleUtil.getSerializable(savedInstanceState, SAVE_FLIPBOOK_COVERS);
            originalFlipImages = (ArrayList<FlipPageItemImage>) BundleUtil.getSerializable(savedInstanceState, SAVE_ORIGINAL_FLIP_IMAGES);
            selectedCoverLayoutIndex = savedInstanceState.getInt(SAVE_SELECTED_COVER_LAYOUT_INDEX);
            selectedCoverThemeIndex = savedInstanceState.getInt(SAVE_SELECTED_COVER_THEME_INDEX);
            coverLayoutsCount = savedInstanceState.getInt(SAVE_COVER_LAYOUTS_COUNT);
            minImageResolutionRatio = savedInstanceState.getDouble(SAVE_MIN_IMAGE_RESOLUTION_RATIO);
            debugDpi = savedInstanceState.getInt(SAVE_DEBUG_DPI);
            debugDpiMin = savedInstanceState.getInt(SAVE_DEBUG_DPI_MIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.p_album_cover_editor, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Book formats reload button
        View btn_load_formats = view.findViewById(ViewIds.btn_load_formats);
        // Reload throws away the current covers once the new tree arrives. The button is disabled
        // straight away so that a second tap cannot start another request.
        btn_load_formats.setOnClickListener(v -> {
            loadBookFormats();
            setButtonEnabled(btn_load_formats, false);
            refreshOptionsMenu();
        });

        // "Edit Cover Designs" button
        View btn_cover_designs = view.findViewById(ViewIds.btn_cover_designs);
        btn_cover_designs.setOnClickListener(v -> {
            // Nothing can be edited before the tree has loaded.
            if (flipBookCovers == null) {
                Loggy.info(TAG, "click edit cover designs but mFlipBookCovers empty!");
                return;
            }
            if (themesOnly) {
                showSimpleDialog(getString(StringIds2.themes_only_title), getString(StringIds2.themes_only_message));
                return;
            }
            // This is the slice of the selected theme: one page per layout. With 4 layouts and
            // theme 2, it takes indices 8 to 11.
            int from = selectedCoverThemeIndex * coverLayoutsCount;
            int to = (selectedCoverThemeIndex + 1) * coverLayoutsCount;
            ArrayList<FlipPage> flipPages = new ArrayList<>();
            for (int i = from; i < to; i++)
                flipPages.add(flipBookCovers.get(i));
            getScreenManager().openCoverDesigns(BookCoverEditorFragment.this,params, flipPages,
                    minImageResolutionRatio, selectedCoverLayoutIndex, debugDpi, debugDpiMin);
        });

        // "Edit Cover Theme" button
        View btn_theme = view.findViewById(ViewIds.btn_theme);
        btn_theme.setOnClickListener(v -> {
            if (flipBookCovers == null) {
                Loggy.info(TAG, "click edit cover theme but mFlipBookCovers empty!");
                return;
            }
            // Copies the selected theme's images into every other theme first, so that the theme
            // previews show the user's current photos.
            propagateImageEdits();
            ArrayList<FlipPage> flipPages = new ArrayList<>();
            // Collects the selected layout in every theme by stepping with the layout count. With
            // 4 layouts, layout 1 and 12 covers, it takes indices 1, 5 and 9.
            for (int i = selectedCoverLayoutIndex; i < flipBookCovers.size(); i += coverLayoutsCount)
                flipPages.add(flipBookCovers.get(i));
            // All covers of one layout are assumed to share a front size. With no pages, the
            // preview falls back to a square ratio.
            float previewRatio = !flipPages.isEmpty() ? (float) flipPages.get(0).getFrontRect().toSize().getAspectRatio() : 1f;
            getScreenManager().openCoverThemes(BookCoverEditorFragment.this,params, flipPages,
                    selectedCoverThemeIndex, previewRatio);
        });

        // The first creation starts loading. A return from another screen keeps the covers already
        // in memory and only reapplies edits and redraws.
        if (flipBookCovers == null) {
            setButtonEnabled(btn_load_formats, false);
            loadBookFormats();
        } else {
            // The edit has to land before imagesChanged runs, so that the reload button reflects
            // it.
            if (pendingImageInfo != null) applyPendingImageEdit();
            // Reload is offered only when the state differs from a fresh load, that is, a
            // non-default selection or different images.
            if (isNotDefaultSelection() || imagesChanged()) {
                setButtonEnabled(btn_load_formats, true);
            } else {
                setButtonEnabled(btn_load_formats, false);
            }
            refreshPreview();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops a running tree request so that its callback cannot touch a destroyed view.
        cancelRequest();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TREE_CREATION_TINE, treeCreationTime);
        outState.putInt(SAVE_SELECTED_COVER_LAYOUT_INDEX, selectedCoverLayoutIndex);
        outState.putInt(SAVE_SELECTED_COVER_THEME_INDEX, selectedCoverThemeIndex);
        outState.putInt(SAVE_COVER_LAYOUTS_COUNT, coverLayoutsCount);
        BundleUtil.putSerializable(outState, SAVE_FLIPBOOK_COVERS, flipBookCovers);
        BundleUtil.putSerializable(outState, SAVE_ORIGINAL_FLIP_IMAGES, originalFlipImages);
        outState.putDouble(SAVE_MIN_IMAGE_RESOLUTION_RATIO, minImageResolutionRatio);
        outState.putInt(SAVE_DEBUG_DPI, debugDpi);
        outState.putInt(SAVE_DEBUG_DPI_MIN, debugDpiMin);
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Album Cover Editor");
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.album_cover_editor_title));
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        // Reads the argument directly rather than the wasOpenFromEditor field. Both come from the
        // same key.
        boolean from_editor = getArguments().getBoolean(ARG_WAS_OPEN_FROM_EDITOR);
        return getString(from_editor ? StringIds2.next_from_editor : StringIds2.next_default);
    }

    // ----------------------------------------------------------------
    // Navigation
    // ----------------------------------------------------------------

    @Override
    public void onNextClick() {
        if (flipBookCovers == null) return;

        // The cover that Next submits is the one currently previewed.
        int coverIndex = getSelectedCoverIndex();
        // The Next action sends only the images whose ids appear in the selected cover's slots.
        // The images are taken from the selected cover itself, once per id.
        FlipPage selected_cover = flipBookCovers.get(coverIndex);
        ArrayList<String> all_slots_id = FlipTreeUtils.collectItemIds(Collections.singletonList(selected_cover));
        ArrayList images_info = new ArrayList<>();
        ArrayList<String> added_ids = new ArrayList<>();
        for (FlipPageItem spread_page : selected_cover.getPageItems())
            for (FlipPageItem spread_item : spread_page.getPageItems())
                if (spread_item instanceof FlipPageItemImage && ((FlipPageItemImage) spread_item).hasImage()
                        && all_slots_id.contains(String.valueOf(spread_item.getId()))
                        && !added_ids.contains(String.valueOf(spread_item.getId()))) {
                    added_ids.add(String.valueOf(spread_item.getId()));
                    images_info.add(((FlipPageItemImage) spread_item).clone().toBookTreeImage());
                }

        // The first page item of the cover is its folder. Its id identifies the chosen theme and
        // layout in both branches below.
        FlipPageItem folder = selected_cover.getPageItems().get(0);
        String selected_folder_id = String.valueOf(folder.getId());
        Loggy.verbose(TAG, "Selected Folder Id: " + selected_folder_id);

        // When the screen was opened from the editor, the choice is applied on the server at once.
        // Otherwise it travels onward inside the params.
        if (wasOpenFromEditor) {
            new FlowAlbumEditCover(this, params.getEventToken(), FlowAlbumEditCover.Mode.APPLY, selected_folder_id, images_info, treeCreationTime) {
                @Override
                public void onDismiss() {
                    OptionalPayloadResponse response = getResult();
                    // A tree-outdated error lets the user reload the tree. Any other failure is
                    // reported, and the screen stays where it is.
                    if (!response.isSuccess()) {
                        if (TextUtils.equals("ERROR_TREE_OUTDATED", response.getErrorMessage()))
                            showDialogWithSubtitle(getString(StringIds2.tree_outdated_title), getString(StringIds2.tree_outdated_text),
                                    getString(StringIds2.tree_outdated_action), null, () -> {
                                        Loggy.error(TAG, "onNextButtonClick: conflict - reload");
                                        loadBookFormats();
                                    }, null);
                        else
                            reportError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);
                        return;
                    }

                    // Leaves the screen only after the server confirms the cover.
                    getScreenManager().onCoverApplied(BookCoverEditorFragment.this, params.getEventToken());
                }
            }.start();
        } else {
            // Marks the cover as edited and attaches the folder id and images for a later step.
            getScreenManager().onCoverEdited(params.withCoverEdited(true).withCoverThemeFolderId(selected_folder_id)
                    .withCoverTreeImages(images_info));
        }
    }

    // ----------------------------------------------------------------
    // Menu
    // ----------------------------------------------------------------

    @Override
    public void onMenuItemEnabled(MenuItem item) {
        // Menu items stay disabled while loading or before any covers exist.
        if (!isLoaderVisible() && flipBookCovers != null)
            item.setEnabled(true);
        else
            item.setEnabled(false);
    }

    // ----------------------------------------------------------------
    // Data loading
    // ----------------------------------------------------------------

    public final void loadBookFormats() {
        Loggy.error(TAG, "startBookFormatsRequest()");
        // Disposes of any earlier request so that only one load is ever active.
        cancelRequest();
        LupaGroupaProtocol protocol_instance = getApp().getProtocol();
        // Opened from the editor, the album's own cover tree is loaded. Otherwise the tree is
        // built from the theme, format, RTL flag and layout in params.
        io.reactivex.rxjava3.core.Single<il.co.eltevik.protocol.groupa.BookTreeValidator> request = wasOpenFromEditor
                ? protocol_instance.getAlbumCoverTree(params.getEventToken())
                : protocol_instance.getCoverFormatsTree(params.getEventToken(), params.getThemeId(),
                params.getFormatId(), params.isRtl(), params.getLayoutId());

        loadDisposable = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, request,
                error -> {
                    // The error handler returns an empty Single in both branches, so the success
                    // callback below never runs after an error.
                    if (error.getErrorCode() == 104) {
                        getScreenManager().onCoverTreeUnavailable();
                        return Single.empty();
                    }
                    reportError(ErrorUIType.UI, RequestType.GET_DATA, error, null, null);
                    return Single.empty();
                }, null)
                .observeOn(Schedulers.mainThread())
                .subscribeOn(Schedulers.mainThread())
                .subscribe(r -> {
                    BookTreeV3 book_tree = r.getPayload();
                    // A null payload leaves the current covers and selection untouched.
                    if (book_tree != null) {
                        treeCreationTime = book_tree.getTree().getCreationTime();
                        ArrayList<BookTreeV3.BookTreeFolder> spread_folders = book_tree.getTree().getCoverSubTree().getSpreadFolders();
                        flipBookCovers = new ArrayList<>(spread_folders.size());
                        for (BookTreeV3.BookTreeFolder bookTreeFolder : spread_folders) {
                            // Each cover folder becomes a FlipPage with editor data built from the
                            // same cover subtree.
                            FlipPage flipPage = new FlipPage(bookTreeFolder,
                                    EditorBookData.create(getApp(),
                                            book_tree.getTree().getCoverSubTree(), book_tree));
                            flipBookCovers.add(flipPage);
                        }
                        // The snapshot is taken before any edit, so it records the images as the
                        // server sent them.
                        originalFlipImages = collectCoverImages();
                        coverLayoutsCount = book_tree.getTreeResources().getCoverResources().getLayoutCount();
                        minImageResolutionRatio = book_tree.getTree().getDpiRatio();
                        // A fresh tree starts back at the first theme and first layout.
                        selectedCoverLayoutIndex = defaultLayoutIndex;
                        selectedCoverThemeIndex = defaultThemeIndex;
                        // The flat indexing needs a whole number of layouts per theme. For
                        // example, 10 covers with 3 layouts triggers this warning, but loading
                        // continues.
                        if (flipBookCovers.size() % coverLayoutsCount != 0) {
                            showWarning("Error: wrong number of possible covers in the tree");
                            Loggy.info(TAG, "m_spread_folders(" + flipBookCovers.size()
                                    + ") not a multiple of m_layout_count (" + coverLayoutsCount + ")");
                        }
                        refreshPreview();
                        refreshOptionsMenu();
                    }
                });
    }

    public final void cancelRequest() {
        // Hides the loader only if a request was actually cancelled.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
            hideLoader2();
        }
    }

    // ----------------------------------------------------------------
    // Preview
    // ----------------------------------------------------------------

    public final void refreshPreview() {
        // Does nothing until covers exist.
        if (flipBookCovers != null) {
            FlipPage page = flipBookCovers.get(getSelectedCoverIndex());
            RatioRelativeLayout previewContainer = getView().findViewById(ViewIds.album_cover_preview_container);
            // Matches the container's shape to the cover's front rectangle before the page is laid
            // out inside it.
            previewContainer.setAspectRatio(page.getFrontRect().toSize().getAspectRatio(), 0);
            showPreview(page);
        }
    }

    public final void showPreview(final FlipPage page) {
        View view = getView();
        // Returns early when there is no view, for example after onDestroyView.
        if (view == null) return;

        MainActivity activity = getMainActivity();
        final PageLayoutConstructor presenter = activity.getPageEditor();

        PercentFrameLayoutExt int_view = view.findViewById(ViewIds.int_document_content);
        // Lays out the cover page inside the content view. Tapping an item that yields image info
        // opens the image editor for that slot.
        presenter.createPageLayoutNoHoles(
                PageLayoutConstructor.PageLayoutParams.createFromPage(activity, params.getEventToken(), page,
                        BookCoverEditorFragment.class.getSimpleName(), itemClicked -> {
                            Loggy.error(TAG, "TEST");
                            FlipImageInfo imageInfo = FlipTreeUtils.imageInfoOf(itemClicked);
                            if (imageInfo != null)
                                openImageEditor(page, imageInfo);
                        }),
                int_view, page, page.getFrontRect(), 0);

        // RTL arrow
        ImageView arrow_rtl = ((ImageView) view.findViewById(ViewIds.arrow_rtl));
        // The arrow shows the reading direction of the album.
        arrow_rtl.setImageDrawable(getResources().getDrawable(params.isRtl()
                ? DrawableIds.arrow_rtl
                : DrawableIds.arrow_ltr));

        // Forces the content view to measure the newly built layout again.
        int_view.requestLayout();
    }

    // ----------------------------------------------------------------
    // Image editing
    // ----------------------------------------------------------------

    public final void openImageEditor(FlipPage page_el, final FlipImageInfo imageInfo) {
        // The matcher records the chain of parents down to the image with the clicked id. Parents
        // come first and the image is last.
        final ArrayList<FlipPageItem> hierarchy = new ArrayList<>();
        PageItemSource.PageItemMatcher matcher = (el, parent_chain, index) -> {
            if (el instanceof FlipPageItemImage && TextUtils.equals(el.getId(), imageInfo.getId())) {
                hierarchy.addAll(parent_chain);
                hierarchy.add(el);
                return true;
            }
            return false;
        };

        ArrayList<FlipPageItem> path_avoidance = new ArrayList<>();
        // Stops if the clicked id cannot be found in this page.
        if (!FlipTreeUtils.traceItemsFrom(page_el, matcher, path_avoidance, 0)) {
            Loggy.error(TAG, "showEditor: not found slot with ID [" + imageInfo.getId() + "]");
            return;
        }

        // The matched image is the last element of the chain and its direct parent the one before
        // it. This relies on the image never being the root.
        FlipPageItemImage clicked_item = (FlipPageItemImage) hierarchy.get(hierarchy.size() - 1);
        FlipPageItem container = hierarchy.get(hierarchy.size() - 2);
        // This is the minimum pixel width the editor requires: the slot's width fraction times the
        // container width, scaled by the tree's min/full DPI ratio. For example, 0.5 × 2400 × 0.5
        // gives 600.
        int required_px = (int) (clicked_item.getPercentRect().getWidth()
                * container.getWidth()
                * minImageResolutionRatio);

        // Bleed guides of the page are shrunk through the hierarchy and converted to fractions of
        // the image's size. Null guides are skipped.
        ArrayList<PageItemPercentRect> regions = new ArrayList<>();
        PageItemSize page_size = new PageItemSize(clicked_item.getWidth(), clicked_item.getHeight());
        PageItemRect[] page_regions_rects = page_el.getBleedGuides();
        if (page_regions_rects != null)
            for (PageItemRect rect : page_regions_rects)
                if (rect != null)
                    regions.add(PageItemPercentRect.fromRect(
                            FlipTreeUtils.shrinkRectForItems(rect, hierarchy),
                            page_size));

        // This validity check only logs its result when editor precheck is enabled. It does not
        // stop the editor from opening.
        if (getApp().getSettings().editorPrecheck.resolveEnabled())
            Loggy.error(TAG, "onImageClick: checkValid: " + clicked_item.checkValid(FlipPageItem.CheckValidOption.CheckValidOptionBuilder.create()
                    .with(FlipPageItem.CheckValidOption.DBG_KEY, "before-edit")
                    .with(FlipPageItem.CheckValidOption.TAG, "BookCoverEditorFragment")
                    .with(FlipPageItem.CheckValidOption.TEST, true)
                    .build()));
        // Names of all image slots on this cover, handed to the editor together with the image.
        ArrayList<String> cover_slots = FlipTreeUtils.collectImageNames(Collections.singletonList(page_el));

        PageImageEditorFragment.DebugZoomArg debug_zoom_arg = new PageImageEditorFragment.DebugZoomArg(debugDpi, debugDpiMin,
                container, clicked_item);

        // Opens the editor for this image. The two booleans are passed through unchanged.
        getScreenManager().openPageImageEditor(this,
                params.getEventToken(),
                imageInfo,
                required_px,
                false,
                true,
                regions,
                cover_slots,
                debug_zoom_arg);
    }

    /**
     * Copies the image slots of every layout of the selected theme into the
     * matching slots of the same layout in all other themes.
     */
    public final void propagateImageEdits() {
        // Range of the selected theme. With 3 layouts and theme 2, this is indices 6 to 8.
        int slot_begin_pos_selected_cover = selectedCoverThemeIndex * coverLayoutsCount;
        int slot_end_pos_selected_cover = ((selectedCoverThemeIndex + 1) * coverLayoutsCount);
        ArrayList<FlipPage> selected_covers_folder_slots = new ArrayList<>();
        for (int i = slot_begin_pos_selected_cover; i < slot_end_pos_selected_cover; i++)
            selected_covers_folder_slots.add(flipBookCovers.get(i));
        // Only image items directly under each selected cover's folder serve as sources.
        for (int i = 0; i < coverLayoutsCount; i++) {
            ArrayList<FlipPageItem> cover_slots = selected_covers_folder_slots.get(i).getPageItems().get(0).getPageItems();
            for (FlipPageItem item : cover_slots)
                if (item instanceof FlipPageItemImage) {
                    String cover_item_id = item.getId();
                    // Both positions start at the beginning of a theme. The second adds the layout
                    // offset i, so each pass reaches the same layout in the next theme. For
                    // example, with 3 layouts and i = 1, it visits 1, 4, 7, and so on.
                    for (int first_cover_position = 0, other_folder_position = first_cover_position + i;
                         first_cover_position < flipBookCovers.size() && other_folder_position < flipBookCovers.size();
                         first_cover_position += coverLayoutsCount, other_folder_position = first_cover_position + i) {
                        // Skips the selected theme itself.
                        if (first_cover_position == slot_begin_pos_selected_cover) continue;
                        ArrayList<FlipPageItem> other_cover_slots = flipBookCovers.get(other_folder_position).getPageItems();
                        for (FlipPageItem slot : other_cover_slots) {
                            ArrayList<FlipPageItem> elements = slot.getPageItems();
                            for (int position = 0; position < elements.size(); position++) {
                                FlipPageItem el = elements.get(position);
                                // Either a filled image or an empty container with the same id is
                                // replaced. Only the first match in each slot is replaced.
                                if ((el instanceof FlipPageItemImage || el instanceof FlipPageItemEmptyContainer) && el.getId().equals(cover_item_id)) {
                                    // Stores the same item object, so the selected theme and the
                                    // other themes now refer to one instance.
                                    elements.set(position, item);
                                    break;
                                }
                            }
                        }
                    }
                }
        }
    }

    // ----------------------------------------------------------------
    // Image editor result
    // ----------------------------------------------------------------

    private void applyPendingImageEdit() {

        // Edits land only in the currently selected cover. Other themes pick them up later through
        // propagateImageEdits.
        int slot_position = (selectedCoverThemeIndex * coverLayoutsCount) + selectedCoverLayoutIndex;
        String target_id = pendingImageInfo.getId();

        FlipPage el = flipBookCovers.get(slot_position);
        FlipTreeUtils.FlipItemHolder location_info = FlipTreeUtils.findItemHolder(Collections.singletonList(el),
                target_id, FlipTreeUtils.TraceScope.ALL);

        // Edits to missing, locked or non-image slots are logged and dropped.
        if (location_info == null) {
            Loggy.info(TAG, "processEditedImage: not found slot - [" + target_id + "]");

        } else if (location_info.getParentHolder().isLocked()) {
            Loggy.info(TAG, "processEditedImage: region is locked - " + location_info);

        } else if (location_info.getPageItem() instanceof FlipPageItemImage) {

            FlipPageItemImage created_image = (FlipPageItemImage) location_info.getPageItem();
            // Copies the editor result (identity, source, crop, orientation, alignment and
            // original size) onto the existing slot object.
            created_image.setUniqueId(pendingImageInfo.getUniqueId());
            created_image.setSource(pendingImageInfo.getSource());
            created_image.setCropPercentRect(new FlipImageCropPosition(pendingImageInfo.getCropPosition()));
            created_image.setOrientation(pendingImageInfo.getOrientation());
            created_image.setAlign(pendingImageInfo.getAlignment());
            created_image.setOriginalSize(
                    pendingImageInfo.getOriginalWidth(),
                    pendingImageInfo.getOriginalHeight());
            // Collects items failing validation under the edited slot's parent and logs whether
            // that list came out empty.
            if (getApp().getSettings().editorPrecheck.resolveEnabled()) {
                List<FlipPageItem> path_works = FlipTreeUtils.collectItemsMatching(Collections.singletonList(location_info.getParentHolder()),
                        false,
                        FlipPageItem.CheckValidOption.CheckValidOptionBuilder.create()
                                .with(FlipPageItem.CheckValidOption.DBG_KEY, "after-edit")
                                .with(FlipPageItem.CheckValidOption.TAG, "BookCoverEditorFragment")
                                .with(FlipPageItem.CheckValidOption.TEST, true)
                                .build());
                Loggy.error(TAG, "processEditedImage: checkValid: " + path_works.isEmpty());
            }
        } else {
            Loggy.info(TAG, "processEditedImage: slot is not an image - " + location_info);
        }

        // Cleared in every branch, so an edit is applied at most once.
        pendingImageInfo = null;
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    public final int getSelectedCoverIndex() {
        // Theme-major index. With 4 layouts, theme 1 and layout 3, it gives 7.
        return (selectedCoverThemeIndex * coverLayoutsCount) + selectedCoverLayoutIndex;
    }

    /**
     * True when either index has moved away from 0.
     */
    public final boolean isNotDefaultSelection() {
        return !(selectedCoverLayoutIndex == defaultLayoutIndex
                && selectedCoverThemeIndex == defaultThemeIndex);
    }

    /**
     * Gathers filled images from the slots of every cover, keeping only the first image for each
     * id, stored as its clone().
     */
    public ArrayList<FlipPageItemImage> collectCoverImages() {
        ArrayList<FlipPageItemImage> selected_images = new ArrayList<>();
        for (FlipPage flipBookCover : flipBookCovers) {
            ArrayList<FlipPage> spread_folders = new ArrayList<>();
            spread_folders.add(flipBookCover);
            ArrayList<FlipPageItemImage> cover_images = new ArrayList<>();
            for (FlipPage flipBookCover1 : spread_folders)
                for (FlipPageItem spread_page : flipBookCover1.getPageItems())
                    for (FlipPageItem spread_item : spread_page.getPageItems())
                        if (spread_item instanceof FlipPageItemImage) {
                            FlipPageItemImage image = (FlipPageItemImage) spread_item;
                            // Empty image slots are ignored.
                            if (image.hasImage()) cover_images.add(image);
                        }
            for (FlipPageItemImage item : cover_images) {
                boolean unique = true;
                for (FlipPageItemImage i : selected_images)
                    if (i.getId().equals(item.getId())) {
                        unique = false;
                        break;
                    }
                if (unique)
                    selected_images.add(item.clone());
            }
        }
        return selected_images;
    }

    public final boolean imagesChanged() {
        ArrayList<FlipPageItemImage> current_images = collectCoverImages();
        // The images count as unchanged only when both lists exist, have the same size, and each
        // original equals some current image. For example, 4 originals against 3 current images
        // counts as changed.
        if (originalFlipImages != null && current_images != null && originalFlipImages.size() == current_images.size()) {
            for (FlipPageItemImage original : originalFlipImages) {
                boolean changed = true;
                for (FlipPageItemImage current : current_images) {
                    if (original.equals(current)) {
                        changed = false;
                        break;
                    }
                }
                if (changed) return true;
            }
            return false;
        }
        return true;
    }

    private void setButtonEnabled(View btn, boolean enabled) {
        // Disabled buttons are faded to 30% opacity as well as made unclickable.
        if (enabled) {
            btn.setAlpha(1f);
            btn.setEnabled(true);
        } else {
            btn.setAlpha(0.3F);
            btn.setEnabled(false);
        }
    }

}
