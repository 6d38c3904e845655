/*
 * Carries what the app needs to resume an action after the user logs in: a RedirectType plus
 * whichever album, event, image or calendar values that action uses, with the rest left null or
 * zero. Instances are built through the factory methods, and each one picks a constructor
 * overload. The marker-taking overloads forward to the plain ones. Every path ends in the full
 * constructor, which assigns each field once, so an instance never changes. Being Serializable, it
 * can be written and read with Java serialization and then read back through its getters.
 */
package il.co.eltevik.lupagroupa.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

import il.co.eltevik.lupagroupa.album.Album;

import java.io.Serializable;

/**
 * Models the data required to redirect a user after login.
 */
public class LoginRedirect implements Serializable {
    /**
     * Java serialization checks this value on read, so a stream written under a different value is
     * rejected with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;


    /**
     * Among the factory methods, only createFriendInvite sets this. Because it is a serialized
     * field, serializing an instance that holds an album also requires Album to be serializable.
     */
    private final Album mAlbum;

    /**
     * Holds the event token for most redirect types, but for POSTCARD_CAMPAIGN the factory stores
     * the groupa id here instead.
     */
    private final String mEventToken;

    private final String mAlbumType;
    private final String mAlbumName;

    /**
     * The calendar fields are filled only by the calendar constructor, which means
     * CALENDAR_CHECKOUT. Every other path leaves these strings null and the page count 0.
     */
    private final String mCalendarLongToken;
    private final String mCalendarShortToken;
    private final String mCalendarFormat;
    private final String mCalendarName;
    private final int mCalendarPageCount;
    private final String mCalendarSkinName;

    private final String mImageId;

    private final RedirectType mRedirectType;

    // The marker parameter only selects this overload; its value is ignored.
    public LoginRedirect(final RedirectType redirectType,
                         final String albumType,
                         final String albumName,
                         final String eventToken,
                         final Album album,
                         final String imageId,
                         final String calendarLongToken,
                         final String calendarShortToken,
                         final String calendarFormat,
                         final String calendarName,
                         final int calendarPageCount,
                         final String calendarSkinName,
                         final DefaultConstructorMarker marker) {
        this(redirectType, albumType, albumName, eventToken, album, imageId, calendarLongToken,
                calendarShortToken, calendarFormat, calendarName, calendarPageCount, calendarSkinName);
    }

    public LoginRedirect(final String calendarLongToken,
                         final String calendarShortToken,
                         final String calendarFormat,
                         final String calendarName,
                         final int calendarPageCount,
                         final String calendarSkinName,
                         final DefaultConstructorMarker marker) {
        this(calendarLongToken, calendarShortToken, calendarFormat, calendarName, calendarPageCount, calendarSkinName);
    }

    public LoginRedirect(final RedirectType redirectType,
                         final String eventToken,
                         final String imageId,
                         final DefaultConstructorMarker marker) {
        this(redirectType, eventToken, imageId);
    }

    public LoginRedirect(final RedirectType redirectType,
                         final String eventToken,
                         final String imageId) {
        // Sets every album and calendar field to null and the page count to 0, so only the type,
        // event token and image id carry data.
        this(redirectType, null, null, eventToken, null, imageId, null, null, null, null, 0, null);
    }

    public LoginRedirect(final String calendarLongToken,
                         final String calendarShortToken,
                         final String calendarFormat,
                         final String calendarName,
                         final int calendarPageCount,
                         final String calendarSkinName) {
        // The redirect type is fixed to CALENDAR_CHECKOUT here, and no album, event or image data
        // is set; createFromParts reaches this through the marker overload.
        this(RedirectType.CALENDAR_CHECKOUT, null, null, null, null, null, calendarLongToken, calendarShortToken,
                calendarFormat, calendarName, calendarPageCount, calendarSkinName);
    }

