/*
 * An album edit flow whose dismissal opens the album editor for the edit id and album id given at
 * construction, at position 0, without calling the base onDismiss. Both ids are kept apart from
 * the ones passed to the base constructor.
 */
package il.co.eltevik.lupagroupa.gallery;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;

public class UploadImagesFlowEdit extends FlowAlbumEdit {
    private final String editUuid;
    private final String editAlbumId;

    public UploadImagesFlowEdit(
            BaseFragment owner,
            Mode mode,
            String uuid,
            String albumToken,
            String editUuid,
            String editAlbumId) {
        super(owner, mode, uuid, albumToken);

        this.editUuid = editUuid;
        this.editAlbumId = editAlbumId;
    }

    @Override
    public void onDismiss() {
        fragment.getScreenManager().openAlbumEditor(editUuid, editAlbumId, 0);
    }

}
