/*
 * Supplies the immutable empty list from Collections each time get is called, typed as a raw List.
 */
package app.collections;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class EmptyListSupplier implements Supplier<List> {
    @Override
    public final List get() {
        return Collections.emptyList();
    }
}
