/*
 * Runs a text-page flow step for an epilog or prolog in the given mode and, when that step is
 * dismissed, passes its result to the supplied callback. The fragment is only kept as a public
 * field. Every other constructor argument except the callback goes straight to the superclass.
 */
package il.co.eltevik.lupagroupa.album_text_page;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FlowAlbumEditEpiProTextPage;
import app.net.response.OptionalPayloadResponse;

import java.util.function.Consumer;

public class DeleteTextPage extends FlowAlbumEditEpiProTextPage {
    public final EpilogPrologTextFragment fragment;
    public final Consumer<OptionalPayloadResponse> consumer;

    public DeleteTextPage(EpilogPrologTextFragment fragment,
                          BaseFragment source, String eventToken, Mode mode, boolean isEpilog,
                          EpilogProlog epilogProlog, String treeCreationTime,
                          Consumer<OptionalPayloadResponse> consumer) {
        super(source, eventToken, mode, isEpilog, epilogProlog, treeCreationTime);
        this.fragment = fragment;
        this.consumer = consumer;
    }

    @Override
    public void onDismiss() {
        consumer.accept(getResult());
    }
}
