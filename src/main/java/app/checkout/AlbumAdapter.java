/*
 * Shows albums in a selectable RecyclerView list, each row with its name, a cover preview built
 * from the FlipPage matching the album's event token, and a direction icon. The album list, the
 * pages map and the selected-id list are references handed in by the caller. The adapter reads the
 * first two and edits the third in place on select and unselect, then calls the SelectionListener.
 * setData swaps the references without notifying, so the caller must refresh the list itself.
 */
package app.checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.view.PercentFrameLayoutExt;

import java.util.ArrayList;
import java.util.HashMap;

import recycler.SelectableAdapter;

public class AlbumAdapter extends SelectableAdapter<AlbumViewHolder> {

    public ArrayList<Album> albums;

    public HashMap<String, FlipPage> pages; // pages for layouts by event token

    public LayoutInflater inflater;

    public PageLayoutConstructor flipController;

    /**
     * The same list instance the fragment owns: additions and removals here show up there, and the
     * fragment's clear or remove calls change what bindItem reports.
     */
    public ArrayList<String> selectedAlbumIds;

    public SelectionListener listener;

    public interface SelectionListener {

        public void onSelectionChanged();
    }

    public AlbumAdapter(PageLayoutConstructor flipController, SelectionListener listener, ArrayList<String> selectedAlbumIds) {
        this.flipController = flipController;
        albums = new ArrayList<>();
        this.listener = listener;
        this.selectedAlbumIds = selectedAlbumIds;
        // Turns off the inherited singleSelection flag.
        singleSelection = false;
    }

    public void setData(ArrayList<Album> albums, HashMap<String, FlipPage> pages) {
        this.pages = pages;
        this.albums = albums;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The inflater is taken from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        View view = inflater.inflate(R.layout.create_book_single_event, parent, false);

        return new AlbumViewHolder(view);
    }

    // returns whether the album is currently selected
    @Override
    public boolean bindItem(AlbumViewHolder holder, int position) {
        Album album = albums.get(position);

        holder.getTitleView().setText(album.getName());

        // Three cases: no pages map yet, no page for this album's token, or a page found. Rows are
        // recycled, so both fallback branches empty the cover frame and icon; otherwise a previous
        // album's cover would stay visible.
        if (pages != null) {
            FlipPage flipPage = pages.get(album.getEventToken());
            PercentFrameLayoutExt coverContainer = holder.getCoverFrame();
            if (flipPage != null) {

                View itemView = holder.itemView;

                // Sizes the cover to the front rect's aspect ratio before the page layout is built
                // into coverContainer.
                holder.getCoverLayout().setAspectRatio(flipPage.getFrontRect().toSize().getAspectRatio(), 0);

                Context context = itemView.getContext();

                PageLayoutConstructor.PageLayoutParams params = PageLayoutConstructor.PageLayoutParams.createPreview(context,
                        album.getEventToken(), flipPage, AlbumAdapter.class.getSimpleName());

                flipController.createPageLayoutNoHoles(params, coverContainer, flipPage, flipPage.getFrontRect(), 0);

                // The icon follows the album's text direction: book_rtl for right-to-left,
                // book_ltr otherwise.
                int resId = album.isRtl() ? R.drawable.book_rtl : R.drawable.book_ltr;

                holder.getStatusIcon().setImageDrawable(holder.itemView.getResources().getDrawable(resId));
            } else {
                coverContainer.removeAllViews();
                holder.getStatusIcon().setImageDrawable(null);
            }
        } else {
            holder.getCoverFrame().removeAllViews();
            holder.getStatusIcon().setImageDrawable(null);
        }


        return selectedAlbumIds.contains(album.getEventToken());
    }


    @Override
    public int getItemCount() {
        return albums.size();
    }


    @Override
    public void onItemUnselected(AlbumViewHolder holder) {
        super.onItemUnselected(holder);

        // Maps the holder back to its album through its layout position.
        int pos = holder.getLayoutPosition();

        // The break right after remove stops the for-each before it advances over the changed
        // list, which would otherwise throw ConcurrentModificationException.
        for (String sid : selectedAlbumIds) {
            if (sid.equals(albums.get(pos).getEventToken())) {
                selectedAlbumIds.remove(sid);
                break;
            }
        }

        // Called even when no id matched.
        listener.onSelectionChanged();
    }

    @Override
    public void onItemSelected(AlbumViewHolder holder) {
        super.onItemSelected(holder);

        int pos = holder.getLayoutPosition();

        // Already selected: return without adding a duplicate and without notifying the listener.
        for (String sid : selectedAlbumIds) {
            if (sid.equals(albums.get(pos).getEventToken())) {
                return;
            }
        }

        selectedAlbumIds.add(albums.get(pos).getEventToken());

        listener.onSelectionChanged();
    }
}
