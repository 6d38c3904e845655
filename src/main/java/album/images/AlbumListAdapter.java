/*
 * A list adapter that shows a header at position 0, one row per album, and a footer at the last
 * position. The header holder is built from peltedorParam with this adapter as its HolderListener,
 * so its onLoaded and onActionClicked calls come back here. Those calls reach AlbumListener only
 * while peltedorParam.mEnabled is true. Album edits match albums by event token and turn a list
 * index into an adapter position through offsetPosition, which adds one for the header.
 */
package album.images;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;

import app.peltedor.PeltedorViewHolder;

import app.util.RecyclerUtil;

import image.ImageLoaderManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.function.Function;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

public class AlbumListAdapter extends BaseRecyclerAdapter<BaseImageViewHolder>
        implements PeltedorViewHolder.HolderListener {

    /**
     * Passed unchanged to each album row's bind to turn an album into a page.
     */
    public final Function<Album, FlipPage> albumToPage;
    /**
     * Backing list for the album rows: list index i is shown at adapter position i + 1 because of
     * the header.
     */
    public ArrayList<Album> albums;

    /**
     * Set each time onCreateViewHolder builds a header, so it points at the newest header holder.
     */
    public PeltedorViewHolder peltedorHolder = null;
    public PeltedorParam peltedorParam;
    public final boolean peltedorEnabledAtStart;

    public final AlbumListener listener;

    public final String token;
    public final PageLayoutConstructor editor;
    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    public LayoutInflater inflater;
    public final ImageLoaderManager imageLoader;

    /**
     * This adapter calls only onPeltedorStateChanged and onPeltedorTokenChanged itself; the whole
     * listener is also passed to each album row's bind.
     */
    public interface AlbumListener {

        void onAlbumSelected(Album album);
        void onAlbumEdited(Album album);
        void onAlbumFocused(Album album);
        void onAlbumPublished(Album album);
        void onAlbumUnbound(BaseImageViewHolder holder, Album album);
        void onAlbumRemoved(Album album);
        void onAlbumRenamed(Album album);
        void onAlbumClosed(Album album);
        void onAlbumOpened(Album album);
        void onAlbumClicked(Album album);
        void onAlbumLongPressed(Album album);
        void onAlbumBound(BaseImageViewHolder holder, Album album);
        void onAlbumDuplicated(Album album);
        void onAlbumMoved(Album album);
        LabelStyle getAlbumPage(Album album);
        LabelStyle getPeltedorPage(Album album);
        void onPeltedorTokenChanged(String token);
        void onPeltedorStateChanged(boolean loaded, String token);
        void onAlbumArchived(Album album);
        void onAlbumShared(Album album);

        boolean canDeleteAlbum(Album album);
        boolean canEditAlbum(Album album);
    }

    public AlbumListAdapter(PageLayoutConstructor editor,
                            ImageLoaderManager imageLoader,
                            PeltedorParam peltedorParam,
                            boolean peltedorEnabledAtStart,
                            String token,
                            AlbumListener listener,
                            Function<Album, FlipPage> albumToPage) {
        this.editor = editor;
        this.imageLoader = imageLoader;
        // Starts empty, so getItemCount is 2 (header and footer) until albums are set.
        this.albums = new ArrayList<>();
        this.peltedorParam = peltedorParam;
        this.peltedorEnabledAtStart = peltedorEnabledAtStart;
        this.token = token;
        this.listener = listener;
        this.albumToPage = albumToPage;
    }

    @Override
    public int getItemCount() {
        // Header and footer are always counted, so 3 albums give 5 items: header 0, albums 1 to 3,
        // footer 4.
        return 2 + albums.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Type 3 is the header, type 2 the footer and type 1 an album row; with 3 albums, position
        // 4 returns 2.
        if (i == 0) {
            return 3;
        } else if (i == albums.size() + 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        var context = parent.getContext();

        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        // Each case matches a type from getItemViewType; any other type returns null.
        switch (viewType) {
            case 1:
                var albumItem = inflater.inflate(
                        LayoutIds.albumItem,
                        parent,
                        false);

                return new AlbumListViewHolder(albumItem);
            case 2:

                var itemView = inflater.inflate(
                        LayoutIds.listFooter,
                        parent,
                        false);

                return new BaseImageViewHolder(itemView);
            case 3:
                // Only the most recently created header holder is kept in peltedorHolder.
                if (peltedorHolder != null) {
                    peltedorHolder = null;
                }

                View headerView = inflater.inflate(
                        LayoutIds.peltedorHeader,
                        parent, false);

                // The header receives mToken, mGroupId and mEnabled from peltedorParam as they are
                // at creation time, plus the adapter token and the start flag.
                return peltedorHolder = new PeltedorViewHolder(headerView,
                        peltedorParam.mToken, peltedorParam.mGroupId, token,
                        peltedorParam.mEnabled, peltedorEnabledAtStart,this);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(BaseImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Only album rows are bound with data here; header and footer get only the base binding.
        if (getItemViewType(position) == 1) {
            var albumCount = albums.size();
            // Adapter position 3 becomes list index 2.
            position = toAlbumIndex(position);

            // If the position no longer points into the list, the row is left unbound instead of
            // throwing.
            if (albumCount <= 0 || position >= albumCount) {
                return;
            }

            var album = albums.get(position);
            var albumViewHolder = (AlbumListViewHolder)holder;
            albumViewHolder.bind(album, albumToPage, editor, listener, imageLoader);
        }
    }

    /**
     * Maps a list index to an adapter position, skipping the header: index 0 becomes position 1.
     */
    public int offsetPosition(int i) {
        return i + 1;
    }

    /**
     * Maps an adapter position back to a list index by subtracting 1; position 0 maps to 0 rather
     * than -1.
     */
    public int toAlbumIndex(int albumCount) {
        if (albumCount != 0) {
            return albumCount - 1;
        }

        return albumCount;
    }

    /**
     * Removes only the first album with a matching event token and notifies at its shifted
     * position; if nothing matches, nothing changes.
     */
    public void removeAlbum(String eventToken) {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getEventToken().equals(eventToken)) {
                albums.remove(i);
                notifyItemRemoved(offsetPosition(i));
                break;
            }
        }
    }

    /**
     * No redraw is requested here; onLoaded and onActionClicked read the new value on their next
     * call.
     */
    public void setPeltedorEnabled(boolean enabled) {
        peltedorParam.mEnabled = enabled;
    }

    public void setAlbums(ArrayList<Album> newAlbums) {
        // Albums count as the same item when their event tokens are equal, and offsetPosition
        // shifts every reported index past the header.
        RecyclerUtil.applyListChanges(
                this,
                albums,
                newAlbums,
                (a, b) -> a.getEventToken().equals(b.getEventToken()),
                this::offsetPosition);
    }

    /**
     * Replaces the first album whose event token matches and redraws that row; an album not in the
     * list is ignored.
     */
    public void updateAlbum(Album album) {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).getEventToken().equals(album.getEventToken())) {
                albums.set(i, album);
                notifyItemChanged(offsetPosition(i));
                break;
            }
        }
    }

    /**
     * For each token, redraws the first row whose event token matches; tokens with no match are
     * skipped.
     */
    public void refreshAlbums(Set<String> addressed) {
        for (var token : addressed) {
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getEventToken().equals(token)) {
                    notifyItemChanged(offsetPosition(i));
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaded(boolean isLoaded, String errorMessage) {
        // A failed load turns the feature off in peltedorParam. The header at position 0 is redrawn
        // in either case.
        if (isLoaded) {
            // The listener hears of a successful load only when it is set and the feature is still
            // enabled.
            if (listener != null && peltedorParam.mEnabled) {
                listener.onPeltedorStateChanged(isLoaded, errorMessage);
            }
        } else {
            peltedorParam.mEnabled = false;
        }

        notifyItemChanged(0);
    }

    @Override
    public void onActionClicked(String storyId) {
        // The action's storyId is forwarded as the new token only when a listener exists and the
        // feature is enabled.
        if (listener != null && peltedorParam.mEnabled) {
            listener.onPeltedorTokenChanged(storyId);
        }
    }
}
