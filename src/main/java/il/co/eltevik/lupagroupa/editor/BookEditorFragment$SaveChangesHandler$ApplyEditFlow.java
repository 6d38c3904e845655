package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.Loggy;

import java.util.HashSet;

/**
 * Edit request whose completion is handed back to the handler.
 */
public class BookEditorFragment$SaveChangesHandler$ApplyEditFlow extends FlowAlbumEdit {
        public final BookEditorFragment$SaveChangesHandler handler;

        public BookEditorFragment$SaveChangesHandler$ApplyEditFlow(
            BookEditorFragment$SaveChangesHandler aHandler,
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
