/*
 * Drives a list of friend rows that ends in a single footer row: view type 1 binds a FriendItem,
 * and type 2 is the footer at position items.size(). Rows expand like an accordion. Tapping a
 * collapsed row collapses every other bound FriendViewHolder, fills in its description and button
 * labels, and then toggles it open. The primary and secondary buttons pass the item to the
 * ItemListener and collapse the row.
 */
package app.sharing;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.StringIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

public class FriendItemsAdapter extends BaseRecyclerAdapter<BaseImageViewHolder> {

    /**
     * The list is held by reference, and setItems replaces the reference rather than copying the
     * items.
     */
    public ArrayList<FriendItem> items;
    public ItemListener listener;

    public FriendItemsAdapter(ItemListener listener) {
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // These type codes match getItemViewType: 1 for a friend row, 2 for the footer.
        if (viewType == 1) {
            View v = inflater.inflate(LayoutIds.item_friend, parent, false);
            return new FriendViewHolder(v);
        } else if (viewType == 2) {
            View v = inflater.inflate(LayoutIds.item_friend_footer, parent, false);
            return new BaseImageViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(BaseImageViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        // The footer row needs no binding beyond what the base class does.
        if (getItemViewType(position) == 1) {
            final FriendViewHolder holder = (FriendViewHolder) viewHolder;
            final FriendItem item = items.get(position);

            holder.bind(item);
            // Listeners are set again on every bind, so on recycled views they capture the current
            // item and holder.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Description and labels are filled in only when the row is opening. The
                    // toggle below then flips it either way.
                    if (holder.isCollapsed()) {
                        unselectOtherHolders(holder);

                        if (listener != null) {
                            CharSequence s = listener.getItemDescription(item);
                            holder.getDescriptionView().setText(s);
                        }

                        if (item.isSingleAction()) {
                            ((TextView) holder.getPrimaryButton()).setText(StringIds.friend_item_single_action);
                            // INVISIBLE keeps the space of the secondary button, so the layout
                            // does not shift between single-action and two-action items.
                            holder.getSecondaryButton().setVisibility(View.INVISIBLE);
                        } else {
                            ((TextView) holder.getPrimaryButton()).setText(StringIds.confirm_action);
                            holder.getSecondaryButton().setVisibility(View.VISIBLE);
                        }
                    }
                    holder.toggle();
                }
            });

            holder.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemPrimaryAction(item);
                        // The row collapses only when a listener handled the action.
                        holder.collapse();
                    }

                }
            });

            holder.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSecondaryAction(item);
                        holder.collapse();
                    }
                }
            });
        }


    }

    /**
     * Walks the weakly held bound holders, skipping any that were collected, the given holder and
     * non-friend holders such as the footer, and collapses the rest.
     */
    public final void unselectOtherHolders(BaseImageViewHolder holder) {
        final SparseArray<WeakReference<BaseImageViewHolder>> array = getBoundViewHolders();
        for (int i = 0; i < array.size(); i++) {
            final WeakReference<BaseImageViewHolder> ref = array.valueAt(i);
            if (ref != null) {
                BaseImageViewHolder temp = ref.get();
                if (temp != null && temp != holder && temp instanceof FriendViewHolder) {
                    ((FriendViewHolder) temp).collapse();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still yields a count of 1 and shows only
        // the footer.
        return items.size() + 1;
    }

    // The last row is the footer
    @Override
    public int getItemViewType(int position) {
        // Example: with 3 items, positions 0 to 2 return 1, and position 3 returns 2 for the
        // footer.
        if (position == items.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    public void setItems(ArrayList<FriendItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * getItemDescription is asked again each time a row expands, so its text can change between
     * expansions.
     */
    public interface ItemListener {
        void onItemPrimaryAction(FriendItem item);

        void onItemSecondaryAction(FriendItem item);

        CharSequence getItemDescription(FriendItem item);
    }
}
