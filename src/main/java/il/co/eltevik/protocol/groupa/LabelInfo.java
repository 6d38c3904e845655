package il.co.eltevik.protocol.groupa;

/**
 * One search label of a design tile.
 */
public class LabelInfo {
  @com.google.gson.annotations.SerializedName("label")
  private String label;

  public String getLabel() {
    return label;
  }
}
