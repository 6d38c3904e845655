package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FlowAlbumEditEpiProTextPage;
import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;

import java.util.function.Consumer;

/**
 * Text page edit request that hands getResult() to the consumer when finished.
 */
public class BookEditorFragment$EpiProTextEditFlow extends FlowAlbumEditEpiProTextPage {
        public final BookEditorFragment fragment;
        public final Consumer consumer;

        public BookEditorFragment$EpiProTextEditFlow(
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
