/*
 * Models one image placed in a page slot of the book editor. It holds which image is shown, how
 * that image is cropped, rotated and aligned, its opacity and lock state, and an optional caption
 * with its text box. Items are built empty, from a picked image and slot, from a BookTreeV3 folder
 * and image record, or as copies, and the copies get their own crop and caption objects.
 * validateImage checks that the stored sizes and crop fractions are usable and that the cropped
 * area matches the slot's aspect ratio, and checkValid logs what it finds. toBookTreeFolder and
 * toBookTreeImage write the item back into the BookTreeV3 protocol.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.annotations.SerializedName;

public class FlipPageItemImage extends FlipPageItem implements Serializable {
    private static final long serialVersionUID = 22;

    // image
    @SerializedName("unique_id")
    private int mUniqueId;

    /**
     * Image name; hasImage treats a null or empty value as a slot with no image.
     */
    @SerializedName("source")
    private String mSource;
    // layer
    @SerializedName("layer")
    private String mLayer;
    // rectangle - crop
    @SerializedName("crop_rect")
    private FlipImageCropPosition mCropPercentRect;
    // orientation - EXIF
    @SerializedName("orientation")
    private ExifOrientation mOrientation;
    // alignment
    @SerializedName("align")
    private float mAlign;

    /**
     * Set to true by each constructor except the copy constructor, which takes the source's value;
     * it is one of the fields compared in equals.
     */
    @SerializedName("v3_image")
    private boolean mIsV3Image;

    /**
     * Starts at 1.0 for items built empty or from a picked image, is read from the tree image
     * otherwise, and is written back by toBookTreeImage.
     */
    @SerializedName("opacity")
    private float mOpacity;

    @SerializedName("is_locked")
    private boolean mIsImageLocked;

    // regions of interest
    @SerializedName("roi_list")
    private ArrayList<FlipImageCropPosition> mRoi;

    // image dimensions
    @SerializedName("original_width")
    private int mOriginalWidth;
    @SerializedName("original_height")
    private int mOriginalHeight;

    // text
    @SerializedName("image_text")
    private FlipPageText mImageText;

    // text box
    @SerializedName("image_text_box")
    private FlipPageTextBox mImageTextBox;

    // default constructor
    public FlipPageItemImage() {

        // A bare item sits on the images layer, fully opaque, unlocked and without EXIF rotation;
        // source, crop, sizes and id are left for the setters to fill.
        mLayer = "images";
        mIsV3Image = true;

        setType("IMAGE_TYPE");

        mOpacity = 1.0f;
        mIsImageLocked = false;

        mOrientation = ExifOrientation.NOTUSED;
    }

    // new from image info
    public FlipPageItemImage(FlipImageInfo image, FlipImageCropPosition crop, FlipPageTextBox textBox,
            FlipPageFontResource font, FlipPageItem slot) {

        super(slot);

        // The item id is the image's id, while mUniqueId below keeps the image's separate unique
        // id.
        setId(image.getId());
        setType("IMAGE_TYPE");

        mUniqueId = image.getUniqueId();
        mSource = image.getSource();

        mOrientation = image.getOrientation();
        mAlign = image.getAlignment();

        // A newly placed image starts fully opaque and unlocked regardless of the slot passed in.
        mOpacity = 1.0f;
        mIsImageLocked = false;

        // text
        mImageText = FlipPageText.create(image.getText(),
                font,
                FlipPageTextAttrs.VertAlign.BOTTOM
        );

        // text box
        mImageTextBox = Optional.ofNullable(textBox)
                .map(FlipPageTextBox::clone)
                .orElse(null);

        // regions of interest
        mRoi = image.getRoi() != null ? (ArrayList<FlipImageCropPosition>) image.getRoi().clone() : null;

        // image dimensions
        mOriginalWidth = image.getOriginalWidth();
        mOriginalHeight = image.getOriginalHeight();

        // The crop rectangle below is stored by reference, unlike the text box and ROI list above,
        // so later changes to the caller's crop object show through in this item.
        mLayer = "images";

        // remember that this is V3
        mIsV3Image = true;

        // from the related rectangle
        mCropPercentRect = crop;
    }

    // new from book tree
    public FlipPageItemImage(BookTreeV3.BookTreeFolder treeFolder, EditorBookData bookData,
            BookTreeV3.BookTreeImage image, PageItemRect absRect, boolean rightSide, int index) {
        // Rebuilds an image item from a tree folder and its image record; folder-level state comes
        // from the FlipPageItem constructor and the image fields come from the record.
        super(treeFolder, bookData, absRect, rightSide, index);

        mLayer = "images";
        mIsV3Image = true;

        // image
        mUniqueId = image.getUniqueId();
        // The tree's image name becomes the source, so hasImage is true whenever that name is
        // non-empty.
        mSource = image.getImageName();
        // image dimensions and crop rectangle
        mOriginalWidth = image.getMediumWidth();
        // The medium dimensions serve as the original size, which validateImage uses to turn crop
        // fractions into absolute sizes.
        mOriginalHeight = image.getMediumHeight();
        // The protocol crop rectangle is converted into a new FlipImageCropPosition.
        mCropPercentRect = new FlipImageCropPosition(image.getCropRect());

        // orientation - EXIF
        mOrientation = ExifOrientation.fromCodeOrDefault(image.getOrientation(), ExifOrientation.NOTUSED);

        // alignment
        mAlign = image.getAlign();

        // Caption text always comes from the tree image, but the caption box is created only when
        // the folder carries a text box, built from the folder's frame and box.
        mImageText = FlipPageText.fromProtoText(image.getText());
        mImageTextBox = Optional.ofNullable(treeFolder.getTextBox())
                .map(box -> new FlipPageTextBox(treeFolder.getTextBoxFrame(), box))
                .orElse(null);

        // Opacity and lock state are restored here, whereas the empty and picked-image
        // constructors reset them to 1.0 and unlocked.
        mOpacity = image.getOpacity();
        mIsImageLocked = image.isLocked();
    }

    // copy constructor
    public FlipPageItemImage(FlipPageItemImage source) {
        // Crop, caption text and caption box are copied into new objects and the ROI into a new
        // list, so editing the copy's crop or caption leaves the source unchanged; ArrayList.clone
        // is shallow, so the ROI entries themselves are shared.
        super(source);

        // image
        mUniqueId = source.mUniqueId;
        mSource = source.mSource;
        // layer
        mLayer = source.mLayer;
        // rectangle - crop
        mCropPercentRect = Optional.ofNullable(source.mCropPercentRect)
                .map(FlipImageCropPosition::new)
                .orElse(null);
        // orientation - EXIF
        mOrientation = source.mOrientation;
        // alignment
        mAlign = source.mAlign;

        mIsV3Image = source.mIsV3Image;
        mOpacity = source.mOpacity;
        mIsImageLocked = source.mIsImageLocked;

        // regions of interest
        mRoi = source.mRoi != null ? (ArrayList<FlipImageCropPosition>) source.mRoi.clone() : null;
        // image dimensions
        mOriginalWidth = source.mOriginalWidth;
        mOriginalHeight = source.mOriginalHeight;

        // text
        mImageText = Optional.ofNullable(source.mImageText)
                .map(FlipPageText::new)
                .orElse(null);
        // text box
        mImageTextBox = Optional.ofNullable(source.mImageTextBox)
                .map(FlipPageTextBox::clone)
                .orElse(null);
    }

    // ----- clone -----

    @Override
    public FlipPageItemImage clone() {
        // Returns a copy built by the copy constructor rather than Object.clone, so the nested
        // crop and caption objects are duplicated too.
        return new FlipPageItemImage(this);
    }

    // ----- setters -----

    public void setAlign(float align) {
        mAlign = align;
    }

    public void setCropPercentRect(FlipImageCropPosition cropRect) {
        // Stored by reference with no range check; validateImage is where out-of-range fractions
        // get reported.
        mCropPercentRect = cropRect;
    }

    public void setImageText(FlipPageText imageText) {
        mImageText = imageText;
    }

    public void setImageTextBox(FlipPageTextBox imageTextBox) {
        mImageTextBox = imageTextBox;
    }

    public void setOrientation(ExifOrientation orientation) {
        mOrientation = orientation;
    }

    /**
     * No check is made here; zero or negative sizes make validateImage fail.
     */
    public void setOriginalSize(int width, int height) {
        mOriginalWidth = width;
        mOriginalHeight = height;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setUniqueId(int uniqueId) {
        mUniqueId = uniqueId;
    }

    // ----- validity checks -----

    @Override
    public boolean checkValid(Map<CheckValidOption, Object> options) {
        // The inherited checks run first, and if they fail the image checks are skipped and
        // nothing is logged here.
        if (!super.checkValid(options)) {
            return false;
        }

        // A slot with zero or negative size counts as an empty slot and passes without any look at
        // the image.
        if ((getWidth() <= 0) || (getHeight() <= 0)) {
            // empty slot
            return true;
        }

        // Messages gathered by validateImage are logged once as a single entry; with TEST set, a
        // passing item also produces text, so it is logged as warn.
        StringBuilder msg = new StringBuilder();
        boolean test = CheckValidOption.TEST.getBoolean(options);
        boolean ok = validateImage(msg, test);
        if (msg.length() > 0) {
            // The tag falls back to the class name when no TAG option is given. The warn or error
            // label follows the result, so an item whose only finding is an invalid unique id is
            // logged as a warning and still counts as valid.
            Loggy.error(CheckValidOption.TAG.getStringOr(options, FlipPageItemImage.class.getSimpleName()),
                    "checkValid: " +
                            CheckValidOption.DBG_KEY.getValue(options) +
                            " id: " + this.getId() +
                            " imgId: " + this.mUniqueId +
                            " - " + (ok ? "warn" : "error") +
                            msg);
        }

        return ok;
    }

    /**
     * Returns false on any hard failure and appends one line per finding to msg when msg is
     * non-null; test adds diagnostic detail even when everything passes. The checks run in stages,
     * each only after the earlier ones passed, so later steps can rely on positive sizes and a
     * present crop.
     */
    public boolean validateImage(StringBuilder msg, boolean test) {
        if ((getWidth() <= 0) || (getHeight() <= 0)) {
            // empty slot
            return true;
        }
        // Tracks hard failures only; a warning such as an invalid unique id adds text but leaves
        // this true.
        boolean ok = true;

        // checking the sizes

        if (mOriginalWidth <= 0) {
            ok = false;
            if (msg != null) {
                msg.append("\n")
                        .append(" - 0 >= img.w - ")
                        .append(mOriginalWidth);
            }
        }
        if (mOriginalHeight <= 0) {
            ok = false;
            if (msg != null) {
                msg.append("\n")
                        .append(" - 0 >= img.h - ")
                        .append(mOriginalHeight);
            }
        }
        // An invalid unique id is reported but does not change the result.
        if (mUniqueId <= 0) {
            if (msg != null) {
                msg.append("\n")
                        .append(" - invalid img ID");
            }
        }

        // Without a crop rectangle the crop checks below are skipped, since they dereference it.
        if (mCropPercentRect == null) {
            ok = false;
            if (msg != null) {
                msg.append("\n")
                        .append(" - no crop rectangle");
            }
        }

        // if no image rect present - bypass crop checks
        if (ok) {
            // allowing imprecise checks
            final double EPSILON = 0.002;

            // check crop.rect against 0 < w,h <= 1
            if (mCropPercentRect.getWidth() <= 0) {
                // Width and height must lie in (0, 1]: a width of exactly 1 passes, 0 fails here,
                // and 1.01 fails in the else branch.
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 0 >= w");
                }
            } else if (mCropPercentRect.getWidth() > 1) {
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 1 < w");
                }
            }
            if (mCropPercentRect.getHeight() <= 0) {
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 0 >= h");
                }
            } else if (mCropPercentRect.getHeight() > 1) {
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 1 < h");
                }
            }
            // check crop.rect against 0 <= x,y and x+w,y+h <= 1
            if (mCropPercentRect.getX() < -EPSILON) {
                // Edges may overshoot the image by up to EPSILON. For example, x = -0.001 passes
                // and x = -0.003 fails. With x = 0.2 and w = 0.8015, x + w = 1.0015 passes, while
                // w = 0.803 gives 1.003 and fails.
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 0 - Δ > x");
                }
            } else if (mCropPercentRect.getX() + mCropPercentRect.getWidth() > 1 + EPSILON) {
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 1 + Δ < x + w = ")
                            .append(mCropPercentRect.getX() + mCropPercentRect.getWidth());
                }
            }
            if (mCropPercentRect.getY() < -EPSILON) {
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 0 - Δ > y");
                }
            } else if (mCropPercentRect.getY() + mCropPercentRect.getHeight() > 1 + EPSILON) {
                ok = false;
                if (msg != null) {
                    msg.append("\n")
                            .append(" - crop - 1 + Δ < y + h = ")
                            .append(mCropPercentRect.getY() + mCropPercentRect.getHeight());
                }
            }

            // first protect us from 0-sizes of rect and its orig. container
            if (ok) {
                // relative - orientation only
                PageItemSize sz = (mOrientation != ExifOrientation.NOTUSED) ?
                        PageTransforms.computeItemSize(mAlign, new ExifRotation(mOrientation),
                                mOriginalWidth, mOriginalHeight)
                        : new PageItemSize(mOriginalWidth, mOriginalHeight);
                // convert to absolute
                PageItemRect absCrop = mCropPercentRect
                        .toPercentRect()
                        .toRect(sz);

                // The absolute crop is checked on its own because the aspect step below divides by
                // its width and height.
                if (absCrop.getWidth() <= 0) {
                    ok = false;
                    if (msg != null) {
                        msg.append("\n")
                                .append(" - crop.abs - 0 >= w");
                    }
                }
                if (absCrop.getHeight() <= 0) {
                    ok = false;
                    if (msg != null) {
                        msg.append("\n")
                                .append(" - crop.abs - 0 >= h");
                    }
                }

                // then check the resulting aspect of both rects
                if (ok) {
                    // computing w x h for two scenarios
                    double heightByWidth = ((getWidth() * absCrop.getHeight()) / absCrop.getWidth());
                    // Each value is the slot side the crop would need if it were scaled to fit the
                    // other slot side. A 300 x 200 slot with a 600 x 400 crop gives heightByWidth
                    // 200 and widthByHeight 300, both exact. A 600 x 300 crop gives 150 and 400,
                    // which are 50 and 100 off, so the check fails.
                    double widthByHeight = ((getHeight() * absCrop.getWidth()) / absCrop.getHeight());
                    // the crop matches the slot if it is within 10px of it in at least one dimension
                    boolean aspectOk = !(Math.abs(getWidth() - widthByHeight) > 10.0)
                            || !(Math.abs(getHeight() - heightByWidth) > 10.0);

                    // Details are written when the aspect check fails or in test mode, but only a
                    // failing aspect changes the result.
                    if (test || !aspectOk) {
                        if (msg != null) {
                            msg.append("\n")
                                    .append(" - crop.abs - ").append(aspectOk ? "test" : "wrong").append(" aspect ratio")
                                    .append(" - slot: ").append(getWidth() / getHeight())
                                    .append(" sz: [ ").append(getWidth()).append(" ; ").append(getHeight()).append(" ]")
                                    .append("\n")
                                    .append(" - crop.abs: ").append(absCrop.getWidth() / absCrop.getHeight())
                                    .append(" sz: [ ").append(absCrop.getWidth()).append(" ; ").append(absCrop.getHeight()).append(" ]")
                                    .append("\n")
                                    .append(" - img.sz: [ ").append(mOriginalWidth).append(" ; ").append(mOriginalHeight).append(" ]")
                                    .append("\n")
                                    .append(" - h.by.w: ").append(heightByWidth);

                            // Each side is labelled too far or close enough against the same
                            // 10-unit tolerance that aspectOk uses.
                            if (Math.abs(getHeight() - heightByWidth) > 10.0) {
                                msg.append(" - too far (")
                                        .append(10.0).append(") from slot.h: ").append(getHeight());
                            } else {
                                msg.append(" - close enough (")
                                        .append(10.0).append(") to slot.h: ").append(getHeight());
                            }

                            msg.append("\n")
                                    .append(" - w.by.h: ").append(widthByHeight);

                            if (Math.abs(getWidth() - widthByHeight) > 10.0) {
                                msg.append(" - too far (")
                                        .append(10.0).append(") from slot.w: ").append(getWidth());
                            } else {
                                msg.append(" - close enough (")
                                        .append(10.0).append(") to slot.w: ").append(getWidth());
                            }
                        }
                        if (!aspectOk) {
                            ok = false;
                        }
                    }
                }
            }

            // extra details in test mode or on failure
            if (test || !ok) {
                // This block sits inside the outer if, so orientation, alignment and crop are
                // appended only when the size and crop-presence checks passed and either test is
                // set or a later check failed.
                if (msg != null) {
                    msg.append("\n")
                            .append(" - orientation: ").append(mOrientation)
                            .append("\n")
                            .append(" - alignment: ").append(mAlign)
                            .append("\n")
                            .append(" - crop rect: ").append(mCropPercentRect);
                }
            }
        }
        return ok;
    }

    // ----- content build -----
    @Override
    public BookTreeV3.BookTreeFolder toBookTreeFolder(PageItemRect rect, boolean rightSide, int index) {

        // Child items are converted against this item's absolute rectangle and receive the same
        // side and index.
        PageItemRect absRect = toAbsoluteRect(rect);

        ArrayList<BookTreeV3.BookTreeFolder> children =
                FlipPageItem.toBookTreeFolders(absRect, getPageItems(), rightSide, index);

        // text
        BookTreeV3.TextBox text = null;
        BookTreeV3.Border bookBorder = null;
        // The caption box is written only when both the caption text and its box exist; otherwise
        // text and border both go out as null.
        if (mImageText != null && mImageTextBox != null) {
            text = mImageTextBox.toProtocol();
            bookBorder = mImageTextBox.toProtocolBorder();
        }

        // Integer.parseInt throws NumberFormatException if the id is not a decimal integer.
        return new BookTreeV3.BookTreeFolder(Integer.parseInt(getId())
                , getType()
                , getLayoutId()
                , isLocked()
                , toPivot(absRect)
                , getSizeString()
                , getRotation()
                , getPivotType()
                , FlipPageBackground.toBookTreeBackground(mBackground)
                , bookBorder
                , text
                , FlipPageBorder.toProtocol(mBorder)
                , isHideText()
                , children);
    }

    public BookTreeV3.BookTreeImage toBookTreeImage() {
        // Needs a non-null crop rectangle and orientation, or this throws NullPointerException.
        // The protocol constructor takes height before width, and the orientation is written by
        // its enum name.
        return new BookTreeV3.BookTreeImage(
                mUniqueId
                , Integer.parseInt(getId())
                , getSource()
                , mOriginalHeight
                , mOriginalWidth
                , new BookTreeV3.CropRect(
                mCropPercentRect.getX()
                , mCropPercentRect.getY()
                , mCropPercentRect.getWidth()
                , mCropPercentRect.getHeight())
                , mOrientation.name()
                , mAlign
                , FlipPageText.extractProtoText(mImageText)
                , mOpacity
                , mIsImageLocked);
    }

    public float getAlign() {
        return mAlign;
    }

    public FlipImageCropPosition getCropPercentRect() {
        return mCropPercentRect;
    }

    public FlipPageText getImageText() {
        return mImageText;
    }

    public FlipPageTextBox getImageTextBox() {
        return mImageTextBox;
    }

    public String getLayer() {
        return mLayer;
    }

    public ExifOrientation getOrientation() {
        return mOrientation;
    }

    public int getOriginalHeight() {
        return mOriginalHeight;
    }

    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    public ArrayList<FlipImageCropPosition> getRoi() {
        return mRoi;
    }

    public String getSource() {
        return mSource;
    }

    public int getUniqueId() {
        return mUniqueId;
    }

    public boolean isV3Image() {
        return mIsV3Image;
    }

    // ----- equals -----
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FlipPageItemImage)) {
            return false;
        }
        FlipPageItemImage other = (FlipPageItemImage) o;

        // The boxed comparison gives the same result as comparing the two ints directly.
        if (!Integer.valueOf(mUniqueId).equals(other.mUniqueId)) {
            return false;
        }
        if (!Objects.equals(mSource, other.mSource)) {
            return false;
        }
        if (!Objects.equals(mLayer, other.mLayer)) {
            return false;
        }
        if (!Objects.equals(mCropPercentRect, other.mCropPercentRect)) {
            return false;
        }
        if (mOrientation != other.mOrientation) {
            return false;
        }
        // Floats are compared exactly, so 0.5f and 0.5000001f count as different.
        if (mAlign != other.mAlign) {
            return false;
        }
        if (mIsV3Image != other.mIsV3Image) {
            return false;
        }
        // On two lists, deepEquals falls back to List.equals, which compares ROI entries pairwise
        // in order; two null lists count as equal.
        if (!Objects.deepEquals(mRoi, other.mRoi)) {
            return false;
        }
        if (mOriginalWidth != other.mOriginalWidth) {
            return false;
        }
        if (mOriginalHeight != other.mOriginalHeight) {
            return false;
        }
        if (!Objects.equals(mImageTextBox, other.mImageTextBox)) {
            return false;
        }
        if (!Objects.equals(mImageText, other.mImageText)) {
            return false;
        }
        if (mOpacity != other.mOpacity) {
            return false;
        }
        return mIsImageLocked == other.mIsImageLocked;
    }

    // ------ convenience ------

    public boolean isImageLayer() {
        // The layer check is exact and case-sensitive, and a null layer gives false.
        return "images".equals(mLayer);
    }

    // BookCoverEditorFragment: whether the slot holds an image, that is, has a source image name
    public boolean hasImage() {
        // TextUtils.isEmpty is true for both null and the empty string.
        return !TextUtils.isEmpty(mSource);
    }
}
