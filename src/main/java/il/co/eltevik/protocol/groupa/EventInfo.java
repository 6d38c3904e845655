package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;
import java.util.Date;

/**
 * One album as the album lists and album requests return it. Dates are kept as the server's UTC
 * strings and parsed on every call; an absent or unreadable date gives null.
 */
public class EventInfo {

    @com.google.gson.annotations.SerializedName("event_token")
    private String eventToken;

    @com.google.gson.annotations.SerializedName("event_type")
    private String eventType;

    @com.google.gson.annotations.SerializedName("is_album_owner")
    private boolean albumOwner;

    @com.google.gson.annotations.SerializedName("name")
    private String name;

    @com.google.gson.annotations.SerializedName("host_name")
    private String hostName;

    @com.google.gson.annotations.SerializedName("image_count")
    private int imageCount;

    @com.google.gson.annotations.SerializedName("image_max")
    private int imageMax;

    @com.google.gson.annotations.SerializedName("image_min")
    private int imageMin;

    @com.google.gson.annotations.SerializedName("max_resolution")
    private int maxResolution;

    @com.google.gson.annotations.SerializedName("mid_resolution")
    private int midResolution;

    @com.google.gson.annotations.SerializedName("min_resolution")
    private int minResolution;

    @com.google.gson.annotations.SerializedName("jpeg_quality")
    private int jpegQuality;

    @com.google.gson.annotations.SerializedName("jpeg_quality_ios")
    private int jpegQualityIos;

    @com.google.gson.annotations.SerializedName("members_count")
    private int membersCount;

    @com.google.gson.annotations.SerializedName("number_waiting_friends")
    private int numberWaitingFriends;

    @com.google.gson.annotations.SerializedName("event_status")
    private String eventStatus;

    @com.google.gson.annotations.SerializedName("cover_id")
    private String coverId;

    @com.google.gson.annotations.SerializedName("category")
    private String category;

    @com.google.gson.annotations.SerializedName("insert_date_utc")
    private String insertDateUtc;

    @com.google.gson.annotations.SerializedName("update_date_utc")
    private String updateDateUtc;

    @com.google.gson.annotations.SerializedName("close_date_utc")
    private String closeDateUtc;

    @com.google.gson.annotations.SerializedName("progress_status")
    private String progressStatus;

    @com.google.gson.annotations.SerializedName("skin")
    private String skin;

    @com.google.gson.annotations.SerializedName("purchased_date_utc")
    private String purchasedDateUtc;

    @com.google.gson.annotations.SerializedName("basket_date_utc")
    private String basketDateUtc;

    @com.google.gson.annotations.SerializedName("in_basket")
    private boolean inBasket;

    @com.google.gson.annotations.SerializedName("in_friend_basket")
    private boolean inFriendBasket;

    @com.google.gson.annotations.SerializedName("max_image_ratio")
    private float maxImageRatio;

    @com.google.gson.annotations.SerializedName("cover_image_width")
    private int coverImageWidth;

    @com.google.gson.annotations.SerializedName("cover_image_height")
    private int coverImageHeight;

    @com.google.gson.annotations.SerializedName("cover_real_width")
    private float coverRealWidth;

    @com.google.gson.annotations.SerializedName("cover_real_height")
    private float coverRealHeight;

    @com.google.gson.annotations.SerializedName("format")
    private String format;

    @com.google.gson.annotations.SerializedName("theme_key")
    private String themeKey;

    @com.google.gson.annotations.SerializedName("is_rtl")
    private boolean rightToLeft;

    @com.google.gson.annotations.SerializedName("max_regular_image_count")
    private int maxRegularImageCount;

    @com.google.gson.annotations.SerializedName("master_index")
    private int masterIndex;

    @com.google.gson.annotations.SerializedName("has_prolog")
    private boolean prolog;

    @com.google.gson.annotations.SerializedName("has_prolog_qr_code")
    private boolean prologQrCode;

    @com.google.gson.annotations.SerializedName("has_epilog")
    private boolean epilog;

    @com.google.gson.annotations.SerializedName("has_epilog_qr_code")
    private boolean epilogQrCode;

