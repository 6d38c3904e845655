/*
 * Lists gallery albums in a RecyclerView, one row per album showing its name, image count and
 * thumbnail. Each bind starts a thumbnail load in the holder, and each recycle cancels it. A row
 * click hands the album bound at that moment to the listener passed to the constructor. New lists
 * are merged in by setItems.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.util.RecyclerUtil;

import il.co.eltevik.lupagroupa.StyleIds;

import java.util.ArrayList;
import java.util.Objects;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder2> {
    public LayoutInflater inflater;
    public AlbumClickListener listener;
    public ArrayList<GalleryAlbum> items = new ArrayList<>();

    public AlbumAdapter(AlbumClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder2 holder, int position) {
        GalleryAlbum album = items.get(position);
        holder.getTitleView().setText(album.getName());
        holder.getCountView().setText(Integer.toString(album.getImageCount()));
        holder.loadThumbnail(album.getThumbnailId(), album.getThumbnailUri(), album.getThumbnailMimeType());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the album from this bind, and the click listener is replaced on every
                // bind, so a reused row reports the album it now shows.
                listener.onAlbumClick(album);
            }
        });
    }

    @Override
    public AlbumViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once, from the first parent's context, and reused for every
        // later row.
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View view = inflater.inflate(StyleIds.galleryAlbumItem, parent, false);
        return new AlbumViewHolder2(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(AlbumViewHolder2 holder) {
        // Cancels any load still running for this row and empties its image before the row is
        // reused.
        holder.clearThumbnail();
    }

    public void setItems(ArrayList<GalleryAlbum> list) {
        // Two albums count as the same item when their bucket ids are equal, with two null ids
        // also counting as equal, as Objects.equals decides.
        RecyclerUtil.applyListChanges(this, this.items, list, (o, n) -> {
            return Objects.equals(o.getBucketId(), n.getBucketId());
        }, null);
    }

    public interface AlbumClickListener {
        void onAlbumClick(GalleryAlbum album);
    }
}
