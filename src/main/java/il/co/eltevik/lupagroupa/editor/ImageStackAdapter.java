/*
 * Feeds a RecyclerView with a list of image infos, each shown as a square cell of itemWidth pixels
 * and bound through BottomSheetStackViewHolder. In selection mode, every cell gets a state from
 * lockedIds and the SelectionListener, and a click is forwarded to the listener and then redraws
 * that cell. Outside selection mode, cells show no state and clicks do nothing. updateImages
 * brings the list in line with a new set of infos and turns each reported difference into the
 * matching item notification.
 */
package il.co.eltevik.lupagroupa.editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import il.co.eltevik.lupagroupa.LayoutIds;

import image.ImageLoaderManager;

import app.util.ListUtil;

import java.util.ArrayList;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

public class ImageStackAdapter extends BaseRecyclerAdapter<BaseImageViewHolder> {

    public LayoutInflater inflater;
    public ImageLoaderManager host;
    public ArrayList<FlipImageInfo> images;
    public SelectionListener selectionListener;
    public DropView dropView;
    public int itemWidth;
    public String sourceTag;
    public boolean selectionMode;
    public ArrayList<Integer> lockedIds;

        /*-------------------------------------------------------------------------------------------------*/

    public ImageStackAdapter(String source, int itemWidth, DropView dropView,
                             ImageLoaderManager host, ArrayList<Integer> lockedIds,
                             SelectionListener selectionListener) {
        this.sourceTag = source;
        this.host = host;
        images = new ArrayList<>();
        this.dropView = dropView;
        this.itemWidth = itemWidth;
        this.lockedIds = lockedIds;
        this.selectionListener = selectionListener;
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The inflater is created on first use from the parent's context and reused for every
        // later cell.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View view = inflater.inflate(LayoutIds.stackImageItem, parent, false);
        // Cells have a fixed square size: an itemWidth of 120 makes each cell 120 by 120 pixels.
        view.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));
        return new BottomSheetStackViewHolder(view, dropView);
    }


    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public void onBindViewHolder(final BaseImageViewHolder holder, int position) {

        super.onBindViewHolder(holder, position);
        FlipImageInfo imageInfo = images.get(position);
        BottomSheetStackViewHolder.SelectItemState state = BottomSheetStackViewHolder.SelectItemState.None;
        // Locked takes precedence over selected: an id in lockedIds shows Locked even if the
        // listener reports it as selected. isSelected is called without a null check, so selection
        // mode needs a listener.
        if (selectionMode) {
            if (lockedIds != null && lockedIds.contains(imageInfo.getUniqueId())) {
                state = BottomSheetStackViewHolder.SelectItemState.Locked;
            } else if (selectionListener.isSelected(imageInfo.getUniqueId())) {
                state = BottomSheetStackViewHolder.SelectItemState.Selected;
            } else {
                state = BottomSheetStackViewHolder.SelectItemState.UnSelected;
            }
        }

        // The cast relies on onCreateViewHolder always creating a BottomSheetStackViewHolder.
        final BottomSheetStackViewHolder itemViewHolder = (BottomSheetStackViewHolder) holder;

        itemViewHolder.bind(imageInfo, "", sourceTag, state, host);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ImageStackAdapter.this.selectionListener != null && ImageStackAdapter.this.isSelectionMode()) {
                    ImageStackAdapter.this.selectionListener.onItemClick(itemViewHolder, imageInfo.getUniqueId());
                    // The holder's current position is used rather than the bound one, so the
                    // right row is redrawn even if items moved since binding.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public int getItemCount() {
        return images.size();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void updateImages(ArrayList<FlipImageInfo> freshInfos) {
        // Items count as the same through FlipImageInfo.equals. Each insertion, removal, move or
        // change reported by ListUtil.applyDiff is forwarded to the matching notify call.
        ListUtil.applyDiff(this.images, freshInfos, new ListUtil.ListChangeCallback<FlipImageInfo>() {
            @Override
            public boolean areItemsSame(FlipImageInfo oldItem, FlipImageInfo newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public void onInserted(int position) {
                ImageStackAdapter.this.notifyItemInserted(position);
            }

            @Override
            public void onRemoved(int position) {
                ImageStackAdapter.this.notifyItemRemoved(position);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                ImageStackAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position) {
                ImageStackAdapter.this.notifyItemChanged(position);
            }
        });
    }

    /**
     * Only stores the list; cells show the new locks when they are next bound.
     */
    public void setLockedIds(ArrayList<Integer> lockedIds) {
        this.lockedIds = lockedIds;
    }

    /**
     * Only stores the flag and sends no notification, so visible cells keep their old state until
     * they are rebound.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Answers the selection state for each image id and receives cell clicks; it is consulted only
     * in selection mode.
     */
    public interface SelectionListener {
        void onItemClick(BottomSheetStackViewHolder viewHolder, Integer id);

        boolean isSelected(Integer id);
    }
}
