/*
 * Image origins, each mapped by Gson to the lowercase JSON name in its annotation.
 */
package il.co.eltevik.image;

import com.google.gson.annotations.SerializedName;

public enum ImageSource {
    /**
     * Not accepted by loadImage or loadBitmap in ImageLoaderFactory.
     */
    @SerializedName("none")
    NONE,
    @SerializedName("gallery")
    GALLERY,
    @SerializedName("picasa")
    PICASA,
    @SerializedName("lupa_personal_date")
    LUPA_PERSONAL_DATE,
    @SerializedName("design_tiles")
    DESIGN_TILES,
    @SerializedName("instagram")
    INSTAGRAM,
    @SerializedName("text_page")
    TEXT_PAGE
}
