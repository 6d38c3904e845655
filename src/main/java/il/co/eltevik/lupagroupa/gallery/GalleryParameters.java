/*
 * Holds the serializable settings a gallery screen is opened with: album and tiles parameters,
 * gallery mode, source button, two flags, an external flag, a forced-return target and the date
 * field to sort by. Every field is set in the constructor. Only the force-return target and the
 * month index can change afterwards, through their setters. The month index always starts at -1
 * and keeps it until setMonthIndex is called.
 */
package il.co.eltevik.lupagroupa.gallery;

import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.tiles.TilesParameters;

import java.io.Serializable;

public class GalleryParameters implements Serializable {

    /**
     * Java serialization compares this value on read, so a stream written with a different value
     * fails with InvalidClassException instead of being misread.
     */
    private static final long serialVersionUID = 5L;

    private AlbumParameters mAlbumParameters;
    private TilesParameters mTilesParameters;
    private GalleryMode mGalleryMode;
    private GallerySourceButton mGallerySourceButton;
    private boolean mIsJustReopened;
    private boolean mHasGooglePhotos;
    private ForceReturn mForceReturn;
    private boolean mExternal;
    private int mMonthIndex;
    /**
     * The only final field: unlike the force-return target and month index, the sort field cannot
     * be changed after construction.
     */
    private final GalleryImage.DateFieldKind mFieldSortBy;

    public enum ForceReturn {
        NONE,
        IMAGE_LIST,
        EDITOR,
        ;

        /**
         * Builds a new array on each call, in declaration order, so a caller that changes the
         * returned array does not affect other callers.
         */
        public static ForceReturn[] all() {
            return new ForceReturn[] { NONE, IMAGE_LIST, EDITOR };
        }
    }

    public GalleryParameters(
                AlbumParameters albumParameters,
                TilesParameters tilesParameters,
                GalleryMode galleryMode,
                GallerySourceButton gallerySourceButton,
                boolean isJustReopened,
                boolean hasGooglePhotos,
                ForceReturn forceReturn,
                boolean external,
                GalleryImage.DateFieldKind fieldSortBy) {
        mAlbumParameters = albumParameters;
        mTilesParameters = tilesParameters;
        mGalleryMode = galleryMode;
        mGallerySourceButton = gallerySourceButton;
        mIsJustReopened = isJustReopened;
        mHasGooglePhotos = hasGooglePhotos;
        mForceReturn = forceReturn;
        mExternal = external;
        // The constructor takes no month argument, so -1 stays until setMonthIndex is called.
        mMonthIndex = -1;
        mFieldSortBy = fieldSortBy;
    }

    public AlbumParameters getAlbumParameters() {
        return mAlbumParameters;
    }

    public GalleryImage.DateFieldKind getFieldSortBy() {
        return mFieldSortBy;
    }

    public ForceReturn getForceReturn() {
        return mForceReturn;
    }

    public GalleryMode getGalleryMode() {
        return mGalleryMode;
    }

    public GallerySourceButton getGallerySourceButton() {
        return mGallerySourceButton;
    }

    public int getMonthIndex() {
        return mMonthIndex;
    }

    public TilesParameters getTilesParameters() {
        return mTilesParameters;
    }

    public boolean hasGooglePhotos() {
        return mHasGooglePhotos;
    }

    public boolean isExternal() {
        return mExternal;
    }

    public boolean isJustReopened() {
        return mIsJustReopened;
    }


    public void setForceReturn(ForceReturn forceReturn) {
        mForceReturn = forceReturn;
    }

    public void setMonthIndex(int monthIndex) {
        mMonthIndex = monthIndex;
    }



}
