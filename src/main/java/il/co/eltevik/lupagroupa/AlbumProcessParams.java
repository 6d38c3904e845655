/*
 * Immutable, serializable set of choices for the album creation process: book format, design type,
 * density and layout, text direction, themes and cover editing state. Three factories build it
 * from an Album, from the Album's custom settings or from a FlipBookTree, each filling unused
 * fields with fixed defaults. The with* methods return this when the new value matches and
 * otherwise a full copy with only that value replaced, so callers must keep the returned object.
 * The indicator string built by fromAlbumSettings records which choice steps remain, one letter
 * per step.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumCustomSettings;
import il.co.eltevik.lupagroupa.editor.FlipBookTree;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.theme.ThemeInfo;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;

public class AlbumProcessParams implements Serializable {

    /**
     * Deserializing an instance written with a different number fails with InvalidClassException,
     * so change it only when the field layout changes incompatibly.
     */
    private static final long serialVersionUID = 5L;


    private final String mEventToken;

    private final String mAlbumType;

    private final String mCoverImageId;

    private final int mImageCount;

    private final String mFormatId;

    private final String mDesignType;

    private final String mDensityId;

    private final String mLayoutId;

    private final boolean mIsRtl;

    private final boolean mSkipDirection;

    private final String mThemeId;

    private final boolean mIsOpen;

    private final boolean mIsCoverEdited;

    private final String mCoverThemeFolderId;

    /**
     * The list is stored as given and shared by the copies the with* methods make, so changing it
     * affects all of them.
     */
    private final ArrayList<BookTreeV3.BookTreeImage> mCoverTreeImages;

    /**
     * Taken from the flip tree theme layout id in fromFlipBookTree and 0 in the other factories.
     */
    private final int mCoverTreeFolderLayoutId;

    private final String mCoverThemeId;

    private final String mCoverEditorMode;

    private final boolean mSkipBookStyleStep;

    /**
     * Letters of the steps still open as built by fromAlbumSettings; fromAlbum uses T alone and
     * fromFlipBookTree an empty string.
     */
    private final String mIndicatorDesc;

    /**
     * Stores each argument as given without checks, so any reference field may be null.
     */
    public AlbumProcessParams(String eventToken,
                               String albumType,
                               String coverImageId,
                               int imageCount,
                               String formatId,
                               String designType,
                               String densityId,
                               String layoutId,
                               boolean isRtl,
                               boolean skipDirection,
                               String themeId,
                               boolean isOpen,
                               boolean isCoverEdited,
                               String coverThemeFolderId,
                               ArrayList<BookTreeV3.BookTreeImage> coverTreeImages,
                               int coverTreeFolderLayoutId,
                               String coverThemeId,
                               String coverEditorMode,
                               boolean skipBookStyleStep,
                               String indicatorDesc) {
        mEventToken = eventToken;
        mAlbumType = albumType;
        mCoverImageId = coverImageId;
        mImageCount = imageCount;
        mFormatId = formatId;
        mDesignType = designType;
        mDensityId = densityId;
        mLayoutId = layoutId;
        mIsRtl = isRtl;
        mSkipDirection = skipDirection;
        mThemeId = themeId;
        mIsOpen = isOpen;
        mIsCoverEdited = isCoverEdited;
        mCoverThemeFolderId = coverThemeFolderId;
        mCoverTreeImages = coverTreeImages;
        mCoverTreeFolderLayoutId = coverTreeFolderLayoutId;
        mCoverThemeId = coverThemeId;
        mCoverEditorMode = coverEditorMode;
        mSkipBookStyleStep = skipBookStyleStep;
        mIndicatorDesc = indicatorDesc;
    }

    /**
     * Takes only the event token, type, cover image, count, format, direction and theme from the
     * album; density is null, layout and design are empty, the process is not open, the book style
     * step is skipped and only T is marked.
     */
    public static AlbumProcessParams fromAlbum(Album album) {
        return new AlbumProcessParams(album.getEventToken(),
                album.getAlbumType(),
                album.getCoverImageId(),
                album.getImageCount(),
                album.getBookFormatId(),
                "",
                null,
                "",
                album.isRtl(),
                false,
                album.getThemeId(),
                false,
                false,
                null,
                null,
                0,
                null,
                null,
                true,
                "T");
    }

    /**
     * Starts from the album's custom settings when present, else from the fixed format with no
     * design or theme; the result is open, with cover folder id 0 and the cover editor mode taken
     * from the settings or null.
     */
    public static AlbumProcessParams fromAlbumSettings(Album album) {
        // The indicator lists the steps still to be chosen: F, D, R, B, T.
        AlbumCustomSettings customSettings = album.getCustomSettings();
        String bookFormatId;
        String designType;
        boolean isRtl = album.isRtl();
        String themeId;
        boolean skipDirection = false;
        boolean skipBookStyle = false;
        String densityId = null;
        String layoutId = "";

        if (customSettings != null) {
            bookFormatId = customSettings.getFormatId();
            designType = customSettings.getDesignType();
            // Without hasDirection the album's own isRtl stays and the R step remains open.
            if (customSettings.hasDirection()) {
                isRtl = customSettings.isRtl();
                skipDirection = true;
            }
            densityId = customSettings.getDensityId();
            layoutId = customSettings.getLayoutId();
            themeId = customSettings.getThemeId();
            skipBookStyle = customSettings.isSkipBookStyleStep();
        } else {
            // Density stays null and layout empty here, so an empty fixed format id leaves both
            // the F and D steps open.
            bookFormatId = album.getFixedBookFormatId();
            designType = "";
            themeId = null;
        }

        StringBuilder indicatorDesc = new StringBuilder();
        // With no custom settings, a HAGGADAH album with a set format and no theme gets only T,
        // and a MINI_LUPA album with an empty format gets RBT.
        boolean minilupaAlbum = TextUtils.equals(album.getAlbumType(), "MINI_LUPA");
        boolean isHaggadah = TextUtils.equals(album.getAlbumType(), "HAGGADAH");

        // Trace with no custom settings, an empty fixed format and any other album type: F, D, R
        // and B all match and then T, giving FDRBT.
        if (TextUtils.isEmpty(bookFormatId) && !minilupaAlbum) {
            indicatorDesc.append("F");
        }

        // D needs both an empty format and an empty density, so a preset format alone closes this
        // step.
        if (TextUtils.isEmpty(bookFormatId) && TextUtils.isEmpty(densityId) && !minilupaAlbum &&
                !isHaggadah) {
            indicatorDesc.append("D");
        }

        if (!skipDirection && !isHaggadah) {
            indicatorDesc.append("R");

        }

        // B stays open only while neither a theme nor a design type is set and the settings do not
        // skip the book style step.
        if (TextUtils.isEmpty(themeId) && TextUtils.isEmpty(designType) && !isHaggadah && !skipBookStyle) {
            indicatorDesc.append("B");
        }

        // T depends on the theme alone, so every album type without a theme gets it.
        if (TextUtils.isEmpty(themeId)) {
            indicatorDesc.append("T");
        }

        return new AlbumProcessParams(album.getEventToken(),
                album.getAlbumType(),
                album.getCoverImageId(),
                album.getImageCount(),
                bookFormatId,
                designType,
                densityId,
                layoutId,
                isRtl,
                skipDirection,
                themeId,
                true,
                false,
                "0",
                null,
                0,
                null,
                Optional.ofNullable(customSettings)
                        .map(AlbumCustomSettings::getCoverEditorOnClose)
                        .orElse(null),
                skipBookStyle,
                indicatorDesc.toString());
    }

    /**
     * Rebuilds parameters from an existing flip tree: the image count is the size of what
     * collectItemIds returns for its pages, the format id comes from the panoramic type, page
     * theme, cover theme and layout id come from its ThemeInfo, and the indicator is empty.
     */
    public static AlbumProcessParams fromFlipBookTree(FlipBookTree flipBookTree) {
        ThemeInfo themeInfo = flipBookTree.getThemeInfo();
        return new AlbumProcessParams(flipBookTree.getAlbumToken(),
                flipBookTree.getBookType(),
                null,
                FlipTreeUtils.collectItemIds(flipBookTree.getPages()).size(),
                flipBookTree.getPanoramicType(),
                "",
                null,
                "",
                flipBookTree.isRtl(),
                false,
                themeInfo.getPageTheme(),
                false,
                false,
                null,
                null,
                themeInfo.getLayoutId(),
                themeInfo.getCoverTheme(),
                null,
                true,
                "");
    }

    /**
     * True only for objects built by fromAlbumSettings, since no with* method changes it.
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    public boolean isRtl() {
        return mIsRtl;
    }

    /**
     * True only when fromAlbumSettings found a direction in the album's custom settings.
     */
    public boolean isSkipDirection() {
        return mSkipDirection;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so passing null when the folder id is already
     * null returns this.
     */
    public AlbumProcessParams withCoverThemeFolderId(String coverThemeFolderId) {
        AlbumProcessParams ret;
        if (TextUtils.equals(mCoverThemeFolderId, coverThemeFolderId)) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    mImageCount,
                    mFormatId,
                    mDesignType,
                    mDensityId,
                    mLayoutId,
                    mIsRtl,
                    mSkipDirection,
                    mThemeId,
                    mIsOpen,
                    mIsCoverEdited,
                    coverThemeFolderId,
                    mCoverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    public AlbumProcessParams withCoverTreeImages(ArrayList<BookTreeV3.BookTreeImage> coverTreeImages) {
        AlbumProcessParams ret;
        // Compares references, so an equal list held in a different ArrayList still produces a
        // copy.
        if (mCoverTreeImages == coverTreeImages) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    mImageCount,
                    mFormatId,
                    mDesignType,
                    mDensityId,
                    mLayoutId,
                    mIsRtl,
                    mSkipDirection,
                    mThemeId,
                    mIsOpen,
                    mIsCoverEdited,
                    mCoverThemeFolderId,
                    coverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    public AlbumProcessParams withDensityAndLayout(String densityLevel, String layoutId) {
        AlbumProcessParams ret;
        // Returns this only if the density matches and the layout is non-empty and matches, so two
        // calls with the same density and an empty layout yield two distinct objects.
        if (TextUtils.equals(mDensityId, densityLevel) &&
                !TextUtils.isEmpty(layoutId) &&
                TextUtils.equals(mLayoutId, layoutId)) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    mImageCount,
                    mFormatId,
                    mDesignType,
                    densityLevel,
                    layoutId,
                    mIsRtl,
                    mSkipDirection,
                    mThemeId,
                    mIsOpen,
                    mIsCoverEdited,
                    mCoverThemeFolderId,
                    mCoverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    /**
     * Like every with* method this keeps the indicator string, so it still lists the steps that
     * were open when the object was first built.
     */
    public AlbumProcessParams withFormatId(String formatId) {
        AlbumProcessParams ret;
        if (TextUtils.equals(mFormatId, formatId)) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    mImageCount,
                    formatId,
                    mDesignType,
                    mDensityId,
                    mLayoutId,
                    mIsRtl,
                    mSkipDirection,
                    mThemeId,
                    mIsOpen,
                    mIsCoverEdited,
                    mCoverThemeFolderId,
                    mCoverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    public AlbumProcessParams withImageCount(int imageCount) {
        AlbumProcessParams ret;
        if (mImageCount == imageCount) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    imageCount,
                    mFormatId,
                    mDesignType,
                    mDensityId,
                    mLayoutId,
                    mIsRtl,
                    mSkipDirection,
                    mThemeId,
                    mIsOpen,
                    mIsCoverEdited,
                    mCoverThemeFolderId,
                    mCoverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    /**
     * Every factory starts this flag false and only this method changes it.
     */
    public AlbumProcessParams withCoverEdited(boolean isCoverEdited) {
        AlbumProcessParams ret;
        if (mIsCoverEdited == isCoverEdited) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    mImageCount,
                    mFormatId,
                    mDesignType,
                    mDensityId,
                    mLayoutId,
                    mIsRtl,
                    mSkipDirection,
                    mThemeId,
                    mIsOpen,
                    isCoverEdited,
                    mCoverThemeFolderId,
                    mCoverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    /**
     * Changes the direction without touching mSkipDirection.
     */
    public AlbumProcessParams withRtl(boolean isRtl) {
        AlbumProcessParams ret;
        if (mIsRtl == isRtl) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    mImageCount,
                    mFormatId,
                    mDesignType,
                    mDensityId,
                    mLayoutId,
                    isRtl,
                    mSkipDirection,
                    mThemeId,
                    mIsOpen,
                    mIsCoverEdited,
                    mCoverThemeFolderId,
                    mCoverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    /**
     * Setting a theme here leaves T and B in the indicator string.
     */
    public AlbumProcessParams withThemeId(String themeId) {
        AlbumProcessParams ret;
        if (TextUtils.equals(mThemeId, themeId)) {
            ret = this;
        } else {
            ret = new AlbumProcessParams(mEventToken,
                    mAlbumType,
                    mCoverImageId,
                    mImageCount,
                    mFormatId,
                    mDesignType,
                    mDensityId,
                    mLayoutId,
                    mIsRtl,
                    mSkipDirection,
                    themeId,
                    mIsOpen,
                    mIsCoverEdited,
                    mCoverThemeFolderId,
                    mCoverTreeImages,
                    mCoverTreeFolderLayoutId,
                    mCoverThemeId,
                    mCoverEditorMode,
                    mSkipBookStyleStep,
                    mIndicatorDesc);
        }

        return ret;
    }

    public String getAlbumType() {
        return mAlbumType;
    }

    /**
     * Null unless fromAlbumSettings found custom settings with a cover editor mode.
     */
    public String getCoverEditorMode() {
        return mCoverEditorMode;
    }

    public String getCoverImageId() {
        return mCoverImageId;
    }

    public String getCoverThemeFolderId() {
        return mCoverThemeFolderId;
    }

    public ArrayList<BookTreeV3.BookTreeImage> getCoverTreeImages() {
        return mCoverTreeImages;
    }

    public String getDensityId() {
        return mDensityId;
    }

    public String getDesignType() {
        return mDesignType;
    }

    public String getEventToken() {
        return mEventToken;
    }

    public String getFormatId() {
        return mFormatId;
    }

    @NonNull
    @Override
    public String toString() {
        // TextUtil.quote is used for the cover image id and editor mode while other strings are
        // quoted inline, so a null there prints as "null" inside quotes.
        return "<ShowAlbumProcessParameters" +
                " mEventToken: \"" + mEventToken + "\"" +
                " mAlbumType: " + mAlbumType +
                " mCoverImageId:" + TextUtil.quote(mCoverImageId) +
                " mImageCount: " + mImageCount +
                " mFormatId: \"" + mFormatId + "\"" +
                " mDesignType: \"" + mDesignType + "\"" +
                " mDensityId: \"" + mDensityId + "\"" +
                " mLayoutId: \"" + mLayoutId + "\"" +
                " mIsRtl: " + mIsRtl +
                " mThemeId: \"" + mThemeId + "\"" +
                " mIsOpen: " + mIsOpen +
                " mIsCoverEdited: " + mIsCoverEdited +
                " mCoverThemeFolderId: \"" + mCoverThemeFolderId + "\"" +
                " mCoverTreeImages: " + mCoverTreeImages +
                " mCoverTreeFolderLayoutId: " + mCoverTreeFolderLayoutId +
                " mCoverThemeId: " + mCoverThemeId +
                " mSkipBookStyleStep: " + mSkipBookStyleStep +
                " mCoverEditorMode: " + TextUtil.quote(mCoverEditorMode) +
                ">";
    }

    public int getImageCount() {
        return mImageCount;
    }

    public String getIndicatorDesc() {
        return mIndicatorDesc;
    }

    public String getLayoutId() {
        return mLayoutId;
    }

    public String getThemeId() {
        return mThemeId;
    }

    public boolean isCoverEdited() {
        return mIsCoverEdited;
    }
}
