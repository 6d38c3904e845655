/*
 * Represents a region item of a page, which sits on the images layer and holds other page items as
 * children. Beyond the inherited FlipPageItem state it keeps only its layer. It is built new from
 * a resource, read back from a BookTreeV3 folder, or copied. toBookTreeFolder writes the region
 * and its children back to the tree.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class FlipPageItemRegion extends FlipPageItem implements Serializable {
    private static final long serialVersionUID = 12;

    @SerializedName("layer")
    private String mLayer;

    // copy constructor
    public FlipPageItemRegion(FlipPageItemRegion source) {
        super(source);
        mLayer = source.mLayer;
    }

    // new constructor
    public FlipPageItemRegion(String regionType, FlipPageResource resource) {
        super(regionType, resource);

        mLayer = "images";
        // A new region takes the region border from the resource's first image frame.
        mBorder = resource.getFirstImageFrame().getBorderRegion();
    }

    // new book tree
    public FlipPageItemRegion(BookTreeV3.BookTreeFolder treeFolder, EditorBookData bookData,
            PageItemRect absRect, boolean rightSide, int index) {
        super(treeFolder, bookData, absRect, rightSide, index);

        // Regions read back from the tree are placed on the images layer.
        mLayer = "images";
    }

    // ----- supers -----

    @Override
    public FlipPageItemRegion clone() {
        return new FlipPageItemRegion(this);
    }

    // ----- equals -----
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FlipPageItemRegion)) {
            return false;
        }

        FlipPageItemRegion other = (FlipPageItemRegion) o;

        // The inherited fields are compared by the parent class, then the layer.
        if (!super.equals(o)) {
            return false;
        }
        if (!Objects.equals(mLayer, other.mLayer)) {
            return false;
        }

        return true;
    }

    public boolean isImageLayer() {
        return "images".equals(mLayer);
    }

    @Override
    public BookTreeV3.BookTreeFolder toBookTreeFolder(PageItemRect rect, boolean rightSide, int index) {

        PageItemRect absRect = toAbsoluteRect(rect);

        // Children get their side from this region's own type, which is true only for
        // RIGHT_REGION_TYPE; the rightSide argument is not used by this method.
        ArrayList<BookTreeV3.BookTreeFolder> children = FlipPageItem.toBookTreeFolders(absRect, getPageItems(),
                getType().equals("RIGHT_REGION_TYPE"), index);

        // a layflat region is written out as a layflat item
        String type = getType();
        if (type.equals("LAYFLAT_REGION_TYPE")) {
            type = "LAYFLAT_TYPE";
        }

        // A region writes no caption box or caption text, and Integer.parseInt throws
        // NumberFormatException if the id is not numeric.
        return new BookTreeV3.BookTreeFolder(Integer.parseInt(getId())
                , type
                , getLayoutId()
                , isLocked()
                , toPivot(absRect)
                , getSizeString()
                , getRotation()
                , getPivotType()
                , FlipPageBackground.toBookTreeBackground(mBackground)
                , null // border
                , null // text
                , FlipPageBorder.toProtocol(mBorder)
                , isHideText()
                , children);
    }
}
