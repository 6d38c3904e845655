/*
 * Edits one page, or one layflat spread, of a flip-book tree held in a PageEditCacheItem, and
 * draws it through the activity's PageLayoutConstructor. The current position is spreadIndex plus
 * isLeftPage. The navigation methods step these two values, and renderSpread reads them on every
 * redraw, after updateLandscape may have switched between a landscape side-panel layout and a
 * portrait bottom-sheet layout. Taps, drags, layout picks and the pending image and text results
 * all change the tree in place; publishCacheItem then saves it and renderSpread redraws. Unsaved
 * edits are found by comparing the tree's current hash stamp with the one passed in the arguments.
 */
package il.co.eltevik.lupagroupa.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;

import io.reactivex.rxjava3.disposables.Disposable;

import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorRes;
import il.co.eltevik.lupagroupa.DimenRes;
import il.co.eltevik.lupagroupa.DrawableRes;
import il.co.eltevik.lupagroupa.EditorEventLog;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.ScreenManager;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.lupagroupa.album_text_page.TextSettings;
import il.co.eltevik.lupagroupa.ui.TextEditDialogBuilder;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.PercentFrameLayoutExt2;
import il.co.eltevik.view.RatioRelativeLayout;
import il.co.eltevik.view.ZoomView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import il.co.eltevik.lupagroupa.ConfirmDialogBuilder;
import scheduling.Schedulers;

/**
 * The fragment serves several collaborators at once. ScreenManager asks it for orientation and
 * toolbar state, MainActivity pushes uploads to it, the image stack and the layouts sheet call
 * back for their data and selections, and ZoomView reports gesture state. Most of these callbacks
 * read cacheItem, spreadIndex and isLeftPage directly, so they answer for whatever page is
 * currently shown.
 */
