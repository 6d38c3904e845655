/*
 * Shows a photo book as a page-curl flip view inside a fragment, with a title, price rows,
 * page-number labels and edit, theme and basket buttons. A settings flag read in onCreate picks
 * one of two data paths. The new flow loads a tree cache item through the page edit cache and
 * draws each page from its layout with EditorPageProvider. The old flow fetches a book profile and
 * shows server thumbnail URLs with ThumbnailPageProvider. Both providers write the current index
 * back into pageIndex, which is saved with the cache key and snapshot date so the position can be
 * restored. Three Disposable fields track in-flight requests: each is nulled when it finishes and
 * all are disposed in onPause, and screen analytics wait on pending flags until a cache item
 * exists in the new flow.
 */
package il.co.eltevik.lupagroupa;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import curl.CurlPage;
import app.image.BitmapProcessor;
import image.ImageLoader;
import il.co.eltevik.flipbook.CurlView;
import il.co.eltevik.lupagroupa.book_configurator.BookFormat;
import il.co.eltevik.lupagroupa.editor.BookPageMath;
import il.co.eltevik.lupagroupa.editor.FlipBookPrices;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.editor.PageEditCache;
import il.co.eltevik.lupagroupa.editor.PageEditCacheItem;
import il.co.eltevik.lupagroupa.editor.PageItemRect;
import il.co.eltevik.protocol.groupa.BookInfoResponse;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.text.TextFormat;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class FlipActivity extends BaseFragment implements ScreenManager.OrientationLock {
    public static final String TAG = FlipActivity.class.getSimpleName();

    /**
     * Comes from the payload owner flag in the old flow and from the album open flag in the new
     * flow; it decides whether the edit and theme buttons are shown at all.
     */
    public boolean isEditable;
    // Data
    public String cacheItemId;
    /**
     * Tree data for the new flow, stored under cacheItemId (a random UUID made on first creation
     * and restored from saved state). It stays null until the first successful tree load, and
     * openEditor and applyFlipBook dereference it without a check.
     */
    public PageEditCacheItem cacheItem;
    /**
     * Current flip-view index, written by both providers on every index change and saved across
     * recreation; the old flow reuses it only when the snapshot date is unchanged, and the new
     * flow only when the loaded event changed and the value lies in range.
     */
    public int pageIndex;
    /**
     * Snapshot date of the last old-flow response; the next response is compared with it to decide
     * whether the saved pageIndex still fits the same book.
     */
    public Date snapshotDate;
    public Boolean hasPages;
    /**
     * Old-flow profile request; while non-null, loadPreviewData starts no second request.
     */
    public Disposable dataRequest;

    /**
     * New-flow tree load; while non-null, startGetFlipBookTreeRequest returns early and editorPoll
     * sees the screen as loading.
     */
    public Disposable treeRequest;
    /**
     * Add-to-basket request; any earlier one is disposed before a new send, and doFinally clears
     * the field.
     */
    public Disposable sendDisposable;

    public boolean isNewFlow;
    public boolean isTwoPageMode;

    /**
     * Set when an analytics event is asked for in the new flow before cacheItem exists; the replay
     * call made after a tree load sends the event only if its flag is set, so each deferred event
     * goes out once.
     */
    public boolean isViewLogPending;
    public boolean isBasketLogPending;

    /**
     * Poll helper whose owner callbacks expose the current cache item, the loading state and a way
     * to start a reload.
     */
    public final HelperEditorPoll editorPoll = new HelperEditorPoll(new HelperEditorPoll.Owner() {
        @Override
        public PageEditCacheItem getCacheItem() {
            return cacheItem;
        }

        @Override
        public boolean canReloadData() {
            // A reload is refused in the old flow or while hasFlow() reports true; otherwise
            // overlays are dismissed, the menu refreshed and a tree load started, and true tells
            // the poller that a reload began.
            if (!isNewFlow) {
                return false;
            }
            if (hasFlow()) {
                return false;
            }

            getScreenManager().dismissOverlays();
            getMainActivity().refreshMenu();
            startGetFlipBookTreeRequest();
            return true;
        }

        @Override
        public BaseFragment getFragment() {
            return FlipActivity.this;
        }

        @Override
        public boolean isLoading() {
            return treeRequest != null;
        }
    }, TAG);

    // Initialize
    public void initArguments(String token, boolean isPreview) {
        // Every later read of EVENT_TOKEN and ARG_IS_PREVIEW depends on these arguments; if this
        // is never called, getArguments() returns null and those reads fail.
        Bundle args = new Bundle();
        args.putString("EVENT_TOKEN", token);
        args.putBoolean("ARG_IS_PREVIEW", isPreview);
        setArguments(args);
    }

    // Fragment Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are read again on each creation and are not part of the saved state.
        isNewFlow = getApp().getSettings().flipbookNew.getValue();
        isTwoPageMode = getApp().getSettings().twoPageMode.getValue();

        // On first creation a fresh cache key is made and the enter event is requested, which the
        // new flow defers. On recreation the key, index and snapshot date are restored instead, so
        // the same cache entry and position are reused and the enter event is not sent again.
        if (savedInstanceState == null) {
            cacheItemId = UUID.randomUUID().toString();
            sendFlipBookEvent(false);
        } else {
            cacheItemId = savedInstanceState.getString("SAVE_CACHE_ITEM_ID");
            pageIndex = savedInstanceState.getInt("SAVE_PAGE_INDEX");
            snapshotDate = (Date) savedInstanceState.getSerializable("SAVE_SNAPSHOT_DATE");
        }
        // The handler is created here, before onResume calls editorPoll.onResumed.
        editorPoll.createHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StyleIds.fragmentFlipBook, container, false);
    }

    @Override
    public void onDestroy() {
        editorPoll.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Polling stops and all three requests are disposed; the cancel helpers null the fields,
        // so onResume can start fresh loads instead of seeing a stale in-flight request.
        editorPoll.stopPolling();
        cancelSendRequest();
        cancelTreeRequest();
        cancelDataRequest();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Data reloads on every resume, not only on first creation; the view event follows and
        // waits for the cache item in the new flow.
        super.onResume();
        if (isNewFlow) {
            startGetFlipBookTreeRequest();
        } else {
            loadPreviewData();
        }

        editorPoll.onResumed();
        sendFlipBookViewEvent(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SAVE_CACHE_ITEM_ID", cacheItemId);
        outState.putInt("SAVE_PAGE_INDEX", pageIndex);
        outState.putSerializable("SAVE_SNAPSHOT_DATE", snapshotDate);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PopupMenu popupMenu = new PopupMenu(getContext(), null);
        final Menu menu = popupMenu.getMenu();
        getMainActivity().onCreatePanelMenu(0, menu);

        CurlView flipView = view.findViewById(R.id.flip_view);
        // The view mode is chosen again on each size change: mode 2 when the view is wider than
        // tall, mode 1 otherwise (including a square view).
        flipView.setSizeChangedObserver((width, height) -> {
            if (width > height) {
                flipView.setViewMode(2);
            } else {
                flipView.setViewMode(1);
            }
        });

        // Front and back textures each pass the same resource twice, while the second edge bitmap
        // is flipped horizontally by mirrorBitmap so the two edges face opposite ways.
        flipView.setBitmapProvider(bitmapProvider -> {
            bitmapProvider.setFrontBitmaps(
                    BitmapFactory.decodeResource(getResources(), DrawableIds.flipPageFront),
                    BitmapFactory.decodeResource(getResources(), DrawableIds.flipPageFront)
            );

            bitmapProvider.setBackBitmaps(
                    BitmapFactory.decodeResource(getResources(), DrawableIds.flipPageBack),
                    BitmapFactory.decodeResource(getResources(), DrawableIds.flipPageBack)
            );

            bitmapProvider.setEdgeBitmaps(
                    BitmapFactory.decodeResource(getResources(), DrawableIds.flipEdgeFirst),
                    mirrorBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.flipEdgeSecond))
            );

            bitmapProvider.setDefaultBitmap(
                    BitmapFactory.decodeResource(getResources(), DrawableIds.flipPageEmpty)
            );
        });
        view.findViewById(R.id.button_navigation_button).setOnClickListener(v -> onNavigationButtonClick());
        view.findViewById(R.id.edit_button).setOnClickListener(v -> onEditClick());
        view.findViewById(R.id.cart_button).setOnClickListener(v -> onBasketClick());
        view.findViewById(R.id.theme_button).setOnClickListener(v -> {
            // The theme flow needs the album token from the tree, so a tap does nothing until a
            // cache item has loaded.
            if (cacheItem != null) {
                new FlowAlbumThemeChange(this, cacheItem.getTreeData().getAlbumToken(), FlowAlbumThemeChange.Mode.START, null, cacheItem, null).start();
            }
        });
        // Sets the first button state; in the new flow the buttons stay dimmed and disabled until
        // a cache item arrives.
        invalidateButtons();
    }

    @Override
    public void onViewReady() {

    }

    @Override
    public void updateNavigation() {
        // Turns the gaps between the page ratio layout and its container into fractions of the
        // container size for the curl view. Example: container from 0 to 1000 wide and 0 to 600
        // high, page rect left 100, right 900, top 50, bottom 550 gives margins 0.1, 0.083, 0.1,
        // 0.083.
        super.updateNavigation();

        View view = getView();
        if (view == null) {
            return;
        }

        View pageContainer = view.findViewById(R.id.page_container_view);
        Rect containerRect = new Rect();
        pageContainer.getGlobalVisibleRect(containerRect);

        View pageView = view.findViewById(R.id.flip_ratio_layout);
        Rect pageRect = new Rect();
        pageView.getGlobalVisibleRect(pageRect);

        float iw = containerRect.width();
        float ih = containerRect.height();

        float lw = pageRect.left - containerRect.left;
        float rw = containerRect.right - pageRect.right;

        float th = pageRect.top - containerRect.top;
        float bh = containerRect.bottom - pageRect.bottom;

        CurlView flipView = (CurlView) view.findViewById(R.id.flip_view);
        flipView.setPageMargins(lw / iw, th / ih, rw / iw, bh / ih);
    }

    @Override
    public Orientation getOrientation() {
        return Orientation.LANDSCAPE;
    }

    public final void onEditClick() {
        // The old flow has no cache item yet, so edit first loads the tree; that load's success
        // path calls openEditor because isNewFlow is false. The new flow opens the editor at once
        // with the loaded item.
        if (!isNewFlow) {
            startGetFlipBookTreeRequest();
            return;
        }

        openEditor();
    }

    public final void onBasketClick() {
        // With confirmation enabled the basket opens only from the dialog button; otherwise it
        // opens straight away.
        if (getApp().getSettings().isBasketConfirmEnabled()) {
            showDialogWithButton(
                    getString(StringIds2.flipBasketConfirm),
                    getString(StringIds2.dialogOk),
                    FlipActivity.this::openBasketForEvent
            );
        } else {
            openBasketForEvent();
        }
    }

    public final void openBasketForEvent() {
        new FlowGoBasket(this, getArguments().getString("EVENT_TOKEN")).start();
    }

    public final void invalidateButtons() {
        Loggy.debug(TAG, "invalidateEditorAndChangeThemeButtons: has.ci: " + (cacheItem != null) + " old.flip: " + !isNewFlow);
        // Buttons are disabled only in the new flow before a cache item exists; the old flow keeps
        // them usable because its edit tap loads the tree first.
        boolean hasEvent = true;
        if (cacheItem == null && isNewFlow) {
            hasEvent = false;
        }
        setEditButtonsState(isEditable, hasEvent);
    }

    /**
     * The flag picks the single or double set of bottom margin and control height and which page
     * labels are visible; left, top and right margins always share flipMargin. Callers pass the
     * cover landscape flag in the old flow and hasTooManyPages in the new flow.
     */
    public final void updateLayoutMargins(boolean isSinglePage) {
        View view = getView();
        if (view == null) {
            return;
        }

        final ViewGroup pageMargins = view.findViewById(R.id.page_margins_layout);
        final LinearLayout controlLayout = view.findViewById(R.id.button_layout_control);

        int bottom, controlHeight;
        if (isSinglePage) {
            bottom = getResources().getDimensionPixelSize(DimenIds.flipMarginBottomSingle);
            controlHeight = getResources().getDimensionPixelSize(DimenIds.flipControlHeightSingle);

            view.findViewById(R.id.flip_single_text_view).setVisibility(View.VISIBLE);
            view.findViewById(R.id.flip_right_text_view).setVisibility(View.GONE);
            view.findViewById(R.id.flip_left_text_view).setVisibility(View.GONE);
        } else {
            bottom = getResources().getDimensionPixelSize(DimenIds.flipMarginBottomDouble);
            controlHeight = getResources().getDimensionPixelSize(DimenIds.flipControlHeightDouble);

            view.findViewById(R.id.flip_single_text_view).setVisibility(View.GONE);
            view.findViewById(R.id.flip_right_text_view).setVisibility(View.VISIBLE);
            view.findViewById(R.id.flip_left_text_view).setVisibility(View.VISIBLE);
        }

        int margin = getResources().getDimensionPixelSize(DimenIds.flipMargin);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pageMargins.getLayoutParams();
        lp.setMargins(margin, margin, margin, bottom);
        pageMargins.setLayoutParams(lp);

        ViewGroup.LayoutParams controlParams = controlLayout.getLayoutParams();
        controlParams.height = controlHeight;
        controlLayout.setLayoutParams(controlParams);
    }

    /**
     * At most one arrow is visible, and only when isSinglePage is true (callers pass
     * isTurnTwoPages here); the inverted layout shows prev and the normal layout shows next.
     */
    public final void updateArrowButtons(boolean isInvertedLayout, boolean isSinglePage) {
        View view = getView();
        if (view != null) {
            ImageView prev = view.findViewById(R.id.button_prev);
            ImageView next = view.findViewById(R.id.button_next);
            if (isInvertedLayout) {
                prev.setVisibility(isSinglePage ? View.VISIBLE : View.INVISIBLE);
                next.setVisibility(View.INVISIBLE);
            } else {
                prev.setVisibility(View.INVISIBLE);
                next.setVisibility(isSinglePage ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Hidden buttons ignore canUse; shown buttons are enabled at full opacity or disabled at alpha
     * 0.3.
     */
    public final void setEditButtonsState(boolean showButtons, boolean canUse) {
        View view = getView();
        if (view != null) {
            View editLayout = view.findViewById(R.id.edit_layout);
            View editButton = view.findViewById(R.id.edit_button);
            View themeButton = view.findViewById(R.id.theme_button);

            if (showButtons) {
                editLayout.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                themeButton.setVisibility(View.VISIBLE);

                float alpha = (canUse ? 1.0f : 0.3f);
                editButton.setAlpha(alpha);
                editButton.setEnabled(canUse);
                themeButton.setAlpha(alpha);
                themeButton.setEnabled(canUse);
            } else {
                editLayout.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                themeButton.setVisibility(View.GONE);
            }
        }
    }

    public final void updatePageLabels(int pageNumber, int pageCount, boolean isSinglePage, boolean showPages) {
        View view = getView();
        if (view == null) {
            return;
        }

        TextView leftPage, rightPage;
        // Picks two of four label views and which one takes the left number: the roles are swapped
        // whenever isSinglePage equals showPages, e.g. single and showPages writes the left number
        // into the right "two" view.
        if (isSinglePage) {
            if (showPages) {
                leftPage = view.findViewById(R.id.flip_right_text_two_view);
                rightPage = view.findViewById(R.id.flip_left_text_two_view);
            } else {
                leftPage = view.findViewById(R.id.flip_left_text_view);
                rightPage = view.findViewById(R.id.flip_right_text_view);
            }
        } else {
            if (showPages) {
                leftPage = view.findViewById(R.id.flip_left_text_two_view);
                rightPage = view.findViewById(R.id.flip_right_text_two_view);
            } else {
                leftPage = view.findViewById(R.id.flip_right_text_view);
                rightPage = view.findViewById(R.id.flip_left_text_view);
            }
        }

        // In the new flow, a second tree page with more than one sub item shifts every left number
        // up by one and shows a left label on the first spread.
        int frontSpase = 0;
        if (isNewFlow && cacheItem != null &&
                cacheItem.getTreeData().getPages().size() > 1
                && cacheItem.getTreeData().getPages()
                .get(1).getSubItemCount() > 1) {
            frontSpase = 1;
        }

        // Same test on the last tree page; when it holds, the right label is shown on the last
        // spread.
        int endSpase = 0;
        if (isNewFlow && cacheItem != null &&
                cacheItem.getTreeData().getPages().size() > 1
                && cacheItem.getTreeData().getPages()
                .get(cacheItem.getTreeData().getPages().size() - 1).getSubItemCount() > 1) {
            endSpase = 1;
        }

        // A single-page layout counts spreads from the other end: with pageCount 10, index 3
        // becomes pageNumber 7.
        if (isSinglePage) {
            pageNumber = pageCount - pageNumber;
        }
        // Two book pages per spread after the cover: pageNumber 3 gives left 4 and right 5, or 5
        // and 6 when frontSpase is 1.
        int leftPageNumber = (pageNumber - 1) * 2 + frontSpase;
        int rightPageNumber = leftPageNumber + 1;
        // Positions 0 and pageCount are the closed covers: labels are hidden and the buttons slide
        // in with a one-page shift, on opposite sides for the two ends. These checks come before
        // the pageNumber 1 test, so a one-spread book is treated as a cover.
        if (pageNumber == 0) {
            leftPage.setVisibility(View.INVISIBLE);
            rightPage.setVisibility(View.INVISIBLE);
            animateButtonSlide(isSinglePage, true);
        } else if (pageNumber == pageCount) {
            leftPage.setVisibility(View.INVISIBLE);
            rightPage.setVisibility(View.INVISIBLE);
            animateButtonSlide(!isSinglePage, true);
        } else if (pageNumber == 1) {
            if (frontSpase != 0) {
                leftPage.setText(formatPageNumber(leftPageNumber));
            }
            rightPage.setText(formatPageNumber(rightPageNumber));
            leftPage.setVisibility(frontSpase != 0 ? View.VISIBLE : View.INVISIBLE);
            rightPage.setVisibility(View.VISIBLE);
            animateButtonSlide(isSinglePage, false);
        } else if (pageNumber == pageCount - 1) {
            leftPage.setText(formatPageNumber(leftPageNumber));
            if (endSpase != 0) {
                rightPage.setText(formatPageNumber(rightPageNumber));
            }
            leftPage.setVisibility(View.VISIBLE);
            rightPage.setVisibility(endSpase != 0 ? View.VISIBLE : View.INVISIBLE);
            animateButtonSlide(!isSinglePage, false);
        } else {
            leftPage.setText(formatPageNumber(leftPageNumber));
            rightPage.setText(formatPageNumber(rightPageNumber));
            leftPage.setVisibility(View.VISIBLE);
            rightPage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Values up to 9 get a leading zero: 5 gives "05", while 12 stays "12".
     */
    public final String formatPageNumber(int pageNumber) {
        if (pageNumber <= 9) {
            return "0" + pageNumber;
        } else {
            return String.valueOf(pageNumber);
        }
    }

    /**
     * The format key maps to a string resource; a non-positive id yields an empty name instead of
     * a lookup.
     */
    public final String getFormatName(int numberOfKey) {
        int stringRes = BookFormat.getCoverIconResource(numberOfKey);
        if (stringRes > 0) {
            return getString(stringRes);
        }
        return "";
    }

    // Mix
    public final void processFlipBookResponse(BookInfoResponse data) {
        // A null response has nothing to show, so the screen goes back.
        if (data == null) {
            Loggy.error(TAG, "processFlipBookResponse data null");
            getScreenManager().goBack();
            return;
        }
        BookInfoResponse.BookInfo payload = data.getPayload();
        String albumName = payload.getAlbumName();
        isEditable = payload.isOwner();
        FlipBookPrices param = new FlipBookPrices(payload.getPrices(), payload);
        boolean reverse = payload.isRightToLeft();
        final int albumTotal = payload.getAlbumsTotalImages();
        final int pageCount = payload.getPageCount();

        View view = getView();
        final List<String> ids = new ArrayList<>();
        String secondMedium = "";
        if (view != null) {
            TextView titleText = view.findViewById(R.id.head_text_view);
            titleText.setText(albumName);

            TextView priceButton = view.findViewById(R.id.flip_price_button);
            String saleName = param.getSaleName();

            if (!TextUtils.isEmpty(saleName)) {
                priceButton.setText(getString(StringIds2.flipPriceButtonSale, saleName));
            } else {
                priceButton.setText(getString(StringIds2.flipPriceButton));
            }

            TextView subtitleText = view.findViewById(R.id.flip_subheaader_text_view);
            if (!TextUtils.isEmpty(param.getSaleDesc())) {
                subtitleText.setText(param.getSaleDesc());
                subtitleText.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.GONE);
            }

            // Rows are rebuilt from scratch on each response, so a repeated load does not pile up
            // duplicate prices.
            ViewGroup priceGroup = view.findViewById(R.id.price_group);
            priceGroup.removeAllViews();
            LayoutInflater priceInflater = LayoutInflater.from(getContext());

            for (int i = 0; i < param.getItems().length; ++i) {
                addPriceRow(priceInflater, priceGroup, param, i);
            }

            TextView packageText = view.findViewById(R.id.package_text_view);
            String package_text = getString(StringIds2.flipPackageInfo, pageCount, albumTotal);

            packageText.setText(package_text);

            TextView formatText = view.findViewById(R.id.format_text_view);
            formatText.setText("");
        }

        // Any URL containing "thumb_cover" is taken out as the cover (the last such URL wins) and
        // the rest keep their order. After an optional reverse, the cover goes at both ends:
        // [cover, p1, p2] gives [cover, p1, p2, cover], or [cover, p2, p1, cover] when reversed.
        // With no cover match, the empty string fills both ends.
        final List<BookInfoResponse.PageThumbnail> thumbs = payload.getPageList();
        for (int i = 0; i < thumbs.size(); ++i) {
            String url = thumbs.get(i).getImageUrlMedium();
            if (url.contains("thumb_cover")) {
                secondMedium = url;
                continue;
            }
            ids.add(url);
        }
        if (reverse) {
            Collections.reverse(ids);
        }
        ids.add(secondMedium);
        ids.add(0, secondMedium);

        // The reverse flag becomes the provider's isLeftFirst and the cover landscape flag its
        // isSinglePage.
        final ThumbnailPageProvider pageProvider = new ThumbnailPageProvider(reverse, payload.isCoverLandscape());
        pageProvider.setImageIds(ids);
        // Right-to-left books start at the last index, which equals the provider's page count
        // (size minus one); the saved index replaces this only for the same snapshot.
        int index = reverse ? ids.size() - 1 : 0;
        if (snapshotDate != null && snapshotDate.equals(payload.getSnapshotDate())) {
            index = pageIndex;
        }
        // Updated only after the comparison, so the next response is checked against this one.
        snapshotDate = payload.getSnapshotDate();
        hasPages = payload.hasStackImages();

        float frontRectWidth = payload.getPageWidth();
        float frontRectHeight = payload.getPageHeight();
        float pageRectWidth = payload.getCoverWidth();
        float pageRectHeight = payload.getCoverHeight();

        updateLayoutMargins(payload.isCoverLandscape());
        CurlView flipView = (CurlView) getView().findViewById(R.id.flip_view);
        pageProvider.setCurlView(flipView);

        flipView.setPageProvider(pageProvider);
        flipView.setCurrentIndex(index);
        flipView.setVisibility(View.VISIBLE);
        // Scale is inner page size over cover size, e.g. a page 200 wide against a cover 210 wide
        // gives about 0.952 horizontally.
        flipView.setPageScale(frontRectWidth / pageRectWidth, frontRectHeight / pageRectHeight);
        flipView.setPageSize(pageRectWidth, pageRectHeight);

        RatioRelativeLayout ratioLayout = view.findViewById(R.id.flip_ratio_layout);
        // Two covers side by side: a 210 by 297 cover gives a ratio of about 1.414.
        ratioLayout.setAspectRatio(2.0f * pageRectWidth / pageRectHeight, View.MeasureSpec.UNSPECIFIED);
        ratioLayout.requestLayout();
    }


    public final void loadPreviewData() {
        // Error type with a server code, matched by the error handler below
        class ServerError extends Exception {
            int mErrCode;
        }
        // Buttons are disabled until the profile arrives and sets isEditable.
        setEditButtonsState(isEditable, false);
        if (dataRequest == null) {
            String ev = getArguments().getString("EVENT_TOKEN");
            showLoader2();
            // The error mapper logs the code and ends each failed response with an empty Single:
            // code 91 opens the event screen, code 78 shows a not-ready dialog that goes back, and
            // any other code goes to reportError.
            dataRequest = wrapRequest(false, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().fetchBookProfile(ev),
                    response -> {
                int errorId = response.getErrorCode();
                Loggy.error(TAG, "response is not valid " + errorId);
                if (errorId == 91) {
                    getScreenManager().showEvent(getArguments().getString("EVENT_TOKEN"));
                    return reactive.Single.empty();
                }
                if (errorId == 78) {
                    showDialogWithButton(
                        "Book not ready, try again later",
                        getString(StringIds2.dialogOk),
                        () -> getScreenManager().goBack());
                    return reactive.Single.empty();
                }
                reportError(ErrorUIType.UI, RequestType.GET_DATA, response, null, null);
                return reactive.Single.empty();
            }, null
            ).retryWhen(new retry.Observable.RetryPolicy(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread(), 2, 1000L, 10))
                    .subscribe(response -> {
                        hideLoader2();
                        dataRequest = null;

                        processFlipBookResponse(response);

                        invalidateButtons();
                    }, error -> {
                        hideLoader2();
                        // Only the local ServerError with code 78 gets the not-ready dialog; every
                        // other failure shows the default error.
                        if (error instanceof ServerError) {
                            int err_code = ((ServerError) error).mErrCode;
                            if (err_code == 78) {
                                showDialogWithButton(
                                    "Book not ready, try again later",
                                    getString(StringIds2.dialogOk),
                                    () -> getScreenManager().goBack());
                                return;
                            }
                        }
                        showDefaultError();
                    });
        }
    }


    // Actions
    public final void startGetFlipBookTreeRequest() {
        final String ev = getArguments().getString("EVENT_TOKEN");

        Loggy.debug(TAG, "startGetFlipBookTreeRequest: e.t: " + ev + " req: " + (treeRequest != null) + " has.ci: " + (cacheItem != null) + (!isNewFlow ? " old.flup" : ""));
        showLoader2();
        // Runs the deferred enter and view events; it is called on both success and failure so
        // pending analytics are flushed either way.
        final Runnable onStop = () -> {
                    sendFlipBookEvent(true);
                    sendFlipBookViewEvent(true);
                };

        // Only one tree load runs at a time; the loader above is still shown for a call that
        // returns here.
        if (treeRequest != null) {
            return;
        }

        final HashSet<String> typesSet = new HashSet<>();

        // Loads the tree under the fragment's cache key; the preview argument picks the PREVIEW or
        // FLIPBOOK source.
        treeRequest = getMainActivity().getPageEditCache()
                .loadCacheItem(cacheItemId, ev, true,
                        getArguments().getBoolean("ARG_IS_PREVIEW") ?
                                LupaGroupaProtocol.GetFlipBookTreeFrom.PREVIEW : LupaGroupaProtocol.GetFlipBookTreeFrom.FLIPBOOK,
                        typesSet)
                .subscribe(newCacheItem -> {
                    // Cleared first so the poller no longer sees a load in progress and later
                    // reloads may start.
                    treeRequest = null;

                    hideLoader2();

                    // True on the first load or when the event token differs; applyFlipBook then
                    // picks a start index instead of simply keeping pageIndex.
                    boolean titleChanged = cacheItem == null || !cacheItem.getAlbumInfo().getEventToken().equals(newCacheItem.getAlbumInfo().getEventToken());
                    cacheItem = newCacheItem;

                    // Runs after cacheItem is set so the deferred events carry the album's
                    // epilogue and prologue flags.
                    onStop.run();

                    if (isNewFlow) {
                        applyFlipBook(titleChanged);
                        editorPoll.onNewData();
                    } else {
                        // In the old flow this load was started by the edit button, so success
                        // goes straight to the editor.
                        openEditor();
                    }
                    invalidateButtons();
                }, error -> {
                    Loggy.debugThrowable(TAG, "startGetFlipBookTreeRequest.onError: ", error);
                    // On failure a cache item loaded earlier stays on screen with its index kept;
                    // then the error type picks the message.
                    treeRequest = null;

                    hideLoader2();
                    onStop.run();
                    editorPoll.onNoChange();

                    if (isNewFlow && cacheItem != null) {
                        applyFlipBook(false);
                        invalidateButtons();
                    }
                    editorPoll.onNoChange();

                    if (error instanceof PageEditCache.BadTreeError) {
                        Loggy.debugThrowable(TAG, "startGetFlipBookTreeRequest.onError: bad tree", error);
                        getApp().getAnalytics().trackFlipBookBadTree(ev);
                        showErrorAlert(error);
                        return;
                    }
                    if (error instanceof PageEditCache.ApiError) {
                        // API error 84 offers a dialog whose button sends the add-to-basket
                        // request through AddToBasketAction.
                        if (((PageEditCache.ApiError) error).getErrorCode() == 84) {
                            showDialogWithButton(
                                    getString(StringIds2.flipNoEvent),
                                    getString(StringIds2.flipAddToBasket),
                                    new AddToBasketAction(this)
                            );
                            return;
                        }
                        showErrorAlert(error);
                        return;
                    }
                    if (error instanceof LupaGroupaProtocol.ServerError) {
                        int err_code = ((LupaGroupaProtocol.ServerError) error).getErrorCode();
                        // Server error 78 shows a not-ready dialog whose RetryAction button
                        // navigates back.
                        if (err_code == 78) {
                            showDialogWithButton(
                                    "Book not ready, try again later",
                                    getString(StringIds2.dialogOk),
                                    new RetryAction(this));
                            return;
                        }
                        showDefaultError();
                        return;
                    }
                    showErrorAlert(error);
                });
    }

    /**
     * Needs a loaded cacheItem with at least two tree pages (index 1 is read below) and an
     * existing view, which is used without a null check.
     */
    public final void applyFlipBook(boolean titleChanged) {
        final String ev = getArguments().getString("EVENT_TOKEN");

        final String albumName = cacheItem.getTreeData().getAlbumName();
        final ArrayList<FlipPage> treePages = cacheItem.getTreeData().getPages();
        final int pageCount = treePages.size();
        final int imagesCount = FlipTreeUtils.collectImageNumbers(treePages).size();
        FlipBookPrices param = cacheItem.getBookPrices();
        boolean reverse = cacheItem.getTreeData().isRtl();

        View view = getView();
        if (view != null) {
            TextView titleText = view.findViewById(R.id.head_text_view);
            titleText.setText(albumName);

            TextView priceButton = view.findViewById(R.id.flip_price_button);
            String saleName = param.getSaleName();

            if (!TextUtils.isEmpty(saleName)) {
                priceButton.setText(getString(StringIds2.flipPriceButtonSale, saleName));
            } else {
                priceButton.setText(getString(StringIds2.flipPriceButton));
            }

            TextView subtitleText = view.findViewById(R.id.flip_subheaader_text_view);
            if (!TextUtils.isEmpty(param.getSaleDesc())) {
                subtitleText.setText(param.getSaleDesc());
                subtitleText.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.GONE);
            }

            ViewGroup priceGroup = view.findViewById(R.id.price_group);
            priceGroup.removeAllViews();
            LayoutInflater priceInflater = LayoutInflater.from(getContext());

            for (int i = 0; i < param.getItems().length; ++i) {
                addPriceRow(priceInflater, priceGroup, param, i);
            }

            TextView packageText = view.findViewById(R.id.package_text_view);
            // Book page count comes from the tree, and the image count is the size of the
            // image-number collection gathered from the pages.
            packageText.setText(getString(StringIds2.flipPackageInfo, cacheItem.getTreeData().countBookPages(), imagesCount));

            TextView formatText = view.findViewById(R.id.format_text_view);
            String formatName = getFormatName(cacheItem.getTreeData().getFormat());
            formatText.setText(formatName);
        }

        // A new provider reads the right-to-left and too-many-pages flags at construction, so it
        // follows the current cache item.
        final EditorPageProvider pageProvider = new EditorPageProvider(ev);
        hasPages = !cacheItem.getTreeData().getImagesStack().isEmpty();
        isEditable = cacheItem.getAlbumInfo().isOpen();

        CurlView flipView = (CurlView) getView().findViewById(R.id.flip_view);
        pageProvider.setCurlView(flipView);
        flipView.setPageProvider(pageProvider);

        // On an event change the saved index is kept when 0 < index < pageCount, otherwise
        // right-to-left books start at pageCount and others at 0; e.g. pageCount 12 with pageIndex
        // 0 and RTL gives 12. With the same event pageIndex is used as it is.
        int selIndex = pageIndex;
        if (titleChanged) {
            if (selIndex != 0 && selIndex < pageCount) {
                flipView.setCurrentIndex(selIndex);
            } else if (reverse) {
                flipView.setCurrentIndex(pageCount);
            } else {
                flipView.setCurrentIndex(0);
            }
        } else {
            flipView.setCurrentIndex(selIndex);
        }

        final FlipPage cover = cacheItem.getTreeData().getPages().get(0);
        // Cover size comes from page 0's front rect and inner size from the left area of page 2,
        // or of page 1 when the tree has only two pages.
        final FlipPage page = cacheItem.getTreeData().getPages().get(cacheItem.getTreeData().getPages().size() > 2 ? 2 : 1);

        float frontRectWidth = (float) page.getPageRect(BookPageMath.AreaKind.LEFT).getWidth();
        float frontRectHeight = (float) page.getPageRect(BookPageMath.AreaKind.LEFT).getHeight();
        float pageRectWidth = (float) cover.getFrontRect().getWidth();
        float pageRectHeight = (float) cover.getFrontRect().getHeight();

        updateLayoutMargins(cacheItem.hasTooManyPages());
        flipView.setPageScale(frontRectWidth / pageRectWidth, frontRectHeight / pageRectHeight);
        flipView.setPageSize(pageRectWidth, pageRectHeight);
        flipView.setVisibility(View.VISIBLE);

        RatioRelativeLayout ratioLayout = view.findViewById(R.id.flip_ratio_layout);
        ratioLayout.setAspectRatio(2.0f * pageRectWidth / pageRectHeight, View.MeasureSpec.UNSPECIFIED);
        ratioLayout.requestLayout();
    }

    /**
     * Each cancel helper disposes and nulls its field, so calling it twice or with nothing running
     * does nothing.
     */
    public final void cancelSendRequest() {
        if (sendDisposable != null) {
            sendDisposable.dispose();
            sendDisposable = null;
        }
    }

    public final void cancelTreeRequest() {
        if (treeRequest != null) {
            treeRequest.dispose();
            treeRequest = null;
        }
    }

    public final void cancelDataRequest() {
        if (dataRequest != null) {
            dataRequest.dispose();
            dataRequest = null;
        }
    }

    public final void sendAddToBasket() {
        // Any earlier send is disposed first, so at most one request is live; doFinally clears the
        // field whether it succeeds, fails or is disposed.
        cancelSendRequest();
        final String ev = getArguments().getString("EVENT_TOKEN");
        sendDisposable = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA, getApp().getProtocol().fetchLegacyAlbum(ev, null, null, null, null), null, null)
                .doOnSuccess(response -> {
                    final String ev1 = getArguments().getString("EVENT_TOKEN");
                    getApp().getAnalytics().logAddToBasket(ev1);
                    getScreenManager().showEvent(ev1);
                    getMainActivity().loadBasketCount();
                }).doFinally(() -> sendDisposable = null)
                .subscribe();
    }

    // Layouts
    public final void addPriceRow(LayoutInflater inflater, ViewGroup parent, FlipBookPrices prices, int index) {
        final FlipBookPrices.PriceItem item = prices.getItems()[index];

        // The SOFT, HARD and LAYFLAT kinds each pick their own label string; with no discount a
        // single bold line shows the price.
        int stringRes = StringIds2.flipPriceBefore;
        int priceTextRes = 0;
        switch (item.getKind()) {
            case SOFT:
                priceTextRes = StringIds2.flipPriceSoft;
                break;
            case HARD:
                priceTextRes = StringIds2.flipPriceHard;
                break;
            case LAYFLAT:
                priceTextRes = StringIds2.flipPriceLayflat;
                break;
        }

        View view = inflater.inflate(StyleIds.flipPriceRow, parent, false);
        TextView textViewMain = view.findViewById(R.id.main_text_view);
        TextView textViewDetails = view.findViewById(R.id.details_text_view);
        if (!item.hasDiscount()) {
            textViewMain.setText(TextFormat.bold(
                    TextUtils.concat(getString(priceTextRes), " ",
                            formatPrice(item.getPrice(), prices.getCurrencyCode(), false))));

            textViewDetails.setVisibility(View.GONE);
        } else {
            // The lower of price and list price is shown bold and the higher one as the compared
            // price: price 80 with list 100 shows 80 bold and 100 as the other price.
            float lp = Math.min(item.getPrice(), item.getListPrice());
            float rp = Math.max(item.getPrice(), item.getListPrice());

            // With two-page mode and at least three rows the higher price goes in parentheses on
            // the main line so each row stays one line; otherwise it goes on a details line after
            // the flipPriceBefore text.
            if (isTwoPageMode && prices.getItems().length >= 3) {
                textViewMain.setText(TextUtils.concat(
                        TextFormat.bold(TextUtils.concat(getString(priceTextRes), " ",
                                formatPrice(lp, prices.getCurrencyCode(), false))),
                        " (", formatPrice(rp, prices.getCurrencyCode(), true), ")"));

                textViewDetails.setVisibility(View.GONE);
            } else {
                textViewMain.setText(TextFormat.bold(
                        TextUtils.concat(getString(priceTextRes), " ",
                            formatPrice(lp, prices.getCurrencyCode(), false))));

                textViewDetails.setText(TextUtils.concat(getString(stringRes), " ", formatPrice(rp, prices.getCurrencyCode(), true)));
                textViewDetails.setVisibility(View.VISIBLE);
            }
        }

        parent.addView(view);
    }

    public final Bitmap mirrorBitmap(Bitmap original) {
        Matrix matrix = new Matrix();
        matrix.reset();
        // A horizontal scale of -1 flips the image left to right; createBitmap returns a new
        // bitmap of the same size, without filtering.
        matrix.preScale(-1, 1);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, false);
    }

    /**
     * isTurnTwoPages true shows the button panel and shifts the flip view sideways; false hides
     * the panel and moves the view back to zero. Both end by updating the arrows.
     */
    public final void animateButtonSlide(final boolean isLeftFirst, final boolean isTurnTwoPages) {
        final CurlView flipView = (CurlView) getView().findViewById(R.id.flip_view);
        final View root = getView();
        if (root == null) {
            return;
        }

        final View buttonsLayout = root.findViewById(R.id.page_control_layout);
        Animation animationIn = AnimationUtils.loadAnimation(getActivity(), ThemeAttrIds.slideIn);
        Animation animationOut = AnimationUtils.loadAnimation(getActivity(), ThemeAttrIds.slideOut);

        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel becomes invisible only when the slide-out ends, so the animation stays
                // visible while it runs.
                buttonsLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (isTurnTwoPages) {
            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The shift is measured when the slide-in starts, once the panel is visible
                    // and has a width.
                    View containerLayout = root.findViewById(R.id.page_container_view);
                    Rect containerRect = new Rect();
                    containerLayout.getGlobalVisibleRect(containerRect);

                    View pageLayout = root.findViewById(R.id.flip_ratio_layout);
                    Rect pageRect = new Rect();
                    pageLayout.getGlobalVisibleRect(pageRect);

                    int widthLayout = buttonsLayout.getWidth();
                    float iw = containerRect.width();
                    float lw = pageRect.left - containerRect.left;
                    int pw = pageLayout.getWidth();

                    // Example: container 1000 wide, panel 200, page layout 800, page left offset
                    // 100 gives transValue (800 - 400) / 2 = 200, and a shift of 100 when
                    // isLeftFirst, otherwise 200 - 500 = -300. pw / 2 and the container width / 2
                    // use integer division.
                    float transValue = ((iw - widthLayout) - pw / 2) / 2;
                    float translationX = isLeftFirst ? (transValue - lw) : (transValue - containerRect.width() / 2);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(flipView, "translationX", translationX);
                    objectAnimator.setDuration(600);
                    objectAnimator.start();
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            buttonsLayout.setVisibility(View.VISIBLE);
            buttonsLayout.startAnimation(animationIn);
        } else {
            // Slide-out runs only when the panel is showing, so a panel that is already hidden is
            // not animated again.
            if (buttonsLayout.getVisibility() == View.VISIBLE) {
                buttonsLayout.startAnimation(animationOut);
            }
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(flipView, "translationX", 0);
            objectAnimator.setDuration(600);
            objectAnimator.start();
        }
        updateArrowButtons(isLeftFirst, isTurnTwoPages);
    }

    public final void openEditor() {
        CurlView flipView = (CurlView) getView().findViewById(R.id.flip_view);
        // The tree's right-to-left flag decides whether pages are counted from the far end.
        boolean isSinglePage = cacheItem.getTreeData().isRtl();
        // Spread index times two gives a page number, and page count is (flip pages - 2) * 2: with
        // 12 flip pages and index 3 this is 6 of 20, or 20 + 2 - 6 = 16 for right-to-left.
        final int currentIndex = flipView.getCurrentIndex() * 2;
        final int pageCount = (flipView.getPageCount() - 2) * 2;

        int selPageNumber = isSinglePage ? pageCount + 2 - currentIndex : currentIndex;
        final int targetPage = selPageNumber;

        Loggy.debug(TAG, "pageNumber=" + currentIndex + " pageCount=" + pageCount);
        // The edit flow starts first; only when it is dismissed does the album editor open at the
        // computed page and the arrange event get tracked.
        new FlowAlbumEdit(this, FlowAlbumEdit.Mode.START, cacheItemId, cacheItem.getTreeData().getAlbumToken()) {
            @Override
            public void onDismiss() {
                FlipActivity.this.getScreenManager().openAlbumEditor(cacheItemId, cacheItem.getTreeData().getAlbumToken(), targetPage);
                FlipActivity.this.getApp().getAnalytics().trackFlipBookPhotoArrange(cacheItem.getTreeData().getAlbumToken());
            }
        }.start();
    }

    // Statistics
    public final void sendFlipBookEvent(boolean isBasketEvent) {
        // A true argument is the replay after a tree load and sends only if an event is pending. A
        // false argument is a new request, which in the new flow without a cache item only marks
        // the event as pending. The old flow always sends at once.
        if (isBasketEvent) {
            if (!isBasketLogPending) {
                return;
            }
        } else {
            if (isNewFlow && cacheItem == null) {
                isBasketLogPending = true;
                return;
            }
        }
        isBasketLogPending = false;

        String eventName = getArguments().getBoolean("ARG_IS_PREVIEW") ? "Flip Book Basket Preview"
                : "Flip Book";
        // The event name depends on the preview argument; a loaded new-flow item adds its epilogue
        // and prologue flags.
        if (isNewFlow && cacheItem != null) {
            getApp().getAnalytics().trackEnterScreenWithEpilogueInfo(eventName, cacheItem.getAlbumInfo().hasEpilog(), cacheItem.getAlbumInfo().hasEpilogQrCode(),
                    cacheItem.getAlbumInfo().hasProlog(), cacheItem.getAlbumInfo().hasPrologQrCode());
        } else {
            getApp().getAnalytics().trackEnterScreen(eventName);
        }
    }

    public final void sendFlipBookViewEvent(boolean isBasketEvent) {
        // Same pattern as the enter event but with its own flag; onResume asks for it on every
        // resume.
        if (isBasketEvent) {
            if (!isViewLogPending) {
                return;
            }
        } else {
            if (isNewFlow && cacheItem == null) {
                isViewLogPending = true;
                return;
            }
        }
        isViewLogPending = false;

        String eventName = getArguments().getBoolean("ARG_IS_PREVIEW") ? "Flip Book Basket Preview"
                : "Flip Book";
        if (isNewFlow && cacheItem != null) {
            getApp().getAnalytics().trackScreenWithEpilogueInfo(eventName, cacheItem.getAlbumInfo().hasEpilog(), cacheItem.getAlbumInfo().hasEpilogQrCode(),
                    cacheItem.getAlbumInfo().hasProlog(), cacheItem.getAlbumInfo().hasPrologQrCode());
        } else {
            getApp().getAnalytics().trackScreen(eventName);
        }
    }

    // Inner Classes
    public class EditorPageProvider implements CurlView.PageProvider {
        /**
         * Token kept for this provider; the pages themselves are read from the fragment's
         * cacheItem each time.
         */
        public String eventToken;
        public CurlView curlView;
        /**
         * Defaults to true without a cache item, otherwise follows the tree's right-to-left flag;
         * it reverses index mapping, swaps page sides and is passed to updatePageLabels.
         */
        public boolean isSinglePage;
        /**
         * Follows hasTooManyPages and is passed to updatePageLabels as showPages.
         */
        public boolean isPreview;

        /**
         * Holds the view built by the latest preloadPage call; each preload replaces it.
         */
        public PercentFrameLayoutExt pageView;

        public EditorPageProvider(String eventToken) {
            this.eventToken = eventToken;
            isSinglePage = true;
            isPreview = true;
            if (cacheItem != null) {
                isSinglePage = cacheItem.getTreeData().isRtl();
                isPreview = cacheItem.hasTooManyPages();
            }
        }

        public void setCurlView(CurlView curlView) {
            this.curlView = curlView;
        }

        @Override
        public void onIndexChanged(int index) {
            // Storing the index in the fragment lets it be saved and restored on later loads.
            pageIndex = index;
            updatePageLabels(pageIndex, getPageCount(), isSinglePage, isPreview);
        }

        @Override
        public void updatePage(final CurlPage page, final int newWidth, final int newHeight, int index) {
            if (cacheItem == null) {
                return;
            }
            int pageCount = cacheItem.getTreeData().getPages().size();
            if (index < 0 || index >= pageCount) {
                return;
            }

            // Right-to-left reverses the mapping: with 10 tree pages, index 0 shows tree page 9.
            int imageNumber = isSinglePage ? pageCount - index - 1 : index;
            final FlipPage framePage = cacheItem.getTreeData().getPages().get(imageNumber);
            // Left-to-right draws this page's right area on the front; right-to-left draws its
            // left area on the back.
            BookPageMath.AreaKind side = isSinglePage ? BookPageMath.AreaKind.LEFT : BookPageMath.AreaKind.RIGHT;

            renderPage(page, framePage, side, imageNumber, newHeight,
                    isSinglePage ? 2 : 1, 8);

            // The other side shows the next tree page, wrapping to 0 past the end: right-to-left
            // index 0 gives page 9 and then page 0.
            int nextNumber = imageNumber + 1;
            int secondNumber = nextNumber % pageCount;
            final FlipPage framePage2 = cacheItem.getTreeData().getPages().get(secondNumber);
            BookPageMath.AreaKind side2 = isSinglePage ? BookPageMath.AreaKind.RIGHT : BookPageMath.AreaKind.LEFT;
            renderPage(page, framePage2, side2, secondNumber, newHeight,
                    isSinglePage ? 1 : 2, 8);

            // preload
            preloadPage(nextNumber, newHeight);
            Loggy.debug(TAG, "updatePage: " + imageNumber);
        }


        /**
         * Builds a page view ahead of time under a "-preload-" tag so its images begin loading;
         * the listener only logs when the load brings no change.
         */
        public final void preloadPage(int index, int newHeight) {
            if (cacheItem == null) {
                return;
            }

            // preload image
            if (index < 0 || index >= cacheItem.getTreeData().getPages().size()) {
                return;
            }

            this.pageView = createPageView(cacheItem.getTreeData().getPages().get(index), null, index, newHeight,
                    TAG + "-preload-" + index, (changed, success) -> {
                        if (!changed) {
                            Loggy.error(TAG, "preload.onImageLoadError: page: " + index);
                        }
                    });
        }

        @Override
        public int getPageCount() {
            // Zero when no cache item is loaded, so the curl view has nothing to request.
            return cacheItem != null ? cacheItem.getTreeData().getPages().size() : 0;
        }

        /**
         * Registers a job as the page's front task (side 1) or back task (side 2) so the curl view
         * can cancel it, builds the page view, which starts tagged image loads, and draws it to a
         * bitmap once no loader with that tag is left. Any other side value registers nothing but
         * still renders.
         */
        public final void renderPage(CurlPage pageToPrint, FlipPage framePage, BookPageMath.AreaKind side,
                                final int imageNumber, final int newHeight, final int sizeSide, final int flags) {
            class RenderJob implements CurlPage.Cancelable, PageLayoutConstructor.ChangeListener {
                public final String tag;

                public PercentFrameLayoutExt view;
                public int okCount;
                public int errCount;
                public boolean started;
                public boolean cancelled;
                public boolean rendered;
                public boolean errorReported;

                public RenderJob() {
                    // hashCode in the tag keeps two jobs for the same page and side from sharing
                    // or cancelling each other's loaders.
                    this.tag = TAG + "-" + imageNumber + "-" + sizeSide + "-" + hashCode();
                }

                @Override
                public void onChanged(boolean isSuccess, boolean hasVisuals) {
                    // After cancellation late load callbacks are ignored and nothing is drawn.
                    if (cancelled) {
                        return;
                    }

                    // Count successes and errors
                    if (isSuccess) {
                        ++okCount;
                    } else {
                        ++errCount;
                    }
                    // Each job reports only its first failure, so a page with several broken
                    // images shows a single error.
                    if (!isSuccess && !errorReported) {
                        errorReported = true;
                        showDefaultError();
                    }
                    // Rendering is tried only once start has finished, because before that view is
                    // still null.
                    if (hasVisuals && started) {
                        tryRender();
                    }
                }

                public void start() {
                    // Callbacks fired while the view is being built see started as false and do
                    // not render; the tryRender below then covers loads that already finished.
                    this.view = createPageView(framePage, side, imageNumber, newHeight, tag, this);
                    started = true;
                    tryRender();
                }

                public void tryRender() {
                    if (rendered) {
                        return;
                    }
                    // While any loader for this tag is still running the bitmap would miss images,
                    // so rendering waits for a later callback.
                    if (getApp().getImageLoaderManager().hasLoaderForTag(tag)) {
                        return;
                    }

                    Loggy.debug(TAG, "createView.tryRender: ok: " + okCount + " - err: " + errCount
                            + " tag[" + tag + "]");

                    // Set before drawing so each job hands the curl view at most one bitmap.
                    rendered = true;
                    Bitmap bitmap = renderView(view);
                    curlView.setPageBitmap(pageToPrint, bitmap, sizeSide, flags);
                    curlView.requestRender();
                }

                @Override
                public void cancel() {
                    Loggy.debug(TAG, "createView.cancel: tag[" + tag + "]");

                    cancelled = true;
                    // Loaders are cancelled only while the fragment is attached to an activity.
                    if (getActivity() != null) {
                        getApp().getImageLoaderManager().cancelByTag(tag);
                    }
                }
            }

            final RenderJob renderCancel = new RenderJob();
            // View cancelation
            if (sizeSide == 1) {
                pageToPrint.setFrontTask(renderCancel);
            } else if (sizeSide == 2) {
                pageToPrint.setBackTask(renderCancel);
            }

            // Launch UI creation
            renderCancel.start();
        }

        public final PercentFrameLayoutExt createPageView(FlipPage framePage,
                                                     BookPageMath.AreaKind side, int imageNumber, int newHeight,
                                                     String tag, PageLayoutConstructor.ChangeListener listener) {
            PageItemRect pageRect = framePage.getPageRect(side);
            // Width follows the page area's aspect ratio at the requested height: height 1000 and
            // ratio 0.75 give width 750.
            double newWidth = newHeight * pageRect.toSize().getAspectRatio();
            // Page index 0 is passed as the cover flag.
            PageLayoutConstructor.PageLayoutParams params = PageLayoutConstructor.PageLayoutParams.createSimple(getContext(), cacheItem, imageNumber == 0, tag, listener);

            PercentFrameLayoutExt imageArea = new PercentFrameLayoutExt(getContext());
            imageArea.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
            imageArea.setLayoutParams(new ViewGroup.LayoutParams((int) newWidth, newHeight));
            imageArea.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            imageArea.setBackgroundColor(getThemeColor(ColorIds.flipPageBackground));

            getMainActivity().getPageEditor().createPageLayoutNoHoles(params, imageArea, framePage, pageRect, (int) newWidth);
            // Measuring and laying out at the exact size lets draw() work on a view that is never
            // attached to a window.
            imageArea.measure(
                    View.MeasureSpec.makeMeasureSpec(imageArea.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(imageArea.getLayoutParams().height, View.MeasureSpec.EXACTLY));
            imageArea.layout(0, 0, imageArea.getMeasuredWidth(), imageArea.getMeasuredHeight());

            return imageArea;
        }

        public final Bitmap renderView(View imageArea) {
            // Needs a laid-out view, since createBitmap rejects zero width or height;
            // createPageView always lays out before this is used.
            Bitmap bitmap = Bitmap.createBitmap(imageArea.getWidth(), imageArea.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            imageArea.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Old-flow provider over the thumbnail URL list: index i puts URL i on the front and URL i + 1
     * on the back.
     */
    public class ThumbnailPageProvider implements CurlView.PageProvider {
        public List<String> imageIds;
        /**
         * isLeftFirst is passed to updatePageLabels as isSinglePage and isSinglePage as showPages.
         */
        public boolean isLeftFirst;
        public boolean isSinglePage;
        public CurlView curlView;

        public ThumbnailPageProvider(boolean isLeftFirst, boolean isSinglePage) {
            this.isLeftFirst = isLeftFirst;
            this.isSinglePage = isSinglePage;
        }

        public void setCurlView(CurlView curlView) {
            this.curlView = curlView;
        }

        public void setImageIds(List<String> imageIds) {
            this.imageIds = imageIds;
        }

        @Override
        public void onIndexChanged(int index) {
            pageIndex = index;
            updatePageLabels(pageIndex, getPageCount(), isLeftFirst, isSinglePage);
        }

        @Override
        public void updatePage(final CurlPage page, final int newWidth, final int newHeight, int index) {

            // The front and back of one curl page are the thumbnails at index and index + 1.
            loadThumbnail(page, index, 1, 10);
            loadThumbnail(page, index + 1, 2, 9);

            Loggy.debug(TAG, "updatePage " + index);
        }

        @Override
        public int getPageCount() {
            // One fewer than the URL count because each index also reads the next URL: 4 URLs give
            // 3 indexes.
            return imageIds != null ? imageIds.size() - 1 : 0;
        }

        public void loadThumbnail(final CurlPage page, final int index, final int sizeSide, final int size) {
            // Cancellation from CurlView
            final ThumbnailCancel renderCancel = new ThumbnailCancel();
            if (sizeSide == 1) {
                page.setFrontTask(renderCancel);
            } else if (sizeSide == 2) {
                page.setBackTask(renderCancel);
            }

            final String imageId = imageIds.get(index);
            // start
            renderCancel.setLoader(getApp().getImageLoaderManager()
                    .addUrlLoader(imageId, new BitmapProcessor() {
                        @Override
                        public void accept(Bitmap bitmap) {
                            // A loaded bitmap clears the page's task and is set on the curl view,
                            // and exceptions from setPageBitmap are sent to the crash reporter
                            // instead of being thrown. A null bitmap shows the default error, and
                            // with no curl view the bitmap is dropped.
                            if (bitmap != null) {
                                if (curlView != null) {
                                    if (sizeSide == 1) {
                                        page.setFrontTask(null);
                                    } else if (sizeSide == 2) {
                                        page.setBackTask(null);
                                    }
                                    try {
                                        curlView.setPageBitmap(page, bitmap, sizeSide, size);
                                    } catch (Exception e) {
                                        outerActivity().getApp().getCrashReporter().recordException(new Exception("Flip bitmap error " + imageId, e));
                                    }
                                    curlView.requestRender();
                                }
                            } else {
                                outerActivity().showDefaultError();
                            }
                        }
                    }));
        }

        /**
         * Cancels the thumbnail's image loader for the curl view; before setLoader runs the loader
         * is null and cancel does nothing.
         */
        private class ThumbnailCancel
                implements CurlPage.Cancelable {
            public ImageLoader loader;

            public void setLoader(ImageLoader loader) {
                this.loader = loader;
            }

            @Override
            public void cancel() {
                if (loader != null) {
                    loader.cancel();
                }
            }
        }

        /**
         * Lets the anonymous BitmapProcessor reach the fragment for the app and its error dialog.
         */
        final FlipActivity outerActivity() {
            return FlipActivity.this;
        }
    }
}
