/*
 * A list adapter that shows image rows and then one footer item at position images.size(). Adapter
 * positions equal list indexes, so no offset is applied. Each bound row sends check-mark, overlay,
 * highlight, upload-mark and, for postcard images, pin clicks to the Listener. The selection lives
 * in selectedId. Changing it through setSelectedId or setImages redraws the old and new selected
 * rows through removeImagesById. setImages copies the list straight in when empty; otherwise it
 * diffs the lists with ListUtil.applyDiff.
 */
package album.images;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.album.Image;

import app.util.ListUtil;

import image.ImageLoaderManager;

import java.util.ArrayList;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

public class ImageListAdapter extends BaseRecyclerAdapter<BaseImageViewHolder> {

    /**
     * Created lazily from the first parent's context and reused.
     */
    public LayoutInflater inflater;

    public ArrayList<Image> images;
    /**
     * Compared with each image id at bind time; null leaves every row unselected.
     */
    public String selectedId;

    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_UPLOAD = 2;
    public final String albumId;
    public final boolean editable;
    public final ImageLoaderManager imageLoader;
    public final Listener listener;

    /**
     * Changed only by setImages and passed to every image row's bindImage.
     */
    public boolean selectable;


    /**
     * Row clicks call most of these; scrollToPosition is called for each insertion found by the
     * diff in setImages.
     */
    public interface Listener {

        void openPostcardCampaign(String id);
        void confirmDeleteImage(String id);
        void openImage(Image image);
        void editImageText(Image image);
        void setAsCover(String id);
        void scrollToPosition(int position);
    }

    public ImageListAdapter(
            String albumId,
            boolean editable,
            ImageLoaderManager imageLoader,
            Listener listener) {
        this.albumId = albumId;
        this.editable = editable;
        this.imageLoader = imageLoader;
        this.listener = listener;

        this.images = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 images, positions 0 to 3 are images and position 4 is the upload footer.
        return position == images.size() ? TYPE_UPLOAD : TYPE_IMAGE;
    }

    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // Any type other than the two constants returns null.
        if (viewType == TYPE_IMAGE) {
            View itemView = inflater.inflate(
                    LayoutIds.imageItem,
                    parent,
                    false);

            return new ImageViewHolder(itemView);
        } else if (viewType == TYPE_UPLOAD) {
            View itemView = inflater.inflate(
                    LayoutIds.listFooter,
                    parent,
                    false);

            return new BaseImageViewHolder(itemView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(BaseImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (getItemViewType(position) == TYPE_IMAGE) {
            var image = images.get(position);
            // A row is selected when its image id equals selectedId.
            var selected = image.getImageId().equals(selectedId);

            var imageHolder = (ImageViewHolder)holder;
            imageHolder.bindImage(image, selected, selectable, albumId, editable, imageLoader);

            // Each handler captures the image bound now; binding the holder to another image
            // replaces these handlers, and every handler checks that a listener exists.
            var adapter = this;
            imageHolder.getCheckMark().setOnClickListener(view -> {
                if (adapter.listener != null) {
                    adapter.listener.setAsCover(image.getImageId());
                }
            });

            imageHolder.getOverlay().setOnClickListener(view -> {
                if (adapter.listener != null) {
                    adapter.listener.openImage(image);
                }
            });

            imageHolder.getHighlightMark().setOnClickListener(view -> {
                if (adapter.listener != null) {
                    adapter.listener.editImageText(image);
                }
            });

            imageHolder.getUploadMark().setOnClickListener(view -> {
                if (adapter.listener != null) {
                    adapter.listener.confirmDeleteImage(image.getImageId());
                }
            });

            // The pin handler is set only for images with postcards enabled.
            if (image.isPostcardEnabled()) {
                imageHolder.getPinMark().setOnClickListener(view -> {
                    if (adapter.listener != null) {
                        adapter.listener.openPostcardCampaign(image.getImageId());
                    }
                });
            }
        }
    }

    /**
     * Removes only the first image with this id; its list index is also its adapter position.
     */
    public void removeImage(String imageId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getImageId().equals(imageId)) {
                images.remove(i);
                notifyItemRemoved(i);

                break;
            }
        }
    }

    /**
     * Redraws the rows whose ids match the previous and the current selection; nothing is removed
     * from the list. Either id may be null. The scan
     * stops once both rows have been found.
     */
    public final void removeImagesById(String lastSelectedId, String currentSelectedId) {
        var lastDirty = false;
        var currentDirty = false;

        // If one row matches both ids, it is notified twice.
        for (int i = 0; i < images.size(); i++) {
            var imageId = images.get(i).getImageId();

            if (imageId.equals(lastSelectedId)) {
                notifyItemChanged(i);
                lastDirty = true;
            }

            if (imageId.equals(currentSelectedId)) {
                notifyItemChanged(i);
                currentDirty = true;
            }

            if (lastDirty && currentDirty) {
                break;
            }
        }
    }

    /**
     * Setting the same id again still redraws that row, since nothing compares the old and new
     * ids.
     */
    public void setSelectedId(String selectedId) {
        var old = this.selectedId;
        this.selectedId = selectedId;

        removeImagesById(old, this.selectedId);
    }

    public void setImages(boolean selectable, ArrayList<Image> newImages, String selectedId) {
        // Selectable and selectedId are stored before any row is notified, so rows redrawn by the
        // diff use the new values.
        this.selectable = selectable;

        var oldId = this.selectedId;
        this.selectedId = selectedId;

        // Empty list: the new images are copied and everything redraws at once, so there is no
        // diff, no scroll callbacks and no separate selection redraw.
        if (images.isEmpty()) {
            images = new ArrayList<>(newImages);
            notifyDataSetChanged();

            return;
        }

        // Images count as the same item when their ids match; the positions the diff reports are
        // used as adapter positions without an offset.
        ListUtil.applyDiff(images, newImages, new ListUtil.ListChangeCallback<Image>() {
            @Override
            public boolean areItemsSame(Image a, Image b) {
                return a.getImageId().equals(b.getImageId());
            }

            @Override
            public void onInserted(int position) {
                // Each inserted row also asks the listener to scroll to it.
                notifyItemInserted(position);

                if (listener != null) {
                    listener.scrollToPosition(position);
                }
            }

            @Override
            public void onRemoved(int position) {
                notifyItemRemoved(position);
            }

            @Override
            public void onChanged(int position) {
                notifyItemChanged(position);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });

        // Rows whose selection state changed may not be among the diff's changes, so the old and
        // new selected rows are redrawn explicitly.
        removeImagesById(oldId, this.selectedId);
    }

    /**
     * Replaces the first image with a matching id and redraws it; an unknown id is ignored.
     */
    public void updateImage(Image image) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getImageId().equals(image.getImageId())) {
                images.set(i, image);
                notifyItemChanged(i);

                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the upload footer, so an empty list still shows one item.
        return images.size() + 1;
    }
}
