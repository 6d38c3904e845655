package il.co.eltevik.lupagroupa.editor;

import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.settings.AppSettings;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.tutorial.TutorialHostFragment;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The book's pages as a list (ScreenManager.showPagesEditorScreen), with the book editor's stories
 * header on top: in edit mode (PagesEditAdapter) a page's footer or image opens that spread in the
 * spread editor; in move mode (PagesMoveAdapter) the pages show as thumbnails, a page's overlay
 * deletes it and a page's photos region dragged onto another page's moves the pages between them
 * (DragRegionState). Both work on the book editor's cache item, which the book editor saves. Each
 * mode's first view shows its tutorial once.
 */
public class PagesEditFragment extends BaseFragment implements PagesEditAdapter.PagesEditListener, PagesMoveAdapter.PagesMoveCallbacks {
    private static final String TAG = "PagesEditFragment";

    public PageEditCacheItem cacheItem;
    public PagesEditAdapter editAdapter;
    public PagesMoveAdapter moveAdapter;
    public boolean moveMode;
    /** The drag under way (a page's long-pressed region), or null. */
    public DragState dragState;
    private Disposable loadRequest;

    /** The cache item to edit, the page to show first and the album it belongs to. */
    public void init(String editorKey, int pageIndex, String backKey) {
        Bundle args = new Bundle();
        args.putString("ARG_CACHE_ITEM_ID", editorKey);
        args.putInt("ARG_PAGE_INDEX", pageIndex);
        args.putString("ARG_ALBUM_ID", backKey);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.fragment_pages_edit, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.pagesEditList);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        view.findViewById(R.id.pagesEditMove).setOnClickListener(v -> setMoveMode(!moveMode));
        setupDragListener(list);
        loadRequest = getMainActivity().getPageEditCache()
                .loadCacheItem(getArguments().getString("ARG_CACHE_ITEM_ID"), getArguments().getString("ARG_ALBUM_ID"), false,
                        LupaGroupaProtocol.GetFlipBookTreeFrom.EDITOR, null)
                .subscribe(item -> {
                    cacheItem = item;
                    showPages();
                }, error -> {
                    Loggy.debugThrowable(TAG, "load failed", error);
                    showErrorAlert(error);
                });
    }

    @Override
    public void onViewReady() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the spread editor: the pages show its changes.
        RecyclerView list = getView() != null ? getView().findViewById(R.id.pagesEditList) : null;
        if (list != null && list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        if (loadRequest != null) {
            loadRequest.dispose();
        }
        super.onDestroy();
    }

    /** The stories header of the book editor's pages, while stories are on. */
    public PeltedorParam getPeltedorParam() {
        AppSettings settings = getApp().getSettings();
        return settings.peltedorBookEditor.read().withFallbackToken(settings.peltedorEnabled.getValue(), "PELTEDOR_TOKEN_PLACEHOLDER");
    }

    void showPages() {
        View view = getView();
        if (view == null || cacheItem == null) {
            return;
        }
        PageLayoutConstructor pageBinder = getMainActivity().getPageEditor();
        boolean rtl = cacheItem.getTreeData().isRtl();
        String token = getApp().getSettings().getToken();
        int width = getResources().getDisplayMetrics().widthPixels;
        editAdapter = new PagesEditAdapter(pageBinder, width, true, cacheItem.getPageMaxImageCountLayflat(), cacheItem.getPageMaxImageCount(), true, rtl, this, true, true, true, getPeltedorParam(), token);
        // The move list's pages take the book's direction; where the album allows removing pages,
        // the inner pages of a large book offer their delete overlay (PageNeighbors.isLarge).
        moveAdapter = new PagesMoveAdapter(pageBinder, width / 3, rtl, true, cacheItem.getAlbumInfo().isAddRemovePagesAllowed(), this,
                true, false, getPeltedorParam(), token);
        setMoveMode(moveMode);
        // The first page opens with the headers above it in view; a later one scrolls to its row
        // (the basket's empty frame gives its page negated, FlowGoBasket.emptySlotIndex).
        int pageIndex = Math.abs(getArguments().getInt("ARG_PAGE_INDEX"));
        if (pageIndex > 0) {
            ((RecyclerView) view.findViewById(R.id.pagesEditList)).scrollToPosition(moveMode ? pageIndex : pageIndex + 2);
        }
    }

    /** Edit mode shows the pages to edit; move mode their thumbnails, to move or delete. */
    public void setMoveMode(boolean move) {
        moveMode = move;
        View view = getView();
        if (view == null || editAdapter == null) {
            return;
        }
        ((Button) view.findViewById(R.id.pagesEditMove)).setText(move ? R.string.pages_edit_done : R.string.pages_edit_move);
        ((RecyclerView) view.findViewById(R.id.pagesEditList)).setAdapter(move ? moveAdapter : editAdapter);
        showTutorialOnce(move);
    }

    /** The mode's tutorial (move: the pages tab's pages; edit: the layflat set), on its first view only. */
    void showTutorialOnce(boolean move) {
        AppSettings settings = getApp().getSettings();
        AppSettings.BooleanFlag firstView = move ? settings.pagesMoveFirstView : settings.pagesEditFirstView;
        if (firstView.getValue()) {
            return;
        }
        firstView.setValue(true);
        TutorialHostFragment tutorial = new TutorialHostFragment();
        tutorial.putArgs(cacheItem.getTreeData().isLayflatCover(), move);
        tutorial.show(getParentFragmentManager(), "TUTORIAL_HOST");
    }

    /**
     * A page region's long press starts a drag that carries its DragState; the list follows it,
     * and a drop on another page's region applies it to the tree (as the spread editor does).
     */
    void setupDragListener(RecyclerView list) {
        list.setOnDragListener((v, event) -> {
            DragState state = (DragState) event.getLocalState();
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    dragState = state;
                    // The page list's footers show where the drag may go (as the spread editor's do);
                    // the move list, not attached to editAdapter then, is left as it is.
                    editAdapter.notifyDataSetChanged();
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    state.onLocationEvent(v, (int) event.getX(), (int) event.getY());
                    break;
                case DragEvent.ACTION_DROP:
                    // An image a container gives back (its own page's Delete) goes to the front of the stack.
                    if (state.getCurrentDrop() != null && state.onDropEvent(cacheItem) != null
                            && state instanceof ContainerDragTarget && ((ContainerDragTarget) state).getPendingImage() != null) {
                        cacheItem.getTreeData().getImagesStack().add(0, ((ContainerDragTarget) state).getPendingImage());
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    state.onDragEnded();
                    dragState = null;
                    if (list.getAdapter() != null) {
                        list.getAdapter().notifyDataSetChanged();
                    }
                    break;
            }
            return true;
        });
    }

    /** Opens the spread of this page in the spread editor. */
    void openSpread(int pageIndex, boolean leftSide) {
        getScreenManager().showSpreadEditor(getArguments().getString("ARG_CACHE_ITEM_ID"), getArguments().getString("ARG_ALBUM_ID"),
                cacheItem.getHashStampOrg(), pageIndex, leftSide);
    }

    // PagesEditListener

    @Override
    public void onCloseRequested() {
        getScreenManager().goBack();
    }

    @Override
    public void onTitleEdit(String title) {
        openSpread(0, false);
    }

    @Override
    public PageEditCacheItem getEditItem() {
        return cacheItem;
    }

    @Override
    public ArrayList<FlipPage> getPages() {
        return cacheItem == null ? null : cacheItem.getTreeData().getPages();
    }

    @Override
    public void onImageClick(FlipImageInfo imageInfo) {
        ArrayList<FlipPage> pages = getPages();
        for (int i = 0; i < pages.size(); i++) {
            if (FlipTreeUtils.collectImageNumbers(java.util.List.of(pages.get(i))).contains(imageInfo.getUniqueId())) {
                openSpread(i, false);
                return;
            }
        }
    }

    @Override
    public void onFooterAction(int pageNumber, boolean leftSide, PageFooter.Mode currentFooter) {
        // The cover has its own editor; the other pages open in the spread editor.
        if (currentFooter == PageFooter.Mode.EDIT_COVER) {
            getScreenManager().openTree(this, cacheItem.getTreeData(), false);
        } else {
            openSpread(pageNumber, leftSide);
        }
    }

    @Override
    public boolean onPageAction(int pageNumber, boolean start) {
        return editAdapter != null && editAdapter.editable;
    }

    @Override
    public DragState getDragState() {
        return dragState;
    }

    @Override
    public String getTitle() {
        return cacheItem == null ? "" : cacheItem.getAlbumInfo().getName();
    }

    // PagesMoveCallbacks

    /** index: the page's place after the cover (the move list's row less its stories row). */
    @Override
    public void deletePage(int index) {
        ArrayList<FlipPage> pages = getPages();
        if (pages != null && index >= 0 && index + 1 < pages.size()) {
            pages.remove(index + 1);
            moveAdapter.notifyItemRemoved(index + 1);
        }
    }

    @Override
    public void setMoveEnabled(boolean enabled) {
        setMoveMode(enabled);
    }
}
