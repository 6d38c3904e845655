package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Host of one album's book editor. Holds the album's current cache item; its nested parts
 * (SaveChangesHandler, CoverEditFlow, EpiProTextEditFlow) stand in files of their own.
 */
public class BookEditorFragment extends BaseFragment {
    private static final String TAG = "BookEditorFragment";

    /** Where a save leads: SAVE_CHANGES_AND_EXIT applies and leaves, SAVE_CHANGES refreshes the editor. */
    public enum SaveChangesRedirect {
        SAVE_CHANGES,
        SAVE_CHANGES_AND_EXIT
    }

    public String albumId;
    public PageEditCacheItem cacheItem;
    private Disposable loadRequest;

    @Override
    public void onViewReady() {
    }

    @Override
    public void onDestroy() {
        if (loadRequest != null) {
            loadRequest.dispose();
        }
        super.onDestroy();
    }

    /** Makes the given cache item the one being edited. */
    static void applyCacheItem(BookEditorFragment fragment, PageEditCacheItem item) {
        fragment.cacheItem = item;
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
                .loadCacheItem(fragment.albumId, fragment.albumId, force, LupaGroupaProtocol.GetFlipBookTreeFrom.EDITOR, null)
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
