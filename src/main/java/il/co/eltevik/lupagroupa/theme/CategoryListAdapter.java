/*
 * Shows a vertical list of theme categories, with a peltedor header at position 0 and one footer
 * at the end. getItemViewType maps each position to one of three view types, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder binds only the category rows, through
 * CategoryViewHolder.bind. Each row shows the category title and a plural count of its cover
 * themes. Its picture is either a bitmap loaded from the category URL or a preview built from the
 * first theme. A tap reports the category id to the CategoryClickListener. The adapter keeps the
 * most recently created header holder in peltedorView.
 */
package il.co.eltevik.lupagroupa.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RatioRelativeLayout;
import app.image.BitmapProcessor;
import app.peltedor.PeltedorViewHolder;
import image.ImageLoader;
import image.ImageLoaderManager;

import java.util.ArrayList;
import java.util.Optional;

import recycler.BaseImageViewHolder;

/**
 * Category list with the peltedor header at position 0, one row per category, and a single footer.
 */
public class CategoryListAdapter extends RecyclerView.Adapter<BaseImageViewHolder>
        implements PeltedorViewHolder.HolderListener {

    /**
     * getItemCount and onBindViewHolder both read this list, so it must not be null; the category
     * at index i is shown at position i + 1.
     */
    public ArrayList<AlbumThemeCategory> categories;
    public final CategoryClickListener clickListener;
    public final ImageLoaderManager bitmapLoader;
    public final String peltedorLabel;
    public final String imageKeyPrefix;
    public final PageLayoutConstructor imageLoader;
    public final boolean peltedorEnabled;
    public final boolean autoPlay;
    public final double ratio;
    public final boolean selectedHighlight;

    public final PeltedorParam peltedor;
    /**
     * Holds the most recently created header holder; each new header holder replaces it.
     */
    public PeltedorViewHolder peltedorView = null;

    public CategoryListAdapter(ArrayList<AlbumThemeCategory> categories, String imageKeyPrefix, double ratio, boolean selectedHighlight, boolean peltedorEnabled, boolean autoPlay, PeltedorParam peltedor, String peltedorLabel, PageLayoutConstructor imageLoader, ImageLoaderManager bitmapLoader, CategoryClickListener listener) {
        this.categories = categories;
        this.imageKeyPrefix = imageKeyPrefix;
        this.ratio = ratio;
        this.selectedHighlight = selectedHighlight;
        this.peltedorEnabled = peltedorEnabled;
        this.autoPlay = autoPlay;
        this.peltedor = peltedor;
        this.peltedorLabel = peltedorLabel;
        this.imageLoader = imageLoader;
        this.bitmapLoader = bitmapLoader;
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Header and footer around the categories
        return categories.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 is the header, 3 the footer and 1 a category row. With 3 categories, position 0
        // is the header, positions 1 to 3 show categories 0 to 2, and position 4 is the footer.
        if (position == 0) return 2;
        if (position == categories.size() + 1) return 3;
        return 1;
    }

    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseImageViewHolder viewHolder = null;

        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(StyleIds.categoryItem, parent, false);
                viewHolder = new CategoryViewHolder(view);
                break;

            case 2:
                if (peltedorView != null) {
                    peltedorView = null;
                }

                // The header is enabled only when the adapter flag and the PeltedorParam flag are
                // both set and the token is non-empty.
                boolean enabled = peltedorEnabled && peltedor.mEnabled && !TextUtils.isEmpty(peltedor.mToken);

                View viewPeltedor = LayoutInflater.from(parent.getContext())
                        .inflate(StyleIds.peltedorHeader, parent, false);

                // The final true sits where ThemeListAdapter passes its hasPeltedorHeader flag,
                // and this adapter is registered as the holder's listener.
                peltedorView = new PeltedorViewHolder(viewPeltedor, peltedor.mToken, peltedor.mGroupId, peltedorLabel, enabled, autoPlay, this, true);

                viewHolder = peltedorView;
                break;

            case 3:
               View layView = LayoutInflater.from(parent.getContext())
                        .inflate(StyleIds.listFooter, parent, false);
                viewHolder = new BaseImageViewHolder(layView);
                break;
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseImageViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Header and footer holders get no binding here; only category rows are filled.
        if (viewType == 1) {
            // Removes the header offset, so position 1 binds categories.get(0).
            int categoryIndex = position - 1;
            AlbumThemeCategory category = categories.get(categoryIndex);
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            categoryViewHolder.bind(category, imageKeyPrefix, ratio, selectedHighlight, imageLoader, bitmapLoader, clickListener);
        }
    }

    public interface CategoryClickListener {
        void onCategoryClick(String name);
    }

    /**
     * Finds its views once in the constructor and keeps the image request in flight, so the
     * request can be cancelled when the row is recycled or bound again.
     */
    public static class CategoryViewHolder extends BaseImageViewHolder {
        public TextView titleView;
        public TextView countView;
        public PercentFrameLayoutExt imageContainer;
        public RatioRelativeLayout ratioLayout;
        public ImageView imageView;
        public String categoryName;
        /**
         * Set by loadImage and cleared by its callback or by cancelPendingImage; null means no
         * load is pending.
         */
        public ImageLoader pendingImageRequest;

        public CategoryViewHolder(View view) {
            super(view);
            titleView = view.findViewById(LupaGroupResourceIds.categoryTitle);
            countView = view.findViewById(LupaGroupResourceIds.categoryCount);

            imageContainer = view.findViewById(LupaGroupResourceIds.categoryImageContainer);

            ratioLayout = view.findViewById(LupaGroupResourceIds.categoryRatioLayout);

            imageView = view.findViewById(LupaGroupResourceIds.categoryImage);
        }

        @Override
        public void onRecycled() {
            super.onRecycled();
            cancelPendingImage();
        }

        public void cancelPendingImage() {
            if (pendingImageRequest != null) {
                pendingImageRequest.cancel();
                pendingImageRequest = null;
            }
        }

        public void bind(AlbumThemeCategory category, String keyPrefix, double ratio, boolean selectedHighlight,
                         PageLayoutConstructor imageLoader, ImageLoaderManager imageManager,
                         final CategoryClickListener clickListener) {
            // Cancels a load started for the category this holder showed before, so that bitmap
            // cannot land on the new row.
            cancelPendingImage();

            Resources resources = itemView.getResources();

            categoryName = category.getId();
            titleView.setText(category.getTitle());
            int categoryCount = category.getCoverThemes().size();
            // The count both picks the plural form and fills the format argument, so 1 theme and 5
            // themes can use different strings.
            countView.setText(resources.getQuantityString(StringIds.themeCount,
                    categoryCount, categoryCount));

            String categoryImageUrl = category.getImageUrl();

            ratioLayout.setAspectRatio(ratio, 0);

            if (!TextUtils.isEmpty(categoryImageUrl)) {
                loadImage(categoryImageUrl, imageManager);
            } else {
                // When selectedHighlight is true the previewRtl drawable is used, otherwise
                // previewLtr; it is set before the first theme's preview is built.
                int drawableId = selectedHighlight ?
                        DrawableIds.previewRtl : DrawableIds.previewLtr;
                Drawable svgIcon = resources.getDrawable(drawableId, null);
                imageView.setImageDrawable(svgIcon);

                // Without a category image, preview the first theme
                Optional<AlbumTheme> firstTheme = category.getCoverThemes().stream().findFirst();
                // A category with no cover themes keeps only that placeholder drawable.
                if (firstTheme.isPresent()) {
                    // imageLoader builds the first theme's preview into imageContainer from its
                    // preview data and front rectangle, and requestLayout then asks for a new
                    // layout pass.
                    imageLoader.createPageLayoutNoHoles(PageLayoutConstructor.PageLayoutParams.createPreview(itemView.getContext(), keyPrefix, firstTheme.get().getPreview(), CategoryViewHolder.class.getSimpleName()),
                            imageContainer, firstTheme.get().getPreview(), firstTheme.get().getPreview().getFrontRect(), 0);
                    imageContainer.requestLayout();
                }
            }

            // A new listener is set on each bind, and it reads categoryName when tapped, so the id
            // reported is always the one from the latest bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onCategoryClick(categoryName);
                }
            });
        }

        /**
         * The returned request is stored so that bind or onRecycled can cancel it.
         */
        public void loadImage(String categoryImageUrl, ImageLoaderManager bitmapLoader) {
            pendingImageRequest = bitmapLoader.addResourceLoader(categoryImageUrl, new BitmapProcessor() {
                @Override
                public void accept(Bitmap bitmap) {
                    // The callback clears the field before anything else; a null bitmap leaves the
                    // current drawable in place.
                    pendingImageRequest = null;
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaded(boolean ok, String error) {
    }

    @Override
    public void onActionClicked(String url) {
    }

}
