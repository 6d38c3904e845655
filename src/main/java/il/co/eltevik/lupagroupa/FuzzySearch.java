/*
 * Filters a list of strings against a query. An empty query or an empty list gives an empty
 * result, and blank items are dropped first. Matching then uses case-insensitive substring search
 * when no strategy is set, or the given SearchStrategy otherwise. Any failure is logged and gives
 * an empty list.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;

public class FuzzySearch {
    /**
     * Has a null strategy, so it always uses the built-in substring match.
     */
    public static final FuzzySearch DEFAULT = new FuzzySearch("default", null);

    public final String name;
    public final SearchStrategy strategy;

    public FuzzySearch(String n, SearchStrategy st) {
        name = n;
        strategy = st;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> search(String query, ArrayList<String> items) {
        if (TextUtils.isEmpty(query)) {
            return new ArrayList<>();
        }
        // A null items list becomes an empty one; null and empty strings are removed before
        // matching.
        ArrayList<String> list = Optional.ofNullable(items).orElseGet(ArrayList::new).stream()
                .filter(item -> !TextUtils.isEmpty(item))
                .collect(Collectors.toCollection(ArrayList::new));
        if (list.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            ArrayList<String> internal = null;
            if (strategy == null) {
                // Both sides are lowercased with the default locale; for example, the query "Ab"
                // matches "Cab" but not "Ba".
                String normalizedQuery = query.toLowerCase();
                internal = list.stream().filter(item -> item.toLowerCase().contains(normalizedQuery))
                        .collect(Collectors.toCollection(ArrayList::new));
            } else {
                internal = strategy.search(query, list);
            }
            // A strategy that returns null still gives the caller an empty list, never null.
            return Optional.ofNullable(internal).orElseGet(ArrayList::new);
        } catch (Throwable t) {
            Loggy.errorThrowable("FuzzySearch", "search: [" + name
                    + "] failed with exception query: |" + query + "|", t);
        }
        return new ArrayList<>();
    }

    public static class SearchStrategy {
        public ArrayList<String> search(String query, ArrayList<String> items) {
            throw null;
        }
    }
}
