/*
 * Binds one album into a reused list row. The constructor finds each child view once. bind fills
 * the title, format, status, subtitle, cover, badges, the overflow actions menu and the bottom
 * buttons, and wires click handlers that forward the album to an AlbumListener. bind calls
 * bindFormat (which calls bindStatus), bindSubtitle, bindBadges and bindActions (which calls
 * bindCopyButton). Because a holder is reused for other albums, each step resets the views it
 * owns. The one pending cover load is held in imageRequest; it is cancelled at the start of every
 * bind and when the row is recycled. bindProgress is driven separately with upload or download
 * counts.
 */
package album.images;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.settings.AppSettings;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumCustomSettings;
import il.co.eltevik.lupagroupa.book_configurator.BookFormat;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.lupagroupa.ColorRes;
import il.co.eltevik.lupagroupa.DimenRes;
import il.co.eltevik.lupagroupa.DrawableRes;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import il.co.eltevik.view.IndeterminateProgressView;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;

import image.ImageLoader;
import image.ImageLoaderManager;

import app.image.BitmapProcessor;

import java.util.Optional;
import java.util.function.Function;

import recycler.BaseImageViewHolder;

/**
 * Child views are public fields so the bind helpers and callers can reach them directly;
 * imageRequest is the only field this class reassigns after construction.
 */
public class AlbumListViewHolder extends BaseImageViewHolder {
    public TextView titleView;
    public ImageView coverPlaceholder;
    public ImageView overlayIcon;
    public TextView formatView;
    public View formatDivider;
    public TextView statusView;
    /**
     * Filled by bindSubtitle from the style that the listener's getPeltedorPage returns, or hidden
     * when that style is null.
     */
    public TextView peltedorLabel;
    /**
     * bindActions labels this button make public or make private, and its click calls
     * onAlbumDuplicated.
     */
    public MaterialButton favoriteButton;
    public MaterialButton primaryButton;
    public MaterialButton actionButton;
    public MaterialButton selectButton;
    public MaterialButton removeButton;
    public MaterialButton buyButton;
    public View moreButton;
    public View actionsMenu;
    public PercentFrameLayoutExt coverFrame;
    public RatioRelativeLayout coverRatioLayout;
    public ImageView coverImage;
    public LinearLayout badgeContainer;

    /**
     * Found under the menu_share ids; bindCopyButton sets this row's text and icon to the make
     * public or make private pair and hides the row for non-owners.
     */
    public View shareRow;
    public ImageView favoriteIcon;
    public TextView favoriteText;

    public View editRow;
    public View sendRow;
    public View linkRow;
    public View unlinkRow;
    public View copyIdRow;
    public View pageRow;
    public View bundleRow;
    public View hideRow;

    public ImageView lockIcon;
    public TextView lockText;

    public View progressContainer;
    public View progressRow;
    public View downloadingRow;
    public View readyRow;

    public View deleteRow;
    public View duplicateRow;

    public TextView progressLabel;
    public TextView progressCount;
    public IndeterminateProgressView downloadProgress;
    public IndeterminateProgressView uploadProgress;


    /**
     * Shown with duplicateProgress by startDuplicateTimer and hidden by stopDuplicateTimer,
     * depending on dto.isDuplicateInProgress() at bind time.
     */
    public View duplicateStatus;

    public IndeterminateProgressView duplicateProgress;

    /**
     * Set by loadCoverImage and cleared either by that load's callback or by cancelImageRequest.
     */
    public ImageLoader imageRequest;


    /**
     * Every lookup happens once here so binds never search the view tree. findViewById returns
     * null for an id absent from the inflated layout, and the bind methods use these fields
     * without null checks, so the layout must contain them all.
     */
    public AlbumListViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(IdRes.album_title);
        coverPlaceholder = itemView.findViewById(IdRes.album_cover_placeholder);
        overlayIcon = itemView.findViewById(IdRes.album_overlay_icon);
        formatView = itemView.findViewById(IdRes.album_format);
        formatDivider = itemView.findViewById(IdRes.album_format_divider);
        statusView = itemView.findViewById(IdRes.album_status);
        peltedorLabel = itemView.findViewById(IdRes.album_subtitle);

        favoriteButton = itemView.findViewById(IdRes.album_favorite_button);
        primaryButton = itemView.findViewById(IdRes.album_primary_button);
        actionButton = itemView.findViewById(IdRes.album_action_button);

