/*
 * Holds one gallery item. Its id, URL, content type and two timestamps are fixed at construction,
 * while the image size and thumbnail URL can be set later. getDateTime lets callers choose either
 * timestamp through a DateFieldKind, and toString prints every field with the strings quoted.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.image.Size2;
import il.co.eltevik.util.TextUtil;

public class GalleryImage {

  public final String imageId;
  public final String url;
  public final long createDateTime;
  public final long addDateTime;
  public final String contentType;

  /**
   * Unlike the fields above, this can be replaced later through setImageSize.
   */
  public Size2 imageSize;
  /**
   * The constructor does not set this, so it stays null until setThumbUrl is called.
   */
  public String thumbUrl;

  public GalleryImage(
      String imageId, String url, long createDateTime, long addDateTime, String contentType, Size2 imageSize) {
    this.imageId = imageId;
    this.url = url;
    this.createDateTime = createDateTime;
    this.addDateTime = addDateTime;
    this.contentType = contentType;
    this.imageSize = imageSize;
  }

  public String getUrl() {
    return url;
  }

  public String getThumbUrl() {
    return thumbUrl;
  }

  public void setThumbUrl(String url) {
    this.thumbUrl = url;
  }

  public long getAddDateTime() {
    return this.addDateTime;
  }

  public long getCreateDateTime() {
    return this.createDateTime;
  }

  public long getDateTime(GalleryImage.DateFieldKind dt) {
    // ADD gives the add time, and CREATE gives the create time. A null dt throws
    // NullPointerException from the switch.
    switch (dt) {
      case ADD:
        return getAddDateTime();
      default:
        return getCreateDateTime();
    }
  }

  public String getContentType() {
    return contentType;
  }

  public String getImageId() {
    return this.imageId;
  }

  public Size2 getImageSize() {
    return imageSize;
  }

  public void setImageSize(Size2 size) {
    this.imageSize = size;
  }

  @NonNull
  @Override
  public String toString() {
    return "{ mId: " + TextUtil.quote(imageId) +
        " mUrl: " + TextUtil.quote(url) +
        " mCreateDateTime: " + createDateTime +
        " mAddDateTime: " + addDateTime +
        " mContentType: " + TextUtil.quote(contentType) +
        " mImageSize: " + imageSize +
        " mThumbUrl: " + TextUtil.quote(thumbUrl) +
        " }";
  }

  public enum DateFieldKind {
    CREATE("create"),
    ADD("add");

    public final String mId;

    DateFieldKind(String id) {
      this.mId = id;
    }

    /**
     * Linear search by id; no match, including a null id, returns defValue. For example, "add"
     * gives ADD and "x" gives defValue.
     */
    public static DateFieldKind fromId(String id, DateFieldKind defValue) {
      for (DateFieldKind item : values()) {
        if (TextUtils.equals(item.mId, id)) {
          return item;
        }
      }
      return defValue;
    }
  }
}
