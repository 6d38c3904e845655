/*
 * Output of detectFacesFromImage: the caller's ExifBitmap with the detected faces. getBitmap and
 * getExif read through to image, so image must be non-null when they are called.
 */
package app.image;

import android.graphics.Bitmap;

import il.co.eltevik.image.LupaFace;

import java.util.ArrayList;

public class FacesResult {
    public ExifBitmap image;
    public ArrayList<LupaFace> faces;

    public FacesResult(ExifBitmap image, ArrayList<LupaFace> faces) {
        this.image = image;
        this.faces = faces;
    }

    public Bitmap getBitmap() {
        return image.getBitmap();
    }

    public org.apache.commons.imaging.formats.tiff.TiffImageMetadata getExif() {
        return image.getExif();
    }

    public ArrayList<LupaFace> getFaces() {
        return faces;
    }
}
