/*
 * Supplies the immutable empty list from Collections whenever a raw Collection is requested.
 */
package app.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

public final class EmptyCollectionSupplier implements Supplier<Collection> {
    @Override
    public final Collection get() {
        return Collections.emptyList();
    }
}
