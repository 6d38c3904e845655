/*
 * Orders product variants by their getOrder value and hands the comparison of those values to a
 * wrapped comparator.
 */
package app.productlist;

import com.fentavio.peltedor.data.managers.product.STRProductVariant;

import java.util.Comparator;

// Compares variants by their order value with the given comparator.
public final class OrderComparator<T> implements Comparator {
    public final Comparator comparator;

    public OrderComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Both arguments are cast, so an element that is not a STRProductVariant throws
        // ClassCastException.
        return this.comparator.compare(((STRProductVariant) obj).getOrder$peltedor_release(), ((STRProductVariant) obj2).getOrder$peltedor_release());
    }
}
