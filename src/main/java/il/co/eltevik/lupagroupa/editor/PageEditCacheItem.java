/*
 * Holds the editable state of one album: the book tree, album info, prices, layouts, image and
 * font resources, and lookups of album images. The constructor copies the album images and indexes
 * them by image id and by unique id, with the added and deleted lists starting empty. addImage
 * keeps the added list and both indexes in step. Change detection rests on a HashStamp of three
 * MD5 hex digests over the JSON of the pages, the images stack and the deleted ids.
 * updateHashStamp stores the current stamp as the baseline, and isHashStampChanged compares that
 * baseline with a freshly computed one.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.protocol.groupa.AlbumImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import app.util.BundleUtil;
import app.util.ByteUtil;

import com.google.gson.annotations.SerializedName;

public class PageEditCacheItem implements Serializable, PageEditSource
{
	private final static long serialVersionUID = 18L;

	@SerializedName("tree_data")
	private final FlipBookTree mTreeData;

	@SerializedName("album_info")
	private final Album mAlbumInfo;

	@SerializedName("book_prices")
	private final FlipBookPrices mBookPrices;

	@SerializedName("can_change_theme")
	private final boolean mCanChangeTheme;

	@SerializedName("max_page_count")
	private final int mMaxPageCount;

	@SerializedName("snapshot_height")
	private final int mSnapshotHeight;

	@SerializedName("image_layouts")
	private final ArrayList<LayoutPageItem> mImageLayouts;

	@SerializedName("image_resources")
	private final ArrayList<FlipPageResource> mImageResources;

	@SerializedName("font_resources")
	private final ArrayList<FlipPageFontResource> mFontResources;

	@SerializedName("page_max_image_count")
	private final int mPageMaxImageCount;

	@SerializedName("page_max_image_count_layflat")
	private final int mPageMaxImageCountLayflat;

	@SerializedName("album_images")
	private final ArrayList<AlbumImage> mAlbumImages;

	@SerializedName("added_images")
	private final ArrayList<AlbumImage> mAddedImages;

	@SerializedName("delete_image_ids")
	private final ArrayList<Integer> mDeleteImageIds;

	@SerializedName("image_by_id")
	private final HashMap<String, AlbumImage> mImageById;

	@SerializedName("image_by_uniqueid")
	private final HashMap<Integer, AlbumImage> mImageByUniqueId;

	/**
	 * Not final because updateHashStamp replaces it with a new baseline.
	 */
	@SerializedName("hash_stamp")
	private HashStamp mHashStampOrg;

	public PageEditCacheItem(FlipBookTree treeData, Album album, ArrayList<AlbumImage> albumImages, FlipBookPrices bookPrices, boolean canChangeTheme, int maxPageCount, int snapshotHeight, ArrayList<LayoutPageItem> layoutResources, ArrayList<FlipPageResource> resources, ArrayList<FlipPageFontResource> fontResources, HashStamp hashStamp)
	{
		mTreeData = treeData;
		mAlbumInfo = album;
		mBookPrices = bookPrices;
		mCanChangeTheme = canChangeTheme;
		mMaxPageCount = maxPageCount;
		mSnapshotHeight = snapshotHeight;

		mImageLayouts = layoutResources;
		mImageResources = resources;
		mFontResources = fontResources;

		mPageMaxImageCount = getMaxItemPageCount(false);
		// When the cover is not layflat, the layflat limit reuses the regular limit instead of
		// calling getMaxItemPageCount a second time.
		mPageMaxImageCountLayflat = mTreeData.isLayflatCover() ? getMaxItemPageCount(true) : mPageMaxImageCount;

		// A new list, so later adds to or removes from the caller's list do not change this one.
		mAlbumImages = new ArrayList<>(albumImages);
		mAddedImages = new ArrayList<>();
		mDeleteImageIds = new ArrayList<>();
		// On duplicate keys the later image replaces the earlier one in both maps.
		mImageById = albumImages.stream().collect(Collectors.toMap(AlbumImage::getImageId, Function.identity(), (a, b) -> b, HashMap::new));
		mImageByUniqueId = albumImages.stream().collect(Collectors.toMap(AlbumImage::getUniqueId, Function.identity(), (a, b) -> b, HashMap::new));

		mHashStampOrg = hashStamp;
	}

	@Override public ArrayList<FlipPageResource> getPageResources()
	{
		return mImageResources;
	}

	@Override public FlipBookFormat getFormat()
	{
		return mTreeData.getTreeFormat();
	}

	public Album getAlbumInfo()
	{
		return mAlbumInfo;
	}

	public Album getAlbumWithPageCount()
	{
		// The image count is the item ids collected from the pages plus the stacked images, e.g.
		// 40 ids and 5 stacked give 45.
		return mAlbumInfo.withName(getTreeData().getAlbumName()).withImageCount(FlipTreeUtils.collectItemIds(getTreeData().getPages()).size() + getTreeData().getImagesStack().size());
	}

	public FlipBookPrices getBookPrices()
	{
		return mBookPrices;
	}

	public ArrayList<Integer> getDeleteImageIds()
	{
		return mDeleteImageIds;
	}

	/**
	 * Same stamp as computeHashStamp without the debug log.
	 */
	public HashStamp getHashStampNow()
	{
		return computeHashStamp(null);
	}

	public HashStamp computeHashStamp(String debugTag)
	{
		Gson gson = new GsonBuilder().create();
		// With a tag, logs the full pretty JSON of the three hashed parts before digesting them.
		if (debugTag != null)
			Loggy.debug("PageEditCacheItem", "getHashStampNow: [" + debugTag + "]\n" + "pages:\n" + BundleUtil.toJsonString(gson, mTreeData.getPages(), true) + "\nstack:\n" + BundleUtil.toJsonString(gson, mTreeData.getImagesStack(), true) + "\ndelimgs:\n" + BundleUtil.toJsonString(gson, mDeleteImageIds, true));
		// Each part is turned into pretty JSON and then into bytes with the platform default
		// charset, so the digests depend on Gson's output order.
		Function<Serializable, byte[]> serialize = x -> (BundleUtil.toJsonString(gson, x, true).getBytes());
		// The argument order pages, stack, deleted matches the HashStamp constructor.
		return new HashStamp(digestToString(serialize.apply(mTreeData.getPages())), digestToString(serialize.apply(mTreeData.getImagesStack())), digestToString(serialize.apply(mDeleteImageIds)));
	}

	public HashStamp getHashStampOrg()
	{
		return mHashStampOrg;
	}

	public int getMaxPageCount()
	{
		return mMaxPageCount;
	}

	public int getPageMaxImageCount()
	{
		return mPageMaxImageCount;
	}

	public int getPageMaxImageCountLayflat()
	{
		return mPageMaxImageCountLayflat;
	}

	public int getSnapshotHeight()
	{
		return mSnapshotHeight;
	}

	public FlipBookTree getTreeData()
	{
		return mTreeData;
	}

	@Override public ArrayList<LayoutPageItem> getLayoutItems()
	{
		return mImageLayouts;
	}

	@Override public ArrayList<FlipPageFontResource> getFontResources()
	{
		return mFontResources;
	}

	@Override public AlbumImage getAlbumImage(int uniqueId)
	{
		return mImageByUniqueId.get(uniqueId);
	}

	public boolean isHashStampChanged()
	{
		// True when any of the three digests differs from the baseline; a null baseline also
		// counts as changed, because the fresh stamp is never null.
		return !Objects.equals(getHashStampOrg(), getHashStampNow());
	}

	public boolean hasTooManyPages()
	{
		// Decided only from the cover shape and the layflat flag, e.g. a 30 by 20 cover gives true
		// whatever the page count.
		return getTreeData().getTreeFormat().getCoverWidth() > getTreeData().getTreeFormat().getCoverHeight() || getTreeData().isLayflatCover();
	}

	public void addImage(AlbumImage image)
	{
		// The image goes to the added list, not to mAlbumImages; an image with an id already
		// present replaces the earlier entry in the maps.
		mAddedImages.add(image);
		mImageById.put(image.getImageId(), image);
		mImageByUniqueId.put(image.getUniqueId(), image);
	}

	public void updateHashStamp()
	{
		updateHashStamp(null);
	}

	public void updateHashStamp(String debugTag)
	{
		// After this call isHashStampChanged returns false until the pages, stack or deleted ids
		// change.
		mHashStampOrg = computeHashStamp(debugTag);
	}

	public final String digestToString(byte[] d)
	{
		// Null input gives an empty string, as does a null MD5 result.
		if (d == null)
			return "";
		byte[] x = ByteUtil.md5(d);
		return x == null ? "" : ByteUtil.toHex(x);
	}

	public boolean canChangeTheme()
	{
		return mCanChangeTheme;
	}

	public ArrayList<AlbumImage> getAddedImages()
	{
		return mAddedImages;
	}

	public ArrayList<AlbumImage> getAlbumImages()
	{
		return mAlbumImages;
	}

	/**
	 * Holds the three digests; equals compares each pair with null-safe TextUtils.equals.
	 */
	public static class HashStamp implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public static HashStamp EMPTY = new HashStamp("", "", "");

		public final String pages;
		public final String stack;
		public final String deleted;

		public HashStamp(String pages, String stack, String deleted)
		{
			this.pages = pages;
			this.stack = stack;
			this.deleted = deleted;
		}

		@Override public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (!(obj instanceof HashStamp))
				return false;
			HashStamp other = (HashStamp) obj;
			if (!TextUtils.equals(this.pages, other.pages))
				return false;
			if (!TextUtils.equals(this.stack, other.stack))
				return false;
			if (!TextUtils.equals(this.deleted, other.deleted))
				return false;
			return true;
		}

		@NonNull @Override public String toString()
		{
			return "{ pages: " + pages + ", stack: " + stack + ", deleted: " + deleted + "}";
		}
	}
}
