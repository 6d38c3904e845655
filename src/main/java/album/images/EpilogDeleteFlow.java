/*
 * Deletes the epilog page through the inherited edit-text flow, started from the image list with
 * isEpilog true. When the flow is dismissed, a failed result goes to the flow's own error
 * handling; a successful one updates the image list's panes.
 */
package album.images;

import app.net.response.ProtocolResponse;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumEditEpiProTextPage;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;

public class EpilogDeleteFlow extends FlowAlbumEditEpiProTextPage {

    private final ImageListFragment imageFragment;

    public EpilogDeleteFlow(ImageListFragment imageFragment, BaseFragment fragment, String eventToken, Mode mode, boolean isEpilog, EpilogProlog initialText, String initialTextType) {
        super(fragment, eventToken, mode, isEpilog, initialText, initialTextType);

        this.imageFragment = imageFragment;
    }

    @Override
    public void onDismiss() {
        ProtocolResponse r = getResult();

        if (!r.isSuccess()) {
            handleError(ErrorUIType.UI, RequestType.SEND_DATA, r, null, null);
            return;
        }

        // Clears hasProlog because ImageListFragment stores the server's epilog flag there, so
        // updateViewState swaps the epilog pane back to its add button.
        imageFragment.hasProlog = false;
        imageFragment.updateViewState();
    }
}
