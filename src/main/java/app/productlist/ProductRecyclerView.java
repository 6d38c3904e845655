/*
 * Shows a horizontal row made of a one-cell header followed by product variants, joined in a
 * ConcatAdapter. The view keeps its own copies of clickEnabled, componentHeight and the selection
 * listener, and each setter writes the same value into the adapters that use it, so changes must
 * go through the setters to reach them. setup sorts the variants by order, hands them to the
 * variant adapter and titles the header with the first variant's name.
 */
package app.productlist;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentavio.peltedor.config.STRConfig;
import com.fentavio.peltedor.data.managers.product.STRProductVariant;
import com.fentavio.peltedor.util.ScreenUtils;

import comparison.Comparators;

import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProductRecyclerView extends RecyclerView {
    public boolean clickEnabled;
    public int componentHeight;
    @NotNull
    public final HeaderAdapter headerAdapter;
    @NotNull
    public final ProductVariantAdapter productAdapter;
    @Nullable
    public Function1<? super STRProductVariant, Unit> variantSelectionListener;

    public ProductRecyclerView(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr, @NotNull STRConfig config) {
        super(context, attributeSet, defStyleAttr);
        context.getClass();
        config.getClass();
        this.productAdapter = new ProductVariantAdapter(config);
        this.headerAdapter = new HeaderAdapter(config);
        this.clickEnabled = true;
        // Orientation 0 is horizontal, and the layout is not reversed.
        setLayoutManager(new LinearLayoutManager(context, 0, false));
        // The header comes first, so the variant cells start at position one of the combined list,
        // and the decoration's left spacing at position zero falls on the header.
        setAdapter(new ConcatAdapter(this.headerAdapter, this.productAdapter));
        setNestedScrollingEnabled(false);
        updateSpacing();
    }

    public final void updateSpacing() {
        // The spacing is 3.35% of the screen width, truncated: a screen 1080 pixels wide gives 36.
        j(new SpacingItemDecoration((int) (ScreenUtils.getScreenSize().width() * 0.0335d)));
    }

    public final boolean getClickEnabled$peltedor_release() {
        return this.clickEnabled;
    }

    public final int getComponentHeight$peltedor_release() {
        return this.componentHeight;
    }

    @NotNull
    public final HeaderAdapter getHeaderAdapter$peltedor_release() {
        return this.headerAdapter;
    }

    @Nullable
    public final Function1<STRProductVariant, Unit> getOnVariantSelection$peltedor_release() {
        return (Function1<STRProductVariant, Unit>) this.variantSelectionListener;
    }

    public final void setClickEnabled$peltedor_release(boolean enabled) {
        this.clickEnabled = enabled;
        // The flag is mirrored only into the product adapter, since the header has no click state.
        this.productAdapter.clickEnabled = enabled;
    }

    public final void setComponentHeight$peltedor_release(int height) {
        this.productAdapter.componentHeight = height;
        // The header reads this height only when it creates its cell, so it has to be set before
        // the list is laid out.
        this.headerAdapter.componentHeight = height;
        this.componentHeight = height;
    }

    public final void setOnVariantSelection$peltedor_release(@Nullable Function1<? super STRProductVariant, Unit> listener) {
        this.variantSelectionListener = listener;
        this.productAdapter.variantSelectionListener = listener;
    }

    public final void setSelectedItem(@Nullable STRProductVariant productVariant) {
        ProductVariantAdapter productAdapter = this.productAdapter;
        if (productVariant == null) {
            // A null variant clears the selection with index -1.
            productAdapter.setSelectedIndex(-1);
        }
        int index = CollectionsKt.a0(productAdapter.getVariants(), productVariant);
        // When the lookup returns -1, the selection is left unchanged.
        if (index != -1) {
            productAdapter.setSelectedIndex(index);
        }
    }

    public final void setup(@NotNull List<STRProductVariant> productVariants) {
        productVariants.getClass();
        // Variants are shown sorted by their order value.
        Comparator comparator = Comparators.wrap(Comparators.natural());
        // sortedWith returns a new list, and its stable sort keeps variants with equal order in
        // their input order.
        List sortedVariants = CollectionsKt.sortedWith(productVariants, new OrderComparator<>(comparator));
        ProductVariantAdapter adapter = this.productAdapter;
        List<STRProductVariant> variantList = CollectionsKt.F0(sortedVariants);
        adapter.getClass();
        variantList.getClass();
        adapter.variantsDelegate.setValue(adapter, ProductVariantAdapter.properties[0], variantList);
        HeaderAdapter headerAdapter = this.headerAdapter;
        STRProductVariant firstProductVariant = (STRProductVariant) CollectionsKt.firstOrNull(sortedVariants);
        String headerTitle = firstProductVariant != null ? firstProductVariant.getName() : null;
        // An empty variant list leaves no first variant, so the header gets an empty title.
        if (headerTitle == null) {
            headerTitle = "";
        }
        headerAdapter.getClass();
        headerAdapter.title = headerTitle;
        // title is a plain field, so without this notify the header label keeps showing the
        // previous title.
        headerAdapter.notifyDataSetChanged();
    }
}
