/*
 * Supplies carousel pages built from ProductCard items, inflating one card view per page with an
 * image, a styled title and subtitle, and a click handler that reports the card's category and
 * link to the listener. When reversed is set, pages count from the end of the items list, so
 * getPageTitle, instantiateItem and the fragment's position code all map page p to item count - 1
 * - p. setItems replaces the whole list, and the fragment refreshes the pager after calling it.
 */
package app.product;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.ViewIds;

import imagecache.ImageCacheManager;

import java.util.ArrayList;
import java.util.stream.IntStream;

import androidx.viewpager.widget.PagerAdapter;

public class ProductCarouselAdapter extends PagerAdapter {
    /**
     * Receives the normalised category and the external link of the tapped card.
     */
    public interface OnProductClickListener {
        void onProductClick(String category, String link);
    }
    public ArrayList<ProductCard> items = new ArrayList<ProductCard>();
    public ImageCacheManager imageLoader;
    public ProductCarouselAdapter.OnProductClickListener listener;
    /**
     * When true, page 0 shows the last item.
     */
    public boolean reversed;

    public ProductCarouselAdapter(boolean reversed, ImageCacheManager imageLoader, OnProductClickListener listener) {
        this.reversed = reversed;
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    // target category's id is required
    // get a position of card with the required id in the carousel
    public int indexOfCategory(String category) {
        // An empty or null id finds nothing. Otherwise the id is normalised like card categories,
        // and the first matching items index is returned, or -1. The result is an index into
        // items, not a page, so callers apply the reversed mapping themselves.
        if (TextUtils.isEmpty(category)) {
            return -1;
        }

        String id = ProductCard.normalizeCategory(category);

        return IntStream.range(0, items.size()).filter(indexInCarousel -> {
            // compare normalized card's category and required normalized card's category
            return TextUtils.equals(items.get(indexInCarousel).getCategory(), id);
        }).findFirst().orElse(-1); // or -1 if has no such card
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public void setItems(ArrayList<ProductCard> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With 3 items reversed, page 0 shows item 3 - 0 - 1 = 2.
        int realPos = reversed ? items.size() - position - 1 : position;
        return items.get(realPos).getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // The view is inflated without attaching it, then added to the container below.
        ViewGroup layout = (ViewGroup) inflater.inflate(LayoutIds.productCard, container, false);

        int realPos = reversed ? items.size() - position - 1 : position;

        ProductCard card = items.get(realPos);

        NetworkImageView icon = (NetworkImageView) layout.findViewById(ViewIds.cardImage);
        icon.setImageUrl(card.getImageUrl(), imageLoader.getImageLoader());

        TextView title = (TextView) layout.findViewById(ViewIds.cardTitle);
        title.setText(card.getTitle());
        // Color.parseColor expects a colour string such as #RRGGBB and throws
        // IllegalArgumentException for one it cannot parse.
        title.setTextColor(Color.parseColor(card.getTitleColor()));
        // Sizes from the server are taken as dip values.
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, card.getTitleSize());
        if (card.isTitleBold()) {
            // Bold is applied on top of the current typeface, so the layout's font family is kept.
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
        }

        TextView subtitle = (TextView) layout.findViewById(ViewIds.cardDescription);
        subtitle.setText(card.getSubtitle());
        subtitle.setTextColor(Color.parseColor(card.getSubtitleColor()));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, card.getSubtitleSize());
        if (card.isSubtitleBold()) {
            subtitle.setTypeface(subtitle.getTypeface(), Typeface.BOLD);
        }

        layout.findViewById(ViewIds.cardTextContainer).setBackgroundColor(Color.parseColor(card.getBackgroundColor()));
        // The text box is hidden only when both the title and the subtitle are empty.
        layout.findViewById(ViewIds.cardTextContainer).setVisibility(
                TextUtils.isEmpty(card.getTitle()) && TextUtils.isEmpty(card.getSubtitle())
                        ? View.GONE
                        : View.VISIBLE
        );

        // Category and link are read once here, so the click handler reports this card's values.
        String category = card.getCategory();
        String link = card.getLink();
        layout.setOnClickListener(v -> {
            listener.onProductClick(category, link);
        });

        // The page view itself is returned as the key object; isViewFromObject compares it by
        // identity and destroyItem removes it.
        container.addView(layout);
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
