/*
 * Recycler adapter for the density choices. Each row is enabled only when the album's image count
 * lies in that density's range, and row heights are set from the height passed in. The list itself
 * is never held here: every count and bind asks the listener, so a list that the listener replaces
 * shows up on the next bind. Taps on a row and on its two captions go back to the listener with
 * the row position.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.LayoutIds;
import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;

public class DensityAdapter extends BaseRecyclerAdapter<BookDensityViewHolder> {

    public LayoutInflater mInflater;
    public DensityListener mListener;
    public String densityId;
    public int availableHeight;
    public int currentDensity;
    public Boolean highlightDensityFlag;

    /**
     * Implemented by the screen that owns the list. getDensities is called on each bind and count,
     * so it should return the current list cheaply.
     */
    public interface DensityListener {
        void onDensitySelected(BookDensityViewHolder holder, int position);
        void onDensityChecked(BookDensityViewHolder holder, int position, boolean checked);
        ArrayList<BookFormat.Density> getDensities();
    }

    /**
     * productId is kept as densityId and passed to the resource lookup for each density.
     * imageCount is compared with each density's range, and cellHeight is the space that rows
     * share.
     */
    public DensityAdapter(String productId, int imageCount, int cellHeight, boolean highLiteDensity, DensityListener listener) {
        densityId = productId;
        mListener = listener;
        availableHeight = cellHeight;
        currentDensity = imageCount;
        highlightDensityFlag = highLiteDensity;
    }

    @Override
    @NonNull
    public BookDensityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The inflater is created from the first parent's context and reused for later rows.
        if (mInflater == null) {
            mInflater = LayoutInflater.from(context);
        }
        View view = mInflater.inflate(LayoutIds.item_density, parent, false);
        return new BookDensityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BookDensityViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final int density = position;
        final BookFormat.Density den = mListener.getDensities().get(position);
        int min = den.getImageMin();
        int max = den.getImageMax();
        // a maximum of 0 means no upper limit
        boolean dissabled = currentDensity < min || (currentDensity > max && max != 0);
        int layoutId = BookFormat.Density.getDensityResource(densityId, den.getId(), den.getLayout(), true, highlightDensityFlag);
        holder.bindDensity(den, layoutId, !dissabled, false);
        View selectorView = holder.getSelectorView();
        // With exactly two densities each row gets half the height, with one the row fills the
        // parent, and with more the layout's own size is left in place.
        int layoutHeight = availableHeight / 2;
        if (getItemCount() == 2) {
            LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight);
            selectorView.setLayoutParams(selectorParams);
        } else if (getItemCount() > 0 && getItemCount() < 2) {
            LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            selectorView.setLayoutParams(selectorParams);
        }
        // Only enabled rows get a click handler that selects the density. The left and right
        // caption handlers below are set on every row and report true and false.
        if (!dissabled) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDensitySelected(holder, density);
                }
            });
        }
        holder.getCaptionLeftText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDensityChecked(holder, density, true);
            }
        });
        holder.getCaptionRightText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDensityChecked(holder, density, false);
            }
        });
    }

    /**
     * Read from the listener on every call, so it always matches the list the fragment currently
     * holds.
     */
    @Override
    public int getItemCount() {
        return mListener.getDensities().size();
    }
}
