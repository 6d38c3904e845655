/*
 * Describes one album design with its texts, theme categories, media and optional custom settings,
 * built either from explicit values or from a catalog design message. Both constructors flatten
 * the categories' cover themes into a single list. resolveResId maps the design id and two display
 * flags to a drawable id. The SerializedName annotations name the JSON keys Gson uses for each
 * field.
 */
package il.co.eltevik.lupagroupa.theme;

import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.album.AlbumCustomSettings;
import il.co.eltevik.lupagroupa.book_configurator.Media;
import il.co.eltevik.protocol.groupa.CatalogResponse;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

public class Design implements Serializable {
    private static final long serialVersionUID = 4;
    public static String defaultId = "default";
    /**
     * resolveResId compares the design id against these two values. An id matching neither takes
     * the fallback branch.
     */
    public static String regularId = "regular", coffeeTableId = "coffee_table";

    @SerializedName("id") private final String mId;
    @SerializedName("title") private final String mTitle;
    @SerializedName("sub_title") private final String mSubTitle;
    @SerializedName("title_button") private final String mButtonTitle;
    @SerializedName("description") private final String mDescription;
    @SerializedName("categories") private final ArrayList<AlbumThemeCategory> mCategories;
    @SerializedName("all_themes") private final ArrayList<AlbumTheme> mAllThemes; // never null
    @SerializedName("media_list") private final ArrayList<Media> mMediaList;
    @SerializedName("custom_settings") private final AlbumCustomSettings mCustomSettings;

    /**
     * The categories must be non-null because they are streamed immediately. Media and settings
     * are stored as given.
     */
    public Design(String id, String title, String subTitle, String buttonTitle, String description,
                  ArrayList<AlbumThemeCategory> categories,
                  ArrayList<Media> media,
                  AlbumCustomSettings settings) {
        mId = id;
        mTitle = title;
        mSubTitle = subTitle;
        mButtonTitle = buttonTitle;
        mDescription = description;
        mCategories = categories;
        // The themes are copied in order, category by category, so categories A(t1, t2) and B(t3)
        // give [t1, t2, t3]. A theme appearing in two categories is listed twice. Later changes to
        // a category's list are not reflected here.
        mAllThemes = mCategories.stream()
                .flatMap(category -> category.getCoverThemes().stream())
                .collect(Collectors.toCollection(ArrayList::new));
        mMediaList = media;
        mCustomSettings = settings;
    }

    public Design(CatalogResponse.Design design, ArrayList<AlbumThemeCategory> categories) {
        mId = design.getId();
        mTitle = design.getTitle();
        mSubTitle = design.getSubtitle();
        mButtonTitle = design.getTitleButton();
        mDescription = design.getDescription();
        mCategories = categories;
        mAllThemes = mCategories.stream()
                .flatMap(category -> category.getCoverThemes().stream())
                .collect(Collectors.toCollection(ArrayList::new));
        // Each media message is wrapped in a Media, so the design message must supply a non-null
        // media list.
        mMediaList = design.getMedia().stream()
                .map(Media::new)
                .collect(Collectors.toCollection(ArrayList::new));
        // Absent custom settings leave the field null instead of producing an empty settings
        // object.
        mCustomSettings = Optional.ofNullable(design.getCustomSettings())
                .map(AlbumCustomSettings::new)
                .orElse(null);
    }

    public ArrayList<AlbumTheme> getAllThemes() {
        return mAllThemes;
    }

    public String getButtonTitle() {
        return mButtonTitle;
    }

    public ArrayList<AlbumThemeCategory> getCategories() {
        return mCategories;
    }

    public AlbumCustomSettings getCustomSettings() {
        return mCustomSettings;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Both flags pick one of four drawables for each known design. For example, a regular design
     * showing the button with a premium price yields REGULAR_BUTTON_PREMIUM, while coffee_table
     * with both flags false yields COFFEE_TABLE.
     */
    public int resolveResId(boolean showButtonInsteadOfCustomizeText, boolean showPremiumPrice) {
        if (TextUtils.equals(mId, regularId)) {
            if (showButtonInsteadOfCustomizeText) {
                return showPremiumPrice ? DrawableIds.REGULAR_BUTTON_PREMIUM : DrawableIds.REGULAR_BUTTON;
            } else {
                return showPremiumPrice ? DrawableIds.REGULAR_PREMIUM : DrawableIds.REGULAR;
            }
        }

        if (TextUtils.equals(mId, coffeeTableId)) {
            if (showButtonInsteadOfCustomizeText) {
                return showPremiumPrice ? DrawableIds.COFFEE_TABLE_BUTTON_PREMIUM : DrawableIds.COFFEE_TABLE_BUTTON;
            } else {
                return showPremiumPrice ? DrawableIds.COFFEE_TABLE_PREMIUM : DrawableIds.COFFEE_TABLE;
            }
        }

        // TODO: maybe make an exception
        Loggy.error("Design", "Unknown design: " + mId);
        // For an unknown id the error is logged and a regular premium drawable is returned. Only
        // the button flag is consulted here; showPremiumPrice has no effect on this path.
        return showButtonInsteadOfCustomizeText ? DrawableIds.REGULAR_BUTTON_PREMIUM : DrawableIds.REGULAR_PREMIUM;
    }

    public String getId() {
        return mId;
    }

    public ArrayList<Media> getMediaList() {
        return mMediaList;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    @NonNull
    @Override
    public String toString() {
        // mAllThemes is not printed because its entries already appear inside the printed
        // categories. The subtitle and description appear only when non-empty.
        return "{ mId: " + TextUtil.quote(mId) +
               " mTitle: " + TextUtil.quote(mTitle) +
               (!TextUtils.isEmpty(mSubTitle) ? " mSubTitle: " + TextUtil.quote(mSubTitle) : "") +
               " mButtonTitle: " + TextUtil.quote(mButtonTitle) +
               (!TextUtils.isEmpty(mDescription) ? " mDescription: " + TextUtil.quote(mDescription) : "") +
               " mCategories: " + mCategories +
               " mMediaList: " + mMediaList +
               " mCustomSettings: " + mCustomSettings +
               " }";
    }
}
