/*
 * Abstract base fragment for grid image pickers that keeps the user's selection as a list of image
 * ids and, in MULTI_MONTHS mode, a parallel list of month slots where entry i belongs to selected
 * id i. Taps, long-press drag gestures and select-all all go through toggleSelection, gated by the
 * per-image constraints and the per-mode limit in isLimitReached. Subclasses supply the
 * RecyclerView, image source, adapter and content loading, and report loaded batches back through
 * onImagesLoaded. onNextClicked either queues uploads for an album and navigates onward, or opens
 * the crop screen with the selection.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumAddImage;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.lupagroupa.tiles.TilesParameters;
import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.widget.ScrollGridLayoutManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


import recycler.BaseImageViewHolder;


import app.settings.AppSettings;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

public abstract class BaseGalleryImages extends BaseFragment implements SectionedGalleryAdapter.GalleryListener
{
	private final static String TAG = "BaseGalleryImages";

	private static final String SAVE_SELECTED_LIST = TAG + ".SAVE_SELECTED_LIST";
	private static final String SAVE_MONTH_INDEX = TAG + ".SAVE_MONTH_INDEX";
	private final static String SAVE_ALBUM_TYPE = TAG + ".SAVE_ALBUM_TYPE";
	/**
	 * Base value for the millis-per-inch speed computed in smoothScrollEdge; larger values scroll
	 * slower.
	 */
	private final static int SCROLL_SPEED = 375;

	/**
	 * Cleared by the first isLimitReached call in ALBUM_IMAGES mode made while not resumed, so the
	 * first-selection dialog is offered at most once per fragment instance.
	 */
	public boolean termsPending = true;
	public GalleryMode mode;
	public Disposable albumRequest;
	public String albumType;
	public Disposable loadSubscription;
	/**
	 * When true, each newly loaded batch is auto-selected in onImagesLoaded; set by markResumed
	 * and onSelectAll, cleared once the limit is hit or the banner is dismissed.
	 */
	public boolean resumed;

	public GalleryParameters parameters;
	public ArrayList<GalleryImage> images;
	/**
	 * Selected image ids in selection order; this order decides the order of crop infos and upload
	 * entries.
	 */
	public ArrayList<String> selected;
	/**
	 * Only filled in MULTI_MONTHS mode, kept index-aligned with selected so removals at a position
	 * drop both entries.
	 */
	public ArrayList<Integer> monthIndexes;
	public SectionedGalleryAdapter adapter;
	public GalleryUtils.Constraints constraints;
	public View.OnTouchListener touchListener;
	/**
	 * Pixel height of the top and bottom bands of the list where a drag starts auto-scrolling.
	 */
	public int edgeSize;
	/**
	 * Image index where the current long-press drag began, or -1 when no drag is active.
	 */
	public int dragStartIndex;
	/**
	 * Image index the drag reached on the previous move event, or -1 before the first move.
	 */
	public int lastDragIndex;

	public abstract RecyclerView getRecyclerView();

	public abstract ImageSource getImageSource();

	@Override
	public ArrayList<GalleryImage> getImages()
	{
		return images;
	}

	@Override
	public ArrayList<String> getSelectedKeys()
	{
		return selected;
	}

	@Override
	public boolean canSelectAll()
	{
		return false;
	}

	@Override
	public ArrayList<Integer> getMonths()
	{
		return monthIndexes;
	}

	public GalleryUtils.Constraints getConstraints()
	{
		return constraints;
	}

	/**
	 * Deselecting is always allowed; selecting needs the thumbnail to be loaded and passes
	 * canSelectImage with messages enabled, so a blocked tap may show a limit dialog.
	 */
	@Override
	public void onImageClick(ImageViewHolder itemHolder)
	{
		boolean isSelected = itemHolder.isSelected();
		boolean willSelect = !isSelected;
		GalleryImage galleryImage = itemHolder.getImage();
		if (!isSelected)
		{
			if (!itemHolder.isLoaded())
			{
				Loggy.warn(TAG, "onImageItemClick - not loaded");
				return;
			}
			if (!canSelectImage(galleryImage, true))
			{
				return;
			}
		}
		int monthIndex = toggleSelection(galleryImage, willSelect);
		bindItemState(itemHolder, monthIndex, willSelect);
		updateActionState();
	}

	/**
	 * Constraints are checked first, so a disallowed image never triggers the limit dialog.
	 */
	public final boolean canSelectImage(GalleryImage galleryImage, boolean showLimitReachedMsg)
	{
		if (!constraints.check(galleryImage).isAllowed())
		{
			return false;
		}
		return !isLimitReached(showLimitReachedMsg);
	}

	/**
	 * In the single-selection modes toggleSelection has already cleared the list, so every visible
	 * holder is reset before this one is marked. In MULTI_MONTHS the tag is the month name for the
	 * slot, counted from the upload queue's start month.
	 */
	public final void bindItemState(ImageViewHolder itemHolder, int monthIndex, boolean selected)
	{
		String tag = null;
		if ((mode == GalleryMode.SINGLE_DAY) || (mode == GalleryMode.SINGLE_MONTH))
		{
			resetItemViews();
		}
		else if ((mode == GalleryMode.MULTI_MONTHS) && selected)
		{
			DateUtility dateUtility = new DateUtility();
			tag = dateUtility.getMonthNameAt(getContext(), getMainActivity().getUploadQueue().getStartMonthIndex(), monthIndex);
		}
		itemHolder.setSelected(selected, tag);
	}

	/**
	 * Only holders the adapter currently tracks as bound are touched; cleared weak references and
	 * non-image holders such as the footer are skipped.
	 */
	private void resetItemViews()
	{
		RecyclerView recyclerView = getRecyclerView();
		if (recyclerView != null)
		{
			RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			if (recyclerAdapter != null)
			{
				SparseArray<WeakReference<BaseImageViewHolder>> holders = ((SectionedGalleryAdapter)recyclerAdapter).getBoundViewHolders();
				for (int i = 0; i < holders.size(); i++)
				{
					WeakReference<BaseImageViewHolder> reference = holders.valueAt(i);
					if (reference != null)
					{
						BaseImageViewHolder holder = reference.get();
						if ((holder != null) && (holder instanceof ImageViewHolder))
						{
							((ImageViewHolder)holder).setSelected(false, null);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the lowest slot below maxItems not already in monthIndexes, e.g. monthIndexes [0, 2]
	 * with maxItems 4 gives used [T, F, T, F] and returns 1; every stored index must be below
	 * maxItems. When every slot is taken it returns 0.
	 */
	public int findFreeMonthSlot(int maxItems)
	{
		boolean[] used = new boolean[maxItems];  // default to false
		for (Integer monthIndex: monthIndexes)
		{
			used[monthIndex] = true;
		}
		for (int i = 0, length = used.length; i < length; i++)
		{
			if (!used[i])
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Stops at the first image that would exceed the limit and silently skips images the
	 * constraints reject; already selected images are left as they are.
	 */
	public final void selectAll(ArrayList<GalleryImage> images)
	{
		for (GalleryImage image: images)
		{
			if (isLimitReached(false))
			{
				break;
			}
			if (constraints.check(image).isAllowed())
			{
				toggleSelection(image, true);
			}
		}
		updateActionState();
	}

	@Override
	public void onItemsChanged()
	{
		// not used
	}

	@Override
	public void onLastItemBound()
	{
		onSelectionChanged();

	}

	/**
	 * While resumed the new batch is selected before it is appended. Without resume,
	 * onSelectionChanged runs only when some selected id has no matching entry in images; with
	 * resume it runs until the limit is reached, which ends the resumed state.
	 */
	public void onImagesLoaded(ArrayList<GalleryImage> allImages, boolean removePrevious)
	{
		if (resumed)
		{
			selectAll(allImages);
		}
		adapter.appendImages(allImages);

		if (removePrevious)
		{
			removeUnavailableSelections();
		}
		if (!resumed)
		{
			if (!areAllSelected())
			{
				onSelectionChanged();
			}
		}
		else
		{
			if (!isLimitReached(false))
			{
				onSelectionChanged();
			}
			else
			{
				resumed = false;
			}
		}
	}

	/**
	 * Drops selected ids that no longer match any entry in images, removing the month slot at the
	 * same position in MULTI_MONTHS mode.
	 */
	public final void removeUnavailableSelections()
	{
		boolean removed = false;
		int i = 0, len = selected.size();
		while (i < len)
		{
			String currentImageId = selected.get(i);
			boolean foundActive = false;
			for (GalleryImage image: images)
			{
				if (image.getImageId().equals(currentImageId))
				{
					foundActive = true;
					break;
				}
			}
			if (!foundActive)
			{
				selected.remove(i);
				if ((mode == GalleryMode.MULTI_MONTHS) && (i < monthIndexes.size()))
				{
					monthIndexes.remove(i);
				}
				removed = true;
				// Stepping back keeps i on the element that shifted into this position, so it is
				// checked on the next pass.
				--i;
				--len;
			}
			++i;
		}
		if (removed)
		{
			updateActionState();
		}
	}

	public final void cancelLoadRequest()
	{
		// Copied to a local so the field can be cleared after disposing without a second read.
		Disposable job = loadSubscription;
		if (job != null)
		{
			job.dispose();
			loadSubscription = null;
		}
	}

	private void cancelAlbumTypeRequest()
	{
		Disposable request = albumRequest;
		if (request != null)
		{
			request.dispose();
			albumRequest = null;
		}
	}

	/**
	 * Cancels any earlier change request first so only one is in flight; on success albumType
	 * changes, which alters getMaxImages and the banner count.
	 */
	private void startChangeAlbumTypeRequest(String newType)
	{
		Loggy.debug(TAG, "BaseGalleryImagesFragment.startChangeAlbumTypeRequest: [" + parameters.getAlbumParameters().getEventToken() + "] album.type: " + newType);
		cancelAlbumTypeRequest();
		albumRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().changeAlbumType(parameters.getAlbumParameters().getEventToken(), newType), null, null)
			.doOnSuccess(value -> {
				Loggy.debug(TAG, "BaseGalleryImagesFragment.startChangeAlbumTypeRequest: [" + parameters.getAlbumParameters().getEventToken() + "] album.type: " + newType);
				albumType = newType;
				updateActionState();
			})
		.doFinally(() -> albumRequest = null).subscribe();
	}

	/**
	 * Returns true when no further image may be selected in the current mode; with showMsg it also
	 * explains why in a dialog. ALBUM_IMAGES and TILES block once the count reaches the limit,
	 * MULTI_MONTHS only when it equals the month count.
	 */
	public boolean isLimitReached(boolean showMsg)
	{
		if (mode == GalleryMode.ALBUM_IMAGES)
		{
			AlbumParameters albumParameters = parameters.getAlbumParameters();
			if (termsPending && !resumed)
			{
				// Cleared even when showMsg is false, so if the first call comes from a drag or
				// select-all the first-selection dialog is not offered later.
				termsPending = false;

				AppSettings settings = getApp().getSettings();
				if (!settings.nativeGalleryImagesFirstSelection.getValue())
				{
					if (showMsg)
					{
						showDialogWithButton(getString(StringIds.firstSelectionMessage), getString(StringIds.okButton), new ActionCallback()
						{

							@Override
							public void onConfirm()
							{
								settings.nativeGalleryImagesFirstSelection.setValue(true);
							}

						});
					}
				}
			}
			int maxImages = getMaxImages();
			if (selected.size() >= maxImages)
			{
				if (showMsg)
				{
					// The upgrade offer appears only outside the editor entry point, for an
					// editable MINI_LUPA album whose type has not yet been changed in this
					// session; confirming requests the REGULAR type.
					if ((parameters.getGallerySourceButton() != GallerySourceButton.EDITOR)
						&& albumParameters.getAlbumType().equals("MINI_LUPA") && (albumType == null) && albumParameters.isEditable())
					{
						int maxRegularImages = albumParameters.getMaxImageCount("REGULAR");
						showDialogWithSubtitle(getString(StringIds.upgradeAlbumMessage, maxRegularImages),
							getString(StringIds.upgradeAlbumTitle), getString(StringIds.upgradeAlbumConfirm), getString(StringIds.upgradeAlbumCancel),
							new ActionCallback()
							{

								@Override
								public void onConfirm()
								{
									Loggy.debug(TAG, "BaseGalleryImagesFragment.isMaxImagesLimitReached[upgrade.minilupe.confirm]: will change album type to regular");
									startChangeAlbumTypeRequest("REGULAR");
								}

							}, null);
					}
					else
					{
						// The message quotes the album's total capacity for the current type, not
						// the remaining room used for the check.
						showDialogWithTitle(getString(StringIds.albumLimitMessage, albumParameters.getMaxImageCount(albumType)), getString(StringIds.limitTitle), getString(StringIds.okButton));
					}
				}
				return true;
			}
		}
		else if (mode == GalleryMode.MULTI_MONTHS)
		{
			int maxImages = getMainActivity().getUploadQueue().getMonthCount();
			if (selected.size() == maxImages)
			{
				Loggy.warn(TAG, "Don't add images to selected because max images for each month selected");
				if (showMsg)
				{
					showDialogWithTitle(getString(StringIds.monthLimitMessage, maxImages), getString(StringIds.limitTitle), getString(StringIds.okButton));
				}
				return true;
			}
		}
		else if (mode == GalleryMode.TILES)
		{
			TilesParameters tilesParameters = parameters.getTilesParameters();
			int maxImages = tilesParameters.getGalleryLimit();
			// The check and the message both use the gallery limit from the tiles parameters.
			if (selected.size() >= tilesParameters.getGalleryLimit())
			{
				if (showMsg)
				{
					showDialogWithTitle(getString(StringIds.tilesLimitMessage, maxImages), getString(StringIds.limitTitle), getString(StringIds.okButton));
				}
				return true;
			}
		}
		return false;
	}

	public abstract SectionedGalleryAdapter createAdapter();

	@Override
	public String getHeaderTitle()
	{
		if (parameters.getGalleryMode() == GalleryMode.ALBUM_IMAGES)
		{
			return getString(StringIds.albumImagesTitle);
		}
		return getString(StringIds.galleryTitle);
	}

	@Override
	public void onViewReady()
	{
		Bundle args = getArguments();
		String title = args.getString("GALLERY_NAME");
		setToolbarTitle(title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// The arguments bundle must hold the parameters under this key, as written by
		// createArguments.
		parameters = (GalleryParameters)arguments.getSerializable("ARG_GALLERY_PARAMETERS");
		mode = parameters.getGalleryMode();
		constraints = GalleryUtils.Constraints.create(parameters, getMainActivity());
		edgeSize = getResources().getDimensionPixelSize(DimenIds.galleryEdgeSize);
		dragStartIndex = -1;
		lastDragIndex = -1;
		images = new ArrayList<>();
		if (savedInstanceState != null)
		{
			// Selection and month slots survive recreation; a saved album type is restored only
			// when non-empty.
			selected = (ArrayList<String>)savedInstanceState.getSerializable(SAVE_SELECTED_LIST);
			monthIndexes = (ArrayList<Integer>)savedInstanceState.getSerializable(SAVE_MONTH_INDEX);
			if (mode == GalleryMode.ALBUM_IMAGES)
			{
				String savedAlbumType = savedInstanceState.getString(SAVE_ALBUM_TYPE);
				if (!TextUtils.isEmpty(savedAlbumType))
				{
					albumType = savedAlbumType;
				}
			}
		}
		// After this point both lists are never null, which the rest of the class relies on.
		if (selected == null)
		{
			selected = new ArrayList<>();
		}
		if (monthIndexes == null)
		{
			monthIndexes = new ArrayList<>();
		}
	}

	/**
	 * Uses the same keys that onCreate and onViewReady read back; EVENT_TOKEN is added only when
	 * album parameters exist.
	 */
	public Bundle createArguments(GalleryParameters parameters, String galleryTitle)
	{
		Bundle bundle = new Bundle();
		bundle.putString("GALLERY_NAME", galleryTitle);
		bundle.putSerializable("ARG_GALLERY_PARAMETERS", parameters);
		AlbumParameters albumParameters = parameters.getAlbumParameters();
		if (albumParameters != null)
		{
			bundle.putString("EVENT_TOKEN", albumParameters.getEventToken());
		}
		return bundle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflateContentView(inflater, StyleIds.galleryImagesLayout, container, savedInstanceState);
	}

	/**
	 * Detaching the adapter and touch listener releases the holders; adapter stays null until
	 * onViewCreated builds a new one.
	 */
	@Override
	public void onDestroyView()
	{
		RecyclerView recyclerView = getRecyclerView();
		if (recyclerView != null)
		{
			recyclerView.stopScroll();
			recyclerView.setOnTouchListener(null);
			recyclerView.setAdapter(null);
		}
		adapter = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		out.putSerializable(SAVE_SELECTED_LIST, selected);
		out.putSerializable(SAVE_MONTH_INDEX, monthIndexes);
		if (mode == GalleryMode.ALBUM_IMAGES)
		{
			String savedAlbumType = albumType;
			if (savedAlbumType != null)
			{
				out.putString(SAVE_ALBUM_TYPE, savedAlbumType);
			}
		}
	}

	@Override
	public void onActionClick()
	{
		super.onActionClick();
		onNextClicked();
	}

	/**
	 * Content is loaded only while the adapter is empty. ALBUM_IMAGES first loads the album's
	 * stored image ids and refreshes afterwards; other modes refresh at once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		boolean refreshContent = false;
		if (adapter.getItemCount() == 0)
		{
			if (mode == GalleryMode.ALBUM_IMAGES)
			{
				loadAlbumImages();
			}
			else
			{
				refreshContent = true;
			}
		}
		if (refreshContent)
		{
			refreshContent();
		}
	}

	/**
	 * Results arrive on the main thread; the stored ids are handed to the adapter as selected keys
	 * before refreshing, and a failure is logged and still refreshes so the grid is not left
	 * empty.
	 */
	public final void loadAlbumImages()
	{
		cancelLoadRequest();
		loadSubscription = getApp().getUploadStore().loadImageIds(parameters.getAlbumParameters().getEventToken()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<String>>()
		{

			@Override
			public void accept(List<String> stringList) throws Exception
			{
				loadSubscription = null;
				adapter.setSelectedKeys(stringList);
				refreshContent();
			}

		}, new Consumer<Throwable>()
		{

			@Override
			public void accept(Throwable e) throws Exception
			{
				Loggy.error(TAG, e.getMessage());
				loadSubscription = null;
				refreshContent();
			}

		});
	}

	@Override
	public void onStop()
	{
		// Cancels pending work before subclasses release their resources, so no callback arrives
		// after release.
		cancelLoadRequest();
		cancelAlbumTypeRequest();
		releaseResources();
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		adapter = createAdapter();
		RecyclerView recyclerView = getRecyclerView();
		// Three image columns per row; the span lookup widens view type 1 to the full row.
		RecyclerView.LayoutManager layoutManager = new ScrollGridLayoutManager(getContext(), 3);
		((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{

			@Override
			public int getSpanSize(int position)
			{
				int viewType = adapter.getItemViewType(position);
				// the footer spans the whole row
				if (viewType == 1)
				{
					return 3;
				}
				return 1;
			}

		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		// Installed only by onImageLongClick and removed on finger up or cancel, so drag selection
		// lasts for one gesture; returning true consumes every event while installed.
		touchListener = new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				RecyclerView recyclerView = getRecyclerView();
				if (recyclerView != null)
				{
					switch (event.getActionMasked())
					{
						case MotionEvent.ACTION_MOVE:
							float x = event.getX(), y = event.getY();
							View child = recyclerView.findChildViewUnder(x, y);
							if (child != null)
							{
								int currentIndex = recyclerView.getChildAdapterPosition(child);
								// Positions that are not images, such as the footer, map to -1 and
								// are ignored.
								int imageIndex = adapter.toImageIndex(currentIndex);
								if (imageIndex != -1)
								{
									dragSelect(imageIndex);
								}
							}
							int height = recyclerView.getHeight();
							// Near the top edge the list scrolls toward the start, near the bottom
							// toward the end; in between any auto-scroll stops.
							if (y < edgeSize)
							{
								smoothScrollEdge(recyclerView, false, y);
							}
							else if (y > (height - edgeSize))
							{
								smoothScrollEdge(recyclerView, true, height - y);
							}
							else
							{
								recyclerView.stopScroll();
							}
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							dragStartIndex = -1;
							lastDragIndex = -1;
							recyclerView.stopScroll();
							recyclerView.setOnTouchListener(null);
							break;
					}
				}
				return true;
			}

		};
		updateActionState();

		// The first-view hint dialogs are shown only on a fresh start, and each is marked as seen
		// only when the user confirms it.
		if (savedInstanceState == null)
		{
			AppSettings settings = getApp().getSettings();
			if (mode == GalleryMode.ALBUM_IMAGES)
			{
				if (!settings.galleryFirstView.getValue())
				{
					showDialogWithButton(getString(StringIds.galleryFirstViewMessage), getString(StringIds.okButton), new ActionCallback()
					{

						@Override
						public void onConfirm()
						{
							settings.galleryFirstView.setValue(true);
						}

					});
				}
			}
			else if (((mode == GalleryMode.MULTI_MONTHS) || (mode == GalleryMode.SINGLE_MONTH)) && !settings.calendarGalleryFirstView.getValue())
			{
				showDialogWithButton(getString(StringIds.calendarFirstViewMessage, getMainActivity().getUploadQueue().getMonthCount()),
					getString(StringIds.okButton), new ActionCallback()
					{

						@Override
						public void onConfirm()
						{
							settings.calendarGalleryFirstView.setValue(true);
						}

					});
			}
		}
	}

	/**
	 * Speed is millis per inch, growing with the distance from the edge, e.g. edgeSize 100 and
	 * dist 20 give 20*375/100 + 125 = 200, while dist 100 gives 500, so a finger closer to the
	 * edge scrolls faster. A distance of zero or less does nothing.
	 */
	public final void smoothScrollEdge(RecyclerView recyclerView, boolean isGoingUp, float dist)
	{
		if (dist <= 0)
		{
			return;
		}
		float speed = dist * SCROLL_SPEED / edgeSize + SCROLL_SPEED / 3.0f;
		ScrollGridLayoutManager m = (ScrollGridLayoutManager)recyclerView.getLayoutManager();
		m.setMillisPerInch(speed);
		if(isGoingUp)
		{
			// isGoingUp true targets the last adapter item, which is used for a finger near the
			// bottom edge.
			recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
		}
		else
		{
			recyclerView.smoothScrollToPosition(0);
		}
	}

	/**
	 * Works out which items changed between the previous drag position and the new one relative to
	 * the drag start, then selects or deselects just those.
	 */
	public final void dragSelect(int index)
	{
		int startAt = dragStartIndex;
		int lastTarget = lastDragIndex;
		if (index != lastTarget && startAt != -1)
		{
			if (lastTarget != -1)
			{
				// Both positions are on the same side of the start. Moving back toward the start,
				// e.g. start 2, last 6, index 4, deselects 5 and 6 (the new index is skipped);
				// moving away, e.g. start 2, last 4, index 6, selects 5 and 6 (the old index is
				// skipped).
				if ((startAt > lastTarget && startAt > index) || (startAt < lastTarget && startAt < index))
				{
					boolean updateBefore = Math.abs(lastTarget - startAt) >= Math.abs(index - startAt);
					int maxIndex = updateBefore ? lastTarget : index;
					int reverseIndex = updateBefore ? 0 : 1;
					updateRange(lastTarget, index, lastTarget + (index - maxIndex), reverseIndex == 1);
				}
				else
				{
					// The drag crossed over or reached the start: everything from the start to the
					// old position is deselected, then everything from the start to the new
					// position is selected, the start item kept each time.
					if (startAt > lastTarget)
					{
						updateRange(startAt, lastTarget, startAt, false);
						updateRange(startAt, index, startAt, true);
					}
					else
					{
						updateRange(startAt, lastTarget, startAt, false);
						updateRange(startAt, index, startAt, true);
					}
				}
			}
			else
			{
				// First move of the drag: select from the start to here, the start was already
				// selected by the long press.
				updateRange(startAt, index, startAt, true);
			}
			lastDragIndex = index;
			updateActionState();
		}
	}

	/**
	 * Visits every index between from and to inclusive, in either direction, except skip.
	 */
	public final void updateRange(int from, int to, int skip, boolean select)
	{
		int start = Math.min(from, to);
		int end = Math.max(from, to);
		for (int i = start; i <= end; i++)
		{
			if (i != skip)
			{
				toggleItemAt(i, select);
			}
		}
	}

	/**
	 * Deselecting is unconditional; selecting checks constraints and limit without a dialog. The
	 * holder is rebound only when it is currently on screen, otherwise just the selection lists
	 * change.
	 */
	public final void toggleItemAt(int itemId, boolean select)
	{
		GalleryImage image = images.get(itemId);
		if (!select || canSelectImage(image, false))
		{
			int monthIndex = toggleSelection(image, select);
			ImageViewHolder holder = findHolderForPosition(itemId);
			if (holder != null)
			{
				bindItemState(holder, monthIndex, select);
			}
		}
	}

	public final ImageViewHolder findHolderForPosition(int position)
	{
		RecyclerView recyclerView = getRecyclerView();
		// This local adapter shadows the field, so the image index lookup below uses this.adapter
		// explicitly.
		RecyclerView.Adapter adapter = null;
		if ((recyclerView != null) && ((adapter = recyclerView.getAdapter()) != null))
		{
			SectionedGalleryAdapter galleryAdapter = (SectionedGalleryAdapter)adapter;
			SparseArray<WeakReference<BaseImageViewHolder>> holders = galleryAdapter.getBoundViewHolders();
			WeakReference<BaseImageViewHolder> reference = null;
			// Linear scan of bound holders, matching each holder's layout position converted to an
			// image index; returns null for off-screen images.
			for (int i = 0, length = holders.size(); i < length; i++)
			{
				reference = holders.valueAt(i);
				if (reference != null)
				{
					BaseImageViewHolder holder = reference.get();
					if ((holder != null) && (holder instanceof ImageViewHolder))
					{
						ImageViewHolder itemHolder = (ImageViewHolder)holder;
						int layoutPosition = holder.getLayoutPosition();
						int imageIndex = this.adapter.toImageIndex(layoutPosition);
						if (position == imageIndex)
						{
							return itemHolder;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Starts a drag at the pressed image: it is selected (if allowed) and the drag touch listener
	 * is attached; lastDragIndex -1 makes the first move select from the start.
	 */
	@Override
	public boolean onImageLongClick(ImageViewHolder itemHolder)
	{
		int layoutPosition = itemHolder.getLayoutPosition();
		int imageIndex = adapter.toImageIndex(layoutPosition);
		dragStartIndex = imageIndex;
		lastDragIndex = -1;
		toggleItemAt(imageIndex, true);
		updateActionState();

		RecyclerView recyclerView = getRecyclerView();
		if (recyclerView != null)
		{
			recyclerView.setOnTouchListener(touchListener);
		}
		return false;
	}

	public void updateActionState()
	{
		setBannerVisible(selected.size() > 0);
	}

	/**
	 * True when every selected id matches an entry in images, including when nothing is selected.
	 */
	public final boolean areAllSelected()
	{
		int count = 0;
		for (String imageId: selected)
		{
			for (GalleryImage image: images)
			{
				if (image.getImageId().equals(imageId))
				{
					++count;
					break;
				}
			}
		}
		return (count == selected.size());
	}

	public abstract void refreshContent();

	/**
	 * Empties both the image list and the adapter before the subclass reloads content.
	 */
	public void reloadImages()
	{
		images.clear();
		adapter.clearAll();
		refreshContent();
	}

	public void markResumed()
	{
		resumed = true;
	}

	/**
	 * Adds the image to or removes it from the selection.
	 * Returns the month slot assigned to a newly selected image, else 0.
	 */
	public int toggleSelection(GalleryImage image, boolean select)
	{
		// Linear search for the image id in the selection; position stays -1 when absent, and
		// selecting an already selected image changes nothing and returns 0.
		int monthIndex = 0;
		int position = -1;
		for (int i = 0; i < selected.size(); i++)
		{
			if (selected.get(i).equals(image.getImageId()))
			{
				position = i;
				break;
			}
		}
		if (select)
		{
			if (position == -1)
			{
				if (mode == GalleryMode.MULTI_MONTHS)
				{
					monthIndex = findFreeMonthSlot(getMainActivity().getUploadQueue().getMonthCount());
					monthIndexes.add(monthIndex);
				}
				else if ((mode == GalleryMode.SINGLE_MONTH) || (mode == GalleryMode.SINGLE_DAY))
				{
					// Single-selection modes replace any previous pick, keeping at most one id.
					selected.clear();
				}
				selected.add(image.getImageId());
				return monthIndex;
			}
		}
		else if (position != -1)
		{
			selected.remove(position);
			if (position < monthIndexes.size())
			{
				monthIndexes.remove(position);
			}
		}
		return 0;
	}

	public abstract void releaseResources();

	public abstract void onSelectionChanged();

	/**
	 * Marks the session resumed so later loaded batches are selected too, and rebinds every item
	 * after selecting the current images.
	 */
	@Override
	public void onSelectAll()
	{
		resumed = true;
		if (images.size() > 0)
		{
			selectAll(images);
			adapter.notifyDataSetChanged();
		}
		if (!isLimitReached(false))
		{
			onSelectionChanged();
		}
		else
		{
			resumed = false;
		}
	}

	/**
	 * Clears both selection lists and the checked state of visible items, ending any resumed
	 * selection.
	 */
	@Override
	public void onBannerDismiss()
	{
		super.onBannerDismiss();
		resumed = false;
		selected.clear();
		monthIndexes.clear();
		resetItemViews();
	}

	@Override
	public void onBannerShown()
	{
		setBannerText(getString(StringIds.selectedCountFormat, selected.size(), getMaxImages()));
	}

	/**
	 * For ALBUM_IMAGES this is the remaining room, e.g. capacity 100 for the current type with 60
	 * images and 10 uploads gives 30. The single-selection modes allow 1, MULTI_MONTHS one per
	 * month, TILES the gallery limit; any other mode yields 0.
	 */
	public int getMaxImages()
	{
		int maxImages = 0;
		if (mode == GalleryMode.ALBUM_IMAGES)
		{
			AlbumParameters albumParameters = parameters.getAlbumParameters();
			maxImages = albumParameters.getMaxImageCount(albumType) - albumParameters.getImageCount() - albumParameters.getUploadCount();
		}
		else if ((mode == GalleryMode.SINGLE_MONTH) || (mode == GalleryMode.SINGLE_DAY))
		{
			maxImages = 1;
		}
		else if (mode == GalleryMode.MULTI_MONTHS)
		{
			maxImages = getMainActivity().getUploadQueue().getMonthCount(); //max images for each month
		}
		else if (mode == GalleryMode.TILES)
		{
			maxImages = parameters.getTilesParameters().getGalleryLimit();
		}
		return maxImages;
	}

	public void onNextClicked()
	{
		if (mode == GalleryMode.ALBUM_IMAGES)
		{
			AppSettings settings = getApp().getSettings();
			// Until the license is accepted the terms flow runs instead, and its callback
			// re-enters this method to continue.
			if (!settings.isLicenseVersionAccepted())
			{
				new FlowAlbumAddImage(this, FlowAlbumAddImage.Mode.TERMS, parameters.getAlbumParameters().getAlbum(), false)
				{

					@Override
					public void openAlbum(Album updatedAlbum, boolean success, boolean locked)
					{
						Loggy.debug(TAG, "onNextClicked: seems accepted");
						BaseGalleryImages.this.onNextClicked();
					}

				}.execute();
				return;
			}
		}
		ArrayList<CropFileInfo> cropFileInfos = buildCropFileInfos();

		// Only selected ids that still match a loaded image count; with none, a warning is shown
		// and the selection is kept.
		if (!cropFileInfos.isEmpty())
		{
			ImageSource source = getImageSource();
			String photoSourceHeb = null;
			String photoSourceEng = null;
			Analytics.PhotoSource photoSource = null;
			// Maps the source to the two labels used for uploads and cropping and the analytics
			// enum; an unknown source leaves all three null.
			if (source == ImageSource.PICASA)
			{
				photoSourceHeb = "PICASA";
				photoSourceEng = "PICASA";
				photoSource = Analytics.PhotoSource.GOGGLE_PHOTOS;
			}
			else if (source == ImageSource.GALLERY)
			{
				photoSourceHeb = "NATIVE";
				photoSourceEng = "GALLERY";
				photoSource = Analytics.PhotoSource.GALLERY;
			}
			else if (source == ImageSource.INSTAGRAM)
			{
				photoSourceHeb = "INSTAGRAM";
				photoSourceEng = "INSTAGRAM";
				photoSource = Analytics.PhotoSource.INSTAGRAM;
			}
			else
			{
				Loggy.error(TAG, "unknown image source");
			}
			if (parameters.getGalleryMode() == GalleryMode.ALBUM_IMAGES)
			{
				AlbumParameters albumParameters = parameters.getAlbumParameters();
				getApp().getAnalytics().trackPhotoSelected(albumParameters.getEventToken(), albumParameters.getAlbum().getCreationDate(),
					selected.size(), photoSource, parameters.isJustReopened(), parameters.getGallerySourceButton());
			}
			else if (parameters.getGalleryMode() == GalleryMode.TILES)
			{
				getApp().getAnalytics().trackTilePhotosSelected(photoSource, selected.size());
			}

			if (parameters.getGalleryMode() == GalleryMode.ALBUM_IMAGES)
			{
				uploadSelectedImages(parameters, photoSourceHeb, photoSourceEng, photoSource);
				Album selectedAlbum = parameters.getAlbumParameters().getAlbum();
				String albumToken = selectedAlbum.getEventToken();
				// After queuing uploads, the forced return target decides where to go: the editor
				// flow, the image list, or simply closing the gallery.
				switch (parameters.getForceReturn())
				{
					case EDITOR:
					{
						// The same request id is passed to the edit flow and, for an external
						// launch, to the editor screen opened when the flow is dismissed.
						String requestId = UUID.randomUUID().toString();
						new FlowAlbumEdit(this, FlowAlbumEdit.Mode.START, requestId, albumToken)
						{

							@Override
							public void onDismiss()
							{
								if (BaseGalleryImages.this.parameters.isExternal())
								{
									BaseGalleryImages.this.getScreenManager().openAlbumEditor(requestId, albumToken, 0);
								}
								else
								{
									BaseGalleryImages.this.getScreenManager().closeGallery();
								}
								BaseGalleryImages.this.getApp().getAnalytics().trackFlipBookPhotoArrange(albumToken);
							}

						}.start();
						break;
					}
					case IMAGE_LIST:
					{
						if (parameters.isExternal())
						{
							getScreenManager().openImageList(albumToken, selectedAlbum);
						}
						else
						{
							getScreenManager().closeGallery();
						}
						break;
					}
					default:
					{
						getScreenManager().closeGallery();
					}
				}
			}
			else
			{
				getScreenManager().openCropScreen(parameters, cropFileInfos, photoSourceHeb, this);
			}
			// After hand-off the fields point to new empty lists instead of clearing the old ones
			// in place.
			selected = new ArrayList<>();
			monthIndexes = new ArrayList<>();
		}
		else
		{
			showWarning(getString(StringIds.noImagesSelected));
		}
	}

	/**
	 * Builds one crop info per selected id that matches a loaded image, in selection order;
	 * unmatched ids are skipped. MULTI_MONTHS takes the month from the slot at the same position,
	 * SINGLE_MONTH from the parameters.
	 */
	public final ArrayList<CropFileInfo> buildCropFileInfos()
	{
		ImageSource source = getImageSource();
		ArrayList<CropFileInfo> cropFileInfos = new ArrayList<>(selected.size());
		String selectedId = null;
		GalleryImage selectedImage = null;
		for (int i = 0, size = selected.size(); i < size; i++)
		{
			selectedId = selected.get(i);
			for (GalleryImage foundImage: images)
			{
				if (foundImage.getImageId().equals(selectedId))
				{
					selectedImage = foundImage;
					CropFileInfo cropFileInfo = new CropFileInfo(selectedImage.getImageId(), selectedImage.getUrl(),
						selectedImage.getCreateDateTime(), source);
					if (mode == GalleryMode.MULTI_MONTHS)
					{
						if (i < monthIndexes.size())
						{
							cropFileInfo.setMonthIndex(monthIndexes.get(i));
						}
					}
					else if (mode == GalleryMode.SINGLE_MONTH)
					{
						cropFileInfo.setMonthIndex(parameters.getMonthIndex());
					}
					cropFileInfos.add(cropFileInfo);
					break;
				}
			}
		}
		return cropFileInfos;
	}


	public final void uploadSelectedImages(GalleryParameters parameters, String photoSourceHeb, String photoSourceEng,
		Analytics.PhotoSource photoSource)
	{
		Album album = parameters.getAlbumParameters().getAlbum();
		// The upload size, scale and quality settings are read once per album and shared by every
		// entry queued below.
		int pct0 = getApp().getUploadMaxSize(album);
		int pct25 = getApp().getUploadScaleSize(album);
		int pct50 = getApp().getUploadQuality(album);
		boolean needFaces = getApp().getSettings().needFaces.getValue();
		ArrayList<UploadImageData> queueInfo = new ArrayList<>(selected.size());
		String albumToken = album.getEventToken();
		String selectedId = null;
		GalleryImage selectedImage = null;
		for (int i = 0, size = selected.size(); i < size; i++)
		{
			selectedId = selected.get(i);

			for (GalleryImage foundImage: images)
			{
				if (foundImage.getImageId().equals(selectedId))
				{
					selectedImage = foundImage;
					UploadImageData uploadImageData = new UploadImageData(album.getEventToken(), photoSourceHeb, "", null, photoSourceEng,
						selectedImage.getUrl(), selectedImage.getCreateDateTime(), selectedImage.getImageId(), pct0, pct25,
						pct50, needFaces, false);
					queueInfo.add(uploadImageData);
					break;
				}
			}
		}

		getApp().getProtocol().addUploads(queueInfo);
		// Reports the number actually queued, which can be smaller than the selection when some
		// ids had no matching image.
		getApp().getAnalytics().trackPhotosAdded(albumToken, album.getCreationDate(), photoSource,
			queueInfo.size(), false);
	}

}
