/*
 * Turns the product catalog response into serializable models for the book configurator. There is
 * one BookFormat per format, holding its size and CoverFormat items; each CoverFormat holds
 * Density items, and each of those carries Media and MetaData wrappers. Text fields are trimmed as
 * they are read, and a missing cover or density list becomes an empty list. After construction,
 * only the selection flags and the density warning text can be changed through setters. Static
 * lookup methods map catalog type strings and numeric levels to drawable and string resource ids,
 * returning 0 when nothing matches.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.protocol.groupa.LupaMedia;
import il.co.eltevik.protocol.groupa.LupaMetaData;
import il.co.eltevik.protocol.groupa.ProductCatalogResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

public class BookFormat implements Serializable {

    /**
     * Java serialization checks this id when reading a stored BookFormat. A stream written under a
     * different id fails to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 6L;

    private final String mId;
    private final String mTitle;
    /**
     * Starts from the catalog's default-format flag. setSelected changes only this flag and leaves
     * the covers' own flags as they are.
     */
    private boolean mSelected;
    private final int mWidth;
    private final int mHeight;
    /**
     * This list is never null after construction, but it may be empty.
     */
    private final ArrayList<CoverFormat> mCovers;


    /**
     * Width and height are assigned before the covers are built, because each CoverFormat is
     * handed the format's size. The id is stored as received, while the title is trimmed.
     */
    public BookFormat(ProductCatalogResponse.BookFormat2 bookFormat) {
        mId = bookFormat.getId();
        mTitle = trimOrNull(bookFormat.getTitle());
        mSelected = bookFormat.isFormatDefault();
        mWidth = bookFormat.getSizeHorizontal();
        mHeight = bookFormat.getSizeVertical();

        // A null cover list from the catalog is replaced by an empty list, which keeps mCovers
        // non-null.
        ArrayList<ProductCatalogResponse.Product> products = Optional.ofNullable(bookFormat.getCovers()).orElse(new ArrayList<>());
        mCovers = products.stream()
                .map(product -> new CoverFormat(product, BookFormat.this.mWidth, BookFormat.this.mHeight))
                .collect(Collectors.toCollection(ArrayList::new));

        // Only a default format preselects a cover, and only its first one. For example, a default
        // format with covers A and B starts with A selected and B not. A non-default format, or
        // one with no covers, leaves every cover unselected.
        if (mSelected && mCovers.size() >= 1) {
            mCovers.get(0).setSelected(true);
        }
    }

    /**
     * Gives the same result as trimOrNull. The nested CoverFormat and Density constructors use
     * this name.
     */
    @Nullable
    public static String trimText(@Nullable String input) {
        return trimOrNull(input);
    }

    /**
     * Whitespace-only text becomes "" rather than null. Callers testing with TextUtils.isEmpty
     * therefore treat both cases the same.
     */
    @Nullable
    public static String trimOrNull(@Nullable String input) {
        return input == null ? null : input.trim();
    }

    /**
     * Maps a numeric level to a cover icon string. Only the five listed levels match; any other
     * level returns 0, which is not a valid resource id.
     */
    @StringRes
    public static int getCoverIconResource(int level) {
        switch (level) {
            case 6:
                return R.string.book_cover_icon_classic_value;
            case 26:
                return R.string.book_cover_icon_panoramic_value;
            case 27:
                return R.string.book_cover_icon_square_value;
            case 35:
                return R.string.book_cover_icon_square_large_value;
            case 38:
                return R.string.book_cover_icon_mini_lupa_value;
        }

        return 0;
    }

    /**
     * Picks one of four drawables for each known format name. selected chooses the _selected
     * variant and smallBook the _small one; for example, ("panoramic", true, true, x) gives
     * format_panoramic_selected_small. Matching uses TextUtils.equals, so a null desc matches none
     * of the names.
     */
    @DrawableRes
    public static int getFormatResource(String desc, boolean selected, boolean smallBook, boolean warnOnError) {
        if (TextUtils.equals(desc, "square_big")) {
            if (selected)
                return smallBook ? DrawableIds.format_square_big_selected_small : DrawableIds.format_square_big_selected;
            else
                return smallBook ? DrawableIds.format_square_big_small : DrawableIds.format_square_big;
        }
        else if (TextUtils.equals(desc, "square")) {
            if (selected)
                return smallBook ? DrawableIds.format_square_selected_small : DrawableIds.format_square_selected;
            else
                return smallBook ? DrawableIds.format_square_small : DrawableIds.format_square;
        }
        else if (TextUtils.equals(desc, "panoramic")) {
            if (selected)
                return smallBook ? DrawableIds.format_panoramic_selected_small : DrawableIds.format_panoramic_selected;
            else
                return smallBook ? DrawableIds.format_panoramic_small : DrawableIds.format_panoramic;
        }
        else if (TextUtils.equals(desc, "classic")) {
            if (selected)
                return smallBook ? DrawableIds.format_classic_selected_small : DrawableIds.format_classic_selected;
            else
                return smallBook ? DrawableIds.format_classic_small : DrawableIds.format_classic;
        }
        else {
            // Unknown names, null included, are logged and drawn as square only when warnOnError
            // is true. Otherwise the method falls through to return 0, without logging.
            if (warnOnError) {
                Loggy.info("BookFormat", "Unknown format: " + desc);
                if (selected)
                    return smallBook ? DrawableIds.format_square_selected_small : DrawableIds.format_square_selected;
                else
                    return smallBook ? DrawableIds.format_square_small : DrawableIds.format_square;
            }
        }

        return 0;
    }

    /**
     * Returns the internal list, so changes made through it, such as selecting a cover, are seen
     * by this format.
     */
    public ArrayList<CoverFormat> getCovers() {
        return mCovers;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * One cover choice within a format. It carries the format's width and height, along with its
     * own density options, media and metadata.
     */
    public static class CoverFormat implements Serializable {

        public final static long serialVersionUID = 4L;

        private final String mId;
        private final String mTitle;
        private String mButtonTitle;
        private final String mDescription;
        private final String mPriceDescription;
        private final int mImageMax;

        private boolean mSelected;
        /**
         * Set from the catalog's temporarily-disabled flag. It has no setter, so it stays as read.
         */
        private boolean mIsDisabled;
        private final int mWidth;
        private final int mHeight;

        private final ArrayList<Density> mDensities;
        private ArrayList<Media> mMedia = new ArrayList<>();
        private ArrayList<MetaData> mMetaData = new ArrayList<>();


        /**
         * A null density list becomes an empty one. Media and metadata get one wrapper per catalog
         * entry, in catalog order. A cover always starts unselected here, and BookFormat's
         * constructor may then select the first one.
         */
        public CoverFormat(ProductCatalogResponse.Product product, int w, int h) {
            mId = product.getId();
            mTitle = trimText(product.getTitle());
            mButtonTitle = trimText(product.getTitleButton());
            mDescription = trimText(product.getDescription());
            mPriceDescription = trimText(product.getPriceDescription());
            mImageMax = product.getImageMax();

            mSelected = false;
            mIsDisabled = product.isTemporaryDisabled();

            mWidth = w;
            mHeight = h;

            ArrayList<ProductCatalogResponse.Density> ds = Optional.ofNullable(product.getDensities()).orElse(new ArrayList<>());
            mDensities = ds.stream()
                    .map(Density::new)
                    .collect(Collectors.toCollection(ArrayList::new));


            for (LupaMedia md : product.getMedia()) {
                mMedia.add(new Media(md));
            }

            for(LupaMetaData lupaMetaData : product.getMetaData()){
                mMetaData.add(new MetaData(lupaMetaData));
            }
        }

        /**
         * Maps an exact catalog cover type string to its cover drawable. A null type is read as ""
         * and takes the default branch, which logs it. With ignoreFallBack true that branch
         * returns cover_square_normal; otherwise the switch exits and 0 is returned.
         * mini_lupa_normal has no case here, so it is treated as unknown.
         */
        @DrawableRes
        public static int getCoverResource(String coverType, boolean ignoreFallBack) {
            String type = Optional.ofNullable(coverType).orElse("");
            switch (type) {
                case "square_normal":
                    return DrawableIds.cover_square_normal;
                case "square_large_normal":
                    return DrawableIds.cover_square_large_normal;
                case "panoramic_normal":
                    return DrawableIds.cover_panoramic_normal;
                case "square_large_layflat":
                    return DrawableIds.cover_square_large_layflat;
                case "classic_layflat":
                    return DrawableIds.cover_classic_layflat;
                case "classic_normal":
                    return DrawableIds.cover_classic_normal;
                case "square_layflat":
                    return DrawableIds.cover_square_layflat;
                case "panoramic_layflat":
                    return DrawableIds.cover_panoramic_layflat;
                default:
                    // Unknown Cover Format
                    Loggy.info("BookFormat", "Unknown cover format: " + coverType);
                    if (ignoreFallBack) {
                        return DrawableIds.cover_square_normal;
                    }
            }
            return 0;
        }

        /**
         * Maps a cover type to the string for its shape, without telling normal and layflat apart.
         * For example, square_layflat and square_normal both give book_cover_icon_square_value.
         * Unlike getCoverResource, it knows mini_lupa_normal, never falls back and never logs;
         * unmatched types return 0. The argument is switched on directly, so it must not be null.
         */
        @StringRes
        public static int getCoverTypeResource(String coverType) {
            switch (coverType) {
                case "square_normal":
                    return R.string.book_cover_icon_square_value;
                case "square_large_normal":
                    return R.string.book_cover_icon_square_large_value;
                case "panoramic_normal":
                    return R.string.book_cover_icon_panoramic_value;
                case "square_large_layflat":
                    return R.string.book_cover_icon_square_large_value;
                case "classic_layflat":
                    return R.string.book_cover_icon_classic_value;
                case "classic_normal":
                    return R.string.book_cover_icon_classic_value;
                case "square_layflat":
                    return R.string.book_cover_icon_square_value;
                case "panoramic_layflat":
                    return R.string.book_cover_icon_panoramic_value;
                case "mini_lupa_normal":
                    return R.string.book_cover_icon_mini_lupa_value;
            }
            return 0;
        }


        public String getButtonTitle() {
            return mButtonTitle;
        }

        public ArrayList<Density> getDensities() {
            return mDensities;
        }

        public String getDescription() {
            return mDescription;
        }

        public int getHeight() {
            return mHeight;
        }

        public String getId() {
            return mId;
        }

        public int getImageMax() {
            return mImageMax;
        }

        public ArrayList<Media> getMedia() {
            return mMedia;
        }

        public ArrayList<MetaData> getMetaData() {
            return mMetaData;
        }

        public String getPriceDescription() {
            return mPriceDescription;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getWidth() {
            return mWidth;
        }

        public boolean isDisabled() {
            return mIsDisabled;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

    }

    /**
     * One density option of a cover. BookDensityViewHolder.bindDensity reads its title, brief,
     * description, footer, warning text and selected flag.
     */
    public static class Density implements Serializable {

        public static final long serialVersionUID = 6L;

        private final String mId;
        private final String mLayout;
        private final String mTitle;
        private final String mButtonTitle;
        private final String mBrief;
        private final String mDescription;
        private final String mFooter;
        private final int mImageMin;
        private final int mImageMax;

        private boolean mSelected;
        private boolean mDisabled;
        /**
         * Kept non-final so that clearWarnDlgText can drop it. Unlike the other texts, it is
         * stored without trimming.
         */
        private String mWarnDlgText;

        private ArrayList<Media> mMedia = new ArrayList<>();
        private ArrayList<MetaData> mMetaData = new ArrayList<>();

        /**
         * Copies every field by value except mMedia and mMetaData. Those are the same list objects
         * as in the source, so adding media to one density also changes the other. Selection and
         * warning text are independent after the copy.
         */
        public Density(Density de) {
            this.mId = de.mId;
            this.mLayout = de.mLayout;
            this.mTitle = de.mTitle;
            this.mButtonTitle = de.getButtonTitle();
            this.mBrief = de.mBrief;
            this.mDescription = de.mDescription;
            this.mFooter = de.mFooter;
            this.mImageMin = de.mImageMin;
            this.mImageMax = de.mImageMax;

            this.mSelected = de.mSelected;
            this.mDisabled = de.mDisabled;
            this.mWarnDlgText = de.mWarnDlgText;

            this.mMedia = de.mMedia;
            this.mMetaData = de.mMetaData;
        }

        /**
         * Text fields are trimmed, ids and image counts are copied, and the density starts
         * unselected and not disabled.
         */
        public Density(ProductCatalogResponse.Density de) {
            mId = de.getId();
            mLayout = trimText(de.getLayout());
            mTitle = trimText(de.getTitle());
            mButtonTitle = trimText(de.getTitleButton());
            mBrief = trimText(de.getBrief());
            mDescription = trimText(de.getDescription());
            mFooter = trimText(de.getFooter());
            mImageMin = de.getImageMin();
            mImageMax = de.getImageMax();

            mSelected = false;
            mDisabled = false;
            mWarnDlgText = de.getWarnDlgText();

            for (LupaMedia md : de.getMedia()) {
                mMedia.add(new Media(md));
            }

            for(LupaMetaData lupaMetaData : de.getMetaData()){
                mMetaData.add(new MetaData(lupaMetaData));
            }

        }

        /**
         * Picks the density illustration first by cover type, then by density name (multiple,
         * single or magazine); for magazine, singleQuard chooses the _single_quad variant. layout
         * appears only in log messages. A null name is read as "" and counts as unknown. Under a
         * known cover, an unknown density is logged and falls back to that cover's multiple
         * drawable when ignoreFallBack is true. Otherwise it breaks out and 0 is returned.
         */
        @DrawableRes
        public static int getDensityResource(String coverType, String densityName, String layout, boolean ignoreFallBack, boolean singleQuard) {
            String cType = Optional.ofNullable(coverType).orElse("");
            switch (cType) {
                case "square_normal":
                    String dn1 = Optional.ofNullable(densityName).orElse("");
                    switch (dn1) {
                        case "multiple":
                            return DrawableIds.density_square_normal_multiple;
                        case "single":
                            return DrawableIds.density_square_normal_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_square_normal_magazine_single_quad : DrawableIds.density_square_normal_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_square_normal_multiple;
                            }
                    }
                    break;
                // square_large_normal has its own multiple and single drawables, but its magazine
                // case returns the square_normal magazine drawables.
                case "square_large_normal":
                    String dn2 = Optional.ofNullable(densityName).orElse("");
                    switch (dn2) {
                        case "multiple":
                            return DrawableIds.density_square_large_normal_multiple;
                        case "single":
                            return DrawableIds.density_square_large_normal_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_square_normal_magazine_single_quad : DrawableIds.density_square_normal_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_square_large_normal_multiple;
                            }
                    }
                    break;
                case "panoramic_normal":
                    String dn3 = Optional.ofNullable(densityName).orElse("");
                    switch (dn3) {
                        case "multiple":
                            return DrawableIds.density_panoramic_normal_multiple;
                        case "single":
                            return DrawableIds.density_panoramic_normal_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_panoramic_normal_magazine_single_quad : DrawableIds.density_panoramic_normal_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_panoramic_normal_multiple;
                            }
                    }
                    break;
                // In the same way, square_large_layflat's magazine case returns the square_layflat
                // magazine drawables.
                case "square_large_layflat":
                    String dn4 = Optional.ofNullable(densityName).orElse("");
                    switch (dn4) {
                        case "multiple":
                            return DrawableIds.density_square_large_layflat_multiple;
                        case "single":
                            return DrawableIds.density_square_large_layflat_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_square_layflat_magazine_single_quad : DrawableIds.density_square_layflat_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_square_large_layflat_multiple;
                            }
                    }
                    break;
                case "classic_layflat":
                    String dn5 = Optional.ofNullable(densityName).orElse("");
                    switch (dn5) {
                        case "multiple":
                            return DrawableIds.density_classic_layflat_multiple;
                        case "single":
                            return DrawableIds.density_classic_layflat_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_classic_layflat_magazine_single_quad : DrawableIds.density_classic_layflat_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_classic_layflat_multiple;
                            }
                    }
                    break;
                case "classic_normal":
                    String dn6 = Optional.ofNullable(densityName).orElse("");
                    switch (dn6) {
                        case "multiple":
                            return DrawableIds.density_classic_normal_multiple;
                        case "single":
                            return DrawableIds.density_classic_normal_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_classic_normal_magazine_single_quad : DrawableIds.density_classic_normal_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_classic_normal_multiple;
                            }
                    }
                    break;
                case "square_layflat":
                    String dn7 = Optional.ofNullable(densityName).orElse("");
                    switch (dn7) {
                        case "multiple":
                            return DrawableIds.density_square_layflat_multiple;
                        case "single":
                            return DrawableIds.density_square_layflat_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_square_layflat_magazine_single_quad : DrawableIds.density_square_layflat_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_square_layflat_multiple;
                            }
                    }
                    break;
                case "panoramic_layflat":
                    String dn8 = Optional.ofNullable(densityName).orElse("");
                    switch (dn8) {
                        case "multiple":
                            return DrawableIds.density_panoramic_layflat_multiple;
                        case "single":
                            return DrawableIds.density_panoramic_layflat_single;
                        case "magazine":
                            return singleQuard ? DrawableIds.density_panoramic_layflat_magazine_single_quad : DrawableIds.density_panoramic_layflat_magazine;
                        default:
                            // Unknown density
                            Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                            if (ignoreFallBack) {
                                return DrawableIds.density_panoramic_layflat_multiple;
                            }
                    }
                    break;
                // An unknown cover type is logged. With ignoreFallBack true, the density is then
                // looked up as if the cover were square_normal; for example, ("foo", "single", l,
                // true, false) gives density_square_normal_single. With ignoreFallBack false the
                // result is 0.
                default:
                    // Unknown Cover Format
                    Loggy.info("BookFormat", "Unknown cover format: " + coverType);
                    if (ignoreFallBack) {
                        String dn9 = Optional.ofNullable(densityName).orElse("");
                        switch (dn9) {
                            case "multiple":
                                return DrawableIds.density_square_normal_multiple;
                            case "single":
                                return DrawableIds.density_square_normal_single;
                            case "magazine":
                                return singleQuard ? DrawableIds.density_square_normal_magazine_single_quad : DrawableIds.density_square_normal_magazine;
                            default:
                                // Unknown density
                                Loggy.info("BookFormat", "Unknown density: " + densityName + " layout: " + layout + " for cover format: " + coverType);
                                if (ignoreFallBack) {
                                    return DrawableIds.density_square_normal_multiple;
                                }
                        }
                    }
                    break;
            }
            return 0;
        }

        /**
         * After this call getWarnDlgText returns null. A later bindDensity therefore sets the
         * warning text view to empty, since setText with null shows nothing.
         */
        public void clearWarnDlgText() {
            mWarnDlgText = null;
        }

        /**
         * Builds the copy through the copy constructor instead of Object.clone, so no Cloneable
         * check applies. The copy shares the media and metadata lists with this density.
         */
        @Override
        public Density clone() {
            return new Density(this);
        }

        public String getBrief() {
            return mBrief;
        }

        public String getButtonTitle() {
            return mButtonTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getFooter() {
            return mFooter;
        }

        public String getId() {
            return mId;
        }

        public int getImageMax() {
            return mImageMax;
        }

        public int getImageMin() {
            return mImageMin;
        }

        public String getLayout() {
            return mLayout;
        }

        public ArrayList<Media> getMedia() {
            return mMedia;
        }

        public ArrayList<MetaData> getMetaData() {
            return mMetaData;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getWarnDlgText() {
            return mWarnDlgText;
        }

        public boolean isSelected() {
            return mSelected;
        }

        /**
         * bindDensity shows a row as ON only when this flag is set and the row is bound as
         * selected without a warning.
         */
        public void setSelected(boolean selected) {
            mSelected = selected;
        }

    }


}
