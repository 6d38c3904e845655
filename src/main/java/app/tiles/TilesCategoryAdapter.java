/*
 * Shows a vertical list of categories, each row holding a title, an image count, an optional
 * subtitle and a horizontal inner list backed by an ImageTilesAdapter. Inner adapters are created
 * on first bind and cached by position, and each inner list's scroll state is saved by position.
 * The outer adapter owns both maps and passes them to its holders. Selection calls from the inner
 * adapters go through innerListener to the outer listener. setItemChecked lets the owner push a
 * checked state into the visible tiles of one category without rebinding the row.
 */
package app.tiles;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.ColorRes;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.tiles.TilesCategory;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import recycler.BaseImageViewHolder;
import recycler.BaseRecyclerAdapter;

public class TilesCategoryAdapter extends BaseRecyclerAdapter<TilesCategoryAdapter.CategoryViewHolder> {

    /**
     * Same selection callbacks as the inner adapter, plus onMoreClick for opening a whole
     * category.
     */
    public interface CategoryListener {
        boolean isItemChecked(String path);
        boolean canSelectMore();
        void onItemToggled(int categoryIndex, String path);
        void onMoreClick(int categoryIndex);
    }

    private LupaGroupaProtocol protocol;
    private ImageLoaderFactory imageLoaderFactory;
    private ArrayList<TilesCategory> categories;
    private CategoryListener listener;

    /**
     * One inner adapter per category position, kept for the life of this adapter, so a row that is
     * rebound reuses its adapter instead of building a new one.
     */
    private HashMap<Integer, ImageTilesAdapter> innerAdapters = new HashMap<>();
    /**
     * Saved layout-manager state per category position, so a row scrolled sideways keeps its
     * offset when it returns to the screen.
     */
    private HashMap<Integer, Parcelable> savedStates = new HashMap<>();

    /**
     * Forwards the three selection calls unchanged to the outer listener; the inner adapter takes
     * this narrower interface, which has no onMoreClick.
     */
    private ImageTilesAdapter.ImageListener innerListener = new ImageTilesAdapter.ImageListener() {
        @Override
        public boolean isItemChecked(String path) {
            return listener.isItemChecked(path);
        }

        @Override
        public boolean canSelectMore() {
            return listener.canSelectMore();
        }

        @Override
        public void onItemToggled(int categoryIndex, String path) {
            listener.onItemToggled(categoryIndex, path);
        }
    };

    public TilesCategoryAdapter(LupaGroupaProtocol protocol, ImageLoaderFactory imageLoaderFactory,
                                ArrayList<TilesCategory> categories, CategoryListener listener) {
        this.protocol = protocol;
        this.imageLoaderFactory = imageLoaderFactory;
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        TilesCategory category = categories.get(position);
        holder.bind(position, protocol, imageLoaderFactory, category,
                innerAdapters, savedStates, listener, innerListener);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_design_category, parent, false);
        return new CategoryViewHolder(root);
    }

    @Override
    public void onViewRecycled(CategoryViewHolder holder) {
        super.onViewRecycled(holder);
        // Saving on recycle keeps the row's horizontal scroll offset for the next time that
        // position is bound.
        holder.saveState(savedStates);
    }

    /**
     * Nothing is updated if the category's row was never bound, since no inner adapter exists yet;
     * its tiles then read their state from isItemChecked when first bound.
     */
    public void setItemChecked(int categoryIndex, String path, boolean result) {
        ImageTilesAdapter inner = innerAdapters.get(categoryIndex);
        if (inner == null) {
            return;
        }

        // The bound holders are held by weak reference, so entries may already be cleared and are
        // skipped below.
        SparseArray<WeakReference<ImageTilesAdapter.ImageViewHolder>> holders = inner.getBoundViewHolders();
        for (int i = 0; i < holders.size(); ++i) {
            WeakReference<ImageTilesAdapter.ImageViewHolder> ref = holders.valueAt(i);
            if (ref == null) {
                continue;
            }

            ImageTilesAdapter.ImageViewHolder holder = ref.get();
            if (holder == null) {
                continue;
            }

            // The loop does not stop at the first match, so if the same path appears twice in the
            // category, every tile showing it is updated.
            if (holder.getSourceKey().equals(path)) {
                holder.setSelected(result);
            }
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class CategoryViewHolder extends BaseImageViewHolder {
        private TextView titleView, countView, subtitleView;
        private RecyclerView innerList;

        /**
         * Boxed so null can mean never bound, in which case saveState stores nothing.
         */
        private Integer boundPosition;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(IdRes.txt_category_name);
            countView = itemView.findViewById(IdRes.txt_tiles_count);
            subtitleView = itemView.findViewById(IdRes.txt_category_subtitle);
            innerList = itemView.findViewById(IdRes.rll_tiles_list);

            innerList.setHasFixedSize(false);
            innerList.setHorizontalScrollBarEnabled(true);

            // Each row gets its own horizontal layout manager; its saved state is what saveState
            // and bind exchange with savedStates.
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            innerList.setLayoutManager(layoutManager);
        }

        public void bind(int position, LupaGroupaProtocol protocol, ImageLoaderFactory imageLoaderFactory,
                            TilesCategory category, HashMap<Integer, ImageTilesAdapter> innerAdapters,
                            HashMap<Integer, Parcelable> savedStates,
                            CategoryListener listener, ImageTilesAdapter.ImageListener innerListener) {

            // Stores the state of the position this holder showed before it is reused, e.g. a
            // holder moving from row 3 to row 7 first saves row 3's offset; this also covers a
            // rebind that did not go through onViewRecycled.
            saveState(savedStates);

            boundPosition = position;
            titleView.setText(category.getCategoryName());

            Context context = countView.getContext();

            int count = category.getTilesImageIds().size();
            // with more than two images the count opens the full category
            if (count > 2) {
                String moreText = context.getString(StringIds.category_show_all_count, count);
                countView.setText(moreText);
                countView.setTextColor(context.getResources().getColor(ColorRes.count_clickable));
                countView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at bind time is what the listener receives as the
                        // category index.
                        listener.onMoreClick(position);
                    }
                });
            }
            else {
                String moreText = context.getString(StringIds.category_images_count, count);
                countView.setText(moreText);
                countView.setTextColor(context.getResources().getColor(ColorRes.count_plain));
                // Clearing the listener matters because holders are reused; otherwise a row with
                // two or fewer images would keep the click handler from an earlier bind.
                countView.setOnClickListener(null);
            }

            String subtitle = category.getDescription();
            // TextUtils.isEmpty treats both null and an empty string as no subtitle, and the view
            // is removed from layout.
            if (TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.GONE);
            }
            else {
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }

            ImageTilesAdapter adapter = innerAdapters.get(position);
            if (adapter == null) {
                // The inner adapter takes the bound position as its category index, so toggles
                // from these tiles are reported against this row.
                adapter = new ImageTilesAdapter(protocol, imageLoaderFactory, position,
                        category.getTilesImageIds(), innerListener);
                innerAdapters.put(position, adapter);
            }

            innerList.setAdapter(adapter);

            // Restoring after setAdapter applies the saved offset to the list that now holds this
            // category's tiles.
            Parcelable state = savedStates.get(boundPosition);
            if (state != null) {
                innerList.getLayoutManager().onRestoreInstanceState(state);
            }
        }

        public void saveState(HashMap<Integer, Parcelable> savedStates) {
            if (boundPosition != null) {
                // Overwrites any earlier state for the same position, so the latest offset wins.
                Parcelable parcelable = innerList.getLayoutManager().onSaveInstanceState();
                savedStates.put(boundPosition, parcelable);
            }
        }
    }
}
