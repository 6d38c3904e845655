/*
 * Describes a book direction option with an id, title, description, button title and media, read
 * from JSON. getMediaList prefers the "media" list and otherwise builds one from the single
 * thumb_url and image_url values.
 */
package il.co.eltevik.protocol.groupa;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class LupaBookDirection implements Serializable {
  private static final long serialVersionUID = 1L;

  @SerializedName("id")
  private String mId;

  @SerializedName("title")
  private String mTitle;

  @SerializedName("description")
  private String mDescription;

  @SerializedName("title_button")
  private String mButtonTitle;

  @SerializedName("media")
  private ArrayList<LupaMedia> mMediaList;

  @SerializedName("thumb_url")
  private String mObsoleteThumbUrl;

  @SerializedName("image_url")
  private String mObsoleteVideoUrl;

  public String getButtonTitle() {
    return mButtonTitle;
  }

  public String getDescription() {
    return mDescription;
  }

  public String getId() {
    return mId;
  }

  /**
   * Never returns null. An absent media list with thumb_url "a" and image_url "v" yields one
   * LupaMedia(a, v), and no thumb URL yields an empty list. The fallback list is rebuilt on each
   * call.
   */
  public ArrayList<LupaMedia> getMediaList() {
    // Without a media list, fall back to the older single thumb/video fields.
    if (mMediaList == null || mMediaList.isEmpty()) {
      return LupaMedia.createFromUrls(mObsoleteThumbUrl, mObsoleteVideoUrl);
    }
    return mMediaList;
  }

  public String getTitle() {
    return mTitle;
  }
}