public class SpreadEditorFragment extends BaseFragment implements
        ScreenManager.OrientationLock, ScreenManager.EditorHost,
        MainActivity.UploadImageListener, StackEditState.StackEditCallbacks,
        LayoutSelector.LayoutHost, ZoomView.ZoomListener, ScreenManager.LandscapeHost
{

    /**
     * Null until the success callback of loadCacheItem assigns it. Methods such as
     * applyPendingText, addTitle, refreshFooterForPage and getFlipPageItemAt use it without a null
     * check, so they may only run once a tree has been loaded.
     */
    public PageEditCacheItem cacheItem;

    public boolean isLandscape;
    /**
     * Index into the tree's pages list. Index 0 is not edited here: getFlipPageItemAt returns null
     * for it, addTitle refuses it, onImageClick skips it and resolveLandscapeMode returns null for
     * it.
     */
    public int spreadIndex;
    /**
     * Chooses which half of the spread is edited. For a layflat item the page rect ignores it and
     * the whole spread is used.
     */
    public boolean isLeftPage;

    /**
     * Lets ScreenManager lock the activity to the mode chosen by computeLandscape. The
     * refreshOrientation call in updateLandscape makes it ask again after a change.
     */
    @Override
    public ScreenManager.OrientationLock.Orientation getOrientation() {
        if (isLandscape) return ScreenManager.OrientationLock.Orientation.LANDSCAPE;
        else return ScreenManager.OrientationLock.Orientation.PORTRAIT;
    }

    /**
     * Recreated by every setupViews call. In landscape it is an ImageStackPanel bound to the side
     * image stack; in portrait it is a PageStackSheetFragment bound to the bottom sheet.
     * updateControls and the lifecycle methods call it without a null check, so setupViews must
     * have run first.
     */
    public StackEditState pager;
    /**
     * Assigned only in the portrait branch of setupViews, so it stays null when the editor first
     * opens in landscape. Most callers check it for null before use.
     */
    public PagesBottomSheet layoutPager;
    /**
     * When true, the page is shown as a static snapshot inside ZoomView. Menu items are disabled,
     * the footer becomes INVISIBLE, the image stack and layouts panels are hidden, and the page
     * switcher is made invisible.
     */
    public boolean zoomMode;

    /**
     * Disposable of the running loadCacheItem request. Both result callbacks reset it to null, so
     * cancelLoading only disposes a load that is still in flight.
     */
    public Disposable subscription;

    /**
     * Has three results. It returns FALSE when the landscape setting is off, and null when no
     * decision can be made (no cache item, or an index outside 1..size-1). Otherwise it returns
     * whether the edited rect is wider than it is tall. For example, a layflat spread rect of 2000
     * by 1000 gives TRUE, while a single page rect of 1000 by 1400 gives FALSE.
     */
    public static Boolean resolveLandscapeMode(
            LupaApplication app,
            PageEditCacheItem cacheItem,
            int spreadIndex,
            boolean isLeftPage
    )
    {
        if (!app.getSettings().spreadEditorLandscapeMode.resolveEnabled()) return Boolean.FALSE;
        if (cacheItem == null) return null;

        FlipBookTree tree = cacheItem.getTreeData();
        ArrayList<FlipPage> pages = tree.getPages();
        // Index 0 and indices past the last page return null instead of throwing, so
        // computeLandscape keeps the current mode for them.
        if (spreadIndex < 1 || spreadIndex >= pages.size()) return null;

        FlipPage page = pages.get(spreadIndex);
        FlipPageItem item = FlipTreeUtils.findFirstItem(page, isLeftPage);
        // A layflat item passes a null area kind and so measures the whole spread. Otherwise only
        // the LEFT or RIGHT half is measured.
        PageItemRect rect = page.getPageRect(
                item.isLayFlat()
                        ? null
                        : (isLeftPage ? BookPageMath.AreaKind.LEFT : BookPageMath.AreaKind.RIGHT)
        );

        return rect.getWidth() > rect.getHeight();
    }

    /**
     * A null from resolveLandscapeMode falls back to the current isLandscape, so a page that
     * cannot be decided keeps whatever mode is showing.
     */
    public final boolean computeLandscape() {
        return Optional.ofNullable(
                resolveLandscapeMode(getApp(), cacheItem, spreadIndex, isLeftPage)
        ).orElseGet(() -> isLandscape);
    }

    /**
     * Runs at the start of every renderSpread but does work only when the mode flips.
     * setupViews(null) then rebuilds the stack panels without saved state, ScreenManager re-reads
     * getOrientation, and the app bar is refreshed.
     */
    public final void updateLandscape() {
        boolean landscape = computeLandscape();
        if (isLandscape != landscape) {
            isLandscape = landscape;
            setupViews(null);
            getScreenManager().refreshOrientation();
            getScreenManager().refreshAppBar();
        }
    }

    /**
     * Returns null for index 0 or below. There is no upper bound check, so an index past the last
     * page throws from get.
     */
    public final FlipPageItem getFlipPageItemAt(int spreadIndex, boolean isLeftPage) {
        if (spreadIndex <= 0) return null;

        FlipBookTree tree = cacheItem.getTreeData();
        FlipPage page = tree.getPages().get(spreadIndex);
        return FlipTreeUtils.findFirstItem(page, isLeftPage);
    }

    /**
     * Returns false before loading, on index 0, or when the page has no first item. Otherwise it
     * returns the boolean from shuffleRegion with the second argument true. The footer click
     * handler passes false there and ignores the result, and it fixes the fourth argument to true,
     * where this method follows editorShuffleInCls.
     */
    public final boolean canShuffle() {
        if (cacheItem == null) return false;
        if (spreadIndex <= 0) return false;
        final FlipPageItem item = getFlipPageItemAt(spreadIndex, isLeftPage);
        if (item == null) return false;

        // The fitting mode needs both layout settings enabled; if either one is off, the mode is
        // off.
        boolean fittingImagesMode =
                getApp().getSettings().spreadEditorLayouts.resolveEnabled()
                && getApp().getSettings().spreadEditorTextLayouts.resolveEnabled();

        return FlipTreeUtils.shuffleRegion(
                item,
                true,
                fittingImagesMode,
                getApp().getSettings().editorShuffleInCls.resolveEnabled(),
                cacheItem,
                getContext(),
                getApp().getSettings().fitImages.resolveEnabled(),
                null,
                "SpreadEditor.canShuffle"
        );
    }

    /**
     * The checks run in a fixed order and the first match wins. A hidden item is LOCKED even
     * during a drag. A region with no items gives NONE. A region with an empty slot gives
     * EMPTY_CONTAINER unless the debug setting allows empty slots. With no drag, the footer offers
     * SHUFFLE or nothing. During a drag, a drop onto the item itself means DELETE; otherwise the
     * count decides. With maxCount 4, a region holding 3 gives ADD and one holding 4 gives FULL.
     */
    public final SpreadFooter.Mode computeFooterMode(
            FlipPage page, int spreadIndex,
            int maxCount, boolean isLeftPage,
            DragState draggedItem
    )
    {
        final PageLayoutConstructor.ItemState itemState = new PageLayoutConstructor.ItemState(
                FlipTreeUtils.findFirstItem(page, isLeftPage), draggedItem
        );

        // Here the empty-container exemption follows debugEditorSaveEmptySlots, unlike canShuffle,
        // which derives its fitting mode from spreadEditorLayouts and spreadEditorTextLayouts.
        final boolean fittingImageMode =
                getApp().getSettings().debugEditorSaveEmptySlots.resolveEnabled();

        if (itemState.hidden) {
            return SpreadFooter.Mode.LOCKED;
        }
        if (itemState.treeInfo.total <= 0) {
            return SpreadFooter.Mode.NONE;
        }
        if (itemState.hasEmptyChild && !fittingImageMode) {
            return SpreadFooter.Mode.EMPTY_CONTAINER;
        }
        if (draggedItem == null) {
            return canShuffle()
                    ? SpreadFooter.Mode.SHUFFLE
                    : SpreadFooter.Mode.NONE;
        }
        if (itemState.dragTarget) {
            return SpreadFooter.Mode.DELETE;
        }
        if (itemState.treeInfo.total >= maxCount) {
            return SpreadFooter.Mode.FULL;
        }
        return SpreadFooter.Mode.ADD;
    }

    /**
     * Set from the drag event's local state on ACTION_DRAG_STARTED and cleared on drop and on drag
     * end. computeFooterMode and the editable render read it to show states that apply only during
     * a drag.
     */
    public DragState draggedItem;

    /**
     * Compares the stamp captured when the editor was opened (ARG_ORIG_HASH_STAMP) with one
     * computed from the current tree. Objects.equals treats two nulls as equal, so a missing
     * argument counts as a change whenever the current stamp is non-null. cacheItem must already
     * be loaded.
     */
    public final boolean hasUnsavedChanges() {
        return !Objects.equals(
                (PageEditCacheItem.HashStamp) getArguments().getSerializable("ARG_ORIG_HASH_STAMP"),
                cacheItem.getHashStampNow()
        );
    }

    /**
     * Draws the view's current content into a new ARGB_8888 bitmap at the view's laid-out size.
     * Bitmap.createBitmap throws for a zero width or height, so the view has to be measured and
     * laid out first. renderSpread does this for its off-screen layout before calling here.
     */
    public static Bitmap captureBitmap(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        Loggy.error("SpreadEditorFragment", "bitmap w= " + w + " h= " + h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        view.draw(c);
        return bmp;
    }

    /**
     * Searches every page of the tree, not only the one shown. isReady therefore stays false while
     * any page in the book still has an empty slot.
     */
    public final boolean hasEmptyContainer() {
        if (cacheItem == null) return false;
        ArrayList<FlipPage> pages = cacheItem.getTreeData().getPages();
        return null != FlipTreeUtils.findEmptyContainerHolder(
                pages, FlipTreeUtils.TraceScope.ALL
        );
    }

    /**
     * Which bottom tab is active. updateControls uses it to choose between the image stack and the
     * layouts panel, and it is saved across recreation.
     */
    public enum BottomStackType {
        IMAGE_STORAGE, LAYOUTS, TEXT_STORAGE
    }

    public BottomStackType bottomStack = BottomStackType.IMAGE_STORAGE;

    /**
     * Mirrors isLayFlat of the shown item, as last set by renderSpread. addTitle uses it to pick
     * the layflat or the single-page title length limit.
     */
    public boolean isWideItem;

    /**
     * Whether the text options menu under textOptionsButton is expanded. That button toggles it,
     * addTitle closes it, and it is saved across recreation.
     */
    public boolean textOptionsOpen;

    /**
     * Image result waiting to be applied. processPendingImage consumes it from onResume and clears
     * it whether or not a matching slot was found.
     */
    public FlipImageInfo pendingImage;
    /**
     * When true, the pending image's slot is removed instead of updated.
     */
    public boolean pendingImageIsDelete;

    /**
     * Text result waiting for applyPendingText. The layout id selects the LayoutPageItem used when
     * a new text must be created, and pendingTextRemove asks to delete the region's existing text.
     */
    public int pendingTextLayoutId;
    public TextItem pendingTextItem;
    public boolean pendingTextRemove;

    /**
     * Returns false without showing anything when the user has opted out. Otherwise it shows the
     * dialog and returns true at once, without waiting for an answer. The opt-out is stored, and
     * the settings saved, only when OK is pressed with the checkbox ticked.
     */
    public final boolean warnTitleAppearanceChange() {
        if (getApp().getSettings().hideTitleWarning.getValue()) {
            return false;
        }
        final AlertDialog[] dialog = new AlertDialog[1];
        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getContext());
        builder.setTitle(StringIds.titleWarningTitle);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(LayoutIds.dialogTitleWarning, null);
        TextView line1 = dialogView.findViewById(IdRes.warningMessage);
        line1.setText(StringIds.titleWarningMessage);
        TextView line2 = dialogView.findViewById(IdRes.dontShowAgainLabel);
        line2.setText(StringIds.dontShowAgain);

        final CheckBox cbHideForever = dialogView.findViewById(IdRes.dontShowAgainCheckbox);
        builder.setView(dialogView);

        builder.setPositiveButton(
                StringIds.ok, (dialogInterface, i) -> {
                    Loggy.error(
                            "SpreadEditorFragment",
                            "warnAddTitleAppearanceChange.onPositive: cb: "
                                    + cbHideForever.isChecked()
                    );
                    if (cbHideForever.isChecked()) {
                        getApp().getSettings().hideTitleWarning.setValue(true);
                        getMainActivity().saveSettings();
                    }
                }
        );

        dialog[0] = builder.create();
        dialog[0].show();

        return true;
    }

    /**
     * Only stores the result. processPendingImage applies it later, and onResume calls that method
     * whenever pendingImage is set.
     */
    public void setPendingImage(FlipImageInfo newImage, boolean isDelete) {
        pendingImage = newImage;
        pendingImageIsDelete = isDelete;
    }

    /**
     * Finds the slot by image id across the pages. It skips the slot when it is missing, when its
     * parent region is locked, or when it is not an image. Otherwise it deletes or updates the
     * slot, runs the optional validity log and re-renders. The pending fields are cleared on every
     * path, and the cache item is published only when an image slot was actually changed.
     */
    public final void processPendingImage() {
        boolean cacheItemChanged = false;
        if (cacheItem != null && pendingImage != null) {
            String imageId = pendingImage.getId();
            ArrayList<FlipPage> pages = cacheItem.getTreeData().getPages();
            // Найти рамку, которой принадлежит image
            FlipTreeUtils.FlipItemHolder item = FlipTreeUtils.findItemHolderInScope(pages, imageId, false);
            if (item == null) {
                Loggy.info("SpreadEditorFragment", "processImageChanged: not found slot - [" + imageId + "]");
            } else if (item.getParentHolder().isLocked()) {
                Loggy.info("SpreadEditorFragment", "processImageChanged: region is locked - " + item);
            } else if (item.getPageItem() instanceof FlipPageItemImage) {
                cacheItemChanged = true;
                if (pendingImageIsDelete) {
                    EditorEventLog.logDeleteSlot("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), item);
                    // The flag passed here is true when no layout exists for the region's item
                    // count minus one. For example, removing one of three images asks for a layout
                    // holding two; if none matches, removeImageInfos gets true.
                    Collection itemRemoved = FlipTreeUtils.removeImageInfos(
                            item.getParentHolder(),
                            Collections.singletonList(imageId),
                            !FlipTreeUtils.ItemCounts
                                    .forItem(item.getParentHolder())
                                    .addToTotal(-1)
                                    .hasMatchingLayout(cacheItem),
                            cacheItem.getTreeData().bookFolderIdSupplier(),
                            cacheItem,
                            getContext(),
                            getApp().getSettings().fitImages.resolveEnabled(),
                            "SpreadEditor"
                    );
                    // Removed images are appended after the existing stack, whereas uploads and
                    // drop results are inserted at index 0.
                    Stream<FlipImageInfo> streamRemoved = itemRemoved.stream();
                    Stream<FlipImageInfo> streamImagesStack = cacheItem.getTreeData().getImagesStack().stream();
                    cacheItem.getTreeData()
                            .setImagesStack(Stream.concat(streamImagesStack, streamRemoved)
                                    .collect(Collectors.toCollection(ArrayList::new))
                            );
                    updateControls(true);
                } else {
                    EditorEventLog.logEditImage("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), pendingImage, item);
                    FlipTreeUtils.updatePageItem(
                            item.getParentHolder(), null, pendingImage,
                            false, cacheItem, getContext(), getApp().getSettings().fitImages.resolveEnabled()
                    );
                }
                // Diagnostic only. It logs whether no item in the edited region matches the check
                // options, tagged after-delete or after-edit, and does not change the tree.
                if (getApp().getSettings().editorPrecheck.resolveEnabled()) {
                    Loggy.error("SpreadEditorFragment", "processImageChanged: checkValid: "
                            + FlipTreeUtils.collectItemsMatching(
                                    Collections.singletonList(item.getParentHolder()), false,
                                    FlipPageItem.CheckValidOption.CheckValidOptionBuilder.create()
                                            .with(FlipPageItem.CheckValidOption.DBG_KEY, "after-" + (pendingImageIsDelete ? "delete" : "edit"))
                                            .with(FlipPageItem.CheckValidOption.TAG, "SpreadEditorFragment")
                                            .with(FlipPageItem.CheckValidOption.TEST, Boolean.TRUE)
                                            .build()
                            ).isEmpty());
                }
                // The re-render happens before publishCacheItem below, so the screen shows the
                // change even when the publishCache setting turns saving off.
                renderSpread();
            } else {
                Loggy.info("SpreadEditorFragment", "processImageChanged: slot is not an image - " + item);
            }
        }
        pendingImage = null;
        pendingImageIsDelete = false;
        if (cacheItemChanged) {
            publishCacheItem();
        }
    }

    /**
     * Only stores the result. onViewCreated passes it to applyPendingText instead of loading the
     * cache item.
     */
    public void setPendingText(int pendingTextLayoutId, TextItem item, boolean isDelete) {
        this.pendingTextLayoutId = pendingTextLayoutId;
        pendingTextItem = item;
        pendingTextRemove = isDelete;
    }

    /**
     * Called from onViewCreated in place of loadCacheItem, so it relies on cacheItem still being
     * held from an earlier load. It works on the first text child of the shown region: it removes
     * that child, replaces its content, or, when there is none, creates a new text and adds it to
     * the region. The new text goes in the default text container of the layout with
     * pendingTextLayoutId. The pending fields are then cleared and the spread re-rendered; unlike
     * processPendingImage, it does not call publishCacheItem.
     */
    public final void applyPendingText() {
        FlipPage page = cacheItem.getTreeData().getPages().get(spreadIndex);
        FlipPageItem item;
        LayoutPageItem select;

        item = FlipTreeUtils.findFirstItem(page, isLeftPage);
        ArrayList<LayoutPageItem> layouts = cacheItem.getLayoutItems();
        // The matching layout is needed only by the add branch below; the edit and remove branches
        // ignore it.
        select = layouts.stream().filter(l -> l.getLayoutId() == pendingTextLayoutId).findFirst().orElse(null);

        FlipPageItemText text = null;

        // Only the first text child is edited or removed; any later text children stay untouched.
        ArrayList<FlipPageItem> children = item.getPageItems();
        for (FlipPageItem child : children) {
            if (child instanceof FlipPageItemText) {
                text = (FlipPageItemText)child;
                break;
            }
        }
        if (text != null) {
            if (pendingTextRemove) {
                EditorEventLog.logDeleteText("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), spreadIndex, item, text);
                FlipTreeUtils.removePageItems(
                        item,
                        Collections.singleton(text.getId()),
                        false,
                        null,
                        cacheItem,
                        getContext(),
                        getApp().getSettings().fitImages.resolveEnabled(),
                        "SpreadEditor"
                );
            } else {
                EditorEventLog.logChangeText("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), spreadIndex, item, text, pendingTextItem);
                // The content object is rebuilt from the new TextItem with withTextItem and set
                // back, not edited field by field.
                text.setContent(text.getContent().withTextItem(pendingTextItem));
            }
        } else {
            FlipPageItemText newText = FlipTreeUtils.createTextInLayout(
                    pendingTextItem,
                    select.getDefaultTextContainer().getId(),
                    cacheItem
            );
            EditorEventLog.logAddText("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), spreadIndex, item, newText);
            boolean isSuccess = FlipTreeUtils.addTextInLayoutToRegion(
                    newText, page, item, select, cacheItem,
                    getContext(), getApp().getSettings().fitImages.resolveEnabled(),
                    cacheItem.getTreeData().bookFolderIdSupplier(), "applyTextItem"
            );
            // A failed add is only logged. The pending fields are still cleared below, so that
            // text result is dropped.
            if (!isSuccess) {
                Loggy.info("SpreadEditorFragment", "AddTextInLayoutToRegion return error ");
            }
        }

        pendingTextLayoutId = 0;
        pendingTextItem = null;
        pendingTextRemove = false;

        renderSpread();
    }

    /**
     * Within a spread, the first side is visited before the second: left then right for
     * left-to-right books, right then left when oppositeOrder is set. The index advances only when
     * leaving the second side. For a left-to-right book, (2, left) goes to (2, right), and (2,
     * right) goes to (3, left). With lastSpread set, the side is pinned instead of toggled: right
     * for left-to-right books, left for opposite order.
     */
    public final void goForwardSpread(
            boolean oppositeOrder,
            boolean hasIntroPage,
            boolean lastSpread
    )
    {
        if (oppositeOrder) {
            if (this.isLeftPage) {
                spreadIndex += 1;
            }
        } else {
            if (!this.isLeftPage) {
                spreadIndex += 1;
            }
        }

        if (lastSpread) {
            if (oppositeOrder) {
                this.isLeftPage = true;
            } else {
                this.isLeftPage = false;
            }
            return;
        }
        this.isLeftPage = !this.isLeftPage;
    }

    /**
     * Mirrors goForwardSpread: leaving the first side moves to the previous index. For a
     * left-to-right book, (3, left) goes to (2, right), and (3, right) goes to (3, left). When an
     * epilog exists and the new index is 1, the side is pinned instead of toggled: right for
     * left-to-right books, left for opposite order.
     */
    public final void goBackSpread(boolean oppositeOrder, boolean lastPageExists) {
        if (oppositeOrder) {
            if (!this.isLeftPage) {
                spreadIndex -= 1;
            }
        } else {
            if (this.isLeftPage) {
                spreadIndex -= 1;
            }
        }

        if (lastPageExists && spreadIndex == 1) {
            if (oppositeOrder) {
                this.isLeftPage = true;
            } else {
                this.isLeftPage = false;
            }
            return;
        }
        this.isLeftPage = !this.isLeftPage;
    }

    /**
     * Layflat stepping moves one index per tap, and the side becomes right. The exception is
     * lastSpread, where a left-to-right book lands on the left side. The caller computes
     * lastSpread as spreadIndex == pageCount - 2, before the increment.
     */
    public final void goForwardSinglePage(
            boolean oppositeOrder,
            boolean hasIntroPage,
            boolean lastSpread
    )
    {
        spreadIndex++;
        if (lastSpread) {
            if (oppositeOrder) {
                this.isLeftPage = false;
            } else {
                this.isLeftPage = true;
            }
        } else {
            this.isLeftPage = false;
        }
    }

    /**
     * Decrements the index. Landing on index 1 selects the right side for left-to-right books and
     * the left side for opposite order; any other index selects the right side.
     */
    public final void goBackSinglePage(boolean oppositeOrder, boolean lastPageExists) {
        spreadIndex--;
        if (spreadIndex == 1) {
            if (oppositeOrder) {
                this.isLeftPage = true;
            } else {
                this.isLeftPage = false;
            }
        } else {
            this.isLeftPage = false;
        }
    }

    //// callbacks ////

    @Override
    public void onImageUploaded(String eventToken, AlbumImage image){
        // Only uploads for this editor's event token are used, and they are dropped if the tree is
        // not yet loaded. The image is registered with the cache item and also wrapped as a
        // FlipImageInfo with a fresh book folder id. It is then placed first in the stack, so the
        // newest upload appears at the front.
        if (TextUtils.equals(eventToken, getEventToken()) && image != null) {
            if (cacheItem != null) {
                cacheItem.addImage(image);
                FlipImageInfo newImage = FlipImageInfo.fromAlbumImage(
                        image, String.valueOf(cacheItem.getTreeData().nextBookFolderId())
                );
                cacheItem.getTreeData().getImagesStack().add(0, newImage);
                updateControls(true);
                publishCacheItem();
            }
        }
    }

    /**
     * Saves the cache entry under the id from the arguments, but only when the publishCache
     * setting is enabled; with it off, this method saves nothing.
     */
    public final void publishCacheItem() {
        final MainActivity mainActivity = getMainActivity();
        String cacheItemId = (String)getArguments().getSerializable("ARG_CACHE_ITEM_ID");

        if (getApp().getSettings().publishCache.resolveEnabled()) {
            mainActivity.getPageEditCache().save(cacheItemId);
        }
    }

    /**
     * Every menu item is disabled while zoomed. Each change of zoomMode is followed by
     * refreshOptionsMenu so that this runs again.
     */
    @Override
    public void onMenuItemEnabled(MenuItem item) {
        item.setEnabled(!zoomMode);
    }

    /**
     * The debug setting lets the user go on with empty slots; otherwise no page may contain an
     * empty container.
     */
    @Override
    public boolean isReady() {
        return getApp().getSettings().debugEditorSaveEmptySlots.resolveEnabled() || !hasEmptyContainer();
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.next);
    }

    /**
     * Closes with false, the same flag a back press with no changes uses. Only the discard path of
     * onBackPressed2 passes true.
     */
    @Override
    public void onNextClick() {
        super.onNextClick();
        getScreenManager().closeSpreadEditor(getArguments().getString("ARG_CACHE_ITEM_ID"), false);
    }

    /**
     * Builds the argument bundle that onCreate, hasUnsavedChanges, publishCacheItem, onNextClick
     * and loadCacheItem read back by these keys. It replaces any earlier arguments. It must be
     * called before the fragment is added, since setArguments fails once the fragment's state has
     * been saved.
     */
    public void setEditorArguments(
            String cacheItemId,
            String eventToken,
            PageEditCacheItem.HashStamp origHashStamp,
            int spreadIndex,
            boolean isLeft,
            boolean isLandscape
    )
    {
        Bundle args = new Bundle();
        args.putString("ARG_CACHE_ITEM_ID", cacheItemId);
        args.putString("EVENT_TOKEN", eventToken);
        args.putSerializable("ARG_ORIG_HASH_STAMP", origHashStamp);
        args.putInt("ARG_SPREAD_INDEX", spreadIndex);
        args.putBoolean("ARG_IS_LEFT", isLeft);
        args.putBoolean("ARG_IS_LANDSCAPE", isLandscape);

        setArguments(args);
    }

    /**
     * Saved instance state takes priority over the arguments, so a recreated editor reopens on the
     * page it was showing rather than the one it was launched with. Zoom, bottom tab and text menu
     * state come only from saved state; a fresh editor keeps the field defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (savedInstanceState != null) {
            this.isLandscape = savedInstanceState.getBoolean("SAVE_IS_LANDSCAPE");
            this.spreadIndex = savedInstanceState.getInt("SAVE_SPREAD_INDEX");
            this.isLeftPage = savedInstanceState.getBoolean("SAVE_IS_LEFT");
            this.zoomMode = savedInstanceState.getBoolean("SAVE_IN_ZOOM_MODE");
            this.bottomStack = (BottomStackType)savedInstanceState.getSerializable("SAVE_BOTTOM_STACK_TYPE");
            this.textOptionsOpen = savedInstanceState.getBoolean("SAVE_IS_TEXT_OPTIONS_MENU_OPEN");
        } else {
            this.isLandscape = args.getBoolean("ARG_IS_LANDSCAPE");
            this.spreadIndex = args.getInt("ARG_SPREAD_INDEX");
            this.isLeftPage = args.getBoolean("ARG_IS_LEFT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(
                inflater, LayoutIds.fragmentSpreadEditor, container, savedInstanceState
        );
    }

    /**
     * Clears the ZoomView listener so zoom events cannot reach the fragment after its view is
     * gone. onViewCreated sets the listener again.
     */
    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            ZoomView zoomView = view.findViewById(IdRes.zoomView);
            zoomView.setListener(null);
        }
        super.onDestroyView();
    }

    /**
     * Disposing the load means its callbacks do not run while the fragment is paused; onResume
     * does not start a new load. The upload listener is registered only between onResume and
     * onPause, so uploads that finish while paused are not added to the stack here.
     */
    @Override
    public void onPause() {
        cancelLoading();
        getMainActivity().removeImageListener(this);
        pager.onPause();
        super.onPause();
    }

    /**
     * A pending image result is applied here, after pager.onResume. processPendingImage clears it,
     * so a later resume does not apply it a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().addImageListener(this);
        pager.onResume();
        if (pendingImage != null) processPendingImage();
        getApp().getAnalytics().trackScreen("Spread Editor");
    }

    /**
     * The keys match those read in onCreate. The pager writes its own state into the same bundle
     * and gets it back through restoreState in setupViews.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("SAVE_IS_LANDSCAPE", this.isLandscape);
        outState.putBoolean("SAVE_IS_LEFT", this.isLeftPage);
        outState.putInt("SAVE_SPREAD_INDEX", this.spreadIndex);
        outState.putBoolean("SAVE_IN_ZOOM_MODE", this.zoomMode);
        outState.putSerializable("SAVE_BOTTOM_STACK_TYPE", this.bottomStack);
        outState.putBoolean("SAVE_IS_TEXT_OPTIONS_MENU_OPEN", this.textOptionsOpen);
        pager.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires every static button, then either applies a pending text result to the tree already
     * held or starts an asynchronous load. Finally it builds the orientation-specific panels and
     * the tab state.
     */
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(IdRes.sideBackButton)
                .setOnClickListener(v -> onBackPressed2());

        view.findViewById(IdRes.addImagesButton)
                .setOnClickListener(v -> {
                    // The picker receives the album with its page count and the number of uploads
                    // already recorded for this album token.
                    int imagesCount = getApp().getProtocol().getUploadCountFor(cacheItem.getTreeData().getAlbumToken());
                    AlbumParameters albumParameters = new AlbumParameters(cacheItem.getAlbumWithPageCount(), imagesCount);
                    getScreenManager().openAlbumImages(albumParameters);
                });

        // Shared by both zoom buttons. It flips zoomMode, refreshes the toggle and the text hint,
        // and re-renders: a snapshot when entering zoom, the editable layout when leaving. Then it
        // re-evaluates the menu.
        View.OnClickListener toggleZoom = v -> {
            zoomMode = !zoomMode;
            updateZoomToggle();
            updateTextHintVisibility();
            renderSpread();
            refreshOptionsMenu();
        };

        int zoomVisibility = getApp().getSettings().spreadEditorZoom.resolveEnabled()
                ? View.VISIBLE
                : View.GONE;
        View zoomA = view.findViewById(IdRes.sideZoomButton);
        View zoomB = view.findViewById(IdRes.zoomButton);
        zoomA.setOnClickListener(toggleZoom);
        zoomB.setOnClickListener(toggleZoom);
        zoomA.setVisibility(zoomVisibility);
        zoomB.setVisibility(zoomVisibility);

        final ZoomView zoomView = view.findViewById(IdRes.zoomView);
        zoomView.setListener(this);

        View.OnClickListener addTitle = v -> addTitle();

        view.findViewById(IdRes.sideNextButton)
                .setOnClickListener(v -> onNextClick());

        boolean showTextStorage = getApp().getSettings().textStorage.resolveEnabled();
        View textStorage = view.findViewById(IdRes.textTab);
        textStorage.setVisibility(
                showTextStorage ? View.VISIBLE : View.GONE
        );
        // Switching to text storage also calls onDestroy on the layouts sheet, when one exists.
        textStorage.setOnClickListener(
                v -> {
                    bottomStack = BottomStackType.TEXT_STORAGE;
                    updateBottomTabs(false);
                    if (layoutPager != null) layoutPager.onDestroy();
                }
        );

        View addTitleView = view.findViewById(IdRes.addTitleButton);
        View addTitleCopy = view.findViewById(IdRes.addTitleOption);
        View displayTextStack = view.findViewById(IdRes.textOptionsButton);
        // With text storage enabled, the text options button replaces the add-title button.
        // Otherwise the add-title button follows the spreadEditorTitles setting.
        if (showTextStorage) {
            displayTextStack.setVisibility(View.VISIBLE);
            addTitleView.setVisibility(View.GONE);
        } else {
            boolean showAddPageTitle = getApp().getSettings().spreadEditorTitles.resolveEnabled();
            displayTextStack.setVisibility(View.GONE);
            addTitleView.setVisibility(
                    showAddPageTitle ? View.VISIBLE : View.GONE
            );
        }
        addTitleCopy.setOnClickListener(addTitle);
        addTitleView.setOnClickListener(addTitle);

        displayTextStack.setOnClickListener(
                v -> {
                    textOptionsOpen = !textOptionsOpen;
                    updateTextOptionsButton();
                }
        );

        // Opens the text editor for the first text child of the shown region. When the region has
        // none, it passes null, and openTextEditor then looks for a layout with one more text.
        view.findViewById(IdRes.editTextOption)
                .setOnClickListener(v -> {
                    FlipPageItem region =
                            FlipTreeUtils.findFirstItem(cacheItem.getTreeData().getPages().get(spreadIndex), isLeftPage);
                    ArrayList<FlipPageItem> children = region.getPageItems();

                    FlipPageItemText text = null;
                    for (FlipPageItem child : children) {
                        if (child instanceof FlipPageItemText) {
                            text = (FlipPageItemText)child;
                            break;
                        }
                    }

                    openTextEditor(region, text);
                });

        // A second tap on the already active tab calls onDestroy on its sheet; a tap that switches
        // tabs calls setEnabledState(true). The images tab below follows the same pattern with
        // pager.
        view.findViewById(IdRes.layoutsTab)
                .setOnClickListener(v -> {
                    boolean activate = bottomStack == BottomStackType.LAYOUTS;
                    bottomStack = BottomStackType.LAYOUTS;
                    updateBottomTabs(false);
                    if (activate) {
                        layoutPager.onDestroy();
                    } else {
                        layoutPager.setEnabledState(true);
                    }
                });

        view.findViewById(IdRes.imagesTab)
                .setOnClickListener(v -> {
                    boolean activate = bottomStack == BottomStackType.IMAGE_STORAGE;
                    bottomStack = BottomStackType.IMAGE_STORAGE;
                    updateBottomTabs(false);
                    if (activate) {
                        pager.onDestroy();
                    } else {
                        pager.setEnabledState(true);
                    }
                });

        // A pending text result means the tree from before the text editor opened is still held,
        // so it is edited directly instead of being reloaded.
        if (pendingTextItem != null) {
            applyPendingText();
        } else {
            loadCacheItem();
        }
        // setupViews creates pager, which updateBottomTabs needs through refreshControls, so it
        // has to run before the tab update.
        setupViews(savedInstanceState);
        updateZoomToggle();
        updateBottomTabs(false);
        updateTextHintVisibility();
    }

    /**
     * The hint shows only in portrait, outside zoom mode, and when text layouts are enabled.
     */
    public final void updateTextHintVisibility() {
        View view = getView();
        if (view != null) {
            final boolean hintVisible =
                    getApp().getSettings().spreadEditorTextLayouts.resolveEnabled()
                    && !isLandscape
                    && !zoomMode;
            view.findViewById(IdRes.textHint)
                    .setVisibility(
                            hintVisible ? View.VISIBLE : View.GONE
                    );
        }
    }

    /**
     * In zoom mode, the first back press only leaves zoom. Otherwise, unsaved changes open a
     * confirmation whose discard action closes with true; dismissing it keeps the editor open.
     * Every path returns true, so the back press is always consumed here.
     */
    @Override
    public boolean onBackPressed2() {
        if (zoomMode) {
            zoomMode = false;
            refreshOptionsMenu();
            updateZoomToggle();
            renderSpread();
            return true;
        }
        if (hasUnsavedChanges()) {
            showDialogWithTwoButtons(
                    getString(StringIds.unsavedChangesTitle),
                    getString(StringIds.unsavedChangesMessage),
                    getString(StringIds.discardChanges),
                    () -> getScreenManager().closeSpreadEditor(
                            getArguments().getString("ARG_CACHE_ITEM_ID"), true
                    ),
                    null
            );
            return true;
        } else {
            getScreenManager().closeSpreadEditor(
                    getArguments().getString("ARG_CACHE_ITEM_ID"), false
            );
            return true;
        }
    }

    /**
     * Requires the view to exist. Landscape shows the side controls and uses the side image stack.
     * Portrait shows the toolbar and moves the content container up by the toolbar height through
     * a negative top margin. The landscape branch returns right after creating its pager, so
     * layoutPager is neither created nor updated there.
     */
    public final void setupViews(Bundle savedInstanceState) {
        View view = getView();
        View app_bar = view.findViewById(IdRes.sideBackButton);
        View toolbar_to_show = view.findViewById(IdRes.toolbar);
        View app_bar_to_hide = view.findViewById(IdRes.sideBackButton);
        View side_panel = view.findViewById(IdRes.sidePanel);
        View bottomBar = view.findViewById(IdRes.sideZoomButton);
        View forwardButton = view.findViewById(IdRes.sideNextButton);
        View container = view.findViewById(IdRes.contentContainer);

        boolean zoomToggle = getApp().getSettings().spreadEditorZoom.resolveEnabled();

        boolean addTitle = getApp().getSettings().spreadEditorTitles.resolveEnabled();

        setAppBarVisibility(!isLandscape);
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams)container.getLayoutParams();

        if (isLandscape) {
            app_bar.setVisibility(View.VISIBLE);
            toolbar_to_show.setVisibility(View.GONE);
            app_bar_to_hide.setVisibility(View.VISIBLE);
            side_panel.setVisibility(View.VISIBLE);
            if (zoomToggle) bottomBar.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
            lp.topMargin = 0;
        } else {
            app_bar.setVisibility(View.GONE);
            toolbar_to_show.setVisibility(View.VISIBLE);
            app_bar_to_hide.setVisibility(View.GONE);
            // In portrait, the side panel keeps its space (INVISIBLE) when titles are enabled and
            // collapses otherwise.
            side_panel.setVisibility(addTitle ? View.INVISIBLE : View.GONE);
            bottomBar.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            lp.topMargin = -getResources().getDimensionPixelSize(DimenRes.toolbarHeight);
        }
        container.setLayoutParams(lp);

        boolean allowDragSource = getApp().getSettings().editorDragBase.resolveEnabled();

        if (isLandscape) {
            pager = new ImageStackPanel(this, this, allowDragSource);
            pager.restoreState(getView().findViewById(IdRes.sideImageStack), savedInstanceState);
            return;
        }
        pager = new PageStackSheetFragment(this, this, allowDragSource);
        pager.restoreState(getView().findViewById(IdRes.imageStackSheet), savedInstanceState);
        // page stack offset
        boolean showTextOptionsButton = getApp().getSettings().spreadEditorTextLayouts.resolveEnabled();
        int size = getResources().getDimensionPixelOffset(DimenRes.textOptionsButtonSize);
        int additionalOffset = getResources().getDimensionPixelOffset(DimenRes.stackPanelWidth);
        // The peek height is the stack panel width, plus the text options button size less 2 when
        // text layouts are on. With a width of 200 and a size of 48 that gives 246; otherwise it
        // is 200. Both sheets use the same value.
        int offset = showTextOptionsButton
                ? additionalOffset + (size - 2) : additionalOffset;
        ((PageStackSheetFragment)pager).setPeekHeight(offset);

        // A getScale above 1 means a wide page, which gets 2 layout columns instead of 3. Before
        // the tree loads, getScale returns 1.0, which gives 3.
        final int layoutNumber = this.getScale() > 1.0 ? 2 : 3;
        layoutPager =
                new PagesBottomSheet(this, 0, layoutNumber, this);
        layoutPager.restoreSelection(getView().findViewById(IdRes.layoutsPanel), savedInstanceState);
        layoutPager.setPeekHeight(offset);
    }

    /**
     * Ratio of the printed width to the page height from the book format. A layflat region uses
     * the layflat spread width; otherwise the single page width is used. A 20 by 30 page gives
     * about 0.67, and a 40-wide layflat spread of the same height gives about 1.33.
     */
    @Override
    public double getScale() {
        if (cacheItem != null) {
            FlipPage page = cacheItem.getTreeData().getPages().get(spreadIndex);
            FlipPageItemRegion region = (FlipPageItemRegion)
                    FlipTreeUtils.findFirstItem(page, isLeftPage);
            FlipBookFormat bookFormat = cacheItem.getTreeData().getTreeFormat();
            return (double) (float) (
                    region.isLayFlat()
                    ? bookFormat.getLayflatSpreadWidth()
                    : bookFormat.getPageWidth()
            )
            / bookFormat.getPageHeight();
        } else {
            return 1.0;
        }
    }

    /**
     * Finds the layouts whose slot counts match the shown region's current contents, then orders
     * them by id with the region's layout id as reference. onLayoutSelected calls this twice and
     * indexes both results with the sheet's position, so the order must not change between calls.
     */
    @Override
    public ArrayList<LayoutPageItem> getPageItems() {
        if (cacheItem != null) {
            FlipPageItem region =
                    FlipTreeUtils.findFirstItem(
                            cacheItem.getTreeData().getPages().get(spreadIndex), isLeftPage
                    );

            final FlipTreeUtils.ItemCounts itemCount;
            final ArrayList<LayoutPageItem> layouts;
            itemCount = FlipTreeUtils.ItemCounts.forItem(region);
            layouts = itemCount.findMatchingLayouts(cacheItem);

            return FlipTreeUtils.orderLayoutsById(
                    layouts,
                    getApp().getSettings().spreadEditorLayouts.resolveEnabled(), region != null ? region.getLayoutId() : 0,
                    null
            );
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public ArrayList<FlipImageInfo> getImages() {
        // Before loading, an empty list is returned so the stack panel has nothing to show.
        if (cacheItem != null) {
            return cacheItem.getTreeData().getImagesStack();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Page numbers start from shift = (spreadIndex - 1) * 2, plus one for a layflat book with an
     * epilog. For a left-to-right book at index 3, left is 4 and right is 5, and the side picks
     * which one is shown. A zero marks a cover or intro side. Without layflat, the single number
     * is returned as it is, zero included. With layflat, both sides are joined with " - ", and
     * zero sides are dropped.
     */
    public final String pageNumberText() {
        boolean oppositeOrder = cacheItem.getTreeData().isRtl();
        boolean layFlat = cacheItem.getTreeData().isLayflatCover();
        boolean lastPageExists = cacheItem.getAlbumInfo().hasEpilog();
        // This is the page count, so lastSpreadIdx - 1 in the checks below is the index of the
        // last page.
        int lastSpreadIdx = cacheItem.getTreeData().getPages().size();

        int shift = (spreadIndex - 1) * 2;
        int leftPageNumber;
        int rightPageNumber;

        if (lastPageExists && layFlat) shift++;

        if (oppositeOrder) {
            // In the back cover check below, && binds tighter than ||. The condition reads: no
            // epilog and on the last page, or layflat and on the last page.
            leftPageNumber = shift + 1;
            rightPageNumber = shift;

            // back cover case
            if (!lastPageExists && spreadIndex == lastSpreadIdx - 1 || layFlat && spreadIndex == lastSpreadIdx - 1) {
                leftPageNumber = 0;
            }

            // intro page case
            if (layFlat && isLeftPage && spreadIndex == 1) rightPageNumber = 0;
        } else {
            leftPageNumber = shift;
            rightPageNumber = shift + 1;

            // back cover case
            if (!lastPageExists && spreadIndex == lastSpreadIdx - 1 || layFlat && spreadIndex == lastSpreadIdx - 1) {
                rightPageNumber = 0;
            }

            // intro page case
            if (layFlat && !isLeftPage && spreadIndex == 1) leftPageNumber = 0;
        }

        // For a layflat left-to-right book without an epilog, at index 1 on the right, shift is 0.
        // The intro case zeroes left, so the label is "1" and the other label is empty, giving
        // "1".
        int pageLabel = isLeftPage ? leftPageNumber : rightPageNumber;
        if (!layFlat) {
            return String.valueOf(pageLabel);
        }

        // a layflat spread shows both page numbers
        int otherPageNumber = isLeftPage ? rightPageNumber : leftPageNumber;
        // For a layflat left-to-right book with an epilog, at index 2 on the left, shift is 3,
        // left is 3 and right is 4, so the result is "3 - 4".
        String label = (pageLabel == 0 ? "" : String.valueOf(pageLabel));
        String otherLabel = (otherPageNumber == 0 ? "" : String.valueOf(otherPageNumber));
        return label + (!otherLabel.isEmpty() && !label.isEmpty() ? " - " : "") + otherLabel;
    }

    /**
     * Before loading, both panels stay hidden. The image stack shows in the side panel or in the
     * bottom sheet according to orientation, and the layouts panel appears only in portrait. While
     * the landscape side stack is visible, the drop-area footer gets extra end margin equal to the
     * stack panel width. pager must already exist.
     */
    public final void updateControls(boolean animate) {
        boolean showImageStack = false;
        boolean showLayouts = false;
        if (cacheItem != null) {
            boolean imageStack = (bottomStack == BottomStackType.IMAGE_STORAGE);
            showImageStack = imageStack && !zoomMode;
            showLayouts = !imageStack && !zoomMode;
        }
        View view = getView();
        if (view != null) {
            final View sideImageStack = view.findViewById(IdRes.sideImageStack);
            final View imageStackSheet = view.findViewById(IdRes.imageStackSheet);
            final View layoutsPanel = view.findViewById(IdRes.layoutsPanel);
            sideImageStack.setVisibility(isLandscape && showImageStack ? View.VISIBLE : View.GONE);
            imageStackSheet.setVisibility(!isLandscape && showImageStack ? View.VISIBLE : View.GONE);
            layoutsPanel.setVisibility(isLandscape || !showLayouts ? View.GONE : View.VISIBLE);

            final int defaultRightMargin = getResources().getDimensionPixelOffset(DimenRes.footerMarginEnd);

            final int rightMargin = (isLandscape && showImageStack)
                    ? defaultRightMargin
                    + getResources().getDimensionPixelOffset(DimenRes.stackPanelWidth)
                    : defaultRightMargin;

            final LinearLayout footer =
                    view.findViewById(IdRes.spreadDropArea);
            final LinearLayout.LayoutParams footerLp =
                    (LinearLayout.LayoutParams)footer.getLayoutParams();
            footerLp.setMarginEnd(rightMargin);
            footer.setLayoutParams(footerLp);

            pager.onSelectionChanged(animate);
            if (layoutPager != null) {
                layoutPager.onSelectionChanged(animate);
            }
        }
    }

    public final void refreshControls() {
        updateControls(false);
    }

    /**
     * The menu's visibility and the caret direction follow textOptionsOpen: up arrow when open,
     * down arrow when closed. The leading icon stays the same.
     */
    public final void updateTextOptionsButton() {
        View view = getView();
        if (view != null) {
            final View menuView = view.findViewById(IdRes.textOptionsMenu);
            final Button button = view.findViewById(IdRes.textOptionsButton);
            final Drawable plus =
                    getContext().getResources().getDrawable(DrawableRes.icTextOptions, null);
            if (textOptionsOpen) {
                menuView.setVisibility(View.VISIBLE);
                final Drawable caret =
                        getContext().getResources().getDrawable(DrawableRes.icArrowUp, null);
                button.setCompoundDrawablesWithIntrinsicBounds(plus, null, caret, null);
            } else {
                menuView.setVisibility(View.GONE);
                final Drawable caret =
                        getContext().getResources().getDrawable(DrawableRes.icArrowDown, null);
                button.setCompoundDrawablesWithIntrinsicBounds(plus, null, caret, null);
            }
        }
    }

    /**
     * The drop border is prepared for the PAGE_NUMBER drop type but starts hidden. In zoom mode
     * the footer is INVISIBLE whatever the page state, so it keeps its space.
     */
    public final void updateFooterMode(FlipPage page, int spreadIndex, int maxCount, boolean isLeftPage) {
        View view = getView();
        if (view != null) {
            final int borderColor = getColor(ColorRes.dropBorder);
            final float borderWidth = getResources().getDimension(DimenRes.dropBorderWidth);
            final SpreadFooter footer = view.findViewById(IdRes.spreadFooter);
            final DropView footerView = footer.getDropView();
            footerView.setDropType(DropView.DropType.PAGE_NUMBER);
            footerView.setBorderColor(borderColor);
            footerView.setBorderWidth(borderWidth);
            footerView.setBorderVisible(false);

            SpreadFooter.Mode footerMode = zoomMode
                    ? SpreadFooter.Mode.INVISIBLE
                    : computeFooterMode(page, spreadIndex, maxCount, isLeftPage, draggedItem);

            footer.applyMode(footerMode, maxCount);
        }
    }

    /**
     * Reads the children of the page's first top-level item. If any region among them is layflat,
     * the layflat limit replaces the single-page limit.
     */
    public final void refreshFooterForPage() {
        FlipPage page = cacheItem.getTreeData().getPages().get(spreadIndex);
        ArrayList<FlipPageItem> pagesLevel1 = page.getPageItems();
        pagesLevel1 = pagesLevel1.get(0).getPageItems();
        int maximum = cacheItem.getPageMaxImageCount();
        for (FlipPageItem item : pagesLevel1) {
            if (!(item instanceof FlipPageItemRegion)) continue;
            if (item.isLayFlat()) {
                maximum = cacheItem.getPageMaxImageCountLayflat();
                break;
            }
        }
        updateFooterMode(page, spreadIndex, maximum, isLeftPage);
    }

    /**
     * Every event returns true, including ACTION_DRAG_STARTED, which keeps this view receiving the
     * rest of the drag. On start, the drag state is stored, the footer and panels refresh, both
     * sheets detach, and zoom is switched off so the editable layout is rendered again.
     */
    public final void setupDragListener(View dropView) {
        dropView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();
                final DragState draggedItem = (DragState)event.getLocalState();
                final SpreadEditorFragment self =
                        SpreadEditorFragment.this;
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        self.draggedItem = draggedItem;
                        self.refreshFooterForPage();
                        self.refreshControls();

                        if (self.layoutPager != null)
                            self.layoutPager.onDetach();
                        self.pager.onDetach();

                        if (self.zoomMode) {
                            self.zoomMode = false;
                            self.updateZoomToggle();
                            self.renderSpread();
                        }
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // The coordinates are cast to int and are relative to this drop view. The
                        // drag state uses them to track where the item is over.
                        draggedItem.onLocationEvent(v, (int)event.getX(), (int)event.getY());
                        break;
                    case DragEvent.ACTION_DROP:
                        // Only a drop with a current drop target changes the tree; in every case
                        // the stored drag state is cleared.
                        if (
                                draggedItem.getCurrentDrop() != null
                        ) {
                            self.applyDroppedItem(draggedItem);
                        }

                        self.draggedItem = null;
                        self.refreshFooterForPage();
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // ACTION_DRAG_ENDED also follows a drop, so the full redraw and the menu
                        // refresh happen here rather than in the drop case.
                        draggedItem.onDragEnded();
                        self.draggedItem = null;

                        self.refreshFooterForPage();
                        self.renderSpread();
                        self.refreshControls();

                        self.refreshOptionsMenu();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * onDropEvent applies the drop to the tree; a null result means nothing is published. A
     * container drop can return a pending image, which is put first in the image stack before the
     * controls refresh.
     */
    public final void applyDroppedItem(DragState dragItem) {
        if (dragItem.onDropEvent(cacheItem) != null) {
            FlipImageInfo newImage = null;
            if (dragItem instanceof ContainerDragTarget) {
                newImage = ((ContainerDragTarget)dragItem).getPendingImage();
            } else if (dragItem instanceof DragStackImageState) {
                refreshControls();
            }
            if (newImage != null) {
                ArrayList<FlipImageInfo> images = cacheItem.getTreeData().getImagesStack();
                images.add(0, newImage);
                cacheItem.getTreeData().setImagesStack(images);
                updateControls(true);
            }
            publishCacheItem();
        }
    }

    /**
     * The active tab gets its selected icon and the highlight colour, and the other two get normal
     * icons and colour. refreshControls runs even without a view, because it checks for one
     * itself.
     */
    public final void updateBottomTabs(boolean animate) {
        View view = getView();
        if (view != null) {
            ImageView textTabIcon = view.findViewById(IdRes.textTabIcon);
            TextView textTabLabel = view.findViewById(IdRes.textTabLabel);
            ImageView layoutsTabIcon = view.findViewById(IdRes.layoutsTabIcon);
            TextView layoutsTabLabel = view.findViewById(IdRes.layoutsTabLabel);
            ImageView imagesTabIcon = view.findViewById(IdRes.imagesTabIcon);
            TextView imagesTabLabel = view.findViewById(IdRes.imagesTabLabel);
            final int activeTextIntColor =
                    getResources().getColor(ColorRes.tabText, null);
            final int highlightTextIntColor =
                    getResources().getColor(ColorRes.tabTextSelected, null);
            switch (bottomStack) {
                case TEXT_STORAGE:
                    textTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icTextTabSelected, null)
                    );
                    layoutsTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icLayoutsTab, null)
                    );
                    imagesTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icImagesTab, null)
                    );
                    textTabLabel.setTextColor(highlightTextIntColor);
                    layoutsTabLabel.setTextColor(activeTextIntColor);
                    imagesTabLabel.setTextColor(activeTextIntColor);
                    break;
                case LAYOUTS:
                    textTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icTextTab, null)
                    );
                    layoutsTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icLayoutsTabSelected, null)
                    );
                    imagesTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icImagesTab, null)
                    );
                    textTabLabel.setTextColor(activeTextIntColor);
                    layoutsTabLabel.setTextColor(highlightTextIntColor);
                    imagesTabLabel.setTextColor(activeTextIntColor);
                    break;
                case IMAGE_STORAGE:
                    textTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icTextTab, null)
                    );
                    layoutsTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icLayoutsTab, null)
                    );
                    imagesTabIcon.setImageDrawable(
                            getResources().getDrawable(DrawableRes.icImagesTabSelected, null)
                    );
                    textTabLabel.setTextColor(activeTextIntColor);
                    layoutsTabLabel.setTextColor(activeTextIntColor);
                    imagesTabLabel.setTextColor(highlightTextIntColor);
                    break;
                default:
                    break;
            }
        }
        refreshControls();
    }

    /**
     * Landscape uses the side zoom icon and label, and portrait uses the toolbar ones. zoomMode
     * chooses between the zoom-out icon with the exit label and the zoom-in icon with the zoom
     * label.
     */
    public final void updateZoomToggle() {
        View view = getView();
        if (view != null) {
            ImageView zoomImageA =
                    view.findViewById(isLandscape ? IdRes.sideZoomIcon : IdRes.zoomIcon);
            zoomImageA.setImageDrawable(
                    getResources().getDrawable(
                            zoomMode ? DrawableRes.icZoomOut : DrawableRes.icZoomIn,
                            null
                    )
            );
            if (isLandscape) {
                TextView zoomTextB = view.findViewById(IdRes.sideZoomLabel);
                zoomTextB.setText(
                        getString(zoomMode ? StringIds.exitZoom : StringIds.zoom)
                );
                zoomTextB.setTextColor(
                        getColor(zoomMode ? ColorRes.tabTextSelected : ColorRes.tabText)
                );
            } else {
                TextView zoomTextA = view.findViewById(IdRes.zoomLabel);
                zoomTextA.setText(
                        getString(zoomMode ? StringIds.exitZoom : StringIds.zoom)
                );
                zoomTextA.setTextColor(
                        getColor(zoomMode ? ColorRes.tabTextSelected : ColorRes.tabText)
                );
            }
        }
    }

    /**
     * Lists the stack images whose unique id appears among the image numbers of page 0 only. The
     * nested loop compares every pair, so an id listed twice on that page adds the image twice.
     * Before loading, the list is empty.
     */
    @Override
    public ArrayList<Integer> getRemoveList() {
        ArrayList<Integer> idsChecked = new ArrayList<Integer>();
        if (cacheItem != null) {
            ArrayList idsInPages = FlipTreeUtils.collectImageNumbers(
                    Collections.singletonList(cacheItem.getTreeData().getPages().get(0))
            );
            ArrayList<FlipImageInfo> imageInfos = cacheItem.getTreeData().getImagesStack();
            for (FlipImageInfo image : imageInfos) {
                for (Object id : idsInPages) {
                    if (image.getUniqueId() == ((Integer) id).intValue()) {
                        idsChecked.add(image.getUniqueId());
                    }
                }
            }
        }
        return idsChecked;
    }

    /**
     * The given list is not stored; getRemoveList recomputes its result from the tree on each
     * call.
     */
    @Override
    public void setRemoveList(ArrayList<Integer> removeList) {
    }

    /**
     * Walks all pages except index 0, looking for an image or empty-container slot with the
     * clicked id, and records its chain of parents. The last entry of that chain is the slot, and
     * the entry before it is the slot's region. An image slot opens the image editor with a copy
     * of its crop, orientation and regions of interest. An empty container shows a drag hint when
     * the stack has images, and otherwise opens the add-images screen.
     */
    public void onImageClick(FlipImageInfo img) {
        String imageId = img.getId();
        FlipBookTree tree = cacheItem.getTreeData();
        ArrayList<FlipPageItem> pagesLevel = new ArrayList<>();
        int[] foundIndex = new int[1];
        FlipPage page;
        boolean isFound = FlipTreeUtils.traceItemsWithParents(
                tree.getPages(),
                (item, parents, pageIndex) -> {
                    if (pageIndex == 0) return false;
                    if (!(item instanceof FlipPageItemImage) && !(item instanceof FlipPageItemEmptyContainer)) {
                        return false;
                    }
                    if (!TextUtils.equals(item.getId(), imageId)) return false;
                    pagesLevel.addAll(parents);
                    pagesLevel.add(item);
                    foundIndex[0] = pageIndex;
                    return true;
                },
                new ArrayList<>()
        );
        if (!isFound) {
            Loggy.error("SpreadEditorFragment", "onImageClick: not found slot with ID [" + imageId + "]");
            return;
        }
        page = tree.getPages().get(foundIndex[0]);
        FlipPageItem slot = pagesLevel.get(pagesLevel.size() - 1);
        if (slot instanceof FlipPageItemImage) {
            FlipPageItemImage pageImage = (FlipPageItemImage)slot;
            ArrayList<FlipImageCropPosition> oldRoi;
            ExifOrientation oldOrientation = pageImage.getOrientation();
            // NOTUSED is mapped to the normal JPEG orientation before it reaches the editor.
            if (oldOrientation == ExifOrientation.NOTUSED) {
                oldOrientation = ExifOrientation.JPEG_NORMAL;
            }
            oldRoi = pageImage.getRoi();
            // The region-of-interest list is cloned with ArrayList.clone, a shallow copy. The
            // editor gets its own list, while the crop positions inside it are the same objects.
            FlipImageInfo imageInfo = new FlipImageInfo(
                    img.getId(), img.getText(), pageImage.getSource(),
                    pageImage.getUniqueId(),
                    new FlipImageCropPosition(pageImage.getCropPercentRect()),
                    oldOrientation, pageImage.getAlign(),
                    (oldRoi != null ? (ArrayList<FlipImageCropPosition>)oldRoi.clone() : null),
                    pageImage.getOriginalWidth(), pageImage.getOriginalHeight()
            );
            FlipPageItem region = pagesLevel.get(pagesLevel.size() - 2);
            // Slot width in editor pixels: the slot's percent width times the region width, scaled
            // by the tree's dpi ratio. A slot at 0.5 of a 2000-wide region with a ratio of 0.3
            // gives 300, truncated to int at the call.
            double editorPixelsInch =
                    pageImage.getPercentRect().getWidth() * region.getWidth();
            editorPixelsInch *= tree.getDpiRatio();
            ArrayList<PageItemPercentRect> childBleeds = new ArrayList<>();
            PageItemSize regionSize =
                    new PageItemSize(slot.getWidth(), slot.getHeight());
            PageItemRect[] bleedGuides = page.getBleedGuides();
            //!ищем для детей дочерние зоны и загоняем в PageItemPercentRect
            if (bleedGuides != null) {
                for (PageItemRect parentBleed : bleedGuides) {
                    if (parentBleed == null) {
                        continue;
                    }
                    // Each non-null bleed guide of the page is shrunk through the parent chain to
                    // the slot and stored as percentages of the slot size. This gives the editor
                    // bleed areas relative to the image.
                    PageItemRect childBleed =
                            FlipTreeUtils.shrinkRectForItems(parentBleed, pagesLevel);
                    childBleeds.add(PageItemPercentRect.fromRect(childBleed, regionSize));
                }
            }
            // additional check for image valid before open editor
            if (getApp().getSettings().editorPrecheck.resolveEnabled()) {
                Loggy.error("SpreadEditorFragment", "onImageClick: checkValid: " + pageImage.checkValid(
                        FlipPageItem.CheckValidOption.CheckValidOptionBuilder.create()
                                .with(FlipPageItem.CheckValidOption.DBG_KEY, "before-edit")
                                .with(FlipPageItem.CheckValidOption.TAG, "SpreadEditorFragment")
                                .with(FlipPageItem.CheckValidOption.TEST, Boolean.TRUE)
                                .build()
                ));
            }

            getScreenManager().openImageEditor(
                    this, getEventToken(),
                    imageInfo, (int)editorPixelsInch,
                    true, false, childBleeds,
                    null,
                    new PageImageEditorFragment.DebugZoomArg(tree, region, pageImage)
            );
        } else if (slot instanceof FlipPageItemEmptyContainer) {
            // An empty slot cannot be filled by tapping. If the stack has images, the user is told
            // to drag one in; otherwise the add-images flow starts.
            ArrayList<FlipImageInfo> imagesStack = tree.getImagesStack();
            if (imagesStack.size() > 0) {
                showSimpleDialog(
                        getString(StringIds.dragImageHintTitle),
                        getResources().getText(StringIds.dragImageHintMessage));
            } else {
                onAddImage();
            }
        }
    }

    /**
     * Returns at once for index 0 or below. It first looks for an existing title without creating
     * one. If there is none, it probes creation with the fourth flag false, and if that also gives
     * null, an error dialog is shown before any text is asked for. The text dialog's length limit
     * follows isWideItem. Its callback deletes the title on empty input, or gets or creates it
     * with the fourth flag true and sets the text.
     */
    public final void addTitle() {
        if (spreadIndex <= 0) {
            Loggy.error("SpreadEditorFragment", "addTitleBtnClick: do not work for page idx: " + spreadIndex);
            return;
        }
        final FlipPage page = cacheItem.getTreeData().getPages().get(spreadIndex);
        FlipPageItemText title =
                FlipTreeUtils.getOrCreatePageTitle(page, isLeftPage, false, false, null, null, getContext());
        if (title == null
                && FlipTreeUtils.getOrCreatePageTitle(page, isLeftPage, true, false, cacheItem.getTreeData().bookFolderIdSupplier(), cacheItem, getContext(
        )) == null
        )
        {
            Loggy.error("SpreadEditorFragment", "addTitleBtnClick: cannot create item - in advance");
            showDialogWithSubtitle(
                    getString(StringIds.cannotAddTitleTitle),
                    getString(StringIds.cannotAddTitleMessage),
                    getString(StringIds.ok),
                    null,
                    null,
                    null
            );
            return;
        }
        final String initialText = title != null ? title.getContent().getText() : "";
        final FlipPageItemText textHolderInitial = title;

        new TextEditDialogBuilder(getContext())
                .buildDialog(
                        TextEditDialogBuilder.DialogConfig.create(
                                initialText,
                                TextEditDialogBuilder.Mode.PAGE_TITLE,
                                (TextEditDialogBuilder.TextEditCallback) (str) -> {
                                    // An empty entry removes an existing title. With no previous
                                    // title, it returns without publishing or redrawing.
                                    if (TextUtils.isEmpty(str)) {
                                        if (textHolderInitial == null) return;
                                        EditorEventLog.logDeletePageTitle("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), spreadIndex, FlipTreeUtils.findFirstItem(page, isLeftPage), textHolderInitial);
                                        FlipTreeUtils.removeItemFromParent(
                                                textHolderInitial, page
                                        );
                                    } else {
                                        // The background id is read before and after
                                        // getOrCreatePageTitle, so that a change made while
                                        // getting or creating the title is reported through
                                        // warnTitleAppearanceChange.
                                        int backgroundIdBefore = FlipTreeUtils.getBackgroundId(FlipTreeUtils.findFirstItem(page, isLeftPage));
                                        FlipPageItemText textHolder = FlipTreeUtils.getOrCreatePageTitle(
                                                page, isLeftPage, true,
                                                true, cacheItem.getTreeData().bookFolderIdSupplier(),
                                                cacheItem,
                                                getContext()
                                        );
                                        int backgroundIdAfter = FlipTreeUtils.getBackgroundId(FlipTreeUtils.findFirstItem(page, isLeftPage));
                                        if (textHolder == null) {
                                            Loggy.error("SpreadEditorFragment", "addTitleBtnClick: cannot create item");
                                            showDialogWithSubtitle(
                                                    getString(StringIds.cannotAddTitleTitle),
                                                    getString(StringIds.cannotAddTitleMessage),
                                                    getString(StringIds.ok),
                                                    null,
                                                    null,
                                                    null
                                            );
                                            return;
                                        }
                                        if (textHolderInitial == null) {
                                            EditorEventLog.logAddPageTitle("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), spreadIndex, FlipTreeUtils.findFirstItem(page, isLeftPage), textHolder);
                                        } else {
                                            EditorEventLog.logChangePageTitle("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), spreadIndex, FlipTreeUtils.findFirstItem(page, isLeftPage), textHolder);
                                        }
                                        textHolder.getContent().setText(str);
                                        if (backgroundIdBefore != backgroundIdAfter) {
                                            warnTitleAppearanceChange();
                                        }
                                    }
                                    publishCacheItem();
                                    renderSpread();
                                },
                                null, null, null,
                                true,
                                0,
                                isWideItem
                                        ? cacheItem.getFormat().getPageTitleLenMaxLayflat()
                                        : cacheItem.getFormat().getPageTitleLenMax()
                        )
                ).show();
        // These run right after the dialog is shown, not after it is closed.
        textOptionsOpen = false;
        updateTextOptionsButton();
    }

    /**
     * For a new text, the layout is the one matching the region's counts plus one text, and the
     * editor starts with an empty TextItem and wasEdited true. For an existing text, the region's
     * current layout and the text's own content are used, with wasEdited false. Without a matching
     * layout, nothing opens. Font size, rounded max width and max line count come from that
     * layout's default text container.
     */
    public final void openTextEditor(
            FlipPageItem region,
            // child of `region` or null for new text
            FlipPageItemText existingText
    )
    {
        LayoutPageItem layoutItem;
        TextItem textItem;
        boolean wasEdited;

        if (existingText == null) {
            FlipTreeUtils.ItemCounts counts =
                    FlipTreeUtils.ItemCounts.forItem(region);
            wasEdited = true;
            layoutItem = counts.addText(1).findMatchingLayout(cacheItem);
            textItem = TextItem.empty();
        } else {
            int layoutId = region.getLayoutId();
            layoutItem = cacheItem.getLayoutItems().stream()
                    .filter(item -> item.getLayoutId() == layoutId)
                    .findFirst()
                    .orElse(null);
            textItem = existingText.getContent().toTextItem();
            wasEdited = false;
        }

        if (layoutItem == null) {
            Loggy.info("SpreadEditorFragment", "text layout is null! was edited = " + (existingText == null ? "yes" : "no"));
            return;
        }

        PageItemPercentRectContainer textInfo =
                layoutItem.getDefaultTextContainer();
        // The font size of the category's base font is what goes into TextSettings as its first
        // argument.
        int fontId = cacheItem.findFontResource(textInfo.getTextAttrs().getFontCategory()).getBaseFont().getFontSize();
        PageItemPercentRectContainer.TextAttrs attrs = textInfo.getTextAttrs();
        TextSettings settings = new TextSettings(
                fontId,
                (int)Math.round(attrs.getMaxWidth()),
                attrs.getMaxLineCount()
        );
        getScreenManager().openTextItemEditor(this, layoutItem.getLayoutId(), textItem, settings, wasEdited);
    }

    /**
     * updateLandscape comes first because it may rebuild the panels; the method then returns
     * quietly when there is no view or tree. After that it sets up page switching, the aspect
     * ratio, zoom state and layout selection. It then renders either an off-screen snapshot for
     * zoom or the editable layout, followed by the footer, the drag listener and the text
     * controls.
     */
    public final void renderSpread() {
        updateLandscape();
        View view = getView();
        if (view == null) return;
        if (cacheItem == null) return;

        RatioRelativeLayout marginLayout = view.findViewById(IdRes.spreadFrame);
        final PercentFrameLayoutExt2 decoratedLayout = view.findViewById(IdRes.spreadContent);

        PageLayoutConstructor constructor = getMainActivity().getPageEditor();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;

        final FlipPage page = cacheItem.getTreeData().getPages().get(spreadIndex);
        final FlipPageItem item = FlipTreeUtils.findFirstItem(page, isLeftPage);

        isWideItem = item.isLayFlat();
        boolean layFlat = cacheItem.getTreeData().isLayflatCover();

        PageSwitcher pageSwitcher = view.findViewById(
                isLandscape ? IdRes.sidePanel : IdRes.pageSwitcher
        );
        pageSwitcher.setVisibility(zoomMode ? View.INVISIBLE : View.VISIBLE);
        // A layflat cover steps one page at a time; other books step by spread sides. Both buttons
        // leave zoom, detach the sheets and re-render.
        pageSwitcher.setButtonListeners(
                (View v) -> {
                    if (cacheItem != null) {
                        boolean oppositeOrder = cacheItem.getTreeData().isRtl();
                        boolean lastPageExists = cacheItem.getAlbumInfo().hasEpilog();
                        if (cacheItem.getTreeData().isLayflatCover()) {
                            goBackSinglePage(oppositeOrder, lastPageExists);
                        } else {
                            goBackSpread(oppositeOrder, lastPageExists);
                        }

                        zoomMode = false;
                        updateZoomToggle();
                        pager.onDetach();
                        if(layoutPager!=null){
                            layoutPager.onDetach();
                        }
                        renderSpread();
                    }
                },
                (View v) -> {
                    if (cacheItem != null) {
                        boolean oppositeOrder = cacheItem.getTreeData().isRtl();
                        boolean hasIntroPage = cacheItem.getAlbumInfo().hasProlog();
                        boolean layflatPage = cacheItem.getTreeData().isLayflatCover();
                        int pageCount = cacheItem.getTreeData().getPages().size();
                        if (layflatPage) {
                            // The last-spread flag is computed from the index before stepping:
                            // against pageCount - 2 for single pages and pageCount - 1 for
                            // spreads.
                            goForwardSinglePage(oppositeOrder, hasIntroPage, spreadIndex == pageCount - 2);
                        } else {
                            goForwardSpread(oppositeOrder, hasIntroPage, spreadIndex == pageCount - 1);
                        }

                        zoomMode = false;
                        updateZoomToggle();
                        pager.onDetach();
                        if(layoutPager!=null){
                            layoutPager.onDetach();
                        }
                        renderSpread();
                    }
                }
        );
        pageSwitcher.setText(pageNumberText());
        pageSwitcher.setButtonsVisible(
                layFlat ? canGoBackSinglePage() : canGoBackSpread(),
                layFlat ? canGoForwardSinglePage() : canGoForwardSpread()
        );

        final PageItemRect spreadSize = page.getPageRect(
                item.isLayFlat()
                        ? null
                        : (isLeftPage ? BookPageMath.AreaKind.LEFT : BookPageMath.AreaKind.RIGHT)
        );

        // The frame takes the aspect ratio of the edited rect, so a half page and a layflat spread
        // get different frames.
        marginLayout.setAspectRatio(
                spreadSize.toSize().getAspectRatio(), 0
        );

        ZoomView zoomView = view.findViewById(IdRes.zoomView);
        zoomView.setEnabled(zoomMode);
        // Leaving zoom resets pan and scale, so the next zoom starts from the whole page.
        if (!zoomMode) zoomView.reset();

        if (layoutPager != null) {
            final int layoutNumber = this.getScale() > 1.0 ? 2 : 3;
            layoutPager.setSpanCount(layoutNumber);
            ArrayList<LayoutPageItem> layoutItems = getPageItems();
            // Selects the first layout whose id matches the region's layout id, and falls back to
            // position 0 when none matches.
            int lastIndex = 0;
            for (int i = 0; i < layoutItems.size(); i++) {
                LayoutPageItem layoutItem = layoutItems.get(i);
                if (layoutItem.getLayoutId() == item.getLayoutId()) {
                    lastIndex = i;
                    break;
                }
            }
            layoutPager.setSelectedLayout(lastIndex);

            layoutPager.onSelectionChanged(true);
        }

        final ImageView zoom_image_view = view.findViewById(IdRes.zoomImage);
        View disableRegionTitle = view.findViewById(IdRes.spreadHeader);
        View contentLayoutFooter = view.findViewById(IdRes.spreadFooterBar);

        final View zoom_mode_btns = view.findViewById(IdRes.zoomModeButtons);
        zoom_mode_btns.setVisibility(zoomMode ? View.VISIBLE : View.GONE);

        ViewGroup.MarginLayoutParams linLp =
                (CoordinatorLayout.LayoutParams)contentLayoutFooter.getLayoutParams();
        // The footer bar's end margin is set to the stack panel width in both orientations;
        // updateControls adjusts the drop area margin separately.
        linLp.setMarginEnd(
                Math.round(getResources().getDimension(DimenRes.stackPanelWidth))
        );
        contentLayoutFooter.setLayoutParams(linLp);

        // Tag for this render's image loads. For example, index 3 on the left gives
        // "Spread_editor3l", and the zoom callback asks the media source whether loaders with this
        // tag remain.
        final String pageId = "Spread_editor" + spreadIndex + (isLeftPage ? "l" : "r");

        if (zoomMode) {
            // The off-screen content is 1000 px tall and the aspect ratio times 1000 wide, so a
            // ratio of 1.5 gives 1500 by 1000.
            double screenSpreadW = spreadSize.toSize().getAspectRatio() * 1000.0;

            if (!isLandscape) {
                disableRegionTitle.setVisibility(View.INVISIBLE);
                contentLayoutFooter.setVisibility(View.INVISIBLE);
            }

            final PercentFrameLayoutExt contentLayout = new PercentFrameLayoutExt(view.getContext());
            contentLayout.setTextDirection(7);
            contentLayout.setLayoutParams(new ViewGroup.LayoutParams((int)screenSpreadW, 1000));
            constructor.createPageLayoutNoHoles(
                    PageLayoutConstructor.PageLayoutParams.createSimple(
                            view.getContext(), cacheItem, false, pageId,
                            (success, waits) -> {
                                if (!success) {
                                    Loggy.info("SpreadEditorFragment", "render error");
                                } else if (waits) {
                                    // The snapshot is taken only after a successful render that
                                    // reported waits and has no loader left for this tag.
                                    if (!getApp().getMediaSource().hasLoaderForTag(pageId)) {
                                        // render off-screen and show the snapshot in the zoomable image
                                        contentLayout.measure(
                                                View.MeasureSpec.makeMeasureSpec(contentLayout.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                                                View.MeasureSpec.makeMeasureSpec(contentLayout.getLayoutParams().height, View.MeasureSpec.EXACTLY)
                                        );

                                        // The layout is never attached to a window, so it is
                                        // measured and laid out by hand at exactly its requested
                                        // size; without this, captureBitmap would get a zero size.
                                        contentLayout.layout(0, 0, contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight());

                                        zoom_image_view.setImageBitmap(captureBitmap(contentLayout));
                                        decoratedLayout.setVisibility(View.INVISIBLE);
                                        zoom_image_view.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                    ),
                    contentLayout, page, spreadSize, displayWidth
            );
        }
        else {
            disableRegionTitle.setVisibility(View.VISIBLE);
            contentLayoutFooter.setVisibility(View.VISIBLE);
            constructor.createPageLayout(
                    PageLayoutConstructor.PageLayoutParams.createEditable(
                            view.getContext(), cacheItem, false, pageId,
                            (success, waits) -> {
                                if (!success) {
                                    Loggy.info(
                                            "SpreadEditorFragment", "onImageLoadError on page Spread_editor"
                                    );
                                }
                            },
                            (selectedItem) -> {
                                // Tapping a text that is not in a layout (a title) reopens the
                                // title dialog. Tapping a layout text opens the text editor for
                                // the shown region. Any other item is mapped to its image info and
                                // handled as an image click.
                                if (selectedItem instanceof FlipPageItemText) {
                                    FlipPageItemText text = (FlipPageItemText)selectedItem;
                                    if (!text.isTextInLayout()) {
                                        addTitle();
                                    } else {
                                        openTextEditor(
                                                item,
                                                text
                                        );
                                    }
                                } else {
                                    FlipImageInfo image =
                                            FlipTreeUtils.imageInfoOf(selectedItem);
                                    if (image != null) onImageClick(image);
                                }
                            },
                            true, true, false,
                            draggedItem
                    ),
                    decoratedLayout, page, spreadSize, displayWidth,
                    getApp().getSettings().editableRender.resolveEnabled()
            );

            decoratedLayout.setVisibility(View.VISIBLE);
            zoom_image_view.setVisibility(View.GONE);
        }

        // footer
        final SpreadFooter spreadFooter =
                view.findViewById(IdRes.spreadFooter);
        spreadFooter.getDropView().setDropId(item.getId());
        // Only SHUFFLE mode acts on a click. Unlike canShuffle, the fourth argument is fixed to
        // true, and the logging callback receives the hash from before the shuffle.
        spreadFooter.setOnClickListener(v -> {
            if (spreadFooter.getMode() == SpreadFooter.Mode.SHUFFLE) {
                FlipPageItem shuffledItem = getFlipPageItemAt(spreadIndex, isLeftPage);
                if (shuffledItem == null || cacheItem == null) return;

                boolean fittingImagesMode =
                        getApp().getSettings().spreadEditorLayouts.resolveEnabled()
                        && getApp().getSettings().spreadEditorTextLayouts.resolveEnabled();

                FlipTreeUtils.shuffleRegion(
                        shuffledItem,
                        false,
                        fittingImagesMode,
                        true,
                        cacheItem,
                        getContext(),
                        getApp().getSettings().fitImages.resolveEnabled(),
                        (hashBefore) -> EditorEventLog.logShuffle(
                                "SpreadEditorFragment",
                                cacheItem.getAlbumInfo().getEventToken(),
                                spreadIndex, shuffledItem, hashBefore
                        ),
                        "SpreadEditor"
                );

                publishCacheItem();
                renderSpread();
            }
        });

        // The maximum count follows the shown item's layflat flag.
        updateFooterMode(
                page, spreadIndex,
                (
                        item.isLayFlat()
                                ? cacheItem.getPageMaxImageCountLayflat()
                                : cacheItem.getPageMaxImageCount()
                ),
                isLeftPage
        );

        refreshControls();

        // drag listener
        final LinearLayout pageContainer = view.findViewById(IdRes.spreadDropArea);
        // Registering again replaces the earlier listener on the drop area, so repeated renders do
        // not stack listeners.
        setupDragListener(pageContainer);

        // allowNoAddTitle starts from the text storage setting. It is turned off when the region
        // has no text and no layout fits one more text, which hides the text options button.
        boolean allowNoAddTitle =
                getApp().getSettings().textStorage.resolveEnabled();
        boolean pageHasTitle = FlipTreeUtils.hasPageTitle(page, isLeftPage);
        boolean pageHasText = false;

        if (allowNoAddTitle) {
            ArrayList<FlipPageItem> items = item.getPageItems();
            for (FlipPageItem child: items) {
                if (child instanceof FlipPageItemText) {
                    pageHasText = true;
                    break;
                }
            }
            if (!pageHasText) {
                FlipTreeUtils.ItemCounts counts = FlipTreeUtils.ItemCounts
                        .forItem(item)
                        .addText(1);
                if (counts.findMatchingLayout(cacheItem) == null) {
                    allowNoAddTitle = false;
                }
            }
        }

        // locked regions keep the text and image controls hidden
        int controlsVisibility = item.isLocked() ? View.INVISIBLE : View.VISIBLE;

        // With text options shown, the two option labels switch between edit and add. Without
        // them, the single add-title button follows the titles setting, and its label switches the
        // same way.
        view.findViewById(IdRes.textOptionsButton).setVisibility(allowNoAddTitle ? controlsVisibility : View.GONE);
        if (allowNoAddTitle) {
            TextView addNewTextLayouts = (TextView) view.findViewById(IdRes.titleOptionLabel);
            addNewTextLayouts.setText(getString(
                    pageHasTitle ? StringIds.editTitleOption : StringIds.addTitleOption
            ));
            TextView newTextLayout = (TextView) view.findViewById(IdRes.textOptionLabel);
            newTextLayout.setText(getString(
                    pageHasText ? StringIds.editTextOption : StringIds.addTextOption
            ));
        }
        else {
            boolean showAddPageTitle = getApp().getSettings().spreadEditorTitles.resolveEnabled();
            MaterialButton addTitle = view.findViewById(IdRes.addTitleButton);
            addTitle.setVisibility(showAddPageTitle ? controlsVisibility : View.GONE);

            addTitle.setText(getString(
                    pageHasTitle ? StringIds.editPageTitle : StringIds.addPageTitle
            ));
        }

        view.findViewById(IdRes.addImagesButton).setVisibility(controlsVisibility);
    }

    /**
     * The region's children may be null, in which case Optional substitutes an empty list. The
     * cast expects the first item to be a FlipPageItemRegion.
     */
    @Override
    public boolean hasTextInLayout() {
        if (cacheItem == null) return false;
        ArrayList<FlipPageItem> children = (
                (FlipPageItemRegion)FlipTreeUtils.findFirstItem(
                        cacheItem.getTreeData().getPages().get(spreadIndex), isLeftPage
                )
        ).getPageItems();
        return null != Optional.ofNullable(children).orElseGet(ArrayList::new).stream()
                .filter(
                        item ->
                                item instanceof FlipPageItemText
                                        && item.isTextInLayout()
                ).findFirst().orElse(null);
    }

    /**
     * Blocks going back at the first visited page: (1, right) for left-to-right books and (1,
     * left) for opposite order. With an epilog, (2, left) or (2, right) respectively is blocked as
     * well. Before loading it returns true.
     */
    public final boolean canGoBackSpread() {
        final PageEditCacheItem cacheItem = this.cacheItem;
        if (cacheItem != null) {
            final boolean oppositeOrder = cacheItem.getTreeData().isRtl();
            final boolean lastPageExists = cacheItem.getAlbumInfo().hasEpilog();

            if (oppositeOrder) {
                if (
                        this.isLeftPage && spreadIndex == 1 ||
                                !this.isLeftPage && lastPageExists && spreadIndex == 2
                ) {
                    return false;
                }
            }
            else {
                if (
                        !this.isLeftPage && spreadIndex == 1 ||
                                this.isLeftPage && lastPageExists && spreadIndex == 2
                ) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean canGoBackSinglePage() {
        final PageEditCacheItem cacheItem = this.cacheItem;
        if (cacheItem != null) {
            final boolean oppositeOrder = cacheItem.getTreeData().isRtl();
            if (oppositeOrder) {
                if (this.isLeftPage && spreadIndex == 1) return false;
            } else {
                if (!this.isLeftPage && spreadIndex == 1) return false;
            }
        }
        return true;
    }

    /**
     * lastSpreadIndex is the last page index. For a left-to-right book, forward stops at (last,
     * left) without an epilog, and at (last, right) with an epilog but no prolog. With a prolog,
     * (last - 1, right) is blocked as well. Opposite order swaps the sides. Before loading it
     * returns true.
     */
    public final boolean canGoForwardSpread() {
        final PageEditCacheItem cacheItem = this.cacheItem;
        if (cacheItem == null) return true;

        final boolean oppositeOrder = cacheItem.getTreeData().isRtl();
        final boolean hasIntroPage = cacheItem.getAlbumInfo().hasProlog();
        final boolean lastPageExists = cacheItem.getAlbumInfo().hasEpilog();
        final int lastSpreadIndex = cacheItem.getTreeData().getPages().size() - 1;

        if (oppositeOrder) {
            if (
                    (
                            !lastPageExists && spreadIndex == lastSpreadIndex && !this.isLeftPage
                    ) || (
                            lastPageExists && !hasIntroPage && spreadIndex == lastSpreadIndex && this.isLeftPage
                    )
            ) {
                return false;
            }

            if (!hasIntroPage) return true;

            return !(spreadIndex == lastSpreadIndex - 1 && this.isLeftPage);
        }

        if (
                (
                        !lastPageExists && spreadIndex == lastSpreadIndex && this.isLeftPage
                ) || (
                        lastPageExists && !hasIntroPage && spreadIndex == lastSpreadIndex && !this.isLeftPage
                )
        ) {
            return false;
        }
        if (!hasIntroPage) return true;
        return !(spreadIndex == lastSpreadIndex - 1 && !this.isLeftPage);
    }

    /**
     * Returns false whenever spreadIndex is the last page index, on either side. Before loading it
     * returns true.
     */
    public final boolean canGoForwardSinglePage() {
        final PageEditCacheItem cacheItem = this.cacheItem;
        if (cacheItem != null) {
            final boolean oppositeOrder = cacheItem.getTreeData().isRtl();
            final boolean hasIntroPage = cacheItem.getAlbumInfo().hasProlog();
            final int lastPageIdx = cacheItem.getTreeData().getPages().size() - 1;

            if (oppositeOrder) {
                if (spreadIndex == lastPageIdx || hasIntroPage && spreadIndex == lastPageIdx && this.isLeftPage) {
                    return false;
                }
            } else {
                if (spreadIndex == lastPageIdx || hasIntroPage && spreadIndex == lastPageIdx && !this.isLeftPage) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getResources().getString(StringIds.spreadEditorTitle));
    }

    /**
     * idx is a position in getPageItems, which is called twice here and must give the same list
     * both times. Layout ids are transferred to the new layout, then adjustRegion refits the
     * region with it. After saving, the layouts sheet detaches and refreshes without animation
     * before the redraw.
     */
    @Override
    public void onLayoutSelected(int idx) {
        if (cacheItem != null) {
            FlipPageItemRegion region = (FlipPageItemRegion)
                    FlipTreeUtils.findFirstItem(cacheItem.getTreeData().getPages().get(spreadIndex), isLeftPage);
            boolean fitImages =
                    getApp().getSettings().fitImages.resolveEnabled();
            final LayoutPageItem toLayout = getPageItems().get(idx);
            EditorEventLog.logChangeLayout("SpreadEditorFragment", cacheItem.getAlbumInfo().getEventToken(), spreadIndex, region, toLayout);
            FlipTreeUtils.transferLayoutIds(region, null, null, toLayout, cacheItem, "onLayoutSelected");
            FlipTreeUtils.adjustRegion(
                    region,
                    cacheItem,
                    null,
                    getPageItems().get(idx),
                    getContext(),
                    true,
                    false,
                    FlipTreeUtils.returnOne,
                    fitImages,
                    false,
                    null
            );

            publishCacheItem();

            if (layoutPager != null) {
                layoutPager.onDetach();
                layoutPager.onSelectionChanged(false);
            }
            renderSpread();
        }
    }

    @Override
    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * Cancels any earlier load and shows the loader. Results are delivered on the main thread: on
     * success the tree is stored and rendered, and on failure an error alert is shown. Both
     * callbacks clear subscription first, so cancelLoading does not dispose a request that has
     * already finished.
     */
    public final void loadCacheItem() {
        String cacheItemId = (String)getArguments().getSerializable("ARG_CACHE_ITEM_ID");

        cancelLoading();
        showLoader2();
        subscription = getMainActivity().getPageEditCache().loadPair(
                cacheItemId, getEventToken(), false,
                true, LupaGroupaProtocol.GetFlipBookTreeFrom.EDITOR
        ).observeOn(Schedulers.mainThread()).subscribe(
                (pair) -> {
                    subscription = null;
                    hideLoader2();
                    cacheItem = pair.first;
                    renderSpread();
                    refreshControls();
                },
                (error) -> {
                    subscription = null;
                    hideLoader2();
                    showErrorAlert(error);
                }
        );
    }

    public final void cancelLoading() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Hides the zoom-mode buttons while a gesture runs and shows them again when it ends; other
     * states leave them unchanged.
     */
    @Override
    public void onZoomStateChanged(ZoomView.ZoomState state) {

        View view = getView();
        if (view != null) {
            final View zoomModeButtons =
            view.findViewById(IdRes.zoomModeButtons);
            switch (state) {
                case Started:
                    zoomModeButtons.setVisibility(View.GONE);
                    break;
                case Ended:
                    zoomModeButtons.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
