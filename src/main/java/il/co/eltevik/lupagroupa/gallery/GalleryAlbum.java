/*
 * Value object for one device gallery album: its bucket id, its name, the media item used as
 * thumbnail and the image count. equals and hashCode cover all six fields, including imageCount,
 * which can be changed. Changing the count through setImageCount therefore changes both equality
 * and the hash. For that reason the count should not be changed while the album sits in a
 * hash-based collection.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.util.TextUtil;

import java.util.Objects;

public class GalleryAlbum {
    /**
     * Boxed, so it can be null; equals compares it with Objects.equals.
     */
    public final Long bucketId;
    public final String name;
    public final long thumbnailId;
    public final String thumbnailUri;
    public final String thumbnailMimeType;
    /**
     * The only field that is not final; it takes part in equals and hashCode.
     */
    public int imageCount;

    public GalleryAlbum(Long bucketId, String name, long thumbnailId, String thumbnailUri, String thumbnailMimeType, int imageCount) {
        this.bucketId = bucketId;
        this.name = name;
        this.thumbnailId = thumbnailId;
        this.thumbnailUri = thumbnailUri;
        this.thumbnailMimeType = thumbnailMimeType;
        this.imageCount = imageCount;
    }

    public Long getBucketId() {
        return bucketId;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public String getName() {
        return name;
    }

    public long getThumbnailId() {
        return thumbnailId;
    }

    public String getThumbnailMimeType() {
        return thumbnailMimeType;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof GalleryAlbum)) {
            return false;
        } else {
            GalleryAlbum album = (GalleryAlbum) other;
            if (!Objects.equals(this.bucketId, album.bucketId)) {
                return false;
            }
            // TextUtils.equals treats two null strings as equal, the same way bucketId is compared
            // above.
            if (!TextUtils.equals(this.name, album.name)) {
                return false;
            }
            if (this.thumbnailId != album.thumbnailId) {
                return false;
            }
            if (!TextUtils.equals(this.thumbnailUri, album.thumbnailUri)) {
                return false;
            }
            if (!TextUtils.equals(this.thumbnailMimeType, album.thumbnailMimeType)) {
                return false;
            }
            return this.imageCount == album.imageCount;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucketId, name, thumbnailId, thumbnailUri, thumbnailMimeType, imageCount);
    }


    @NonNull
    @Override
    public String toString() {
        // The strings are passed through TextUtil.quote, and a missing bucketId prints as null.
        return "<GalleryAlbum mBucketId: " + bucketId + " mName: " + TextUtil.quote(name) + " mThumbnailMediaId: " + thumbnailId + " mThumbnailMediaUri: " + TextUtil.quote(thumbnailUri) + " mThumbnailMediaMimeType: " + TextUtil.quote(thumbnailMimeType) + " mImageCount: " + imageCount + ">";
    }
}
