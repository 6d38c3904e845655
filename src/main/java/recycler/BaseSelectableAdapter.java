package recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of pages of which one is selected: a tap on a page that isPageEnabled selects it and
 * unselects the others; the selected position is kept across rebinds.
 */
public abstract class BaseSelectableAdapter<VH extends BaseImageViewHolder> extends SelectableAdapter<VH> {

    public int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Whether the page at position may be selected.
     */
    public abstract boolean isPageEnabled(VH pageHolder, int position);

    @Override
    public boolean bindItem(VH holder, int position) {
        return position == selectedPosition;
    }

    @Override
    public boolean isSelectable(VH holder) {
        int position = holder.getBindingAdapterPosition();
        return position != RecyclerView.NO_POSITION && isPageEnabled(holder, position);
    }

    @Override
    public void onSelectionChanged(VH holder, boolean selected) {
        int position = holder.getBindingAdapterPosition();
        if (selected) {
            selectedPosition = position;
        } else if (position == selectedPosition) {
            selectedPosition = RecyclerView.NO_POSITION;
        }
    }
}
