package album.cover;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.lupagroupa.AlbumProcessParams;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.editor.FlipImageCropPosition;
import il.co.eltevik.lupagroupa.editor.FlipImageInfo;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.FlipPageItem;
import il.co.eltevik.lupagroupa.editor.FlipPageItemEmptyContainer;
import il.co.eltevik.lupagroupa.editor.FlipPageItemImage;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.editor.PageImageEditorFragment;
import il.co.eltevik.lupagroupa.editor.PageItemPercentRect;
import il.co.eltevik.lupagroupa.editor.PageItemRect;
import il.co.eltevik.lupagroupa.editor.PageItemSize;
import il.co.eltevik.lupagroupa.editor.PageItemSource;
import il.co.eltevik.widget.ScrollLinearLayoutManager;
import app.util.BundleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick one cover design and fill or edit its image slots. Results from the picker
 * and the editor arrive through setPendingImage and setEditedImage, and are applied in
 * onViewCreated once the view exists.
 */
public class CoverDesignsFragment extends BaseFragment implements CoverListAdapter.Host {

	private static final String LOG_TAG = "BookCoverDesigns";

	private static final String ARG_PARAMS = "ARG_PARAMS";

	/**  The set of covers to choose - ArrayList<FlipPage> */
	private static final String ARG_COVER_LIST = "ARG_COVER_LIST";

	private static final String ARG_MINIMUM_RESOLUTION_RATIO = "ARG_MINIMUM_RESOLUTION_RATIO";

	/**  The selected cover layout index - int */
	private static final String ARG_SELECTED_COVER_LAYOUT_INDEX = "ARG_SELECTED_COVER_LAYOUT_INDEX";

	/**  The debug DPI passed to the image editor - int */
	private static final String ARG_DEBUG_DPI = "ARG_DEBUG_DPI";

	/**  The minimum debug DPI passed to the image editor - int */
	private static final String ARG_DEBUG_DPI_MIN = "ARG_DEBUG_DPI_MIN";

	private static final String SAVE_SELECTED_COVER_LAYOUT_INDEX = "SAVE_SELECTED_COVER_LAYOUT_INDEX";
	private static final String SAVE_COVERS_LIST = "SAVE_COVERS_LIST";

	/**
	 * The ID of the slot selected by the user.
	 */
	private static final String SAVE_REPLACED_IMAGE_ID = "SAVE_REPLACED_IMAGE_ID";

	public AlbumProcessParams processParams;
	public ArrayList<FlipPage> coverPages;
	public int selectedIndex;

	/**
	 * The cover image slot ID that the user is replacing with a image selected from picker. Used to insert
	 * the image returned from image picker
	 */
	public String replacedImageId;

	/**
	 * Non-null if user added an image from picker.
	 */
	public FlipImageInfo pendingImageInfo;

	/**
	 * Non-null if user edited an image. Used to delay the UI update until UI is ready (OnViewCreated)
	 */
	public FlipImageInfo editedImageInfo;

	@Override
	public boolean hasNextButton() {
		return true;
	}

	@Override
	public String getNextButtonText() {
		return getString(StringIds2.next_button);
	}

	@Override
	public void onViewReady() {
		setToolbarTitle(getString(StringIds2.cover_designs_title));
	}

