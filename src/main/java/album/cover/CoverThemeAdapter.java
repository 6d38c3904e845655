/*
 * Feeds a RecyclerView with cover previews taken from a host, one FlipPageViewHolder per FlipPage.
 * The host supplies the list on every call and decides which position is selected. bindItem
 * reports that selection back to the selectable base adapter, and clicks are forwarded to the
 * host's onItemSelected.
 */
package album.cover;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;

import java.util.ArrayList;

import recycler.SelectableAdapter;

public class CoverThemeAdapter extends SelectableAdapter<FlipPageViewHolder> {

    /**
     * The host owns both the covers and the selection, so the adapter keeps no copy of either.
     */
    public ThemeAdapterHost host;
    public PageLayoutConstructor presenter;
    public String title;
    public boolean showTitle;
    public float ratio;
    public int layoutIndex;
    public LayoutInflater inflater;

    public CoverThemeAdapter(ThemeAdapterHost host, PageLayoutConstructor presenter, String title, boolean showTitle, float ratio, int layoutIndex) {
        this.host = host;
        this.presenter = presenter;
        this.title = title;
        this.showTitle = showTitle;
        this.ratio = ratio;
        this.layoutIndex = layoutIndex;
    }

    @Override
    public int getItemCount() {
        ArrayList<FlipPage> covers = host.getCovers();
        // Shows nothing while the host has no covers.
        return covers != null ? covers.size() : 0;
    }

    @Override
    @NonNull
    public FlipPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The inflater is created once from the first parent's context and reused after that.
        if (inflater == null)
            inflater = LayoutInflater.from(context);
        View view = inflater.inflate(LayoutIds.l_album_cover_view, parent, false);
        return new FlipPageViewHolder(view);
    }

    @Override
    public boolean bindItem(final FlipPageViewHolder holder, int index) {

        ArrayList<FlipPage> covers = host.getCovers();
        if (covers != null) {
            Resources resources = holder.itemView.getResources();
            // The overlay icon is the RTL arrow when showTitle is true and the LTR arrow
            // otherwise.
            int overlay_drawable = showTitle ? DrawableIds.arrow_rtl : DrawableIds.arrow_ltr;
            holder.getOverlayIcon().setImageDrawable(resources.getDrawable(overlay_drawable));
            holder.bind(covers.get(index), presenter, title, ratio, layoutIndex, index, host);
        }
        // The return value is the selected state for this row, even when no covers exist.
        return host.getSelectedIndex() == index;
    }

    @Override
    public void onItemClicked(FlipPageViewHolder holder) {
        super.onItemClicked(holder);
        // The binding position is the one the host uses as its selection index.
        int bindingAdapterPosition = holder.getBindingAdapterPosition();
        host.onItemSelected(bindingAdapterPosition);
    }

    public interface ThemeAdapterHost {
        ArrayList<FlipPage> getCovers();

        int getSelectedIndex();


        void onItemSelected(int position);

    }

}
