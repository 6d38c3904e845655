/*
 * Shows a list of ShareItemEntity rows in a RecyclerView and reports taps on them.
 * onCreateViewHolder inflates one row, checks that its icon and title views exist and wraps them
 * in an ItemBinding inside an ItemViewHolder. onBindViewHolder then fills those views from items
 * at the given position. Each row gets one click listener when its holder is created; the listener
 * looks the item up at click time and hands it to onItemClick, if one is set.
 */
package app.share2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import databinding.ItemBinding;
import drawable.DrawableLoader;
import resources.LayoutIds;
import resources.ViewIds;
import viewbinding.ViewBindingHelper;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.ThrowNullPointer;

public final class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    /**
     * Starts empty, so getItemCount returns 0 until a list is assigned.
     */
    @NotNull
    public List<ShareItemEntity> items = CollectionsKt.emptyList();
    @Nullable
    public Function1<? super ShareItemEntity, Unit> onItemClick;

    @Override
    public ItemViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItem, parent, false);
        // Идентификатор проверяемого вида; нужен для сообщения об ошибке
        int viewId = ViewIds.itemIcon;
        ImageView icon = (ImageView) ViewBindingHelper.findChildViewById(view, viewId);
        if (icon != null) {
            // Switched before the title lookup so that, if that lookup fails, the message below
            // names the title rather than the icon.
            viewId = ViewIds.itemTitle;
            TextView title = (TextView) ViewBindingHelper.findChildViewById(view, viewId);
            if (title != null) {
                ItemBinding binding = new ItemBinding((LinearLayout) view, icon, title);
                return new ItemViewHolder(binding);
            }
        }
        // Reached only when one of the two lookups returned null; viewId still holds the ID that
        // was not found.
        ThrowNullPointer.withMessage("Missing required view with ID: ".concat(view.getResources().getResourceName(viewId)));
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NotNull ItemViewHolder holder, int position) {
        // The position comes from RecyclerView, so it must be within the current items; the icon
        // is loaded from the row's own context.
        ShareItemEntity item = items.get(position);
        holder.binding.title.setText(item.title);
        holder.binding.icon.setImageDrawable(DrawableLoader.getDrawable(holder.itemView.getContext(), item.icon));
    }


    public final class ItemViewHolder extends RecyclerView.ViewHolder {

        @NotNull
        public final ItemBinding binding;

        // Конструктор итем холдера
        public ItemViewHolder(@NotNull ItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            // Обработка клика
            binding.getRoot().setOnClickListener(v -> onItemClicked(ItemAdapter.this, this, v));
        }

        /**
         * Reads the holder's position at click time, so a reused holder always reports the item it
         * currently shows.
         */
        public static final void onItemClicked(ItemAdapter adapter, ItemViewHolder holder, View view) {
            Function1<? super ShareItemEntity, Unit> onItemClick = adapter.onItemClick;
            if (onItemClick == null) {
                return;
            }
            int position = holder.getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an adapter slot, and the size
            // check guards against a list that has shrunk since binding; both cases drop the
            // click.
            if (position == RecyclerView.NO_POSITION || position >= adapter.items.size()) {
                return;
            }
            onItemClick.invoke(adapter.items.get(position));
        }
    }
}