    @com.google.gson.annotations.SerializedName("custom_settings")
    private CustomSettings customSettings;

    @com.google.gson.annotations.SerializedName("terminal_date_utc")
    private String terminalDateUtc;

    @com.google.gson.annotations.SerializedName("image_array")
    private ArrayList<AlbumImage> imageArray;

    public String getEventToken() {
        return eventToken;
    }

    public String getEffectiveEventType() {
        return eventType;
    }

    public boolean isAlbumOwner() {
        return albumOwner;
    }

    public String getName() {
        return name;
    }

    public String getHostName() {
        return hostName;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getImageMax() {
        return imageMax;
    }

    public int getImageMin() {
        return imageMin;
    }

    public int getMaxResolution() {
        return maxResolution;
    }

    public int getMidResolution() {
        return midResolution;
    }

    public int getMinResolution() {
        return minResolution;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public int getJpegQualityIos() {
        return jpegQualityIos;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public int getNumberWaitingFriends() {
        return numberWaitingFriends;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public String getCoverId() {
        return coverId;
    }

    public String getCategory() {
        return category;
    }

    /** A copy whose creation (insert) date is createdAt, the server's UTC string. */
    public EventInfo withCreatedAt(String createdAt) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        EventInfo copy = gson.fromJson(gson.toJson(this), EventInfo.class);
        copy.insertDateUtc = createdAt;
        return copy;
    }

    public Date getInsertDate() {
        return LupaGroupaProtocol.parseIsoDate(insertDateUtc);
    }

    public Date getUpdateDate() {
        return LupaGroupaProtocol.parseIsoDate(updateDateUtc);
    }

    public Date getCloseDate() {
        return LupaGroupaProtocol.parseIsoDate(closeDateUtc);
    }

    public String getProgressStatus() {
        return progressStatus;
    }

    public String getSkin() {
        return skin;
    }

    public Date getPurchasedDate() {
        return LupaGroupaProtocol.parseIsoDate(purchasedDateUtc);
    }

    public Date getBasketDate() {
        return LupaGroupaProtocol.parseIsoDate(basketDateUtc);
    }

    public boolean isInBasket() {
        return inBasket;
    }

    public boolean isInFriendBasket() {
        return inFriendBasket;
    }

    public float getMaxImageRatio() {
        return maxImageRatio;
    }

    public int getCoverImageWidth() {
        return coverImageWidth;
    }

    public int getCoverImageHeight() {
        return coverImageHeight;
    }

    public float getCoverRealWidth() {
        return coverRealWidth;
    }

    public float getCoverRealHeight() {
        return coverRealHeight;
    }

    public String getFormat() {
        return format;
    }

    public String getThemeKey() {
        return themeKey;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public int getMaxRegularImageCount() {
        return maxRegularImageCount;
    }

    public int getMasterIndex() {
        return masterIndex;
    }

    public boolean hasProlog() {
        return prolog;
    }

    public boolean hasPrologQrCode() {
        return prologQrCode;
    }

    public boolean hasEpilog() {
        return epilog;
    }

    public boolean hasEpilogQrCode() {
        return epilogQrCode;
    }

    public CustomSettings getCustomSettings() {
        return customSettings;
    }

    public Date getTerminalDate() {
        return LupaGroupaProtocol.parseIsoDate(terminalDateUtc);
    }

    public ArrayList<AlbumImage> getImageArray() {
        return imageArray;
    }

    // AlbumListViewHolder (through Album): the cover overlay, the "new" badge and the format label

    /** The book's cover, as the book tree's m_cover_type: "HARD_COVER" or "SOFT_COVER". */
    @com.google.gson.annotations.SerializedName("cover_type")
    private String coverType;

    /** Whether the user has not opened the album yet (a new album, or one a friend shared). */
    @com.google.gson.annotations.SerializedName("is_new")
    private boolean isNew;

    /** The name of the ready-made design ("makeup") the album's book was made in, if any. */
    @com.google.gson.annotations.SerializedName("makeup_name")
    private String makeupName;

    public String getCoverType() {
        return coverType;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getMakeupName() {
        return makeupName;
    }
}
