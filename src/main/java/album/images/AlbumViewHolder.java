/*
 * Binds one album into a grid cell. The cell shows a title and a selection mark, plus either a
 * rendered front-page preview or a cover image over a placeholder. bind must be called on each
 * reuse, and it first cancels any pending cover load so a bitmap requested for an earlier album
 * cannot land in this cell; onRecycled cancels it as well. The handle of the cover load is kept in
 * imageRequest and cleared when its callback runs.
 */
package album.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;

import image.ImageLoader;
import image.ImageLoaderManager;

import app.image.BitmapProcessor;

import recycler.BaseImageViewHolder;

import java.util.function.Function;

public class AlbumViewHolder extends BaseImageViewHolder {
    public final TextView titleView;
    public final ImageView iconView;
    public final ImageView selectedMarkView;
    public final PercentFrameLayoutExt flipContainer;
    public final RatioRelativeLayout ratioLayout;
    public final ImageView placeholderView;
    /**
     * Handle of the in-flight cover load, or null when none is pending. loadCover sets it; the
     * load's callback or cancelRequest clears it.
     */
    public ImageLoader imageRequest;
    public String albumId;
    /**
     * Drawable the layout gives the placeholder, captured once so bind can restore it after a
     * cover bitmap has replaced it in a reused cell.
     */
    private final Drawable defaultPlaceholder;

    public AlbumViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.image_grid_album_label);
        placeholderView = itemView.findViewById(R.id.image_grid_album_preview_cover_placeholder);
        defaultPlaceholder = placeholderView.getDrawable();
        iconView = itemView.findViewById(R.id.image_grid_album_preview_icon);
        flipContainer = itemView.findViewById(R.id.image_grid_album_preview_container);
        ratioLayout = itemView.findViewById(R.id.image_grid_album_preview_ratio_layout);
        selectedMarkView = itemView.findViewById(R.id.grid_album_selected_mark);
    }

    @Override
    public void onRecycled() {
        super.onRecycled();
        cancelRequest();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // INVISIBLE rather than GONE keeps the mark's space, so toggling selection does not shift
        // the cell's layout.
        if (selected) {
            selectedMarkView.setVisibility(View.VISIBLE);
        } else {
            selectedMarkView.setVisibility(View.INVISIBLE);
        }
    }

    public void bind(Album album, Function<Album, FlipPage> flipPageProvider, PageLayoutConstructor pageLayoutConstructor,
                     ImageLoaderManager imageManager) {

        // Drops the previous album's cover load before the cell is rebound; otherwise its callback
        // could set the old cover here.
        cancelRequest();
        View itemView = this.itemView;
        itemView.setTag(album);

        Resources res = itemView.getResources();

        this.albumId = album.getEventToken();
        String albumName = album.getName();
        titleView.setText(albumName);

        final boolean isClosed = album.isClosed();
        // With no provider, flipPage stays null, so every album takes the placeholder branch
        // below.
        final FlipPage flipPage = flipPageProvider != null ? flipPageProvider.apply(album) : null;
        // Only a closed album that has a flip page gets a rendered page preview; all others take
        // the cover path.
        if (isClosed && flipPage != null) {
            placeholderView.setVisibility(View.INVISIBLE);
            // The ratio layout takes the front rectangle's aspect ratio so the preview matches the
            // page's shape.
            ratioLayout.setAspectRatio(flipPage.getFrontRect().toSize().getAspectRatio(), 0);
            PageLayoutConstructor.PageLayoutParams layoutParams = PageLayoutConstructor.PageLayoutParams.createPreview(itemView.getContext(), album.getEventToken(),
                    flipPage, AlbumListAdapter.class.getSimpleName());
            pageLayoutConstructor.createPageLayoutNoHoles(layoutParams, flipContainer, flipPage, flipPage.getFrontRect(), 0);
            flipContainer.setVisibility(View.VISIBLE);

            // Right-to-left albums use the reversed preview icon.
            final int iconRes = album.isRtl() ? R.drawable.image_preview_icon_reverse : R.drawable.image_preview_icon;
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(res.getDrawable(iconRes));
        } else {
            // Views left from an earlier preview are removed so a reused cell shows none of them.
            flipContainer.removeAllViews();
            flipContainer.setVisibility(View.INVISIBLE);
            placeholderView.setImageDrawable(defaultPlaceholder);
            placeholderView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
            String coverId = album.getCoverImageId();
            // Without a cover id the cell keeps the default placeholder and no load is started.
            if (coverId != null) {
                loadCover(album.getEventToken(), coverId, imageManager);
            }
        }
    }

    public void cancelRequest() {
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
    }

    public String getAlbumId() {
        return albumId;
    }

    /**
     * Requests the cover at MEDIUM size and keeps the handle so cancelRequest can stop it. When
     * the callback runs it clears the handle, and a null bitmap leaves the placeholder as it is.
     */
    public void loadCover(String eventToken, String coverId, ImageLoaderManager imageManager) {
        imageRequest = imageManager.loadImage(eventToken, coverId, LupaImageLoaderSize.MEDIUM, new BitmapProcessor() {
            @Override
            public void accept(Bitmap bitmap) {
                imageRequest = null;
                if (bitmap != null) {
                    placeholderView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
