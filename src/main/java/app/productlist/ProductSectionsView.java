/*
 * A vertical LinearLayout that holds the config, a variant-selection callback and a list of
 * ProductRecyclerView rows. setSelectionState turns clicking on or off for every row in that list,
 * which starts empty here.
 */
package app.productlist;

import android.content.Context;
import android.widget.LinearLayout;

import com.fentavio.peltedor.config.STRConfig;
import com.fentavio.peltedor.data.managers.product.STRProductVariant;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ProductSectionsView extends LinearLayout {
    @NotNull
    public final STRConfig config;
    @NotNull
    public final Function1<STRProductVariant, Unit> onVariantSelection;
    @NotNull
    public List<ProductRecyclerView> productRecyclerViews;

    public ProductSectionsView(@NotNull Context context, @NotNull STRConfig config, @NotNull Function1<? super STRProductVariant, Unit> onVariantSelection) {
        super(context);
        context.getClass();
        config.getClass();
        onVariantSelection.getClass();
        this.config = config;
        // Narrowing the wildcard is an unchecked cast, and a function that takes a supertype still
        // accepts any STRProductVariant.
        this.onVariantSelection = (Function1<STRProductVariant, Unit>) onVariantSelection;
        this.productRecyclerViews = new ArrayList<>();
        // Orientation 1 stacks the children vertically.
        setOrientation(1);
    }

    @NotNull
    public final STRConfig getConfig() {
        return this.config;
    }

    @NotNull
    public final Function1<STRProductVariant, Unit> getOnVariantSelection() {
        return this.onVariantSelection;
    }

    public final void setSelectionState(boolean enabled) {
        for (ProductRecyclerView productRecyclerView : this.productRecyclerViews) {
            // This goes through the row's setter so the flag also reaches its product adapter.
            productRecyclerView.setClickEnabled$peltedor_release(enabled);
        }
    }
}
