package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.FlowZipLogs;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestCompletionKind;
import il.co.eltevik.lupagroupa.StringIds;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Saves one album's frozen edit and, depending on the outcome, refreshes the editor, runs onSaved,
 * or offers reload, retry or roll back.
 */
public class BookEditorFragment$SaveChangesHandler {
    public final BookEditorFragment fragment;
    public final String albumId;
    public final PageEditCache.FrozenItem frozenItem;
    public final Runnable onSaved;
    public final BookEditorFragment.SaveChangesRedirect redirect;

    public BookEditorFragment$SaveChangesHandler(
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
            new BookEditorFragment$SaveChangesHandler$SaveLogsFlow(this, this.fragment, desc, FlowZipLogs.Mode.SEND, networkFlow).runMode();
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
        return new BookEditorFragment$SaveChangesHandler$ApplyEditFlow(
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
}
