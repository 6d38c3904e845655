package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's list cells. The adapter calls recycle() when the cell leaves the list; cells that
 * load images override onRecycled() to stop the load. Cells of a selectable list show their state in
 * setSelected.
 */
public class BaseImageViewHolder extends RecyclerView.ViewHolder {

    public BaseImageViewHolder(View itemView) {
        super(itemView);
    }

    public void recycle() {
        onRecycled();
    }

    public void onRecycled() {
    }

    /**
     * Called by SelectableAdapter on bind and on a selection change.
     */
    public void setSelected(boolean selected) {
        itemView.setSelected(selected);
    }
}
