/*
 * Holds a design tile's title and its list of LabelInfo tags, both filled from JSON.
 */
package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class DesignTile {
  @SerializedName("title")
  private String title;

  @SerializedName("tags")
  private ArrayList<LabelInfo> tags;

  public ArrayList<LabelInfo> getTags() {
    return tags;
  }

  public String getTitle() {
    return title;
  }
}
