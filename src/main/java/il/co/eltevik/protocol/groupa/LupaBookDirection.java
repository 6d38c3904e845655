package il.co.eltevik.protocol.groupa;

import java.io.Serializable;
import java.util.ArrayList;

import json.JsonName;

public class LupaBookDirection implements Serializable {
  private static final long serialVersionUID = 1L;

  @JsonName("id")
  private String mId;

  @JsonName("title")
  private String mTitle;

  @JsonName("description")
  private String mDescription;

  @JsonName("title_button")
  private String mButtonTitle;

  @JsonName("media")
  private ArrayList<LupaMedia> mMediaList;

  /**
   * Older single-media keys. They are read only when the media list is null or empty.
   */
  @JsonName("thumb_url")
  private String mObsoleteThumbUrl;

  @JsonName("image_url")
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
   * On the fallback path a new list is built on every call. It is empty when the old thumb URL is
   * empty.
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
