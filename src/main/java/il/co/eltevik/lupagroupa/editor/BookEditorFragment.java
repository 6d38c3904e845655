package il.co.eltevik.lupagroupa.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net.response.OptionalPayloadResponse;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumEditEpiProTextPage;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;
import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Host of one album's book editor (the "album editor" ScreenManager.openAlbumEditor opens): loads the
 * album's cache item, shows the book's spreads, opens a spread in the spread editor, and saves the
 * edited tree through SaveChangesHandler. Opened on a prolog or epilog text page instead, it
 * previews that page and saves it through EpiProTextEditFlow. Its nested parts (SaveChangesHandler,
 * CoverEditFlow, EpiProTextEditFlow) stand in files of their own.
 */
public class BookEditorFragment extends BaseFragment {
    private static final String TAG = "BookEditorFragment";

    /** Where a save leads: SAVE_CHANGES_AND_EXIT applies and leaves, SAVE_CHANGES refreshes the editor. */
    public enum SaveChangesRedirect {
        SAVE_CHANGES,
        SAVE_CHANGES_AND_EXIT
    }

    public String albumId;
    public String cacheItemId;
    public PageEditCacheItem cacheItem;
    /** The previewed text page, when opened on one (setTextPageArguments). */
    public EpilogProlog textPage;
    private Disposable loadRequest;
    private Disposable backCheckRequest;

    /** The cache item to edit (shared with the spread editor), its album and the page to show first. */
    public void setEditorArguments(String cacheItemId, String albumId, int pageIndex) {
        Bundle args = new Bundle();
        args.putString("ARG_CACHE_ITEM_ID", cacheItemId);
        args.putString("ARG_ALBUM_ID", albumId);
        args.putInt("ARG_PAGE_INDEX", pageIndex);
        setArguments(args);
    }

    /** The album's prolog or epilog text page to preview: this one, or with null the server's copy. */
    public void setTextPageArguments(String albumId, boolean isEpilog, EpilogProlog page, boolean readOnly) {
        Bundle args = new Bundle();
        args.putString("ARG_ALBUM_ID", albumId);
        args.putBoolean("ARG_TEXT_PAGE", true);
        args.putBoolean("ARG_IS_EPILOG", isEpilog);
        args.putSerializable("ARG_EPILOG_PROLOG", page);
        args.putBoolean("ARG_READ_ONLY", readOnly);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheItemId = getArguments().getString("ARG_CACHE_ITEM_ID");
        albumId = getArguments().getString("ARG_ALBUM_ID");
        textPage = (EpilogProlog) getArguments().getSerializable("ARG_EPILOG_PROLOG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.fragment_book_editor, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments().getBoolean("ARG_TEXT_PAGE")) {
            view.findViewById(R.id.bookEditorEditPage).setVisibility(View.GONE);
            view.findViewById(R.id.bookEditorSave).setVisibility(getArguments().getBoolean("ARG_READ_ONLY") ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.bookEditorSave).setOnClickListener(v -> saveTextPage());
            if (textPage == null) {
                loadTextPage();
            } else {
                showTextPage();
            }
            return;
        }
        view.findViewById(R.id.bookEditorSave).setOnClickListener(v -> saveChanges(SaveChangesRedirect.SAVE_CHANGES));
        view.findViewById(R.id.bookEditorEditPage).setOnClickListener(v ->
                getScreenManager().showPagesEditorScreen(cacheItemId, getArguments().getInt("ARG_PAGE_INDEX"), albumId));
        if (cacheItem == null) {
            reload(this, false);
        } else {
            showBook();
        }
    }

    @Override
    public void onViewReady() {
    }

    /** Back with the book's changes not saved (the cache's item, as the spreads left it) asks first, as the spread editor asks. */
    @Override
    public boolean onBackPressed2() {
        if (cacheItem == null) {
            return super.onBackPressed2();
        }
        if (super.onBackPressed2()) {
            return true;
        }
        if (backCheckRequest != null) {
            backCheckRequest.dispose();
        }
        backCheckRequest = getMainActivity().getPageEditCache().loadCacheItem(cacheItemId, albumId, false, LupaGroupaProtocol.GetFlipBookTreeFrom.EDITOR, null)
                .subscribe(item -> {
                    if (!item.isHashStampChanged()) {
                        getScreenManager().goBack();
                        return;
                    }
                    showDialogWithTwoButtons(getString(StringIds.unsavedChangesTitle), getString(StringIds.unsavedChangesMessage),
                            getString(StringIds.discardChanges), () -> getScreenManager().goBack(), null);
                }, error -> {
                    Loggy.debugThrowable(TAG, "back check failed", error);
                    showNetworkError(this, error);
                });
        return true;
    }

    @Override
    public void onDestroy() {
        if (loadRequest != null) {
            loadRequest.dispose();
        }
        if (backCheckRequest != null) {
            backCheckRequest.dispose();
        }
        super.onDestroy();
    }

