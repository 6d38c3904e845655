/*
 * Holds one photo album's server data as a serializable value object. The EventInfo constructor
 * copies the protocol fields and converts the status and category strings to enums through
 * parseStatus and parseCategory. The long field-by-field constructor backs the with* methods, each
 * of which returns a copy with one value replaced. Optional per-album AlbumCustomSettings, when
 * present, override the album-type rules for page editing and prolog/epilog. Only the cover image
 * id, the image count and the duplicate flag change after construction, through setters, and
 * equals compares the first two, so mutating them changes equality.
 */
package il.co.eltevik.lupagroupa.album;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.ProgressStatus;
import il.co.eltevik.protocol.groupa.EventInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Album implements Serializable {

	/**
	 * Deserializing an album stored with a different value fails with InvalidClassException, so
	 * stored albums depend on this number.
	 */
	private static final long serialVersionUID = 19L;
	
	private final String mEventToken;
	private final String mAlbumType;
	private final boolean mIsAlbumOwner;
	/**
	 * Never set by a constructor, so it starts false in every new album and in every with* copy;
	 * equals ignores it.
	 */
	private boolean mDuplicateInProgress;
	private final String mName;
	private final String mOwnerName;
	/**
	 * Mutable through setImageCount, while withImageCount leaves this object alone and returns a
	 * copy; isStarted reads it.
	 */
	private int mImageCount;
	private final int mImageMin;
	private final int mImageMax;
	private final int mMaxImageSize;
	private final int mMidImageSize;
	private final int mMinImageSize;
	private final int mJpegQuality;
	private final int mJpegQualityIos;
	private final int mShareUserCount;
	private final int mNumberWaitingFriends;
	/**
	 * Mutable through setCoverImageId; equals compares it null-tolerantly with TextUtils.equals.
	 */
	private String mCoverImageId;
	/**
	 * Null when the server status is neither "OPEN" nor "CLOSED", in which case isOpen and
	 * isClosed both return false.
	 */
	private final Status mStatus;
	private final Category mCategory;
	/**
	 * Kept as the raw server string; getProgressStatusInfo parses it on each call instead of
	 * storing the parsed result.
	 */
	private final String mProgressStatus;
	private final String mThemeId;
	private final Date mCreationDate;
	private final Date mUpdateDate;
	private final Date mTerminalDate;
	private final Date mCloseDate;
	private final Date mPurchasedDate;
	private final Date mBasketDate;
	private final boolean mInBasket;
	private final boolean mInFriendBasket;
	private final float mMaxImageRatio;
	private final int mCoverImageWidth;
	private final int mCoverImageHeight;
	private final float mCoverPreviewWidth;
	private final float mCoverPreviewHeight;
	private final String mBookFormatId;
	/**
	 * Filled from the server theme key, unlike mBookFormatId which comes from the format; equals
	 * does not compare it.
	 */
	private final String mFixedBookFormatId;
	private final boolean mIsRtl;
	private final int mMaxRegularImageCount;
	private final int mMasterIndex;
	private final boolean mHasProlog;
	private final boolean mHasPrologQrCode;
	private final boolean mHasEpilog;
	private final boolean mHasEpilogQrCode;
	/**
	 * Null when the server sent no custom settings; every reader here checks for null before use.
	 */
	private AlbumCustomSettings mCustomSettings;
	
	public int getMidImageSize() {
		return mMidImageSize;
	}
	
	public int getMinImageSize() {
		return mMinImageSize;
	}
	
	public String getOwnerName() {
		return mOwnerName;
	}
	
	public String getProgressStatus() {
		return mProgressStatus;
	}
	
	public Date getPurchasedDate() {
		return mPurchasedDate;
	}
	
	public int getShareUserCount() {
		return mShareUserCount;
	}
	
	public Date getTerminalDate() {
		return mTerminalDate;
	}

	public String getThemeId() {
		return mThemeId;
	}
	
	public Date getUpdateDate() {
		return mUpdateDate;
	}

	public boolean hasEpilog() {
		return mHasEpilog;
	}

	public boolean hasEpilogQrCode() {
		return mHasEpilogQrCode;
	}

	public boolean hasWaitingFriends() {
		// A count of zero or below reads as no waiting friends.
		return mNumberWaitingFriends > 0;
	}

	public boolean hasProlog() {
		return mHasProlog;
	}

	public boolean hasPrologQrCode() {
		return mHasPrologQrCode;
	}
	
	public boolean isAddRemovePagesAllowed() {
		// Custom settings, when present, decide alone: a "HAGGADAH" album whose settings have the
		// add/remove flag false is still allowed, and any other type is refused when the flag is
		// true. Without settings only the album type counts. mAlbumType must be non-null here.
		boolean allowed = !mAlbumType.equals("HAGGADAH");
		return mCustomSettings != null ? 
				!mCustomSettings.isAddRemovePagesDisabled() : allowed;
	}
	
	public boolean isAlbumOwner() {
		return mIsAlbumOwner;
	}
	
	public boolean isPublic() {
		// A null category, from an unrecognised server string, makes this false.
		return mCategory == Category.PUBLIC;
	}

	public boolean isDuplicateInProgress() {
		return mDuplicateInProgress;
	}

	public boolean isEpilogPrologAllowed() {
		// Same precedence as isAddRemovePagesAllowed: the settings flag wins over the "HAGGADAH"
		// type rule whenever settings exist.
		boolean allowed = !mAlbumType.equals("HAGGADAH");
		return mCustomSettings != null ?
				!mCustomSettings.isEpilogPrologDisabled() : allowed;
	}
	
	public boolean isClosed() {
		return mStatus == Status.CLOSED;
	}
	
	public boolean isOpen() {
		return mStatus == Status.OPEN;
	}
	
	public boolean isInBasket() {
		// Either signal is enough: a basket date alone, or the flag alone, marks the album as in
		// the basket.
		return mBasketDate != null || mInBasket;
	}
	
	public boolean isInFriendBasket() {
		return mInFriendBasket;
	}
	
	public boolean isPurchased() {
		// Purchase is inferred only from the presence of a purchase date; there is no separate
		// flag.
		return mPurchasedDate != null;
	}
	
	public boolean isRtl() {
		return mIsRtl;
	}

	/**
	 * An album is started once it holds an image.
	 */
	public boolean isStarted() {
		// Because this reads the mutable count, setImageCount can flip the result on an existing
		// album.
		return mImageCount > 0;
	}
	
	/**
	 * mDuplicateInProgress is not read from the server and starts false.
	 */
	public Album(EventInfo eventInfo) {
		mEventToken = eventInfo.getEventToken();
		mAlbumType = eventInfo.getEffectiveEventType();
		mIsAlbumOwner = eventInfo.isAlbumOwner();
		mName = eventInfo.getName();
		mOwnerName = eventInfo.getHostName();
		mImageCount = eventInfo.getImageCount();
		mImageMax = eventInfo.getImageMax();
		mImageMin = eventInfo.getImageMin();
		mMaxImageSize = eventInfo.getMaxResolution();
		mMidImageSize = eventInfo.getMidResolution();
		mMinImageSize = eventInfo.getMinResolution();
		mJpegQuality = eventInfo.getJpegQuality();
		mJpegQualityIos = eventInfo.getJpegQualityIos();
		mShareUserCount = eventInfo.getMembersCount();
		mNumberWaitingFriends = eventInfo.getNumberWaitingFriends();
		// The parse methods are instance methods, callable here because they touch no fields;
		// unknown strings become null.
		mStatus = parseStatus(eventInfo.getEventStatus());
		mCoverImageId = eventInfo.getCoverId();
		mCategory = parseCategory(eventInfo.getCategory());
		mCreationDate = eventInfo.getInsertDate();
		mUpdateDate = eventInfo.getUpdateDate();
		mCloseDate = eventInfo.getCloseDate();
		mProgressStatus = eventInfo.getProgressStatus();
		// A missing skin becomes an empty string, so equals, which calls mThemeId.equals directly,
		// gets a non-null theme from albums built here.
		mThemeId = eventInfo.getSkin() != null ? eventInfo.getSkin() : "";
		mPurchasedDate = eventInfo.getPurchasedDate();
		mBasketDate = eventInfo.getBasketDate();
		mInBasket = eventInfo.isInBasket();
		mInFriendBasket = eventInfo.isInFriendBasket();
		mMaxImageRatio = eventInfo.getMaxImageRatio();
		mCoverImageWidth = eventInfo.getCoverImageWidth();
		mCoverImageHeight = eventInfo.getCoverImageHeight();
		mCoverPreviewWidth = eventInfo.getCoverRealWidth();
		mCoverPreviewHeight = eventInfo.getCoverRealHeight();
		mBookFormatId = eventInfo.getFormat();
		mFixedBookFormatId = eventInfo.getThemeKey();
		mIsRtl = eventInfo.isRightToLeft();
		mMaxRegularImageCount = eventInfo.getMaxRegularImageCount();
		mMasterIndex = eventInfo.getMasterIndex();
		mHasProlog = eventInfo.hasProlog();
		mHasPrologQrCode = eventInfo.hasPrologQrCode();
		mHasEpilog = eventInfo.hasEpilog();
		mHasEpilogQrCode = eventInfo.hasEpilogQrCode();
		// Wraps the protocol settings in the app's own copy so the album stays Serializable;
		// absent settings stay null.
		mCustomSettings = eventInfo.getCustomSettings() != null 
				? new AlbumCustomSettings(eventInfo.getCustomSettings()) : null;
		mTerminalDate = eventInfo.getTerminalDate();
		// The literal goes first so that a null cover type yields false instead of throwing.
		mHardcover = "HARD_COVER".equals(eventInfo.getCoverType());
		mIsNew = eventInfo.isNew();
		mMakeupName = eventInfo.getMakeupName();
	}
	
	/**
	 * Parameter order differs from the field order (maxRegularImageCount right after imageCount,
	 * imageMax before imageMin, basketDate before the basket flags), and several neighbours share
	 * a type, so a swapped argument compiles silently; each with* call passes the same order.
	 */
	public Album(String eventToken, String albumType, boolean isAlbumOwner, String name, String ownerName,
				 int imageCount, int maxRegularImageCount, int imageMax, int imageMin, int maxImageSize, int midImageSize,
				 int minImageSize, int jpegQuality, int jpegQualityIos, int shareUserCount, int numberWaitingFriends, Status status,
				 String coverImageId, Category category, Date creationDate, Date updateDate, Date closeDate, String progressStatus, String themeId, Date basketDate,
				 boolean inBasket, boolean inFriendBasket, Date purchasedDate, float maxImageRatio, int coverImageWidth, int coverImageHeight,
				 float coverPreviewWidth, float coverPreviewHeight, String bookFormatId, String fixedBookFormatId, boolean isRtl,
				 int masterIndex, boolean hasProlog, boolean hasPrologQrCode, boolean hasEpilog, boolean hasEpilogQrCode, AlbumCustomSettings customSettings, Date expirationDate) {
		mEventToken = eventToken;
		mAlbumType  = albumType;
		mIsAlbumOwner = isAlbumOwner;
		mName = name;
		mOwnerName  = ownerName;
		mImageCount = imageCount;
		mMaxRegularImageCount = maxRegularImageCount;
		mImageMax   = imageMax;
		mImageMin   = imageMin;
		mMaxImageSize = maxImageSize;
		mMidImageSize = midImageSize;
		mMinImageSize = minImageSize;
		mJpegQuality = jpegQuality;
		mJpegQualityIos = jpegQualityIos;
		mShareUserCount = shareUserCount;
		mNumberWaitingFriends = numberWaitingFriends;
		mStatus = status;
		mCoverImageId = coverImageId;
		mCategory = category;
		mCreationDate = creationDate;
		mUpdateDate = updateDate;
		mCloseDate = closeDate;
		mProgressStatus = progressStatus;
		mThemeId = themeId;
		mBasketDate = basketDate;
		mInBasket = inBasket;
		mInFriendBasket = inFriendBasket;
		mPurchasedDate = purchasedDate;
		mMaxImageRatio = maxImageRatio;
		mCoverImageWidth = coverImageWidth;
		mCoverImageHeight = coverImageHeight;
		mCoverPreviewWidth = coverPreviewWidth;
		mCoverPreviewHeight = coverPreviewHeight;
		mBookFormatId = bookFormatId;
		mFixedBookFormatId = fixedBookFormatId;
		mIsRtl = isRtl;
		mMasterIndex = masterIndex;
		mHasProlog = hasProlog;
		mHasPrologQrCode = hasPrologQrCode;
		mHasEpilog = hasEpilog;
		mHasEpilogQrCode = hasEpilogQrCode;
		mCustomSettings = customSettings;
		// The expirationDate parameter fills mTerminalDate, which getTerminalDate returns.
		mTerminalDate = expirationDate;
	}
	
	public ProgressStatus.StatusInfo getProgressStatusInfo(boolean productionOnly, String uploadedBookUrl) {
		// Passes the raw stored string together with the caller's two arguments on each call.
		return ProgressStatus.parse(mProgressStatus, productionOnly, uploadedBookUrl);
	}
	
	/**
	 * The copy shares this album's AlbumCustomSettings instance, whose fields are all final, and
	 * resets mDuplicateInProgress to false.
	 */
	public Album withImageCount(int imageCount) {
		return new Album(mEventToken, mAlbumType, mIsAlbumOwner, mName, mOwnerName, imageCount, mMaxRegularImageCount, mImageMax, mImageMin, mMaxImageSize,
				mMidImageSize, mMinImageSize, mJpegQuality, mJpegQualityIos, mShareUserCount, mNumberWaitingFriends, mStatus, mCoverImageId, mCategory,
				mCreationDate, mUpdateDate, mCloseDate, mProgressStatus, mThemeId, mBasketDate, mInBasket, mInFriendBasket, mPurchasedDate, mMaxImageRatio,
				mCoverImageWidth, mCoverImageHeight, mCoverPreviewWidth, mCoverPreviewHeight, mBookFormatId, mFixedBookFormatId, mIsRtl, mMasterIndex,
				mHasProlog, mHasPrologQrCode, mHasEpilog, mHasEpilogQrCode, mCustomSettings, mTerminalDate);
	}

	/**
	 * Changes this object in place, unlike the with* methods, so other holders of the same
	 * reference see the new cover.
	 */
	public void setCoverImageId(String imageId) {
		mCoverImageId = imageId;
	}

	/**
	 * Returns a copy with only the name replaced; this album is unchanged.
	 */
	public Album withName(String name) {
		return new Album(mEventToken, mAlbumType, mIsAlbumOwner, name, mOwnerName, mImageCount, mMaxRegularImageCount, mImageMax, mImageMin, mMaxImageSize,
				mMidImageSize, mMinImageSize, mJpegQuality, mJpegQualityIos, mShareUserCount, mNumberWaitingFriends, mStatus, mCoverImageId, mCategory,
				mCreationDate, mUpdateDate, mCloseDate, mProgressStatus, mThemeId, mBasketDate, mInBasket, mInFriendBasket, mPurchasedDate, mMaxImageRatio,
				mCoverImageWidth, mCoverImageHeight, mCoverPreviewWidth, mCoverPreviewHeight, mBookFormatId, mFixedBookFormatId, mIsRtl, mMasterIndex,
				mHasProlog, mHasPrologQrCode, mHasEpilog, mHasEpilogQrCode, mCustomSettings, mTerminalDate);
	}

	/**
	 * The flag lives only on this instance; with* copies do not carry it.
	 */
	public void setDuplicateInProgress(boolean inProgress) {
		mDuplicateInProgress = inProgress;
	}

	/**
	 * Replaces only the update date in a new copy; the creation date and all other values are
	 * passed through.
	 */
	public Album withUpdateDate(Date updateDate) {
		return new Album(mEventToken, mAlbumType, mIsAlbumOwner, mName, mOwnerName, mImageCount, mMaxRegularImageCount, mImageMax, mImageMin, mMaxImageSize,
				mMidImageSize, mMinImageSize, mJpegQuality, mJpegQualityIos, mShareUserCount, mNumberWaitingFriends, mStatus, mCoverImageId, mCategory,
				mCreationDate, updateDate, mCloseDate, mProgressStatus, mThemeId, mBasketDate, mInBasket, mInFriendBasket, mPurchasedDate, mMaxImageRatio,
				mCoverImageWidth, mCoverImageHeight, mCoverPreviewWidth, mCoverPreviewHeight, mBookFormatId, mFixedBookFormatId, mIsRtl, mMasterIndex,
				mHasProlog, mHasPrologQrCode, mHasEpilog, mHasEpilogQrCode, mCustomSettings, mTerminalDate);
	}

	/**
	 * Despite the name, the Date replaces the creation date, returned by getCreationDate.
	 */
	public Album withCreationTime(Date creationDate) {
		return new Album(mEventToken, mAlbumType, mIsAlbumOwner, mName, mOwnerName, mImageCount, mMaxRegularImageCount, mImageMax, mImageMin, mMaxImageSize,
				mMidImageSize, mMinImageSize, mJpegQuality, mJpegQualityIos, mShareUserCount, mNumberWaitingFriends, mStatus, mCoverImageId, mCategory,
				creationDate, mUpdateDate, mCloseDate, mProgressStatus, mThemeId, mBasketDate, mInBasket, mInFriendBasket, mPurchasedDate, mMaxImageRatio,
				mCoverImageWidth, mCoverImageHeight, mCoverPreviewWidth, mCoverPreviewHeight, mBookFormatId, mFixedBookFormatId, mIsRtl, mMasterIndex,
				mHasProlog, mHasPrologQrCode, mHasEpilog, mHasEpilogQrCode, mCustomSettings, mTerminalDate);
	}

	/**
	 * Mutates in place; withImageCount is the copying alternative.
	 */
	public void setImageCount(int imageCount) {
		mImageCount = imageCount;
	}
	
	public final Category parseCategory(String category) {
		// Matching is exact and case-sensitive: "PUBLIC" maps to PUBLIC, but "public" or null
		// gives null.
		Category result = null;
		if ("PRIVATE".equals(category))
			result = Category.PRIVATE;
		else if ("PUBLIC".equals(category))
			result = Category.PUBLIC;
		return result;
	}
	
	public boolean isSkipFriendStart() {
		return mCustomSettings != null && mCustomSettings.isSkipFriendStart();
	}
	
	public final Status parseStatus(String status) {
		// Exact, case-sensitive matching: "CLOSED" maps to CLOSED, while "closed", null or any
		// other value gives null.
		Status result = null;
		if ("OPEN".equals(status))
			result = Status.OPEN;
		else if ("CLOSED".equals(status))
			result = Status.CLOSED;
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Album)) {
			return false;
		}
		Album other = (Album) o;
		// mEventToken, mAlbumType, mName, mOwnerName and mThemeId are compared with equals on this
		// side, so they must be non-null on this album; the other String fields use the
		// null-tolerant TextUtils.equals.
		if (!mEventToken.equals(other.mEventToken))
			return false;
		if (!mAlbumType.equals(other.mAlbumType))
			return false;
		if (mIsAlbumOwner != other.mIsAlbumOwner)
			return false;
		if (!mName.equals(other.mName))
			return false;
		if (!mOwnerName.equals(other.mOwnerName))
			return false;
		if (mImageCount != other.mImageCount)
			return false;
		if (mImageMax != other.mImageMax)
			return false;
		if (mImageMin != other.mImageMin)
			return false;
		if (mMaxImageSize != other.mMaxImageSize)
			return false;
		if (mMidImageSize != other.mMidImageSize)
			return false;
		if (mMinImageSize != other.mMinImageSize)
			return false;
		if (mJpegQuality != other.mJpegQuality)
			return false;
		if (mJpegQualityIos != other.mJpegQualityIos)
			return false;
		if (mShareUserCount != other.mShareUserCount)
			return false;
		if (mNumberWaitingFriends != other.mNumberWaitingFriends)
			return false;
		// Enums compare by identity; two albums whose status both failed to parse (null) count as
		// equal here.
		if (mStatus != other.mStatus)
			return false;
		if (!TextUtils.equals(mCoverImageId, other.mCoverImageId))
			return false;
		if (mCategory != other.mCategory)
			return false;
		if (!Objects.equals(mCreationDate, other.mCreationDate))
			return false;
		if (!Objects.equals(mUpdateDate, other.mUpdateDate))
			return false;
		if (!Objects.equals(mCloseDate, other.mCloseDate))
			return false;
		if (!TextUtils.equals(mProgressStatus, other.mProgressStatus))
			return false;
		if (!mThemeId.equals(other.mThemeId))
			return false;
		if (!Objects.equals(mPurchasedDate, other.mPurchasedDate))
			return false;
		if (!Objects.equals(mBasketDate, other.mBasketDate))
			return false;
		if (mInBasket != other.mInBasket)
			return false;
		if (mInFriendBasket != other.mInFriendBasket)
			return false;
		// The four float fields use plain !=, so exact values must match.
		if (mMaxImageRatio != other.mMaxImageRatio)
			return false;
		if (mCoverImageWidth != other.mCoverImageWidth)
			return false;
		if (mCoverImageHeight != other.mCoverImageHeight)
			return false;
		if (mCoverPreviewWidth != other.mCoverPreviewWidth)
			return false;
		if (mCoverPreviewHeight != other.mCoverPreviewHeight)
			return false;
		if (!TextUtils.equals(mBookFormatId, other.mBookFormatId))
			return false;
		if (mIsRtl != other.mIsRtl)
			return false;
		if (mMaxRegularImageCount != other.mMaxRegularImageCount)
			return false;
		if (mMasterIndex != other.mMasterIndex)
			return false;
		if (mHasProlog != other.mHasProlog)
			return false;
		if (mHasPrologQrCode != other.mHasPrologQrCode)
			return false;
		if (mHasEpilog != other.mHasEpilog)
			return false;
		if (mHasEpilogQrCode != other.mHasEpilogQrCode)
			return false;
		// Delegates to AlbumCustomSettings.equals, which that class does not override, so two
		// settings objects only match when they are the same instance or both null.
		if (!Objects.equals(mCustomSettings, other.mCustomSettings))
			return false;
		if (!Objects.equals(mTerminalDate, other.mTerminalDate))
			return false;
		// mDuplicateInProgress, mFixedBookFormatId, mHardcover, mIsNew and mMakeupName take no
		// part in the comparison.
		return true;
	}
	
	public enum Category {
		PUBLIC, PRIVATE;
		/**
		 * Builds a new array on each call, so a caller may change the returned array without
		 * affecting other callers.
		 */
		public static Category[] allValues() {
			return new Category[] {PUBLIC, PRIVATE};
		}
	}

	public enum Status {
		OPEN, CLOSED;
		/**
		 * Returns a fresh array each time, in OPEN, CLOSED order.
		 */
		public static Status[] allValues() {
			return new Status[] {OPEN, CLOSED};
		}
	}

	public String getEventToken() {
		return mEventToken;
	}

	public String getAlbumType() {
		return mAlbumType;
	}

	public String getName() {
		return mName;
	}
	
	public Date getCreationDate() {
		return mCreationDate;
	}

	public AlbumCustomSettings getCustomSettings() {
		return mCustomSettings;
	}

	public int getImageCount() {
		return mImageCount;
	}

	public String getCoverImageId() {
		return mCoverImageId;
	}
	
	public Date getCloseDate() {
		return mCloseDate;
	}
	
	public Date getBasketDate() {
		return mBasketDate;
	}
	
	public float getMaxImageRatio() {
		return mMaxImageRatio;
	}

	public int getCoverImageWidth() {
		return mCoverImageWidth;
	}

	public int getCoverImageHeight() {
		return mCoverImageHeight;
	}
	
	public float getCoverPreviewWidth() {
		return mCoverPreviewWidth;
	}
	
	public float getCoverPreviewHeight() {
		return mCoverPreviewHeight;
	}
	
	public String getBookFormatId() {
		return mBookFormatId;
	}
	
	public String getFixedBookFormatId() {
		return mFixedBookFormatId;
	}
	
	public int getJpegQuality() {
		return mJpegQuality;
	}

	public int getImageMax() {
		return mImageMax;
	}

	public int getImageMin() {
		return mImageMin;
	}

	public int getMaxImageSize() {
		return mMaxImageSize;
	}
	
	public int getMaxRegularImageCount() {
		return mMaxRegularImageCount;
	}

	// AlbumListViewHolder: the cover overlay, the "new" badge and the format label. Server data of
	// the EventInfo constructor; the field-by-field constructor and the with* copies leave them unset.
	private boolean mHardcover;
	private boolean mIsNew;
	private String mMakeupName;

	public boolean isHardcover() {
		return mHardcover;
	}

	public boolean isNew() {
		return mIsNew;
	}

	public String getMakeupName() {
		return mMakeupName;
	}
}
