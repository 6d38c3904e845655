package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;

import json.JsonName;

/**
 * Design tile title and its label tags, as read.
 */
public class DesignTile {
  @JsonName("title")
  private String title;

  @JsonName("tags")
  private ArrayList<LabelInfo> tags;

  public ArrayList<LabelInfo> getTags() {
    return tags;
  }

  public String getTitle() {
    return title;
  }
}
