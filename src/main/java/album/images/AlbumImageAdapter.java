/*
 * Adapter for a horizontal thumbnail strip that reads the image list from its Host on every bind
 * and item count, so the host must notify it after changing that list. Each item is set to
 * thumbnailWidth wide and full height, and a tap on its click area reports the holder's URI to the
 * host for removal.
 */
package album.images;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.StyleIds;

import java.util.ArrayList;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

public class AlbumImageAdapter extends BaseRecyclerAdapter<BaseImageViewHolder> {

    public interface Host {
        ArrayList<Uri> getImageUris();
        void onImageRemoved(Uri uri);
    }

    public final int thumbnailWidth;
    public final Host host;
    public LayoutInflater inflater;

    public AlbumImageAdapter(int thumbnailWidth, Host host) {
        this.thumbnailWidth = thumbnailWidth;
        this.host = host;
    }

    @NonNull
    @Override
    public ImageViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The inflater is created once from the first parent's context and reused after that.
        if (inflater == null) inflater = LayoutInflater.from(context);
        int resId = StyleIds.itemAlbumChooseImage;
        View view = inflater.inflate(resId, parent, false);
        // LinearLayout params fix the width to thumbnailWidth and match the parent's height.
        view.setLayoutParams(new LinearLayout.LayoutParams(thumbnailWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        return new ImageViewHolder2(view);
    }

    @Override
    public void onBindViewHolder(BaseImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final Uri uri = host.getImageUris().get(position);
        final ImageViewHolder2 vh = (ImageViewHolder2) holder;
        vh.bind(uri);
        vh.getClickView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's URI when tapped, which is the one most recently bound.
                host.onImageRemoved(vh.getUri());
            }
        });
    }

    @Override
    public int getItemCount() {
        return host.getImageUris().size();
    }
}