    public LoginRedirect(final RedirectType redirectType,
                         final String albumType,
                         final String albumName,
                         final String eventToken,
                         final Album album,
                         final String imageId,
                         final String calendarLongToken,
                         final String calendarShortToken,
                         final String calendarFormat,
                         final String calendarName,
                         final int calendarPageCount,
                         final String calendarSkinName) {

        super();

        // Each field is assigned exactly once and has no setter, so whatever a factory passes in
        // stays for the object's lifetime.
        mRedirectType = redirectType;
        mAlbumType = albumType;
        mAlbumName = albumName;
        mEventToken = eventToken;
        mAlbum = album;
        mImageId = imageId;
        mCalendarLongToken = calendarLongToken;
        mCalendarShortToken = calendarShortToken;
        mCalendarFormat = calendarFormat;
        mCalendarName = calendarName;
        mCalendarPageCount = calendarPageCount;
        mCalendarSkinName = calendarSkinName;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public String getAlbumType() {
        return mAlbumType;
    }

    public String getCalendarFormat() {
        return mCalendarFormat;
    }

    public String getCalendarLongToken() {
        return mCalendarLongToken;
    }

    public String getCalendarName() {
        return mCalendarName;
    }

    public int getCalendarPageCount() {
        return mCalendarPageCount;
    }

    public String getCalendarShortToken() {
        return mCalendarShortToken;
    }

    public String getCalendarSkinName() {
        return mCalendarSkinName;
    }

    public String getEventToken() {
        return mEventToken;
    }

    public String getImageId() {
        return mImageId;
    }

    public RedirectType getRedirectType() {
        return mRedirectType;
    }

    @NonNull
    @Override public String toString() {

        // Only the redirect type is always printed, and the album object is never printed. Each
        // later field is appended only when set, so createFriendRequest("abc") gives {
        // mRedirectType: FRIEND_REQUEST, mEventToken: "abc" }.
        final StringBuilder output = new StringBuilder("{ mRedirectType: " + mRedirectType);

        // Unlike the string checks below, this tests only for null, so an empty album type still
        // prints as ", mAlbumType: ".
        if (mAlbumType != null) {
            output.append(", mAlbumType: ").append(mAlbumType);
        }

        if (!TextUtils.isEmpty(mAlbumName)) {
            output.append(", mAlbumName: ").append(mAlbumName);
        }

        if (!TextUtils.isEmpty(mEventToken)) {
            output.append(", mEventToken: \"").append(mEventToken).append("\"");
        }

        if (!TextUtils.isEmpty(mImageId)) {
            output.append(", mImageId: \"").append(mImageId).append("\"");
        }

        if (!TextUtils.isEmpty(mCalendarLongToken)) {
            output.append(", mCalendarLongToken: \"").append(mCalendarLongToken).append("\"");
        }

        if (!TextUtils.isEmpty(mCalendarShortToken)) {
            output.append(", mCalendarShortToken: \"").append(mCalendarShortToken).append("\"");
        }

        if (!TextUtils.isEmpty(mCalendarFormat)) {
            output.append(", mCalendarFormat: \"").append(mCalendarFormat).append("\"");
        }

        if (!TextUtils.isEmpty(mCalendarName)) {
            output.append(", mCalendarName: \"").append(mCalendarName).append("\"");
        }

        // Zero is the page count that non-calendar constructors set, so it is treated as unset and
        // skipped.
        if (mCalendarPageCount != 0) {
            output.append(", mCalendarPageCount: ").append(mCalendarPageCount);
        }

        if (!TextUtils.isEmpty(mCalendarSkinName)) {
            output.append(", mCalendarSkinName: \"").append(mCalendarSkinName).append("\"");
        }

        output.append(" }");

        return output.toString();
    }

    public static class LoginRedirectFactory {

        /**
         * Goes through the three-value marker overload, so the image id is null and all album and
         * calendar fields are empty.
         */
        public LoginRedirect createAlbumCheckout(@NonNull final String eventToken) {
            return new LoginRedirect(RedirectType.ALBUM_CHECKOUT, eventToken, null, null);
        }


        /**
         * Passes a null album name, which toString then leaves out.
         */
        public LoginRedirect createAlbumCreateSimple(@NonNull final String albumType) {
            return createAlbumCreate(albumType, null);
        }

        /**
         * The trailing null marker picks the marker overload, which reaches the full constructor;
         * only the album type and name are set.
         */
        public LoginRedirect createAlbumCreate(@NonNull final String albumType, final String albumName) {
            return new LoginRedirect(RedirectType.ALBUM_CREATE, albumType, albumName, null, null, null, null, null, null, null, 0, null, null);
        }

        public LoginRedirect createBookEditor(@NonNull final String eventToken) {
            return new LoginRedirect(RedirectType.BOOK_EDITOR, eventToken, null, null);
        }

        public LoginRedirect createFromParts(@NonNull final String calendarLongToken,
                                             @NonNull final String calendarShortToken,
                                             @NonNull final String calendarFormat,
                                             @NonNull final String calendarName,
                                             final int calendarPageCount,
                                             @NonNull final String calendarSkinName) {
            // The trailing null picks the marker overload, which forwards to the calendar
            // constructor, so the result is always CALENDAR_CHECKOUT.
            return new LoginRedirect(calendarLongToken, calendarShortToken, calendarFormat, calendarName, calendarPageCount, calendarSkinName, null);
        }

        /**
         * Carries nothing but the type: every string is null and the page count is 0.
         */
        public LoginRedirect createCalendarCreate() {
            return new LoginRedirect(RedirectType.CALENDAR_CREATE, null, null, null);
        }

        /**
         * Copies the type, name and event token out of the album and also keeps the album itself.
         * The flat getters return the values read at this call.
         */
        public LoginRedirect createFriendInvite(@NonNull final Album album) {
            return new LoginRedirect(
                RedirectType.FRIEND_INVITE,
                album.getAlbumType(),
                album.getName(),
                album.getEventToken(), album, null, null, null, null, null, 0, null, null);
        }

        public LoginRedirect createFriendRequest(@NonNull final String eventToken) {
            return new LoginRedirect(RedirectType.FRIEND_REQUEST, eventToken, null, null);
        }

        public LoginRedirect createPersonalInformation() {
            return new LoginRedirect(RedirectType.PERSONAL_INFORMATION, null, null, null);
        }

        /**
         * The groupa id goes into the event-token slot, so callers read it back with
         * getEventToken, and the image id comes from getImageId.
         */
        public LoginRedirect createPostcardCampaign(@NonNull final String groupaId, @NonNull final String imageId) {
            return new LoginRedirect(RedirectType.POSTCARD_CAMPAIGN, groupaId, imageId, null);
        }

        public LoginRedirect createThemes(@NonNull final String eventToken) {
            return new LoginRedirect(RedirectType.THEMES, eventToken, null, null);
        }


    }

    public enum RedirectType {
        ALBUM_CHECKOUT, ALBUM_CREATE, BOOK_EDITOR, CALENDAR_CHECKOUT, CALENDAR_CREATE, FRIEND_INVITE,
        FRIEND_REQUEST, PERSONAL_INFORMATION, POSTCARD_CAMPAIGN, THEMES;

        /**
         * Returns a new array on each call, in declaration order, so callers may modify it freely.
         * It names each constant explicitly, so a newly added constant appears here only if it is
         * also listed.
         */
        public static RedirectType[] all() {
            return new RedirectType[] { ALBUM_CHECKOUT, ALBUM_CREATE, BOOK_EDITOR, CALENDAR_CHECKOUT, CALENDAR_CREATE, FRIEND_INVITE,
                FRIEND_REQUEST, PERSONAL_INFORMATION, POSTCARD_CAMPAIGN, THEMES };
        }
    }
}
