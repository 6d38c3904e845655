/*
 * Four constants stored in gallery parameters and passed to analytics; all() returns a new array.
 */
package il.co.eltevik.lupagroupa.gallery;

public enum GallerySourceButton {
    NEW,
    PHOTOS,
    ALBUMS,
    EDITOR,
    ;

    public static GallerySourceButton[] all() {
        return new GallerySourceButton[] { NEW, PHOTOS, ALBUMS, EDITOR };
    }
}
