package il.co.eltevik.protocol.groupa;

import java.io.Serializable;

import json.JsonName;

/**
 * Description text and icon URL, returned as read.
 */
public class LupaMetaData implements Serializable {
  private static final long serialVersionUID = 1L;

  @JsonName("description")
  private String mDescription;

  @JsonName("icon")
  private String mIconUrl;

  public String getDescription() {
    return mDescription;
  }

  public String getIconUrl() {
    return mIconUrl;
  }
}
