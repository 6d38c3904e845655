/*
 * Lists the gallery display modes, from album images to tiles.
 */
package il.co.eltevik.lupagroupa.gallery;

public enum GalleryMode {
    ALBUM_IMAGES,
  MULTI_MONTHS,
    SINGLE_MONTH,
    SINGLE_DAY,
    TILES;
}
