package recycler;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Choice list. bindItem fills a row and says whether it is selected; a tap on a selectable row
 * selects it (and, with isSingleSelection, unselects the other bound rows), a tap on any other row
 * goes to onUnselectableItemClicked.
 */
public abstract class SelectableAdapter<VH extends BaseImageViewHolder> extends BaseRecyclerAdapter<VH> {

    /**
     * False lets several rows be selected at once: a tap on a selected row then unselects it.
     */
    public boolean singleSelection = true;

    /**
     * True lets several rows be selected at once too (a list whose rows are picked and unpicked).
     */
    public boolean selectionEnabled;

    public boolean isSingleSelection() {
        return singleSelection && !selectionEnabled;
    }

    /**
     * Binds the row and returns true when it shows the selected item.
     */
    public abstract boolean bindItem(VH holder, int position);

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.setSelected(bindItem(holder, position));
        holder.itemView.setOnClickListener(v -> onItemClicked(holder));
    }

    public boolean isSelectable(VH holder) {
        return true;
    }

    public void onItemClicked(VH holder) {
        if (!isSingleSelection() && holder.itemView.isSelected()) {
            holder.setSelected(false);
            onItemUnselected(holder);
            onSelectionChanged(holder, false);
        } else if (isSelectable(holder)) {
            onItemSelected(holder);
        } else {
            onUnselectableItemClicked(holder);
        }
    }

    public void onUnselectableItemClicked(VH holder) {
    }

    public void onItemSelected(VH holder) {
        if (isSingleSelection()) {
            SparseArray<WeakReference<VH>> bound = getBoundViewHolders();
            for (int i = 0; i < bound.size(); i++) {
                VH other = bound.valueAt(i).get();
                if (other != null && other != holder) {
                    other.setSelected(false);
                    onItemUnselected(other);
                }
            }
        }
        holder.setSelected(true);
        onSelectionChanged(holder, true);
    }

    /**
     * Told when a tap changes a row's selection.
     */
    public void onSelectionChanged(VH holder, boolean selected) {
    }

    public void onItemUnselected(VH holder) {
    }
}
