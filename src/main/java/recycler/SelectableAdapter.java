package recycler;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Single-choice list. bindItem fills a row and says whether it is the selected one; a tap on a
 * selectable row selects it and unselects the other bound rows, a tap on any other row goes to
 * onUnselectableItemClicked.
 */
public abstract class SelectableAdapter<VH extends BaseImageViewHolder> extends BaseRecyclerAdapter<VH> {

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
        if (isSelectable(holder)) {
            onItemSelected(holder);
        } else {
            onUnselectableItemClicked(holder);
        }
    }

    public void onUnselectableItemClicked(VH holder) {
    }

    public void onItemSelected(VH holder) {
        SparseArray<WeakReference<VH>> bound = getBoundViewHolders();
        for (int i = 0; i < bound.size(); i++) {
            VH other = bound.valueAt(i).get();
            if (other != null && other != holder) {
                other.setSelected(false);
                onItemUnselected(other);
            }
        }
        holder.setSelected(true);
    }

    public void onItemUnselected(VH holder) {
    }
}
