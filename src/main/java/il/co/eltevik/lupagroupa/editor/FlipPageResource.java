/*
 * Turns protocol background and frame resources into a serializable page description that the
 * editor keeps and stores, with field names fixed for Gson by the annotations. The create
 * factories are the checked entry point. A page needs a resolvable background and at least one
 * image frame, otherwise create returns null. Frames are looked up by name from a shared index,
 * and each becomes a nested FrameResource holding three borders, a text box and a text background.
 * The remaining methods are read-only accessors, category tests and a short debug description.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.gson.annotations.SerializedName;

public class FlipPageResource implements Serializable {
    public static final long serialVersionUID = 5;

    /**
     * Never null when built through create, and getUid relies on that.
     */
    @SerializedName(value="background") private final FlipPageBackground mBackground;
    @SerializedName(value="local_id") private final int mLocalId;
    /**
     * Stored as given and may be null or empty, so getRelatedLocalIds handles both cases.
     */
    @SerializedName(value="related_local_ids") private final int[] mRelatedLocalIds;
    @SerializedName(value="category") private final String mCategory;
    /**
     * Holds at least one entry when built through create, which is what getFirstImageFrame relies
     * on.
     */
    @SerializedName(value="image_frames") private final ArrayList<FrameResource> mImageFrames;
    @SerializedName(value="text_frames") private final ArrayList<FrameResource> mTextFrames;

    public FlipPageResource(FlipPageBackground background, int localId, int[] relatedLocalIds, String category, ArrayList<FrameResource> imageFrames, ArrayList<FrameResource> textFrames) {
        mBackground = background;
        mLocalId = localId;
        mRelatedLocalIds = relatedLocalIds;
        mCategory = category;
        mImageFrames = imageFrames;
        mTextFrames = textFrames;
    }

    /**
     * Shares the background, the related-id array and both frame lists with the source instead of
     * copying them. Changes to those objects show through both instances.
     */
    public FlipPageResource(FlipPageResource pageResource) {
        this(pageResource.mBackground, pageResource.mLocalId, pageResource.mRelatedLocalIds, pageResource.mCategory, pageResource.mImageFrames, pageResource.mTextFrames);
    }

    /**
     * Returns null if the background cannot be built or no image frame resolves. Text frames may
     * come out empty.
     */
    public static FlipPageResource create(BookTreeV3.BackgroundResources bgResources, ArrayList<BookTreeV3.FrameResources> frameResources) {

        final FlipPageBackground background = FlipPageBackground.fromBackgroundResources(bgResources);
        if (background == null) return null;

        // index frames by name; a later frame with the same name wins
        final HashMap<String, BookTreeV3.FrameResources> frames = Optional.ofNullable(frameResources).orElseGet(ArrayList::new).stream()
                .filter(frameResources1 -> !TextUtils.isEmpty(frameResources1.getFrameName()))
                .collect(Collectors.toMap(BookTreeV3.FrameResources::getFrameName, Function.identity(),
                        (frameResources1, frameResources2) -> frameResources2, HashMap::new));

        // Resolves each listed image frame name against the index and silently drops empty names
        // and unknown names. For example, the names ["a", "", "x"] with only "a" indexed give one
        // frame.
        final ArrayList<FlipPageResource.FrameResource> imageFrames = Optional.ofNullable(bgResources.getImageFramesNames()).orElseGet(ArrayList::new).stream()
                .filter(s -> !TextUtils.isEmpty(s))
                .map(frames::get)
                .filter(Objects::nonNull)
                .map(FlipPageResource.FrameResource::create)
                .collect(Collectors.toCollection(ArrayList::new));

        // The page is rejected here, before text frames are resolved, so a page without image
        // frames never reaches the constructor.
        if (imageFrames.size() <= 0) return null;

        // Resolved the same way as the image frames, but an empty result is allowed.
        final ArrayList<FlipPageResource.FrameResource> textFrames = Optional.ofNullable(bgResources.getTextFramesNames()).orElseGet(ArrayList::new).stream()
                .filter(s -> !TextUtils.isEmpty(s))
                .map(frames::get)
                .filter(Objects::nonNull)
                .map(FlipPageResource.FrameResource::create)
                .collect(Collectors.toCollection(ArrayList::new));

        return new FlipPageResource(background, bgResources.getLocalId(), bgResources.getBgChildrenRefs(), bgResources.getBgCategory(), imageFrames, textFrames);
    }

    /**
     * A null-safe wrapper around format for logging.
     */
    public static String describe(FlipPageResource res, boolean verbose) {
        return res != null ? res.format(verbose) : "null";
    }

    @Override
    public FlipPageResource clone() {
        return new FlipPageResource(this);
    }

    public FlipPageBackground getBackground() {
        return mBackground;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getUid() {
        // Throws if the page was built directly with a null background.
        return mBackground.getUniqueId();
    }

    public FrameResource getFirstImageFrame() {
        // Throws if the list is empty. Instances built by create always have at least one image
        // frame.
        return mImageFrames.get(0);
    }

    public int getLocalId() {
        return mLocalId;
    }

    /**
     * Builds a new set on each call, so callers may change it, and duplicate ids collapse. For
     * example, [3, 3, 5] gives {3, 5}, and a null or empty array gives an empty set.
     */
    public Set<Integer> getRelatedLocalIds() {
        if (mRelatedLocalIds != null && mRelatedLocalIds.length > 0) {
            return Arrays.stream(mRelatedLocalIds).boxed().collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    public ArrayList<FrameResource> getTextFrames() {
        return mTextFrames;
    }

    public boolean isLayFlat() {
        // TextUtils.equals is null-safe, so a null category simply gives false here and in
        // isRightPage.
        return TextUtils.equals("LAYFLAT_BG", mCategory);
    }

    public boolean isRightPage() {
        return TextUtils.equals("RIGHT_PAGE_BG", mCategory);
    }

    public boolean hasTextFrames() {
        return !mTextFrames.isEmpty();
    }

    /**
     * For example, verbose output with uid 7, local id 2 and category LAYFLAT_BG is "{ uid: 7
     * (2/LAYFLAT_BG) }". Without verbose the braces are dropped.
     */
    public String format(boolean verbose) {
        return (verbose ? "{ " : "") +
                "uid: " + getUid()
                + " (" + getLocalId() + "/" + getCategory() + ")"
                + (verbose ? " }" : "");
    }

    public static class FrameResource implements Serializable {
        public static final long serialVersionUID = 4;
        @SerializedName(value="border_region") private final FlipPageBorder mBorderRegion;
        @SerializedName(value="border_container") private final FlipPageBorder mBorderContainer;
        @SerializedName(value="border_text_container") private final FlipPageBorder mBorderTextContainer;
        @SerializedName(value="text_box") private final FlipPageTextBox mTextBox;
        @SerializedName(value="text_background") private final FlipPageBackground mTextBackground;

        public FrameResource(FlipPageBorder borderRegion, FlipPageBorder borderContainer, FlipPageBorder borderTextContainer, FlipPageTextBox textBox, FlipPageBackground textBackground) {
            mBorderRegion = borderRegion;
            mBorderContainer = borderContainer;
            mBorderTextContainer = borderTextContainer;
            mTextBox = textBox;
            mTextBackground = textBackground;
        }

        /**
         * Builds the three borders from the same frame with the flag pairs (false, false), (true,
         * false) and (true, true). These go to the region, the container and the text container,
         * in that order.
         */
        public static FlipPageResource.FrameResource create(BookTreeV3.FrameResources frameRes) {
            if (frameRes == null) return null;
            return new FlipPageResource.FrameResource(
                    FlipPageBorder.fromFrameResources(frameRes, false, false),
                    FlipPageBorder.fromFrameResources(frameRes, true, false),
                    FlipPageBorder.fromFrameResources(frameRes, true, true),
                    FlipPageTextBox.fromProtocol(frameRes),
                    FlipPageBackground.fromFrameResources(frameRes)
            );
        }

        public FlipPageBorder getBorderContainer() {
            return mBorderContainer;
        }

        public FlipPageBorder getBorderRegion() {
            return mBorderRegion;
        }

        public FlipPageBorder getBorderTextContainer() {
            return mBorderTextContainer;
        }

        public FlipPageBackground getTextBackground() {
            return mTextBackground;
        }

        public FlipPageTextBox getTextBox() {
            return mTextBox;
        }
    }
}
