/*
 * Shows a list of Album2 rows through AlbumViewHolder, and all rows share one ImageCacheManager
 * for thumbnails. setAlbums merges a new list into the held one through RecyclerUtil, treating
 * albums with equal album URLs as the same item. Binding a row wires its click to the Listener and
 * also reports reaching the last row.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import imagecache.ImageCacheManager;
import photos.network.Album2;
import app.util.RecyclerUtil;

import il.co.eltevik.lupagroupa.R;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

    public interface Listener {
        void onAlbumClick(Album2 album);

        void onEndReached();
    }

    public ImageCacheManager imageLoader;
    public LayoutInflater inflater;
    public ArrayList<Album2> albums;
    public Listener listener;

    public GalleryAdapter(ImageCacheManager imageLoader, Listener listener) {
        this.imageLoader = imageLoader;
        albums = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Hands RecyclerUtil the current and the new list with a match rule on getAlbumUrl().
     * TextUtils.equals is used, so two null URLs count as the same album.
     */
    public void setAlbums(ArrayList<Album2> albums) {
        RecyclerUtil.applyListChanges(this, this.albums, albums, (o, n) -> TextUtils.equals(o.getAlbumUrl(), n.getAlbumUrl()), null);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created on first use from the parent's context and reused for every
        // later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return new AlbumViewHolder(inflater.inflate(R.layout.gallery_album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        Album2 album = albums.get(position);
        holder.bind(album, imageLoader);
        // The lambda captures this album, so a click reports the album bound here even if
        // positions shift before it fires.
        holder.itemView.setOnClickListener(v -> listener.onAlbumClick(album));
        // Fires each time the last position is bound, rebinds included, so the listener can get
        // repeated calls for the same end.
        if (position == albums.size() - 1) {
            listener.onEndReached();
        }
    }

    @Override
    public void onViewRecycled(AlbumViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

}
