package il.co.eltevik.lupagroupa;

import java.util.Map;

public interface ItemProvider<HashT, KeyT, ItemT> {
    /**
     * Callback for load result
     */
    interface ResultCallback<HashT, ItemT> {
        /**
         * Call when operation is done.
         *
         * @param items Result
         */
        void accept(Map<HashT, ItemT> items);
    }

    /**
     * Same as load without force, so an item that already exists is not loaded again.
     */
    default ItemT get(KeyT key) {
        return load(key, false);
    }

    /**
     * Resolve an item by key.
     *
     * @param key   Request item key.
     * @param force Whether to load the item even if it already exists.
     * @return The item, or null.
     */
    ItemT load(KeyT key, boolean force);
}
