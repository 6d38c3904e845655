package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.FlowZipLogs;
import il.co.eltevik.lupagroupa.Loggy;

/**
 * Sends zipped logs after a failed save, then shows the save error for the failed edit.
 */
public class BookEditorFragment$SaveChangesHandler$SaveLogsFlow extends FlowZipLogs {
        public final BookEditorFragment$SaveChangesHandler handler;
        public final FlowAlbumEdit edit;

        public BookEditorFragment$SaveChangesHandler$SaveLogsFlow(
            BookEditorFragment$SaveChangesHandler aHandler,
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
