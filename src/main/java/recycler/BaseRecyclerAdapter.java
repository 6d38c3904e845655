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
 * Adapter that keeps the holders now bound, by adapter position, so screens can update visible cells
 * in place; a cell is recycled through BaseImageViewHolder.recycle().
    private final SparseArray<WeakReference<VH>> boundViewHolders = new SparseArray<>();
        forget(holder);
        boundViewHolders.put(position, new WeakReference<>(holder));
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
    public SparseArray<WeakReference<VH>> getHolders() {
        return holders;
        forget(holder);
            ((BaseImageViewHolder) holder).recycle();
    public SparseArray<WeakReference<VH>> getBoundViewHolders() {
        return boundViewHolders;
    private void forget(VH holder) {
        for (int i = boundViewHolders.size() - 1; i >= 0; i--) {
            VH bound = boundViewHolders.valueAt(i).get();
            if (bound == null || bound == holder) {
                boundViewHolders.removeAt(i);
    }
}