    /** The album's name and its printed page count. */
    void showBook() {
        View view = getView();
        if (view == null || cacheItem == null) {
            return;
        }
        FlipBookTree tree = cacheItem.getTreeData();
        ((TextView) view.findViewById(R.id.bookEditorTitle)).setText(cacheItem.getAlbumInfo().getName());
        ((TextView) view.findViewById(R.id.bookEditorPages)).setText(getResources().getQuantityString(
                R.plurals.book_editor_pages, tree.countBookPages(), tree.countBookPages()));
    }

    /** The text page's title, body and footer, each with its lines as written. */
    void showTextPage() {
        View view = getView();
        if (view == null || textPage == null) {
            return;
        }
        StringBuilder page = new StringBuilder();
        for (TextItem item : new TextItem[] {textPage.getHeader(), textPage.getBody(), textPage.getFooter()}) {
            if (item.hasText()) {
                page.append(page.length() > 0 ? "\n\n" : "").append(item.getText());
            }
        }
        ((TextView) view.findViewById(R.id.bookEditorTextPage)).setText(page);
    }

    /** The server's copy of the text page. */
    void loadTextPage() {
        loadRequest = wrapRequest(true, ErrorUIType.TOAST, RequestType.GET_DATA,
                getApp().getProtocol().getEpilogPrologText(albumId, getArguments().getBoolean("ARG_IS_EPILOG")), null, null)
                .doOnSuccess(response -> {
                    textPage = new EpilogProlog(response.getPayload());
                    showTextPage();
                }).subscribe();
    }

    /** Sends the text page (once there is one: the server's copy may not have come); back to the album once the server has it, or the refusal shown. */
    void saveTextPage() {
        if (textPage == null) {
            return;
        }
        new BookEditorFragment$EpiProTextEditFlow(this, this, albumId, FlowAlbumEditEpiProTextPage.Mode.SAVE,
                getArguments().getBoolean("ARG_IS_EPILOG"), textPage, textPage.getTreeCreationTime(), result -> {
                    OptionalPayloadResponse response = (OptionalPayloadResponse) result;
                    if (response.isSuccess()) {
                        getScreenManager().goBack();
                    } else {
                        reportError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);
                    }
                }).start();
    }

    /** Sends the edited tree; the outcome comes back through SaveChangesHandler. */
    public void saveChanges(SaveChangesRedirect redirect) {
        PageEditCache.FrozenItem frozenItem = getMainActivity().getPageEditCache().makeSaveInfo(cacheItemId, null);
        if (frozenItem == null) {
            return;
        }
        // Once saved, the album's autosave (left by the spread editor) goes: it would stop the basket as "still editing".
        new BookEditorFragment$SaveChangesHandler(this, cacheItemId, frozenItem, () -> {
            getMainActivity().getPageEditCache().removeAutoSave(albumId);
            getMainActivity().showShortMessage(getString(R.string.book_editor_saved));
        }, redirect).applyEdit();
    }

    /** Makes the given cache item the one being edited. */
    static void applyCacheItem(BookEditorFragment fragment, PageEditCacheItem item) {
        fragment.cacheItem = item;
        fragment.showBook();
    }

    static void showNetworkError(BookEditorFragment fragment, Throwable error) {
        fragment.showErrorAlert(error);
    }

    /** Fetches the album's tree again; force skips the cached and locally saved copies. */
    static void reload(BookEditorFragment fragment, boolean force) {
        if (fragment.loadRequest != null) {
            fragment.loadRequest.dispose();
        }
        fragment.loadRequest = fragment.getMainActivity().getPageEditCache()
                .loadCacheItem(fragment.cacheItemId, fragment.albumId, force, LupaGroupaProtocol.GetFlipBookTreeFrom.EDITOR, null)
                .subscribe(
                        item -> applyCacheItem(fragment, item),
                        error -> {
                            Loggy.debugThrowable(TAG, "reload failed", error);
                            showNetworkError(fragment, error);
                        });
    }

    static void showReloadDialog(BookEditorFragment fragment, String title, String message, String positive, String negative, ActionCallback positiveAction, ActionCallback negativeAction) {
        fragment.getMainActivity().showDialog(title, message, positive, negative, positiveAction, negativeAction, null);
    }

    static void showFatalErrorDialog(BookEditorFragment fragment, String title, String message, String positive, String negative, ActionCallback positiveAction, ActionCallback negativeAction) {
        fragment.getMainActivity().showDialog(title, message, positive, negative, positiveAction, negativeAction, null);
    }

    static void showRetryDialog(BookEditorFragment fragment, String title, String message, String positive, String negative, ActionCallback positiveAction, ActionCallback negativeAction) {
        fragment.getMainActivity().showDialog(title, message, positive, negative, positiveAction, negativeAction, null);
    }

    static void showRollBackDialog(BookEditorFragment fragment, String title, String message, String positive, String negative, ActionCallback positiveAction, ActionCallback negativeAction) {
        fragment.getMainActivity().showDialog(title, message, positive, negative, positiveAction, negativeAction, null);
    }
}
