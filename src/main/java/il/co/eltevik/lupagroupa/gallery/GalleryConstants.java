/*
 * Declares a final class with no members; it cannot be subclassed.
 */
package il.co.eltevik.lupagroupa.gallery;

public final class GalleryConstants
{
}
