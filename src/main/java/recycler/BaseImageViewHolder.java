package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The app's list row holder. Rows that load images cancel them in onRecycled; rows of a
 * selectable list show their state in setSelected.
 */
public class BaseImageViewHolder extends RecyclerView.ViewHolder {

    public BaseImageViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called by BaseRecyclerAdapter when the row is recycled.
     */
    public void onRecycled() {
    }

    /**
     * Called by SelectableAdapter on bind and on a selection change.
     */
    public void setSelected(boolean selected) {
        itemView.setSelected(selected);
    }

    public boolean isSelected() {
        return itemView.isSelected();
    }
}
