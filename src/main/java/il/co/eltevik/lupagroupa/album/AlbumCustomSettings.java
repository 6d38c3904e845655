/*
 * Carries an album's optional server-side customisation flags and strings as a Serializable
 * snapshot, filled once from the protocol CustomSettings and read by Album to override its
 * type-based rules. Static helpers pick the last non-empty string from a sequence of candidates;
 * isFull and isNotNone put a "full" default in front, so later non-empty values override earlier
 * ones.
 */
package il.co.eltevik.lupagroupa.album;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.CustomSettings;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

@SuppressWarnings("Convert2streamapi")
public class AlbumCustomSettings implements Serializable {
	
	/**
	 * Stored albums embed this object, so a change here also breaks deserializing those albums.
	 */
	public static final long serialVersionUID = 3;
	
	private final boolean mAddRemovePagesDisabled;
	private final String mCoverEditorOnClose;
	private final String mCoverEditorOnEdit;
	private final String mDensityId;
	private final String mDesignType;
	private final String mDirection;
	private final boolean mEpilogPrologDisabled;
	private final String mFormatId;
	private final String mIcon;
	private final String mLayoutId;
	private final boolean mSkipFriendStart;
	private final String mThemeId;
	private final boolean mSkipBookStyleStep;

	/**
	 * Several fields are renamed on the way in: density to mDensityId, coverFamily to mDesignType,
	 * layout to mLayoutId and albumTheme to mThemeId.
	 */
	public AlbumCustomSettings(CustomSettings customSettings) {
		super();
		mAddRemovePagesDisabled = customSettings.isAddRemovePagesDisable();
		mCoverEditorOnClose = customSettings.getCoverEditorOnClose();
		mCoverEditorOnEdit = customSettings.getCoverEditorOnEdit();
		mDensityId = customSettings.getDensity();
		mDesignType = customSettings.getCoverFamily();
		mDirection = customSettings.getDirection();
		mEpilogPrologDisabled = customSettings.isEpilogPrologDisable();
		mFormatId = customSettings.getFormatId();
		mIcon = customSettings.getIcon();
		mLayoutId = customSettings.getLayout();
		mSkipFriendStart = customSettings.isSkipFriendStart();
		mThemeId = customSettings.getAlbumTheme();
		mSkipBookStyleStep = customSettings.isSkipBookStyleStep();
	}

	/**
	 * Values are searched in argument order, so later arguments override earlier ones.
	 */
	public static String lastNonEmpty(String ... values) {
		return lastNonEmptyInList(Arrays.asList(values));
	}

	/**
	 * Trace for ["full", "", "none", null], size 4: i=0 checks index 3 (null, empty), i=1 checks
	 * index 2 ("none") and stops, giving index 4-1-1=2 and "none". When all are empty, orElse(3)
	 * gives 4-3-1=0, the first element.
	 */
	public static String lastNonEmptyInList(List<String> list) {
		// A null or empty list has no candidate at all, so null is returned.
		if (list == null || list.isEmpty())
			return null;

		// last non-empty element, or the first element when all are empty
		return list.get(list.size() - IntStream.range(0, list.size())
				.filter(i -> !TextUtils.isEmpty(list.get(list.size() - i - 1)))
				.findFirst().orElse(list.size() - 1) - 1
		);
	}

	// "full" is the fallback when none of the values is set
	public static boolean isFull(String ...values) {
		// isFull("none", "") searches ["full", "none", ""] and finds "none", so false; isFull("",
		// null) falls back to the leading "full", so true.
		return TextUtils.equals(lastNonEmpty(Stream.concat(Stream.of("full"),
				Arrays.stream(values)).toArray(String[]::new)), "full");
	}

	public static boolean isNotNone(String ...values) {
		// True unless the last non-empty value is exactly "none"; with all values empty the
		// leading "full" makes it true.
		return !TextUtils.equals(lastNonEmpty(Stream.concat(Stream.of("full"),
				Arrays.stream(values)).toArray(String[]::new)), "none");
	}
	
	/** 
	 * cloning constructor
	 */
	public AlbumCustomSettings(AlbumCustomSettings ACS) {
		super();
		mAddRemovePagesDisabled = ACS.mAddRemovePagesDisabled;
		mCoverEditorOnClose = ACS.mCoverEditorOnClose;
		mCoverEditorOnEdit  = ACS.mCoverEditorOnEdit;
		mDensityId = ACS.mDensityId;
		mDesignType = ACS.mDesignType;
		mDirection = ACS.mDirection;
		mEpilogPrologDisabled = ACS.mEpilogPrologDisabled;
		mFormatId = ACS.mFormatId;
		mIcon = ACS.mIcon;
		mLayoutId = ACS.mLayoutId;
		mSkipFriendStart = ACS.mSkipFriendStart;
		mThemeId = ACS.mThemeId;
		mSkipBookStyleStep = ACS.mSkipBookStyleStep;
	}

	@Override
	public AlbumCustomSettings clone() {
		return new AlbumCustomSettings(this);
	}

	public String getCoverEditorOnClose() {
		return mCoverEditorOnClose;
	}

	public String getCoverEditorOnEdit() {
		return mCoverEditorOnEdit;
	}

	public String getDensityId() {
		return mDensityId;
	}

	public String getDesignType() {
		return mDesignType;
	}

	public String getFormatId() {
		return mFormatId;
	}

	public String getIcon() {
		return mIcon;
	}

	public String getLayoutId() {
		return mLayoutId;
	}

	public String getThemeId() {
		return mThemeId;
	}

	public boolean hasDirection() {
		// Null and the empty string both count as no direction.
		return !TextUtils.isEmpty(mDirection);
	}
	
	public boolean isAddRemovePagesDisabled() {
		return mAddRemovePagesDisabled;
	}

	public boolean isEpilogPrologDisabled() {
		return mEpilogPrologDisabled;
	}

	public boolean isRtl() {
		// The comparison is case-sensitive and dereferences mDirection, so the direction must be
		// non-null here; hasDirection can check that first.
		return mDirection.equals("rtl");
	}

	public boolean isSkipBookStyleStep() {
		return mSkipBookStyleStep;
	}

	public boolean isSkipFriendStart() {
		return mSkipFriendStart;
	}
}
