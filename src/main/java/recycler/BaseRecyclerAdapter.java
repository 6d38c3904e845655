package recycler;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Adapter that keeps the holders now bound, by adapter position, so screens can update visible cells
 * in place; a cell is recycled through BaseImageViewHolder.recycle().
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseArray<WeakReference<VH>> boundViewHolders = new SparseArray<>();

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        forget(holder);
        boundViewHolders.put(position, new WeakReference<>(holder));
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) {
        super.onViewRecycled(holder);
        forget(holder);
        if (holder instanceof BaseImageViewHolder) {
            ((BaseImageViewHolder) holder).recycle();
        }
    }

    public SparseArray<WeakReference<VH>> getBoundViewHolders() {
        return boundViewHolders;
    }

    private void forget(VH holder) {
        for (int i = boundViewHolders.size() - 1; i >= 0; i--) {
            VH bound = boundViewHolders.valueAt(i).get();
            if (bound == null || bound == holder) {
                boundViewHolders.removeAt(i);
            }
        }
    }
}
