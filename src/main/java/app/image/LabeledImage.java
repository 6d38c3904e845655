package app.image;

import il.co.eltevik.image.LupaFace;

import java.util.ArrayList;

/**
 * LoadedImage that also carries the detected faces and a label. encodeFaces passes 0 as rotation and
 * the built file name as label.
 */
public class LabeledImage extends LoadedImage {
    public ArrayList<LupaFace> faces;
    public String label;

    public LabeledImage(final byte[] data, final Size2 size, final float rotation, final ArrayList<LupaFace> faces, final String label) {
        super(data, size, rotation);
        this.faces = faces;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<LupaFace> getFaces() {
        return faces;
    }
}
