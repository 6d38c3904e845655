/*
 * Orders images by ascending unique id; the grid fragment uses it to sort every mode except
 * preview.
 */
package album.images;

import il.co.eltevik.lupagroupa.album.Image;

import java.util.Comparator;

public class ImageOrderComparator implements Comparator<Image> {
    public final ImageGridFragment mFragment;

    public ImageOrderComparator(ImageGridFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public int compare(Image first, Image second) {
        return Integer.compare(first.getUniqueId(), second.getUniqueId());
    }
}
