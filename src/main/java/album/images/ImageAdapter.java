/*
 * Shows a grid of album images and marks the ones whose id is in a selection list supplied by the
 * caller. Rows are bound from the images list, which starts empty and is updated only through
 * setImages, so the RecyclerView receives per-item change notifications instead of a full refresh.
 * Clicks, and the decision whether an image may be opened, are delegated to an
 * ImageGridAdapterListener. With no listener, clicks do nothing and no image is openable.
 */
package album.images;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.Image;

import image.ImageLoaderManager;

import java.util.ArrayList;

import app.util.ListUtil;
import recycler.BaseRecyclerAdapter;

public class ImageAdapter extends BaseRecyclerAdapter<ImageGridViewHolder> {
  public ImageGridAdapterListener listener;
  public String albumId;
  public boolean showCheckmarks;
  public boolean selectable;
  public ImageLoaderManager imageLoader;
  public ArrayList<Image> images;
  /**
   * Supplied by the caller and only read here, so changes the caller makes show on the next bind
   * of a row; null means no image is selected.
   */
  public ArrayList<String> selectedIds;
  public LayoutInflater inflater;

  public ImageAdapter(
      String albumId,
      boolean showCheckmarks,
      boolean selectable,
      ImageLoaderManager imageLoader,
      ArrayList<String> selectedIds,
      ImageGridAdapterListener listener
  ) {
    this.albumId = albumId;
    this.showCheckmarks = showCheckmarks;
    this.selectable = selectable;
    this.imageLoader = imageLoader;
    images = new ArrayList<>();
    this.selectedIds = selectedIds;
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(ImageGridViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    Image image = images.get(position);
    boolean selected;
    String imageId = image.getImageId();
    String localImageId = image.getLocalId();
    // An image counts as selected when either its server id or its local id is in the list.
    if (selectedIds != null
        && (selectedIds.contains(imageId) || selectedIds.contains(localImageId))) {
      selected = true;
    } else {
      selected = false;
    }
    // Selected images are never openable, and canOpen is asked only about unselected ones, always
    // with the server id.
    boolean openable = !selected && listener != null && listener.canOpen(imageId);
    holder.bind(image, albumId, openable, selected, selectable, imageLoader);
    // The click listener is replaced on every bind so that it carries the id of the row's current
    // image, not one from an earlier binding of this recycled view.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onImageClick(holder, imageId);
        }
      }
    });
  }

  @Override
  public ImageGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (inflater == null) {
      inflater = LayoutInflater.from(parent.getContext());
    }
    View view;
    view = inflater.inflate(StyleIds.image_grid_item, parent, false);
    return new ImageGridViewHolder(view, showCheckmarks);
  }

  /**
   * Passes the current and incoming lists to ListUtil.applyDiff and forwards each reported change,
   * removal, move and insertion to the matching RecyclerView notification, so only the affected
   * rows rebind.
   */
  public void setImages(ArrayList<Image> newImages) {
    ListUtil.applyDiff(
        images,
        newImages,
        new ListUtil.ListChangeCallback<Image>() {
          @Override
          public void onChanged(int position) {
            notifyItemChanged(position);
          }

          @Override
          public void onRemoved(int position) {
            notifyItemRemoved(position);
          }

          @Override
          public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
          }

          @Override
          public void onInserted(int position) {
            notifyItemInserted(position);
          }

          @Override
          public boolean areItemsSame(Image newItem, Image oldItem) {
            // Two images count as the same item when their server image ids are equal, whatever
            // their other fields hold.
            return newItem
                .getImageId()
                .equals(oldItem.getImageId());
          }
        });
  }

  @Override
  public int getItemCount() {
    return images.size();
  }

  public interface ImageGridAdapterListener {
    void onImageClick(ImageGridViewHolder holder, String imageId);
    boolean canOpen(String imageId);
  }
}
