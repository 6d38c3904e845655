package il.co.eltevik.protocol.groupa;

import tj.c_2;

/**
 * There are no getters. Values are assigned once in the constructor and never changed in this
 * class.
 */
public class TileDesign
{
    @c_2("image_id")
    private String imageId;
    @c_2("border")
    private String border;
    @c_2("filter")
    private String filter;
    @c_2("tile_type")
    private String tileType;
    @c_2("material")
    private String material;
    @c_2("frame_color")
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
