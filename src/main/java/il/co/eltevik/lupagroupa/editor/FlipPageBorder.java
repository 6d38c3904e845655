/*
 * An immutable border value for editor flip pages, holding a colour, opacity, width and an Extras
 * object with a text opacity and an image name. It is built from a protocol Border or from the
 * region or container part of FrameResources, and toProtocol turns it back into a Border. Only
 * colour strings that start with "#" are kept as the colour; any other value moves into Extras as
 * the image name, and toProtocol falls back to that name when the colour is empty, so such values
 * survive the round trip.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.annotations.SerializedName;

/**
 * A border for editor flip page view representing region/container border.
 */
public class FlipPageBorder implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Opacity and width are both 0, so isValid() is false for this default even though it has a
     * colour.
     */
    public static final FlipPageBorder DEFAULT
        = new FlipPageBorder("#FFFFFFFF", 0.0, 0, Extras.DEFAULT);

    /**
     * Never null once built, because the constructor turns a null colour into "".
     */
    @SerializedName("color") private final String mColor;
    @SerializedName("opacity") private final double mOpacity;
    @SerializedName("width") private final int mWidth;
    /**
     * May be null; toProtocol then reads text opacity and image name from Extras.DEFAULT.
     */
    @SerializedName("extras") private final Extras mExtras;

    // region Types
    public static class Extras implements Serializable {
        private static final long serialVersionUID = 1L;

        // region Constants
        public static final Extras DEFAULT = new Extras(1, null);

        // endregion

        // region Members
        @SerializedName("text_opacity") private final double mTextOpacity;
        /**
         * Holds the protocol colour string when it does not start with "#"; it is null when the
         * colour was valid.
         */
        @SerializedName("image_name") private final String mImageName;

        // endregion

        // region Constructor
        public Extras(double textOpacity, String imageName) {
            mTextOpacity = textOpacity;
            mImageName = imageName;
        }

        // endregion

        // region Methods
        public String getImageName() {
            return mImageName;
        }

        public double getTextOpacity() {
            return mTextOpacity;
        }

        // endregion

        // region Overriding Methods
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Extras)) return false;
            Extras other = (Extras)o;
            // Exact double comparison, so values that differ by rounding are unequal.
            if (mTextOpacity != other.mTextOpacity) return false;
            if (!TextUtils.equals(mImageName, other.mImageName)) return false;
            return true;
        }

        @Override @NonNull public String toString() {
            StringBuilder str = new StringBuilder();
            String tab = "";
            str.append(tab).append("{ ");
            tab = "";
            str.append("mTextOpacity:").append(mTextOpacity);
            tab = " ";
            str.append(tab).append("mImageName:").append(TextUtil.quote(mImageName));
            tab = " ";
            str.append(tab).append("}");
            return str.toString();
        }

        // endregion
    }


    // endregion

    public FlipPageBorder(String color, double opacity, int width, Extras extras) {
        // A null colour becomes "", so hasColor() returns false and equals treats null and ""
        // alike.
        mColor = Optional.ofNullable(color).orElse("");
        mOpacity = opacity;
        mWidth = width;
        mExtras = extras;
    }

    // region Methods
    public static FlipPageBorder fromProtocol(BookTreeV3.Border other) {
        if (other == null)
            return null;

        // For "#FF0000" the colour is kept and the image name is null; for "frame1" the colour
        // becomes "" and the Extras image name becomes "frame1"; an empty or null value gives an
        // empty colour and passes that same value on as the image name.
        final boolean isColorValid = !TextUtils.isEmpty(other.getBorderColor())
            && other.getBorderColor().startsWith("#");

        return new FlipPageBorder(
            isColorValid ? other.getBorderColor() : null, other.getBorderOpacity(),
            other.getBorderWidth(),
            new Extras(other.getTextBorderOpacity(),
                !isColorValid ? other.getBorderColor() : null));
    }

    public static FlipPageBorder fromFrameResources(BookTreeV3.FrameResources other,
            boolean isContainer, boolean isText) {
        if (other == null)
            return null;

        // Region and container frames use separate colour, opacity and width fields; with isText
        // the main opacity comes from the text frame opacity, while Extras always gets the text
        // frame opacity either way.
        if (!isContainer) {
            final boolean isColorValid = !TextUtils.isEmpty(other.getRegionFrameColor())
                && other.getRegionFrameColor().startsWith("#");

            return new FlipPageBorder(
                isColorValid ? other.getRegionFrameColor() : null,
                isText ? other.getTextFrameOpacity() : other.getRegionFrameOpacity(),
                other.getRegionFrameWidth(),
                new Extras(other.getTextFrameOpacity(),
                    !isColorValid ? other.getRegionFrameColor() : null));
        } else {
            final boolean isColorValid = !TextUtils.isEmpty(other.getContainerFrameColor())
                && other.getContainerFrameColor().startsWith("#");

            return new FlipPageBorder(
                isColorValid ? other.getContainerFrameColor() : null,
                isText ? other.getTextFrameOpacity() : other.getContainerFrameOpacity(),
                other.getContainerFrameWidth(),
                new Extras(other.getTextFrameOpacity(),
                    !isColorValid ? other.getContainerFrameColor() : null));
        }
    }

    /**
     * Returns false for null instead of throwing.
     */
    public static boolean isValid(FlipPageBorder border) {
        return border != null && border.isValid();
    }

    public static BookTreeV3.Border toProtocol(FlipPageBorder other) {
        return other != null ? other.toProtocol() : null;
    }

    public FlipPageBorder withOpacity(double opacity) {
        // Returns this same instance when the opacity is exactly equal; otherwise a copy that
        // shares the same Extras object.
        if (opacity == mOpacity)
            return this;

        return new FlipPageBorder(mColor, opacity, mWidth, mExtras);
    }

    // endregion

    // region Getters/Setters
    public String getColor() {
        return mColor;
    }

    // endregion

    // region Overriding Methods
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof FlipPageBorder))
            return false;

        FlipPageBorder other = (FlipPageBorder)o;

        // Color
        if (!TextUtils.equals(mColor, other.mColor))
            return false;

        // Border opacity
        if (mOpacity != other.mOpacity)
            return false;

        // Border width
        if (mWidth != other.mWidth)
            return false;

        // Extras
        if (!Objects.equals(mExtras, other.mExtras))
            return false;

        return true;
    }
    // endregion

    public double getOpacity() {
        return mOpacity;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean hasColor() {
        return !TextUtils.isEmpty(mColor);
    }

    public boolean isValid() {
        // All three are needed, so a zero width or opacity, or an empty colour, makes the border
        // invalid.
        return mOpacity > 0 && mWidth > 0 && hasColor();
    }

    public BookTreeV3.Border toProtocol() {
        // With null extras the text opacity is 1 and there is no image name.
        Extras extras = Optional.ofNullable(mExtras).orElse(Extras.DEFAULT);

        // The colour argument is the colour if it is non-empty, else the Extras image name if that
        // is non-empty, else null; a border built from "frame1" gives back "frame1". Both
        // opacities are narrowed to float.
        return new BookTreeV3.Border(mWidth,
            hasColor()
                ? mColor
                : !TextUtils.isEmpty(extras.getImageName())
                    ? extras.getImageName()
                    : null,
            (float)mOpacity, (float)extras.getTextOpacity());
    }

    @NonNull
    @Override
    public String toString() {
        // Produces "{ mColor:<quoted colour> mOpacity: <value> mWidth: <value> mExtras:
        // <extras>}", with extras in Extras.toString's form or "null".
        StringBuilder str = new StringBuilder();
        String tab = "";
        str.append(tab).append("{ ");
        tab = "";
        str.append(tab).append("mColor:").append(TextUtil.quote(mColor));
        tab = " ";
        str.append(tab).append("mOpacity: ").append(mOpacity);
        str.append(tab).append("mWidth: ").append(mWidth);
        str.append(tab).append("mExtras: ").append(mExtras);
        tab = " ";
        str.append(tab).append("}");
        return str.toString();
    }
}
