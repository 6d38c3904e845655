package recycler;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Adapter that keeps the holders it has bound, by position, until they are recycled, and tells
 * BaseImageViewHolder rows when they are recycled. Subclasses call super.onBindViewHolder.
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final SparseArray<WeakReference<VH>> holders = new SparseArray<>();

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holders.put(position, new WeakReference<>(holder));
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        for (int i = holders.size() - 1; i >= 0; i--) {
            if (holders.valueAt(i).get() == holder) {
                holders.removeAt(i);
            }
        }
        if (holder instanceof BaseImageViewHolder) {
            ((BaseImageViewHolder) holder).onRecycled();
        }
    }

    /**
     * The holders bound now, keyed by adapter position. An entry may have been cleared.
     */
    public SparseArray<WeakReference<VH>> getBoundViewHolders() {
        return holders;
    }
}