	@Override
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		// The options menu is refreshed on every selection change.
		refreshOptionsMenu();
	}

	@Override
	public ArrayList<FlipPage> getPages() {
		return coverPages;
	}

	@Override
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void showUnavailableMessage() {
		showSimpleDialog(getResources().getText(StringIds2.cover_incomplete_title),
				getResources().getText(StringIds2.cover_incomplete_message));
	}

	public final void setupRecycler() {
		// The fallback of 1.0 keeps an empty list from being read at index 0.
		float pageRatio = 1.0f;
		if (!coverPages.isEmpty()) {
			pageRatio = (float) coverPages.get(0).getFrontRect().toSize().getAspectRatio();
		}
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Height of a cell for the shorter screen side. A 1080x1920 screen with a page ratio of
		// 1.5 gives 720, and the cell margin is subtracted from that.
		int cellHeight = (int) (Math.min(dm.heightPixels, dm.widthPixels) / pageRatio);
		cellHeight -= getResources().getDimensionPixelOffset(DimenIds.cover_cell_margin);

		RecyclerView rv = (RecyclerView) getView().findViewById(LupaGroupResourceIds.cover_designs_list);

		ScrollLinearLayoutManager lm = new ScrollLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		rv.setLayoutManager(lm);
		CoverListAdapter adapter = new CoverListAdapter(this, getMainActivity().getPageEditor(), processParams.getEventToken(), pageRatio, cellHeight);
		rv.setAdapter(adapter);
		rv.scrollToPosition(selectedIndex);
	}

	/**
	 * Scrolls the cover list to this item, with an offset of 0 from the top of recycler view.
	 */
	public final void scrollToItem(int itemIndex) {
		View root = getView();
		if (root != null) {
			RecyclerView rv = (RecyclerView) root.findViewById(LupaGroupResourceIds.cover_designs_list);
			CoverListAdapter adapter = (CoverListAdapter) rv.getAdapter();
			if (adapter != null) {
				adapter.notifyItemChanged(itemIndex);
			}

			final int position = itemIndex;
			// The view is looked up again after the 100 ms delay, because the fragment may have
			// lost its view by then.
			rv.postDelayed(new Runnable() {
				@Override
				public void run() {
					View root = getView();
					if (root != null) {
						RecyclerView rv = (RecyclerView) root.findViewById(LupaGroupResourceIds.cover_designs_list);
						LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
						lm.scrollToPositionWithOffset(position, 0);
					}
				}
			}, 100);
		}
	}

	@Override
	public void onNextClick() {
		getScreenManager().onCoverDesignSelected(this, selectedIndex);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		processParams = (AlbumProcessParams)getArguments().getSerializable(ARG_PARAMS);

		// Saved state takes precedence over the arguments. replacedImageId is restored only from
		// saved state, and processParams always comes from the arguments.
		if (savedState != null) {
			// Restoring from previous instance state
			selectedIndex = savedState.getInt(SAVE_SELECTED_COVER_LAYOUT_INDEX);
			coverPages = (ArrayList<FlipPage>) BundleUtil.getSerializable(savedState, SAVE_COVERS_LIST);
			replacedImageId = savedState.getString(SAVE_REPLACED_IMAGE_ID);
		} else {
			Bundle args = getArguments();
			coverPages = (ArrayList<FlipPage>) args.getSerializable(ARG_COVER_LIST);
			selectedIndex = args.getInt(ARG_SELECTED_COVER_LAYOUT_INDEX);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflateContentView(inflater, StyleIds.fragment_cover_designs, parent, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().getAnalytics().trackScreen("Album Cover Designs");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVE_SELECTED_COVER_LAYOUT_INDEX, selectedIndex);
		outState.putString(SAVE_REPLACED_IMAGE_ID, replacedImageId);
		outState.putSerializable(SAVE_COVERS_LIST, coverPages);
		BundleUtil.putSerializable(outState, SAVE_COVERS_LIST, coverPages);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The recycler is set up first so that insertPendingImage and applyEditedImage can reach
		// its adapter when they scroll.
		if (coverPages != null) {
			setupRecycler();
		}

		if (pendingImageInfo != null) {
			insertPendingImage();
			// Both are cleared so that a later view creation does not insert the same image again.
			pendingImageInfo = null;
			replacedImageId = null;
		}

		if (editedImageInfo != null) {
			applyEditedImage();
		}
	}

	@Override
	public void onSlotSelected(String imageId) {
		// Kept until the picker returns, so insertPendingImage knows which slot to fill.
		replacedImageId = imageId;
		FlipPage page = null;
		for (FlipPage p : coverPages) {
			// The first cover page containing the slot is taken
			List<String> slotIds = FlipTreeUtils.collectItemIdsIf(Collections.singletonList(p), true);
			if (slotIds.contains(replacedImageId)) {
				page = p;
				break;
			}
		}
		List<String> pageEmptyContainerIds = FlipTreeUtils.collectEmptyContainerIds(page);
		if (pageEmptyContainerIds.contains(replacedImageId)) {
			// Open the image picker so user can add image
			ArrayList<String> excludedImageNames = FlipTreeUtils.collectImageNames(Collections.singletonList(page));
			getScreenManager().openImagePicker(this, processParams.getEventToken(),
					excludedImageNames, true);
		} else {
			// Open the slot editor so user can scroll/zoom/resize
			openEditor(page, replacedImageId);
		}
	}

	/**
	 * Set the new pending image for this cover page. A slot has to be selected before calling this method.
	 */
	public void setPendingImage(FlipImageInfo info) {
		// Applied in onViewCreated, which also clears it.
		pendingImageInfo = info;
	}

	/**
	 * Use this image info to FIND (then replace) the slot with same ID.
	 */
	public void setEditedImage(FlipImageInfo info) {
		this.editedImageInfo = info;
	}

	/**
	 * Inserts the new image (set by {@link #setPendingImage(FlipImageInfo)} into the slot specified by
	 * {@link #replacedImageId}.
	 */
	public final void insertPendingImage() {
		// There are three checks, in order: the slot exists, its parent region is not locked, and
		// it is still an empty container. Any failure only logs and leaves coverPages unchanged.
		String imageId = replacedImageId;
		FlipTreeUtils.FlipItemHolder slotHolder = FlipTreeUtils.findItemHolder(coverPages, imageId, FlipTreeUtils.TraceScope.ALL);
		if (slotHolder == null) {
			Loggy.info(LOG_TAG, "processAddImage: not found slot - [" + imageId + "]");
			return;
		}
		if (slotHolder.getParentHolder().isLocked()) {
			Loggy.info(LOG_TAG, "processAddImage: region is locked - " + slotHolder);
			return;
		}
		if (!(slotHolder.getPageItem() instanceof FlipPageItemEmptyContainer)) {
			Loggy.info(LOG_TAG, "processAddImage: slot is not an empty container - " + slotHolder);
			return;
		}
		FlipPage page = coverPages.get(slotHolder.getPageIndex());
		FlipTreeUtils.replaceImageItem(page, imageId, pendingImageInfo, null, false);

		// A page is selected only once it has no empty containers left. This is the same rule the
		// adapter uses for selectability.
		if (!FlipTreeUtils.hasEmptyContainer(coverPages.get(slotHolder.getPageIndex())) && selectedIndex != slotHolder.getPageIndex()) {
			selectedIndex = slotHolder.getPageIndex();
		}
		scrollToItem(slotHolder.getPageIndex());
		refreshOptionsMenu();
	}

	/**
	 * Inserts the edited image back into coverPages. The ID of the FlipImageInfo must be the slot ID of
	 * the image before it was edited.
	 */
	public final void applyEditedImage() {
		// The slot is found by the image ID, so the editor must return the ID unchanged.
		String imageId = editedImageInfo.getId();
		FlipTreeUtils.FlipItemHolder slotHolder = FlipTreeUtils.findItemHolder(coverPages, imageId, FlipTreeUtils.TraceScope.ALL);
		int pageNo = -1;
		if (slotHolder == null) {
			Loggy.info(LOG_TAG, "processEditedImage: not found slot - [" + imageId + "]");
		} else if (slotHolder.getParentHolder().isLocked()) {
			Loggy.info(LOG_TAG, "processEditedImage: region is locked - " + slotHolder);
		} else {
			// Fields are copied onto the existing item, so it keeps its place in the page tree.
			if (slotHolder.getPageItem() instanceof FlipPageItemImage) {
				FlipPageItemImage imageItem = (FlipPageItemImage) slotHolder.getPageItem();
				imageItem.setUniqueId(editedImageInfo.getUniqueId());
				imageItem.setSource(editedImageInfo.getSource());
				imageItem.setCropPercentRect(new FlipImageCropPosition(editedImageInfo.getCropPosition()));
				imageItem.setOrientation(editedImageInfo.getOrientation());
				imageItem.setAlign(editedImageInfo.getAlignment());
				imageItem.setOriginalSize(editedImageInfo.getOriginalWidth(), editedImageInfo.getOriginalHeight());
				pageNo = slotHolder.getPageIndex();

				// Logs whether the edited image is still valid
				if (getApp().getSettings().debugMode.resolveEnabled()) {
					// Debug mode only logs the validity result; the edit is kept either way.
					List<FlipPageItem> invalidItems = FlipTreeUtils.collectItemsMatching(Collections.singletonList(slotHolder.getParentHolder()), false,
							FlipPageItem.CheckValidOption.CheckValidOptionBuilder.create()
									.with(FlipPageItem.CheckValidOption.DBG_KEY, "after-edit")
									.with(FlipPageItem.CheckValidOption.TAG, "BookCoverDesigns")
									.with(FlipPageItem.CheckValidOption.TEST, true)
									.build());
					Loggy.error(LOG_TAG, "processEditedImage: checkValid: " + (invalidItems.isEmpty()));
				}
			} else {
				Loggy.info(LOG_TAG, "processEditedImage: slot is not an image - " + slotHolder);
			}
		}
		// Cleared on every path, so an edit is applied at most once.
		editedImageInfo = null;
		// Scrolls only when an image item was actually updated.
		if (pageNo >= 0) {
			scrollToItem(pageNo);
		}
	}

	/**
	 * Sets the required arguments for this page.
	 *
	 * @param params                 extra parameters for this process.
	 * @param coversList             the already-created cover pages for grid cell display.
	 * @param minimumResolutionRatio the factor applied to the requested DPI of an edited slot
	 * @param selectedIndex          the default selected index
	 * @param dpi                    the debug DPI passed to the image editor
	 * @param minDpi                the minimum debug DPI passed to the image editor
	 */
	public void putArgs(AlbumProcessParams params, ArrayList<FlipPage> coversList, double minimumResolutionRatio,
						int selectedIndex, int dpi, int minDpi) {
		Bundle argsBundle = new Bundle();
		argsBundle.putSerializable(ARG_PARAMS, params);
		argsBundle.putSerializable(ARG_COVER_LIST, coversList);
		// Read back in openEditor to compute the minimum DPI.
		argsBundle.putDouble(ARG_MINIMUM_RESOLUTION_RATIO, minimumResolutionRatio);
		argsBundle.putInt(ARG_SELECTED_COVER_LAYOUT_INDEX, selectedIndex);
		argsBundle.putInt(ARG_DEBUG_DPI, dpi);
		argsBundle.putInt(ARG_DEBUG_DPI_MIN, minDpi);
		setArguments(argsBundle);
	}

	/**
	 * Opens the image editor to edit {@code slotId} in the {@code coverPage}.
	 */
	public void openEditor(FlipPage coverPage, final String slotId) {
		// We need to know the hierarchical path to the image
		final ArrayList<FlipPageItem> editPathList = new ArrayList<>();

		// Try to find this path in the hierarchy of items
		ArrayList<FlipPageItem> outputPathList = new ArrayList<>();
		if (!FlipTreeUtils.traceItemsFrom(coverPage, new PageItemSource.PageItemMatcher() {
			@Override
			public boolean test(FlipPageItem slotItem, Collection<FlipPageItem> itemStack, int matchResult) {
				// Only a FlipPageItemImage whose ID equals slotId matches. Any other item type
				// with that ID makes the method log and return.
				if (slotItem instanceof FlipPageItemImage && TextUtils.equals(slotItem.getId(), slotId)) {
					editPathList.addAll(itemStack);
					editPathList.add(slotItem);
					return true;
				}
				return false;
			}
		}, outputPathList, 0)) {
			Loggy.error(LOG_TAG, "showEditor: not found slot with ID [" + slotId + "]");
			return;
		}

		// Now we know the list of parent items from root->leaf, with the last being the image slot
		FlipPageItemImage slotItem = (FlipPageItemImage) editPathList.get(editPathList.size() - 1);

		// The item before the image slot in the path
		FlipPageItem parentOfItem = editPathList.get(editPathList.size() - 2);

		ExifOrientation orientation = slotItem.getOrientation();
		// JPEG_NORMAL replaces NOTUSED only in the info passed to the editor. The slot item keeps
		// its own value.
		if (orientation == ExifOrientation.NOTUSED) {
			orientation = ExifOrientation.JPEG_NORMAL; //for editing
		}

		ArrayList<FlipImageCropPosition> regionOfInterest = slotItem.getRoi();
		// The regions of interest are cloned, so the editor gets its own list instead of the
		// slot's.
		FlipImageInfo imageInfo = new FlipImageInfo(slotId, null, slotItem.getSource(), slotItem.getUniqueId(),
				new FlipImageCropPosition(slotItem.getCropPercentRect()), orientation,
				slotItem.getAlign(),
				(regionOfInterest != null) ? (ArrayList<FlipImageCropPosition>) regionOfInterest.clone() : null,
				slotItem.getOriginalWidth(), slotItem.getOriginalHeight()
		);

		double minimumResolutionRatio = getArguments().getDouble(ARG_MINIMUM_RESOLUTION_RATIO);

		// Percent rects of the page rects, each shrunk along the edit path
		ArrayList<PageItemPercentRect> relativeParentRectsPercents = new ArrayList<>();
		// This holds the slot's width and height, so each percent rect is relative to the slot.
		PageItemSize pageSize = new PageItemSize(slotItem.getWidth(), slotItem.getHeight());
		PageItemRect[] allRects = coverPage.getBleedGuides();
		if (allRects != null) {
			for (PageItemRect rect : allRects) {
				// Null rects are skipped, so the list can be shorter than getLayoutRects().
				if (rect != null) {
					PageItemRect absoluteRect = FlipTreeUtils.shrinkRectForItems(rect, editPathList);
					PageItemPercentRect percentRect = PageItemPercentRect.fromRect(absoluteRect, pageSize);
					relativeParentRectsPercents.add(percentRect);
				}
			}
		}

		// Debug mode only logs the check; the editor opens regardless.
		if (getApp().getSettings().debugMode.resolveEnabled()) {
			List<?> invalidItems = FlipTreeUtils.collectItemsMatching(Collections.singletonList(slotItem), false, FlipPageItem.CheckValidOption.CheckValidOptionBuilder.create()
					.with(FlipPageItem.CheckValidOption.DBG_KEY, "before-edit")
					.with(FlipPageItem.CheckValidOption.TAG, "BookCoverDesigns")
					.with(FlipPageItem.CheckValidOption.TEST, true)
					.build());
			Loggy.error(LOG_TAG, "showEditor: checkValid: " + (invalidItems));
		}
		ArrayList<String> excludedImageNames = FlipTreeUtils.collectImageNames(Collections.singletonList(coverPage));
		getScreenManager().openImageEditor(this, processParams.getEventToken(), imageInfo,
				calcMinimumDpi(slotItem, parentOfItem, minimumResolutionRatio),
				false, true, relativeParentRectsPercents, excludedImageNames,
				new PageImageEditorFragment.DebugZoomArg(getArguments().getInt(ARG_DEBUG_DPI), getArguments().getInt(ARG_DEBUG_DPI_MIN),
						parentOfItem, slotItem));
	}

	/**
	 * Calculates the minimum pixel width of this image slot from its width fraction, the width of
	 * its parent and the minimum resolution ratio.
	 */
	private static int calcMinimumDpi(FlipPageItemImage slotItem, FlipPageItem parentOfItem, double minimumResolutionRatio) {
		// The cast truncates toward zero. A width fraction of 0.5, a parent width of 300 and a
		// ratio of 0.8 give 120.
		return (int) (slotItem.getPercentRect().getWidth() * parentOfItem.getWidth() * minimumResolutionRatio);
	}
}
