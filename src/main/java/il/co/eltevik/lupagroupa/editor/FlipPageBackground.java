/*
 * Represents an immutable page background as a unique id, a color or image name, an opacity and
 * Extras (draw mode, theme name, theme family). Three factories build it from protocol Background,
 * BackgroundResources and FrameResources. Each splits a single color-or-image string: text
 * starting with "#" becomes the color, any other non-empty text becomes the image name. The
 * constructor turns null strings into "", so the getters never return null for color or image
 * name. toBookTree maps back to the protocol and fills in defaults, and equals and hashCode cover
 * all five fields.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.annotations.SerializedName;

public class FlipPageBackground implements Serializable
{
    private static final long serialVersionUID = 2L;

    /**
     * Id 0, empty color and image, and opacity 0, so isVisible is false for it.
     */
    public static final FlipPageBackground DEFAULT = new FlipPageBackground(0, null, null, 0, Extras.DEFAULT);

    @SerializedName("unique_id")
    private final int mUniqueId;

    @SerializedName("color")
    private final String mColor;

    @SerializedName("image_name")
    private final String mImageName;

    @SerializedName("opacity")
    private final double mOpacity;

    @SerializedName("extras")
    private final Extras mExtras;

    /**
     * Extras is stored as given and may be null; toBookTree falls back to Extras.DEFAULT then.
     */
    public FlipPageBackground(int uniqueId, String color, String imageName, double opacity, Extras extras)
    {
        // Replaces null with "" so hasColor, hasImageName and equals see one empty form.
        Function<String, String> defVal = s -> s != null ? s : "";

        mUniqueId = uniqueId;
        mColor = defVal.apply(color);
        mImageName = defVal.apply(imageName);
        mOpacity = opacity;
        mExtras = extras;
    }

    public static FlipPageBackground fromBackground(BookTreeV3.Background background)
    {
        if (background == null)
            return null;

        // For example, "#FF0000" becomes the color and "bg_12" becomes the image name. Null or ""
        // takes the color branch and is stored as "".
        boolean isImage = !TextUtils.isEmpty(background.getColorImId()) && !background.getColorImId().startsWith("#");

        // The draw mode is kept only when it is non-empty and not "DO_NOTHING". toBookTree writes
        // "DO_NOTHING" back for a null draw mode, so a round trip restores it.
        boolean hasDrawMode = !TextUtils.isEmpty(background.getProcessingType()) &&
                !TextUtils.equals(background.getProcessingType(), "DO_NOTHING");

        return new FlipPageBackground(
                background.getUniqueId(),
                isImage ? null : background.getColorImId(),
                isImage ? background.getColorImId() : null,
                background.getOpacity(),
                new Extras(
                        hasDrawMode ? background.getProcessingType() : null,
                        background.getThemeName(), background.getThemeFamily()
                )
        );
    }

    public static FlipPageBackground fromBackgroundResources(BookTreeV3.BackgroundResources backgroundResources)
    {
        if(backgroundResources == null)
            return null;

        boolean isImage = !TextUtils.isEmpty(backgroundResources.getColorImId()) &&
                !backgroundResources.getColorImId().startsWith("#");

        boolean hasDrawMode = !TextUtils.isEmpty(backgroundResources.getBgDirectionType()) &&
                !TextUtils.equals(backgroundResources.getBgDirectionType(), "DO_NOTHING");

        return new FlipPageBackground(
                backgroundResources.getUniqueId(),
                isImage ? null : backgroundResources.getColorImId(),
                isImage ? backgroundResources.getColorImId() : null,
                backgroundResources.getBackgroundOpacity(),
                new Extras(
                        hasDrawMode ? backgroundResources.getBgDirectionType() : null,
                        backgroundResources.getBgThemeName(), backgroundResources.getBgThemeFamily()
                )
        );
    }

    /**
     * Frame resources supply no id, draw mode or theme name, so the id is 0 and only the theme
     * family reaches Extras.
     */
    public static FlipPageBackground fromFrameResources(BookTreeV3.FrameResources frameResources)
    {
        if (frameResources == null)
            return null;

        boolean isImage = !TextUtils.isEmpty(frameResources.getBackgroundColor()) &&
                !frameResources.getBackgroundColor().startsWith("#");

        return new FlipPageBackground(
                0,
                isImage ? null : frameResources.getBackgroundColor(),
                isImage ? frameResources.getBackgroundColor() : null,
                frameResources.getBackgroundOpacity(),
                new Extras(null, null, frameResources.getThemeFamily())
        );
    }

    /**
     * Null-safe form of isVisible.
     */
    public static boolean isRenderable(FlipPageBackground background)
    {
        return background != null && background.isVisible();
    }

    /**
     * A null background maps to a null protocol background.
     */
    public static BookTreeV3.Background toBookTreeBackground(FlipPageBackground bg)
    {
        return bg != null ? bg.toBookTree() : null;
    }

    public String getColor()
    {
        return mColor;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof FlipPageBackground))
        {
            return false;
        }

        FlipPageBackground that = (FlipPageBackground) o;

        if (mUniqueId != that.mUniqueId)
        {
            return false;
        }

        // TextUtils.equals treats two nulls as equal, but null differs from "".
        if (!TextUtils.equals(mColor, that.mColor))
        {
            return false;
        }

        if (!TextUtils.equals(mImageName, that.mImageName))
        {
            return false;
        }

        // Double != makes 0.0 and -0.0 equal.
        if (mOpacity != that.mOpacity)
        {
            return false;
        }

        if (!Objects.equals(mExtras, that.mExtras))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Opacity 0 is replaced by 0.0, so -0.0 and 0.0, which equals treats as the same, also
        // hash the same.
        return Objects.hash(mUniqueId, mColor, mImageName, mOpacity == 0 ? 0.0 : mOpacity, mExtras);
    }

    public String getImageName()
    {
        return mImageName;
    }

    public double getOpacity()
    {
        return mOpacity;
    }

    public int getUniqueId()
    {
        return mUniqueId;
    }

    public boolean hasColor()
    {
        return !TextUtils.isEmpty(mColor);
    }

    public boolean hasImageName()
    {
        return !TextUtils.isEmpty(mImageName);
    }

    /**
     * Needs positive opacity and a color or an image. For example, opacity 0.5 with color "#FFF"
     * is visible, while opacity 0 is never visible.
     */
    public boolean isVisible()
    {
        return mOpacity > 0 && (hasImageName() || hasColor());
    }

    /**
     * Null theme fields become "" and a null draw mode becomes "DO_NOTHING". The image name wins
     * over the color, and when both are empty null is sent. Opacity is narrowed to float.
     */
    public BookTreeV3.Background toBookTree()
    {
        Extras extras = Optional.ofNullable(mExtras).orElse(Extras.DEFAULT);

        return new BookTreeV3.Background(
                mUniqueId,
                Optional.ofNullable(extras.getThemeName()).orElse(""), Optional.ofNullable(extras.getThemeFamily()).orElse(""),
                Optional.ofNullable(extras.getDrawMode()).orElse("DO_NOTHING"),
                hasImageName() ? mImageName : (hasColor() ? mColor : null),
                (float) mOpacity);
    }

    @Override
    @NonNull
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("{ mUniqueId: ").append(mUniqueId).
            append(" mColor:").append(TextUtil.quote(mColor)).
            append(" mImageName:").append(TextUtil.quote(mImageName)).
            append(" mOpacity: ").append(mOpacity).
            append(" mExtras: ").append(mExtras).
            append(" }");

        return sb.toString();
    }

    /**
     * Optional styling of a background; each field may be null. Equality and hashing cover all
     * three fields, and null is not equal to "".
     */
    public static class Extras implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public static final Extras DEFAULT = new Extras(null, null, null);

        @SerializedName("draw_mode")
        private final String mDrawMode;

        @SerializedName("theme_name")
        private final String mThemeName;

        @SerializedName("theme_family")
        private final String mThemeFamily;


        public Extras(String drawMode, String themeName, String themeFamily)
        {
            mDrawMode = drawMode;
            mThemeName = themeName;
            mThemeFamily = themeFamily;
        }

        public String getDrawMode()
        {
            return mDrawMode;
        }

        public String getThemeFamily()
        {
            return mThemeFamily;
        }

        public String getThemeName()
        {
            return mThemeName;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }

            if (!(o instanceof Extras))
            {
                return false;
            }

            Extras extras = (Extras) o;

            if (!TextUtils.equals(mDrawMode, extras.mDrawMode))
            {
                return false;
            }

            if (!TextUtils.equals(mThemeName, extras.mThemeName))
            {
                return false;
            }

            if (!TextUtils.equals(mThemeFamily, extras.mThemeFamily))
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(mDrawMode, mThemeName, mThemeFamily);
        }

        @Override
        @NonNull
        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            sb.append("{ mDrawMode:" ).append(TextUtil.quote(mDrawMode)).
                    append(" mThemeName:").append(TextUtil.quote(mThemeName)).
                    append(" mThemeFamily:").append(TextUtil.quote(mThemeFamily)).
                    append(" }");

            return sb.toString();
        }
    }
}
