/*
 * Holds a description and an icon URL read from the JSON keys description and icon; both stay null
 * if absent.
 */
package il.co.eltevik.protocol.groupa;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class LupaMetaData implements Serializable {
  private static final long serialVersionUID = 1L;

  @SerializedName("description")
  private String mDescription;

  @SerializedName("icon")
  private String mIconUrl;

  public String getDescription() {
    return mDescription;
  }

  public String getIconUrl() {
    return mIconUrl;
  }
}
