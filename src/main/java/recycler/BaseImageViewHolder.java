package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the app's list cells. The adapter calls recycle() when the cell leaves the list; cells that
 * load images override onRecycled() to stop the load.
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
}
