/*
 * Request data describing one tile's design as six strings: image id, border, filter, tile type,
 * material and frame colour. The fields are set only by the constructor and have no getters, so
 * Gson reads them directly when serialising under the annotated keys.
 */
package il.co.eltevik.protocol.groupa;

import com.google.gson.annotations.SerializedName;

public class TileDesign
{
    @SerializedName("image_id")
    private String imageId;
    @SerializedName("border")
    private String border;
    @SerializedName("filter")
    private String filter;
    @SerializedName("tile_type")
    private String tileType;
    @SerializedName("material")
    private String material;
    @SerializedName("frame_color")
    private String frameColor;

    public TileDesign(String imageId, String border, String filter, String tileType, String material, String frameColor)
    {
        this.imageId = imageId;
        this.border = border;
        this.filter = filter;
        this.tileType = tileType;
        this.material = material;
        this.frameColor = frameColor;
    }
}
