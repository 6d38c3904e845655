/*
 * Protocol response for the design tiles request. Its payload is a CategoryList; each Category
 * carries a name, a description and a list of image objects, and each image object holds only a
 * string id. Lists stay null when their JSON key is absent.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class DesignTilesResponse extends ProtocolResponse<DesignTilesResponse.CategoryList> {
  public static class ImageObject {
    @SerializedName("id")
    private String id;

    public String getId() {
      return id;
    }
  }

  public static class Category {
    @SerializedName("categoryName")
    private String categoryName;

    @SerializedName("categoryDescription")
    private String categoryDescription;

    @SerializedName("imagesObjects")
    private ArrayList<ImageObject> imagesObjects;

    public String getCategoryDescription() {
      return categoryDescription;
    }

    public String getCategoryName() {
      return categoryName;
    }

    /**
     * Returns the list read from the "imagesObjects" key.
     */
    public ArrayList<ImageObject> getImages() {
      return imagesObjects;
    }
  }

  public static class CategoryList {
    @SerializedName("categories")
    private ArrayList<Category> categories;

    public ArrayList<Category> getCategories() {
      return categories;
    }
  }
}
