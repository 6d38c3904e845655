/*
 * Describes a page layout as a list of containers whose rectangles are fractions of the page.
 * fromLayout converts each protocol container with the same size, fonts, format and context, then
 * picks a default text container, while the constructor counts the containers that carry text
 * attributes. createPlaceholder builds a layout with one full-page image container. Lookups by
 * container id either scan the list or build a fresh map. The fields are written by Gson and by
 * Java serialization.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.gson.annotations.SerializedName;

/**
 * Immutable page layout whose containers hold rectangles as fractions of the page. The SerializedName
 * keys are the serialized field names, so renaming a key breaks reading stored data.
 */
public class LayoutPageItem implements Serializable
{
	/**
	 * Java serialization rejects stored objects whose class declares a different value, so this
	 * must change whenever the serialized fields change.
	 */
	private final static long serialVersionUID = 11L;

	@SerializedName("layout_id")
	private final int mLayoutId;

	@SerializedName("layflat")
	private final boolean mLayflat;

	@SerializedName("containers")
	private final ArrayList<PageItemPercentRectContainer> mPercentContainers;

	@SerializedName("default_text_container")
	private final PageItemPercentRectContainer mDefaultTextContainer;

	@SerializedName("text_container_count")
	private final int mTextContainerCount;

	@SerializedName("base_layout_id")
	private final int mBaseLayoutId;

	@SerializedName("family")
	private final String mFamily;

	public LayoutPageItem(int layoutId, boolean layflat, ArrayList<PageItemPercentRectContainer> percentContainers, PageItemPercentRectContainer defaultTextContainer, int baseLayoutId, String family)
	{
		mLayoutId = layoutId;
		mLayflat = layflat;
		mPercentContainers = percentContainers;
		mDefaultTextContainer = defaultTextContainer;
		// Counted once here from the list passed in; a container counts when its text attributes
		// are non-null, e.g. three containers with two text ones give 2.
		mTextContainerCount = (int) percentContainers.stream().filter(x -> x.getTextAttrs() != null).count();
		mBaseLayoutId = baseLayoutId;
		mFamily = family;
	}

	public static LayoutPageItem fromLayout(BookTreeV3.Layout layout, boolean layflat, PageItemSize size, ArrayList<FlipPageFontResource> fontList, FlipBookFormat format, Context context)
	{
		ArrayList<PageItemPercentRectContainer> percentContainers = layout.getContainers().stream().map(x -> PageItemPercentRectContainer.fromContainer(x, size, fontList, format, context)).collect(Collectors.toCollection(ArrayList::new));
		// the default text container is the text container with the lowest level above 2
		PageItemPercentRectContainer defaultTextContainer = percentContainers.stream().filter(x -> x.getTextAttrs() != null && x.getTextAttrs().getMaxLineCount() > 2).min(Comparator.comparingInt(x -> x.getTextAttrs().getMaxLineCount())).orElse(null);
		// defaultTextContainer is the text container with the smallest max line count above 2,
		// e.g. counts 1, 3 and 5 select the one with 3, and it is null when no count exceeds 2.
		return new LayoutPageItem(layout.getId(), layflat, percentContainers, defaultTextContainer, layout.getBaseId(), layout.getFamily());
	}

	// a single full-page image container; layout id -2 for layflat, -1 otherwise
	public static LayoutPageItem createPlaceholder(boolean layflat)
	{
		// The base layout id is 0 and the family null, so isCFamily is false, the text count is 0
		// and there is no default text container.
		return new LayoutPageItem(layflat ? -2 : -1, layflat, new ArrayList<>(Collections.singletonList(new PageItemPercentRectContainer(0, PageItemPercentRect.UNIT_RECT, "IMAGE", null))), null, 0, null);
	}

	public int getBaseLayoutId()
	{
		return mBaseLayoutId;
	}

	public PageItemPercentRectContainer findContainerById(int containerId)
	{
		// Linear scan that returns the first container with the id, or null when none matches.
		return mPercentContainers.stream().filter(x -> x.getId() == containerId).findFirst().orElse(null);
	}

	public PageItemPercentRectContainer getDefaultTextContainer()
	{
		return mDefaultTextContainer;
	}

	public String getFamily()
	{
		return mFamily;
	}

	public int getLayoutId()
	{
		return mLayoutId;
	}

	public ArrayList<PageItemPercentRectContainer> getPercentContainers()
	{
		return mPercentContainers;
	}

	public HashMap<Integer, PageItemPercentRectContainer> getContainerMap()
	{
		// Builds a new map on every call; on duplicate ids the later container wins, while
		// findContainerById returns the earlier one.
		return mPercentContainers.stream().collect(Collectors.toMap(PageItemPercentRectContainer::getId, Function.identity(), (a, b) -> b, HashMap::new));
	}

	public int getTextContainerCount()
	{
		return mTextContainerCount;
	}

	public boolean isCFamily()
	{
		// Null-safe comparison, so a null family gives false.
		return TextUtils.equals(mFamily, "C");
	}

	public boolean isLayflat()
	{
		return mLayflat;
	}

	@NonNull @Override public String toString()
	{
		// The default text container is left out of the text when it is null.
		return "{ mLayoutId: " + mLayoutId + " mLayflat: " + mLayflat + " mPercentContainers:" + mPercentContainers + (mDefaultTextContainer != null ? " mDefaultTextContainer: " + mDefaultTextContainer : "") + " mTextContainerCount: " + mTextContainerCount + " mBaseLayoutId: " + mBaseLayoutId + " mFamily: " + TextUtil.quote(mFamily) + " }";
	}
}