        selectButton = itemView.findViewById(IdRes.album_select_button);
        removeButton = itemView.findViewById(IdRes.album_remove_button);
        buyButton = itemView.findViewById(IdRes.album_buy_button);

        moreButton = itemView.findViewById(IdRes.album_more_button);
        actionsMenu = itemView.findViewById(IdRes.album_actions_menu);

        coverFrame = itemView.findViewById(IdRes.album_cover_frame);
        coverRatioLayout = itemView.findViewById(IdRes.album_cover_ratio_layout);
        coverImage = itemView.findViewById(IdRes.album_cover_image);
        badgeContainer = itemView.findViewById(IdRes.album_badges);

        shareRow = itemView.findViewById(IdRes.menu_share);
        favoriteIcon = itemView.findViewById(IdRes.menu_share_icon);
        favoriteText = itemView.findViewById(IdRes.menu_share_text);

        editRow = itemView.findViewById(IdRes.menu_edit);
        sendRow = itemView.findViewById(IdRes.menu_send);
        linkRow = itemView.findViewById(IdRes.menu_link);
        unlinkRow = itemView.findViewById(IdRes.menu_unlink);
        copyIdRow = itemView.findViewById(IdRes.menu_copy_id);
        pageRow = itemView.findViewById(IdRes.menu_page);
        bundleRow = itemView.findViewById(IdRes.menu_bundle);
        hideRow = itemView.findViewById(IdRes.menu_hide);

        lockIcon = itemView.findViewById(IdRes.menu_lock_icon);
        lockText = itemView.findViewById(IdRes.menu_lock_text);

        progressContainer = itemView.findViewById(IdRes.progress_container);
        progressRow = itemView.findViewById(IdRes.progress_row);
        downloadingRow = itemView.findViewById(IdRes.progress_downloading);
        readyRow = itemView.findViewById(IdRes.progress_ready);

        deleteRow = itemView.findViewById(IdRes.progress_delete);
        duplicateRow = itemView.findViewById(IdRes.progress_duplicate);

        progressLabel = itemView.findViewById(IdRes.progress_label);
        progressCount = itemView.findViewById(IdRes.progress_count);
        downloadProgress = itemView.findViewById(IdRes.progress_download_indicator);
        uploadProgress = itemView.findViewById(IdRes.progress_upload_indicator);

