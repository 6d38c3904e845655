package il.co.eltevik.lupagroupa.editor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net.response.OptionalPayloadResponse;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.FlowAlbumEditCover;
import il.co.eltevik.lupagroupa.FlowAlbumEditEpiProTextPage;
import il.co.eltevik.lupagroupa.FlowZipLogs;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestCompletionKind;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;
import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;

/**
 * Host of one album's book editor (the "album editor" ScreenManager.openAlbumEditor opens): loads the
 * album's cache item, shows the book's spreads, opens a spread in the spread editor, and saves the
 * edited tree through SaveChangesHandler. Opened on a prolog or epilog text page instead, it
 * previews that page and saves it through EpiProTextEditFlow.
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
        new EpiProTextEditFlow(this, this, albumId, FlowAlbumEditEpiProTextPage.Mode.SAVE,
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
        new SaveChangesHandler(this, cacheItemId, frozenItem, () -> {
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

    /**
     * Saves one album's frozen edit and, depending on the outcome, refreshes the editor, runs onSaved,
     * or offers reload, retry or roll back.
     */
    public static class SaveChangesHandler {
        public final BookEditorFragment fragment;
        public final String albumId;
        public final PageEditCache.FrozenItem frozenItem;
        public final Runnable onSaved;
        public final BookEditorFragment.SaveChangesRedirect redirect;

        public SaveChangesHandler(
            BookEditorFragment editor, String id,
            PageEditCache.FrozenItem item, Runnable action,
            BookEditorFragment.SaveChangesRedirect redirect
        ) {
            this.fragment = editor;
            this.albumId = id;
            this.frozenItem = item;
            this.onSaved = action;
            this.redirect = redirect;
        }

        /**
         * Checks run in order: success, then network failure, then any other failure. The last sends
         * logs first when error log sending is enabled.
         */
        public void handleEditResult(FlowAlbumEdit networkFlow) {
            RequestCompletionKind kind = networkFlow.getCompletionKind();
            if (kind == RequestCompletionKind.OK) {
                // Only REFRESH stores the server response in the cache and redraws. In APPLY mode,
                // only onSaved runs.
                if (networkFlow.getMode() == FlowAlbumEdit.Mode.REFRESH) {
                    PageEditCacheItem cacheItem = this.fragment.getMainActivity().getPageEditCache().putItem(this.albumId, this.frozenItem.adjustCreation(networkFlow.getResponse()));
                    BookEditorFragment.applyCacheItem(this.fragment, cacheItem);
                }
                this.onSaved.run();
            } else if (kind == RequestCompletionKind.NETWORK) {
                BookEditorFragment.showNetworkError(this.fragment, networkFlow.getError());
            } else if (!this.fragment.getApp().getSettings().sendlogUi.resolveEnabled()) {
                showSaveError(networkFlow);
            } else {
                // For example, error code ERROR_SAVE_FATAL gives the desc "release:ERROR_SAVE_FATAL".
                String desc = String.join(":", Arrays.asList("release", networkFlow.getResponse().getErrorMessage()));
                Loggy.debug("BookEditorFragment", "onSaveChanges: will send logs - desc: " + desc);
                // The save error dialog is not shown here. SaveLogsFlow shows it once sending ends.
                new SaveLogsFlow(this, this.fragment, desc, FlowZipLogs.Mode.SEND, networkFlow).runMode();
            }
        }

        /**
         * Picks the dialog by server error code. An outdated tree offers reload, a fatal error only
         * informs, a JSON parse error offers retry, and any other code offers roll back.
         */
        public void showSaveError(FlowAlbumEdit networkFlow) {
            BookEditorFragment editor = this.fragment;
            if (TextUtils.equals("ERROR_TREE_OUTDATED", networkFlow.getResponse().getErrorMessage())) {
                BookEditorFragment.showReloadDialog(editor,
                    editor.getString(StringIds.conflictTitle),
                    editor.getString(StringIds.conflictMessage),
                    editor.getString(StringIds.conflictReload),
                    null,
                    () -> {
                        Loggy.debug("BookEditorFragment", "onSaveChanges: conflict - reload");
                        BookEditorFragment.reload(this.fragment, true);
                    },
                    null
                );
            } else if (TextUtils.equals("ERROR_SAVE_FATAL", networkFlow.getResponse().getErrorMessage())) {
                BookEditorFragment.showFatalErrorDialog(editor,
                    editor.getString(StringIds.fatalErrorTitle),
                    editor.getString(StringIds.saveErrorMessage),
                    editor.getString(StringIds.fatalErrorButton),
                    null,
                    null,
                    null
                );
            } else if (TextUtils.equals("ERROR_PARSE_JSON", networkFlow.getResponse().getErrorMessage())) {
                BookEditorFragment.showRetryDialog(editor,
                    editor.getString(StringIds.parseErrorTitle),
                    editor.getString(StringIds.parseErrorMessage),
                    editor.getString(StringIds.parseErrorRetry),
                    editor.getString(StringIds.parseErrorDismiss),
                    () -> {
                        Loggy.debug("BookEditorFragment", "onSaveChanges: retry - ok");
                        // Retry starts a new edit flow with the same frozen item, so its outcome comes
                        // back through handleEditResult again.
                        applyEdit();
                    },
                    null
                );
            } else {
                BookEditorFragment.showRollBackDialog(editor,
                    editor.getString(StringIds.rollBackTitle),
                    editor.getString(StringIds.saveErrorMessage),
                    editor.getString(StringIds.rollBackButton),
                    null,
                    () -> {
                        Loggy.debug("BookEditorFragment", "onSaveChanges: will roll back");
                        PageEditCacheItem cacheItem = this.fragment.getMainActivity().getPageEditCache().setCacheToOriginal(this.albumId);
                        // Null means the cache had nothing to restore, so the editor is left instead
                        // of being redrawn.
                        if (cacheItem == null) {
                            Loggy.debug("BookEditorFragment", "onSaveChanges: weird - cache reject us too - let's exit");
                            this.fragment.getScreenManager().goBack();
                            return;
                        }
                        BookEditorFragment.applyCacheItem(this.fragment, cacheItem);
                    },
                    null
                );
            }
        }

        /**
         * SAVE_CHANGES_AND_EXIT maps to APPLY, and any other redirect maps to REFRESH. Conflict
         * resolution is always requested, and the flags hold only the debug save simulation's flag
         * ("ugly:none" unless one is set).
         */
        public boolean applyEdit() {
            return new ApplyEditFlow(
                this,
                this.fragment,
                this.redirect == BookEditorFragment.SaveChangesRedirect.SAVE_CHANGES_AND_EXIT
                    ? FlowAlbumEdit.Mode.APPLY
                    : FlowAlbumEdit.Mode.REFRESH,
                this.albumId,
                null,
                this.frozenItem,
                true,
                new HashSet<>(Arrays.asList(this.fragment.getApp().getSettings().debugEditorSaveUgly.read().toFlag()))
            ).start();
        }

        /**
         * Edit request whose completion is handed back to the handler.
         */
        public static class ApplyEditFlow extends FlowAlbumEdit {
            public final SaveChangesHandler handler;

            public ApplyEditFlow(
                SaveChangesHandler aHandler,
                BaseFragment parentBase, Mode mode, String id,
                String prefix, PageEditCache.FrozenItem item, boolean resolveConflicts,
                HashSet<String> platforms
            ) {
                super(parentBase, mode, id, prefix, item, resolveConflicts, platforms);
                handler = aHandler;
            }

            /**
             * Any exception from result handling is caught and only logged, so it never leaves this
             * callback and no dialog is shown for it.
             */
            @Override
            public void onDismiss() {
                try {
                    handler.handleEditResult(this);
                } catch (Throwable th) {
                    Loggy.debugThrowable("BookEditorFragment", "onSaveChanges: onApply failed with exception", th);
                }
            }
        }

        /**
         * Sends zipped logs after a failed save, then shows the save error for the failed edit.
         */
        public static class SaveLogsFlow extends FlowZipLogs {
            public final SaveChangesHandler handler;
            public final FlowAlbumEdit edit;

            public SaveLogsFlow(
                SaveChangesHandler aHandler,
                BaseFragment parentBase, String desc, Mode mode, FlowAlbumEdit edit
            ) {
                super(parentBase, desc, mode);
                handler = aHandler;
                this.edit = edit;
            }

            /**
             * The send result is only logged. The save error dialog follows whether or not the logs
             * went out.
             */
            @Override
            public void onFlagChanged(boolean ok) {
                Loggy.debug("BookEditorFragment", "onSaveChanges: sent logs - ok: " + ok);
                handler.showSaveError(edit);
            }
        }
    }

    /**
     * Cover edit request. When finished, it reopens the tree from the given cache item's tree data and
     * passes flag through.
     */
    public static class CoverEditFlow extends FlowAlbumEditCover {
        public final BookEditorFragment fragment;
        public final PageEditCacheItem item;
        public final boolean flag;

        public CoverEditFlow(
            BookEditorFragment editor, BaseFragment base,
            String id, FlowAlbumEditCover.Mode mode,
            String coverId, ArrayList items, String prefix,
            PageEditCacheItem item, boolean flag
        ) {
            super(base, id, mode, coverId, items, prefix);
            this.fragment = editor;
            this.item = item;
            this.flag = flag;
        }

        /**
         * Runs without looking at the request's result, so the tree opens after failures too.
         */
        @Override
        public void onDismiss() {
            fragment.getScreenManager().openTree(fragment, this.item.getTreeData(), this.flag);
        }
    }

    /**
     * Text page edit request that hands getResult() to the consumer when finished.
     */
    public static class EpiProTextEditFlow extends FlowAlbumEditEpiProTextPage {
        public final BookEditorFragment fragment;
        public final Consumer consumer;

        public EpiProTextEditFlow(
            BookEditorFragment editor, BaseFragment base,
            String id, FlowAlbumEditEpiProTextPage.Mode mode, boolean flag,
            EpilogProlog epilogProlog, String text, Consumer consumer
        ) {
            super(base, id, mode, flag, epilogProlog, text);
            fragment = editor;
            this.consumer = consumer;
        }

        /**
         * The consumer receives the result whatever the outcome, so it must cope with a failed
         * edit.
         */
        @Override
        public void onDismiss() {
            this.consumer.accept(getResult());
        }
    }
}
