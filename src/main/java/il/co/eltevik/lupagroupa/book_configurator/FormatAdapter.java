/*
 * Adapts the cover formats that a FormatAdapterListener supplies into RecyclerView rows, asking
 * the listener for the list on every count and bind, so the listener's list is the only data
 * source. Each bound row is sized by how many rows there are, and a row click goes back to the
 * listener. When the stored photo count exceeds a cover's maximum, the row also shows how many
 * photos are extra, and its two labels report quantity steps up or down to the listener.
 */
package il.co.eltevik.lupagroupa.book_configurator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StyleIds;
import recycler.BaseRecyclerAdapter;

import java.util.ArrayList;

public class FormatAdapter extends BaseRecyclerAdapter<BookFormatViewHolder> {


    public interface FormatAdapterListener {
        ArrayList<BookFormat.CoverFormat> getCoverFormats();
        void onQuantityChanged(BookFormatViewHolder viewHolder, int position, boolean plus);
        boolean isCoverSelected(int position);
        void onCoverClicked(BookFormatViewHolder viewHolder, int position);
    }


    /**
     * numerp is kept as selectedCount, the photo count compared against each cover's image maximum
     * when rows are bound.
     */
    public FormatAdapter(FormatAdapterListener listener, int numerp, int itemHeight) {
        fragment = listener;
        this.itemHeight = itemHeight;
        selectedCount = numerp;
    }

    /**
     * Created lazily from the first parent's context in onCreateViewHolder and then reused for
     * every later row.
     */
    public LayoutInflater inflater;
    public FormatAdapterListener fragment;
    public int itemHeight;
    public int selectedCount;

    @Override
    public void onBindViewHolder(final BookFormatViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        if (fragment.getCoverFormats() != null) {
            // Calls the listener again rather than holding the list, so position must be valid for
            // the listener's current list.
            final BookFormat.CoverFormat f = fragment.getCoverFormats().get(position);
            holder.bindFormat(f, fragment.isCoverSelected(position));
            View coverContainer = holder.getCoverContainer();
            // Half the configured row height; for example an itemHeight of 400 gives 200.
            int imageSize = itemHeight / 2;
            int maxImageCount = f.getImageMax();

            if (getItemCount() == 2) {
                coverContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageSize));
            } else if (getItemCount() > 0 && getItemCount() < 2) {
                coverContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }else {
                // Three or more rows keep their layout params and only get a minimum height of
                // imageSize.
                coverContainer.setMinimumHeight(imageSize);
            }



            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onCoverClicked(holder, position);
                }
            });

            // For example 120 selected photos and a cover maximum of 100 show the maximum-100 text
            // followed by the extra-20 text, and only then are the label listeners set.
            if (selectedCount > maxImageCount) {

                String first = holder.itemView.getResources().getQuantityString(StringIds.max_photos_in_book, maxImageCount, maxImageCount);
                String second = holder.itemView.getResources().getQuantityString(StringIds.extra_photos, selectedCount - maxImageCount, (selectedCount - maxImageCount));
                holder.getSizeText().setText(first + " " + second);
                holder.getLabelOne().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onQuantityChanged(holder, position, true);
                    }
                });
                holder.getLabelTwo().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onQuantityChanged(holder, position, false);
                    }
                });
            }

        }
    }

    @NonNull
    @Override
    public BookFormatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Cached once, so every row is inflated with the first parent's context.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        View view = inflater.inflate(StyleIds.format_item, parent, false);
        final BookFormatViewHolder holder = new BookFormatViewHolder(view);


        return holder;
    }

    @Override
    public int getItemCount() {
        ArrayList<BookFormat.CoverFormat> covers = fragment.getCoverFormats();
        // A null list counts as zero rows, matching the null check in onBindViewHolder.
        if (covers != null) {
            return covers.size();
        }
        return 0;
    }


}