        duplicateStatus = itemView.findViewById(IdRes.duplicate_status);
        duplicateProgress = itemView.findViewById(IdRes.duplicate_progress);

    }

    /**
     * Runs the base recycling, then cancels any pending cover load and clears imageRequest before
     * the holder is reused for another album.
     */
    @Override
    public void onRecycled() {
        super.onRecycled();
        cancelImageRequest();
    }

    /**
     * pageFunction may be null, and then no page cover is built. albumListener is null-checked
     * inside click handlers, but bindFormat, bindSubtitle and the calls after the menu setup use
     * it directly, so it must be non-null when bind runs. Every listener set here captures this
     * dto, so handlers are replaced on each bind.
     */
    public void bind(Album dto,
                     Function<Album, FlipPage> pageFunction,
                     PageLayoutConstructor layoutConstructor,
                     AlbumListAdapter.AlbumListener albumListener,
                     ImageLoaderManager imageLoader) {

        // Cancels first because the holder may still have a load pending for the album it showed
        // before; a new load starts only in the placeholder branch below.
        cancelImageRequest();

        View root = itemView;
        // Tags the row with its album so code holding only the view can recover the bound Album.
        root.setTag(dto);
        Resources resources = root.getResources();
        AppSettings settings = ((LupaApplication) root.getContext().getApplicationContext()).getSettings();

        // Captured once, so cover clicks, the more button and readyRow stay disabled for as long
        // as this binding showed a duplication in progress, even if the album later changes.
        boolean canDoSomething = !dto.isDuplicateInProgress();
        boolean isMine = dto.isAlbumOwner();
        boolean isPublic = dto.isPublic();

        // Here "editable" is dto.isOpen(), which drives the cover branch, padding, the link rows
        // and bundleRow.
        boolean isEditable = dto.isOpen();
        boolean isAnonymous = settings.isAnonymousUser();

        titleView.setText(dto.getName());
        bindFormat(albumListener, dto);
        bindSubtitle(albumListener, dto);
        int imageCount = dto.getImageCount();
        FlipPage coverPage = pageFunction != null ? pageFunction.apply(dto) : null;
        // Open albums get padding around the cover container; others get 0, which also clears
        // padding left over from an earlier bind.
        int padding = isEditable ? root.getResources()
                .getDimensionPixelSize(DimenRes.album_cover_padding) : 0;
        root.findViewById(IdRes.album_cover_container).setPadding(padding, padding, padding, padding);

        // These bounds apply only to the placeholder branch for albums that already have images.
        final double MIN_ASPECT_RATIO = 0.75;
        final double MAX_ASPECT_RATIO = 1.0;


        // Picks one of three covers: a rendered front page (open album and a page is available),
        // an empty frame sized to the known cover image (open album with positive cover
        // dimensions), or a placeholder drawable for everything else.
        if (isEditable && coverPage != null) {
            coverPlaceholder.setVisibility(View.INVISIBLE);

            // The ratio layout takes the page front rect's aspect ratio; the page layout is then
            // built into coverFrame with a page height of 0.
            coverRatioLayout.setAspectRatio(coverPage.getFrontRect().toSize().getAspectRatio(), 0);
            int pageHeight = 0;

            // Preview params carry the album's event token and the adapter's simple class name
            // alongside the page.
            PageLayoutConstructor.PageLayoutParams params = PageLayoutConstructor.PageLayoutParams.createPreview(root.getContext(), dto.getEventToken(),
                    coverPage, AlbumListAdapter.class.getSimpleName());
            layoutConstructor.createPageLayoutNoHoles(params, coverFrame, coverPage, coverPage.getFrontRect(), pageHeight);

            coverFrame.setVisibility(View.VISIBLE);

            // The overlay drawable differs for hardcover albums; in the placeholder branch the
            // overlay is hidden instead.
            int overlayIconId = dto.isHardcover() ? DrawableRes.ic_cover_overlay_hardcover : DrawableRes.ic_cover_overlay;

            overlayIcon.setVisibility(View.VISIBLE);
            overlayIcon.setImageDrawable(resources.getDrawable(overlayIconId));

        } else if (isEditable && dto.getCoverImageWidth() > 0 && dto.getCoverImageHeight() > 0) {

            // Open album without a page but with known cover size: the ratio is width over height,
            // for example 1200 by 900 gives 1.333. The frame is emptied so no page from an earlier
            // album remains, but it stays visible.
            coverPlaceholder.setVisibility(View.INVISIBLE);
            double coverPageAspectRatio = (double) dto.getCoverImageWidth() / dto.getCoverImageHeight();
            coverRatioLayout.setAspectRatio(coverPageAspectRatio, 0);

            coverFrame.removeAllViews();
            coverFrame.setVisibility(View.VISIBLE);

        } else {

            // Placeholder branch: the frame is emptied and made invisible, and the placeholder
            // image is shown instead.
            coverFrame.removeAllViews();
            coverFrame.setVisibility(View.INVISIBLE);

            coverPlaceholder.setVisibility(View.VISIBLE);
            // An album with no images gets a fixed ratio, the empty-album drawable and the empty
            // background colour.
            if (imageCount == 0) {
                coverRatioLayout.setAspectRatio(1.2761000394821167, 0);

                coverPlaceholder.setImageResource(DrawableRes.ic_album_empty);
                coverPlaceholder.setBackgroundColor(resources.getColor(ColorRes.album_empty_background));

            } else {
                // For a started album with a nonzero cover height, the ratio is width over height
                // but never below 0.75; otherwise it is 1.0. For example, 600 by 1000 gives 0.6,
                // which is raised to 0.75, and 1000 by 800 gives 1.25, which is kept.
                int lastCoverHeight = dto.getCoverImageHeight();
                double aspectRatio = lastCoverHeight != 0 && dto.isStarted() ? Math.max((float) dto.getCoverImageWidth() / lastCoverHeight,
                        MIN_ASPECT_RATIO) : MAX_ASPECT_RATIO;
                coverRatioLayout.setAspectRatio(aspectRatio, 0);

                coverPlaceholder.setImageResource(DrawableRes.ic_album_placeholder);
                coverPlaceholder.setBackgroundColor(resources.getColor(ColorRes.album_placeholder_background));
            }

            // Only this branch loads a cover bitmap; when it arrives it replaces the placeholder
            // drawable in coverPlaceholder.
            String coverImageId = dto.getCoverImageId();
            if (coverImageId != null) {
                loadCoverImage(dto.getEventToken(), coverImageId, imageLoader);
            }
            overlayIcon.setVisibility(View.GONE);
        }
        // Tapping the cover selects the album unless the listener is null or a duplication was in
        // progress at bind time.
        coverRatioLayout.setOnClickListener(listener -> {
            if (albumListener == null || !canDoSomething) return;
            albumListener.onAlbumSelected(dto);
        });

        bindBadges(dto);


        // The new badge is looked up by id on each bind rather than cached in a field.
        if (dto.isNew()) {
            itemView.findViewById(IdRes.album_new_badge).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(IdRes.album_new_badge).setVisibility(View.GONE);
        }

        // Collapsed on every bind so a menu left open on a recycled row does not appear under
        // another album.
        actionsMenu.setVisibility(View.GONE);

        // Toggles the menu between VISIBLE and GONE, ignored while duplication was in progress at
        // bind time.
        moreButton.setOnClickListener(v -> {
            if (!canDoSomething) return;

            int visibility = actionsMenu.getVisibility();
            if (visibility == View.VISIBLE) {
                actionsMenu.setVisibility(View.GONE);
            } else {
                actionsMenu.setVisibility(View.VISIBLE);
            }
        });


        // Only owners see the edit row; its click collapses the menu and reports the album through
        // onAlbumPublished.
        if (isMine) {
            editRow.setVisibility(View.VISIBLE);
            editRow.setOnClickListener(listener -> {
                actionsMenu.setVisibility(View.GONE);
                if (albumListener != null) {
                    albumListener.onAlbumPublished(dto);
                }
            });
        } else {
            editRow.setVisibility(View.GONE);
        }

        // Anonymous users do not see the hide row, but its click handler is wired either way and
        // calls onAlbumClosed.
        if (isAnonymous) {
            hideRow.setVisibility(View.GONE);
        } else {
            hideRow.setVisibility(View.VISIBLE);
        }
        hideRow.setOnClickListener(listener -> {
            actionsMenu.setVisibility(View.GONE);
            if (albumListener != null) {
                albumListener.onAlbumClosed(dto);
            }
        });

        // The lock is shown when the forceLock setting is on or the album is not public; setLocked
        // changes only the icon and the text colour.
        boolean locked = settings.forceLock.getValue() || !isPublic;

        setLocked(locked);

        // sendRow's visibility is not changed here; its click always collapses the menu and calls
        // onAlbumShared.
        sendRow.setOnClickListener(listener -> {
            actionsMenu.setVisibility(View.GONE);
            if (albumListener != null) {
                albumListener.onAlbumShared(dto);
            }
        });

        // Link and unlink rows appear only for open albums, and unlink only for owners; their
        // clicks call onAlbumRemoved and onAlbumRenamed respectively.
        if (isEditable) {
            linkRow.setVisibility(View.VISIBLE);
            linkRow.setOnClickListener(listener -> {
                actionsMenu.setVisibility(View.GONE);

                if (albumListener != null) {
                    albumListener.onAlbumRemoved(dto);
                }
            });

            if (isMine) {
                unlinkRow.setVisibility(View.VISIBLE);
                unlinkRow.setOnClickListener(listener -> {
                    actionsMenu.setVisibility(View.GONE);

                    if (albumListener != null) {
                        albumListener.onAlbumRenamed(dto);
                    }

                });

            } else {
                unlinkRow.setVisibility(View.GONE);
            }
        } else {
            linkRow.setVisibility(View.GONE);
            unlinkRow.setVisibility(View.GONE);
        }

        // The copy id, page and bundle rows all depend on the extraFunctionality setting;
        // bundleRow also requires an open album.
        boolean showExtraFunctionality = settings.extraFunctionality.getValue();
        if (showExtraFunctionality) {
            copyIdRow.setVisibility(View.VISIBLE);
            copyIdRow.setOnClickListener(listener -> {
                actionsMenu.setVisibility(View.GONE);

                // Builds the string "event_token=" plus the album token, then "&master_index="
                // plus the user id, logs it, and puts it on the clipboard as plain text labelled
                // "Album ID".
                final String albumId = dto.getEventToken();
                String url = "event_token=" + albumId + "&master_index=" + settings.getUserId();
                Loggy.error("AlbumListViewHolder", "AlbumListViewHolder.bind: " + url);

                ClipData clip = ClipData.newPlainText("Album ID", url);
                // Uses the clicked view's context to get the clipboard service.
                ClipboardManager clipboard = (ClipboardManager) listener.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);

            });
            pageRow.setVisibility(View.VISIBLE);
            pageRow.setOnClickListener(listener -> {
                actionsMenu.setVisibility(View.GONE);

                if (albumListener != null) {
                    albumListener.onAlbumOpened(dto);
                }
            });
            bundleRow.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            if (isEditable) {
                bundleRow.setOnClickListener(listener -> {
                    actionsMenu.setVisibility(View.GONE);

                    if (albumListener != null) {
                        albumListener.onAlbumMoved(dto);
                    }
                });
            }
        } else {
            copyIdRow.setVisibility(View.GONE);
            pageRow.setVisibility(View.GONE);
            bundleRow.setVisibility(View.GONE);
        }

        // Called on every bind, before canDeleteAlbum, passing this holder along with the album.
        albumListener.onAlbumUnbound(this, dto);

        // The listener decides deletability; bindActions uses it to choose between the remove and
        // buy buttons.
        boolean deletable = albumListener.canDeleteAlbum(dto);

        bindActions(albumListener, dto, deletable);

        // This checks dto.isOpen(). bindActions uses dto.isStarted() as its own notion of
        // editable.
        if (dto.isOpen()) {
            // Purchased albums get the ordered icon and text, while other open albums get the
            // order icon and text; each variant uses its own icon size dimension.
            if (dto.isPurchased()) {
                primaryButton.setIconResource(DrawableRes.ic_ordered);
                primaryButton.setText(StringIds.album_ordered);
                int iconSize = resources.getDimensionPixelSize(DimenRes.ordered_icon_size);
                primaryButton.setIconSize(iconSize);
            } else {
                primaryButton.setIconResource(DrawableRes.ic_order);
                primaryButton.setText(StringIds.album_order);
                int iconSize = resources.getDimensionPixelSize(DimenRes.order_icon_size);
                primaryButton.setIconSize(iconSize);
            }
            // The primary click calls onAlbumClosed, the same callback as hideRow, and is not
            // blocked while a duplication is in progress.
            primaryButton.setOnClickListener(listener -> {
                if (albumListener == null) return;
                albumListener.onAlbumClosed(dto);
            });

            primaryButton.setVisibility(View.VISIBLE);

        } else {
            primaryButton.setVisibility(View.GONE);
        }


        // readyRow's click calls onAlbumBound with this holder, but only when no duplication was
        // in progress at bind time.
        readyRow.setOnClickListener(v -> {
            if (albumListener == null || !canDoSomething) return;
            albumListener.onAlbumBound(this, dto);
        });

        // Calls onAlbumRemoved and then onAlbumUnbound, in that order, with no duplication check.
        deleteRow.setOnClickListener(v -> {
            if (albumListener == null) return;
            albumListener.onAlbumRemoved(dto);
            albumListener.onAlbumUnbound(this, dto);
        });
        duplicateRow.setOnClickListener(v -> {
            if (albumListener == null) return;
            albumListener.onAlbumBound(this, dto);
        });

        // The duplicate indicator follows the album state on every bind, so a recycled row never
        // keeps the indicator from a previous album.
        if (dto.isDuplicateInProgress()) {
            startDuplicateTimer();
        } else {
            stopDuplicateTimer();
        }
    }

    /**
     * Does nothing when no load is pending; otherwise cancels it and clears the field, so repeated
     * calls do nothing further.
     */
    public void cancelImageRequest() {
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
    }

    /**
     * Builds a square badge icon of size by size pixels, with the drawable stretched to fill it;
     * the LinearLayout params match badgeContainer, where the icon is added.
     */
    public final ImageView createIcon(int size, int imageResId) {
        Context context = itemView.getContext();
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(imageResId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * Switches the lock icon and the lock text colour between the active and inactive resources.
     */
    public final void setLocked(boolean doLock) {
        lockIcon.setImageResource(doLock ? DrawableRes.ic_lock : DrawableRes.ic_unlock);
        lockText.setTextColor(itemView.getResources().getColor(doLock ?
                ColorRes.lock_active : ColorRes.lock_inactive, null));
    }

    /**
     * Returns coverImage, which this class's bind code does not set; cover bitmaps go into
     * coverPlaceholder.
     */
    public ImageView getCoverImage() {
        return coverImage;
    }


    /**
     * A null format id is logged and gives an empty label. Otherwise the label is the string
     * resource mapped for that format, or empty when the mapping returns a non-positive id.
     */
    public final String formatCoverLabel(String bookFormatId) {
        if (bookFormatId == null) {
            Loggy.info("AlbumListViewHolder", "book format is null!");
            return "";
        }

        int resId = BookFormat.CoverFormat.getCoverTypeResource(bookFormatId);
        return resId > 0 ? itemView.getResources().getString(resId) : "";
    }


    /**
     * Clears the old badges without requesting a layout, then adds them in a fixed order: bundle,
     * haggadah, public. getAlbumType must not return null, because equals is called on it.
     */
    public final void bindBadges(Album dto) {
        badgeContainer.removeAllViewsInLayout();
        int iconSizePixels = itemView.getResources().getDimensionPixelSize(DimenRes.badge_icon_size);

        // Null custom settings or a null icon both yield null, which TextUtils.equals treats as
        // not equal to "bundle", so no bundle badge is added.
        String icon = Optional.ofNullable(dto.getCustomSettings()).map(AlbumCustomSettings::getIcon).orElse(null);
        if (TextUtils.equals(icon, "bundle")) {
            badgeContainer.addView(createIcon(iconSizePixels, DrawableRes.ic_badge_bundle));
        }

        String product = dto.getAlbumType();

        if (product.equals("HAGGADAH"))
            badgeContainer.addView(createIcon(iconSizePixels, DrawableRes.ic_badge_haggadah));

        // Public albums get a badge, with a different drawable when the user owns the album.
        if (dto.isPublic()) {
            int publicAlbumIcon = dto.isAlbumOwner() ? DrawableRes.ic_badge_public_mine : DrawableRes.ic_badge_public;
            badgeContainer.addView(createIcon(iconSizePixels, publicAlbumIcon));
        }
        // Raises the badge container above its siblings so the badges draw on top of the cover.
        badgeContainer.bringToFront();
    }

    /**
     * With a positive total the action button is dimmed and disabled, and the counts are shown.
     * For example, completed 3 and total 10 show "3", and the remaining-count string is formatted
     * with 7 and 10. A total of zero or less restores the button and hides all progress views.
     */
    public void bindProgress(int completed, int total, boolean downloading) {
        // actionControl and actionButton are the same view; alpha is set through one reference and
        // enabled state through the other.
        View actionControl = actionButton;

        if (total > 0) {
            actionControl.setAlpha(0.3f);
            actionButton.setEnabled(false);

            progressContainer.setVisibility(View.VISIBLE);
            progressRow.setVisibility(View.VISIBLE);

            if (downloading) {
                downloadingRow.setVisibility(View.VISIBLE);
                readyRow.setVisibility(View.GONE);
            } else {
                downloadingRow.setVisibility(View.GONE);
                readyRow.setVisibility(View.VISIBLE);
            }

            progressCount.setText(String.valueOf(completed));
            int remaining = total - completed;
            String numberLabel = itemView.getResources()
                    .getString(StringIds.progress_remaining, remaining, total);
            progressLabel.setText(numberLabel);

            // The indicators follow the rows just set: when downloading, only the download
            // indicator runs; otherwise only the upload indicator runs.
            if (readyRow.getVisibility() == View.VISIBLE) {
                uploadProgress.show();
            } else {
                uploadProgress.stop();
            }
            if (downloadingRow.getVisibility() == View.VISIBLE) {
                downloadProgress.show();
            } else {
                downloadProgress.stop();
            }

        } else {
            // Reached for a zero or negative total; both indicators are stopped as well as hidden.
            actionControl.setAlpha(1.0f);
            actionButton.setEnabled(true);

            progressContainer.setVisibility(View.GONE);

            progressRow.setVisibility(View.GONE);
            readyRow.setVisibility(View.GONE);
            downloadingRow.setVisibility(View.GONE);

            downloadProgress.stop();
            uploadProgress.stop();

        }

    }

    /**
     * Requests the medium-size image and stores the handle so a later bind or recycle can cancel
     * it. The callback clears the handle first; a null bitmap leaves the placeholder drawable in
     * place.
     */
    public void loadCoverImage(String eventToken, String imageId, ImageLoaderManager imageLoader) {
        imageRequest = imageLoader.loadImage(eventToken, imageId,
                LupaImageLoaderSize.MEDIUM, new BitmapProcessor() {
                    @Override
                    public void accept(Bitmap image) {
                        imageRequest = null;
                        if (image != null) {
                            coverPlaceholder.setImageBitmap(image);
                        }
                    }
                });
    }

    /**
     * Only shows the duplicate status view and starts its indicator, logging at error level;
     * nothing here schedules work over time.
     */
    public void startDuplicateTimer() {
        Loggy.error("AlbumListViewHolder", "start duplicate timer");
        duplicateStatus.setVisibility(View.VISIBLE);

        duplicateProgress.show();

    }

    /**
     * Hides the duplicate status and stops its indicator; bind calls this for every album not
     * being duplicated.
     */
    public void stopDuplicateTimer() {
        duplicateStatus.setVisibility(View.GONE);
        duplicateProgress.stop();
    }

    /**
     * Here "editable" means dto.isStarted(), not dto.isOpen(). requestActive is captured at
     * bind time, so handlers keep the duplicating state the row was bound with. Every button
     * either gets a handler and becomes visible, or loses its handler and becomes hidden.
     */
    public void bindActions(
            AlbumListAdapter.AlbumListener albumListener,
            Album dto, boolean deletable) {
        // requestActive is the same value as canDoSomething; each click handler below checks it
        // together with a non-null listener.
        boolean canDoSomething = !dto.isDuplicateInProgress();
        int imageCount = dto.getImageCount();
        boolean requestActive = canDoSomething;
        boolean isMine = dto.isAlbumOwner();
        boolean isPublic = dto.isPublic();
        // Complete means at least the minimum image count, for example 24 images with a minimum of
        // 24 is complete, while 20 is not.
        boolean isComplete = imageCount >= dto.getImageMin();
        boolean isEditable = dto.isStarted();

        // Buy is offered only when the album is not deletable and the listener allows editing, so
        // remove and buy never show together.
        boolean buyVisible = !deletable && albumListener.canEditAlbum(dto);

        // The select button appears only for albums that are not started, and its click calls
        // onAlbumSelected.
        if (isEditable) {
            selectButton.setOnClickListener(null);
            selectButton.setVisibility(View.GONE);
        } else {
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (albumListener != null && requestActive) {
                        albumListener.onAlbumSelected(dto);
                    }
                }
            });
            selectButton.setVisibility(View.VISIBLE);
        }

        // Shown only to owners of started albums that are still below the image minimum; the text
        // and icon offer the opposite of the current public state.
        if (isMine && !isComplete && isEditable) {
            if (isPublic) {
                favoriteButton.setText(StringIds.make_private);
                favoriteButton.setIconResource(DrawableRes.ic_make_private);
            } else {

                favoriteButton.setText(StringIds.make_public);
                favoriteButton.setIconResource(DrawableRes.ic_make_public);
            }
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (albumListener != null && requestActive) {
                        albumListener.onAlbumDuplicated(dto);
                    }
                }
            });
            favoriteButton.setVisibility(View.VISIBLE);
        } else {
            favoriteButton.setOnClickListener(null);
            favoriteButton.setVisibility(View.GONE);
        }

        // Passes isMine as bindCopyButton's canDoSomething argument, so the menu's public or
        // private row is hidden for non-owners and shown for owners.
        bindCopyButton(albumListener, dto, isMine);

        if (isMine && !isPublic && isEditable) {
            shareRow.setVisibility(View.VISIBLE);
        }

        // A started, deletable album shows remove, whose click calls onAlbumArchived.
        if (isEditable && deletable) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (albumListener != null && requestActive) {
                        albumListener.onAlbumArchived(dto);
                    }
                }
            });
        } else {
            removeButton.setOnClickListener(null);
            removeButton.setVisibility(View.GONE);
        }

        // A started album with buyVisible shows buy, whose click calls onAlbumClicked.
        if (isEditable && buyVisible) {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (albumListener != null && requestActive) {
                        albumListener.onAlbumClicked(dto);
                    }
                }
            });
        } else {
            buyButton.setOnClickListener(null);
            buyButton.setVisibility(View.GONE);
        }


        // Requires a started album that the user owns, with enough images and no buy button; its
        // click calls onAlbumLongPressed.
        if (isEditable && isMine && isComplete && !buyVisible) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (albumListener != null && requestActive) {
                        albumListener.onAlbumLongPressed(dto);
                    }
                }
            });
        } else {
            actionButton.setOnClickListener(null);
            actionButton.setVisibility(View.GONE);
        }


    }

    /**
     * A null style hides the subtitle. Otherwise bold or normal is applied both when creating the
     * typeface and as the style argument, and the text size is read as dip.
     */
    public void bindSubtitle(AlbumListAdapter.AlbumListener albumListener, Album dto) {
        LabelStyle textSpec = albumListener.getPeltedorPage(dto);
        if (textSpec != null) {
            peltedorLabel
                    .setTypeface(Typeface.create(peltedorLabel.getTypeface(), textSpec.isBold() ?
                            Typeface.BOLD : Typeface.NORMAL), textSpec.isBold() ?
                            Typeface.BOLD : Typeface.NORMAL);
            peltedorLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSpec.getTextSize());
            peltedorLabel.setText(textSpec.getText());
            peltedorLabel.setTextColor(textSpec.getTextColor());
            peltedorLabel.setVisibility(View.VISIBLE);

        } else {
            peltedorLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Uses isOpen() as its notion of editable. bindStatus always runs first. The format label and
     * divider show only when the album is open, has no makeup name and is not in progress; for
     * example, an open album without a makeup name that is in progress shows only the status.
     */
    public void bindFormat(AlbumListAdapter.AlbumListener albumListener, Album dto) {
        Context context = itemView.getContext();
        AppSettings settings = ((LupaApplication) context.getApplicationContext()).getSettings();

        boolean isEditable = dto.isOpen();
        boolean isFolioDownloadEnabled = settings.folioDownload.getValue();

        // The first argument is the inverse of the folioDownload setting, and the returned info
        // must be non-null, since isInProgress is called on it directly.
        boolean hasProgress = dto.getProgressStatusInfo(!isFolioDownloadEnabled, null).isInProgress();
        bindStatus(albumListener, dto);

        boolean showFormat = isEditable && dto.getMakeupName() == null;
        boolean showStatus = !showFormat || hasProgress;
        if (showStatus) {
            formatView.setVisibility(View.GONE);
            formatDivider.setVisibility(View.GONE);
        } else {
            String formatFullName = dto.getBookFormatId();
            String label = formatCoverLabel(formatFullName);
            formatView.setText(label);
            formatView.setVisibility(View.VISIBLE);
            formatDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Styles the status text the same way as the subtitle, or hides it when the listener returns
     * no style, then invalidates the view so it redraws with the new style.
     */
    public final void bindStatus(AlbumListAdapter.AlbumListener listener, Album dto) {
        LabelStyle textSpec = listener.getAlbumPage(dto);
        if (textSpec != null) {
            statusView.setTypeface(Typeface.create(statusView.getTypeface(), textSpec.isBold() ?
                    Typeface.BOLD : Typeface.NORMAL), textSpec.isBold() ?
                    Typeface.BOLD : Typeface.NORMAL);
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSpec.getTextSize());
            statusView.setText(textSpec.getText());
            statusView.setTextColor(textSpec.getTextColor());
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
        statusView.invalidate();
    }

    /**
     * bindActions passes isMine as canDoSomething, so the row is hidden for non-owners. Otherwise
     * its text and icon offer the opposite of the current public state, and a click collapses the
     * menu and calls onAlbumDuplicated when the listener is non-null.
     */
    public final void bindCopyButton(AlbumListAdapter.AlbumListener listener, Album dto, boolean canDoSomething) {
        if (!canDoSomething) {
            shareRow.setVisibility(View.GONE);
            return;
        }

        boolean isPublic = dto.isPublic();
        if (isPublic) {
            favoriteText.setText(StringIds.make_private);
            favoriteIcon.setImageResource(DrawableRes.ic_make_private);
        } else {
            favoriteText.setText(StringIds.make_public);
            favoriteIcon.setImageResource(DrawableRes.ic_make_public);
        }

        shareRow.setVisibility(View.VISIBLE);

        shareRow.setOnClickListener(listener1 -> {
            actionsMenu.setVisibility(View.GONE);

            if (listener != null) {
                listener.onAlbumDuplicated(dto);
            }
        });
    }


}
