/*
 * Holds the views of one image tile and draws an Image onto them: aspect ratio, title, placeholder
 * and thumbnail, an info row and a set of state marks. bindImage sets every mark's visibility in
 * both branches, so a reused tile shows nothing left over from its previous image. The thumbnail
 * loads asynchronously through ImageLoaderManager. The returned loader is kept in pendingLoad so
 * that rebinding or recycling cancels a request that would otherwise paint the wrong tile.
 */
package album.images;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.album.Image;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import il.co.eltevik.view.RatioRelativeLayout;

import image.ImageLoader;
import image.ImageLoaderManager;

import recycler.BaseImageViewHolder;

public class ImageViewHolder extends BaseImageViewHolder {
  public final TextView titleView;
  public final ImageView thumbnailView;
  public final View infoIcon;
  public final TextView infoText;
  public final ImageView checkImage;
  public final View checkMark;
  public final View highlightMark;
  public final View overlay;
  public final View uploadMark;
  public final View pinMark;
  public final View deleteMark;
  public final View infoContainer;
  public final RatioRelativeLayout ratioLayout;
  /**
   * Non-null only while a thumbnail request is in flight; both the load callback and cancelLoad
   * clear it.
   */
  public ImageLoader pendingLoad;

  public ImageViewHolder(View itemView) {
    super(itemView);
    titleView = itemView.findViewById(LupaGroupResourceIds.image_title);
    thumbnailView = itemView.findViewById(LupaGroupResourceIds.image_thumbnail);
    infoContainer = itemView.findViewById(LupaGroupResourceIds.image_info_container);
    infoIcon = itemView.findViewById(LupaGroupResourceIds.image_info_icon);
    infoText = itemView.findViewById(LupaGroupResourceIds.image_info_text);
    checkMark = itemView.findViewById(LupaGroupResourceIds.image_check_mark);
    checkImage = itemView.findViewById(LupaGroupResourceIds.image_check_image);
    highlightMark = itemView.findViewById(LupaGroupResourceIds.image_highlight);
    overlay = itemView.findViewById(LupaGroupResourceIds.image_overlay);
    uploadMark = itemView.findViewById(LupaGroupResourceIds.image_upload_mark);
    pinMark = itemView.findViewById(LupaGroupResourceIds.image_pin_mark);
    deleteMark = itemView.findViewById(LupaGroupResourceIds.image_delete_mark);
    ratioLayout = itemView.findViewById(LupaGroupResourceIds.image_ratio_layout);
  }

  @Override
  public void onRecycled() {
    super.onRecycled();
    // A recycled tile must not receive a bitmap that was requested for its previous image.
    cancelLoad();
  }

  public void bindImage(
      Image image,
      boolean selected,
      boolean selectable,
      String albumId,
      boolean showSelectionBorder,
      ImageLoaderManager loader
  ) {
    boolean uploaded = image.isUploaded();
    boolean remote = image.isRemote();

    // Cancels first so that the old request cannot finish after the placeholder is set and
    // overwrite it with the previous image.
    cancelLoad();

    itemView.setTag(image);

    int w = image.getImageWidth();
    int h = image.getImageHeight();
    // The ratio is only updated when both dimensions are known; otherwise the layout keeps
    // whatever ratio it had. Tall images are clamped to a width-to-height ratio of at least 0.75:
    // 600x1200 gives 0.5, which is raised to 0.75, while 1600x900 keeps about 1.78.
    if (w > 0 && h > 0) {
      float ratio = (float) w / h;
      ratio = Math.max(ratio, 0.75f);
      ratioLayout.setAspectRatio(ratio, 0);
    }

    String imageTitle = image.getImageText();
    // The title is called with isEmpty directly, so it must be non-null; an empty title hides the
    // view rather than leaving a blank line.
    if (!imageTitle.isEmpty()) {
      titleView.setText(imageTitle);
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.GONE);
    }

    // The placeholder stays until the load callback delivers a bitmap, and it remains if the
    // callback delivers null.
    thumbnailView.setImageResource(DrawableIds.image_placeholder);
    loadThumbnail(albumId, image.getImageId(), loader);

    // Only non-remote images show the info row and its text.
    if (!remote) {
      infoContainer.setVisibility(View.VISIBLE);
      infoIcon.setVisibility(View.VISIBLE);
      String info = image.getInfo();
      infoText.setText(info);
    } else {
      infoContainer.setVisibility(View.GONE);
      infoIcon.setVisibility(View.GONE);
    }

    // The checkbox appears only for uploaded images in a selectable grid, with the checked or
    // unchecked icon chosen by the selected flag.
    if (selectable && uploaded) {
      if (selected) {
        checkImage.setImageResource(DrawableIds.ic_checked);
      } else {
        checkImage.setImageResource(DrawableIds.ic_unchecked);
      }
      checkMark.setVisibility(View.VISIBLE);
    } else {
      checkMark.setVisibility(View.GONE);
    }

    // The overlay, highlight and upload mark all require a selectable grid and a remote or
    // uploaded image. The highlight also needs showSelectionBorder, and the upload mark is hidden
    // once the image is selected. For example, a selectable, remote, unselected image with no
    // border shows the overlay and the upload mark but no highlight.
    if (selectable && (remote || uploaded)) {
      overlay.setVisibility(View.VISIBLE);
    } else {
      overlay.setVisibility(View.GONE);
    }

    if (showSelectionBorder && selectable && (remote || uploaded)) {
      highlightMark.setVisibility(View.VISIBLE);
    } else {
      highlightMark.setVisibility(View.GONE);
    }

    if (selectable && !selected && (remote || uploaded)) {
      uploadMark.setVisibility(View.VISIBLE);
    } else {
      uploadMark.setVisibility(View.GONE);
    }

    if (image.isPostcardEnabled()) {
      pinMark.setVisibility(View.VISIBLE);
    } else {
      pinMark.setVisibility(View.GONE);
    }
    if (image.isMarkedForDeletion()) {
      deleteMark.setVisibility(View.VISIBLE);
    } else {
      deleteMark.setVisibility(View.GONE);
    }
  }

  public void cancelLoad() {
    if (pendingLoad != null) {
      pendingLoad.cancel();
      pendingLoad = null;
    }
  }

  public View getUploadMark() {
    return uploadMark;
  }

  public View getHighlightMark() {
    return highlightMark;
  }

  public View getPinMark() {
    return pinMark;
  }

  public View getCheckMark() {
    return checkMark;
  }

  public View getOverlay() {
    return overlay;
  }

  public void loadThumbnail(String albumId, String imageId, ImageLoaderManager loader) {
    pendingLoad = loader.loadImage(
        albumId,
        imageId,
        LupaImageLoaderSize.MEDIUM,
        bitmap -> {
          // Clearing pendingLoad first means a later cancelLoad finds nothing to cancel.
          pendingLoad = null;
          if (bitmap != null) {
            thumbnailView.setImageBitmap(bitmap);
          }
        });
  }
}
