/*
 * Indexes background urls by their id written as a string. Lookups fall back to the default entry
 * and then to an empty value, and the set can be turned back into a list of tree entries ordered
 * by id.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FlipBackgroundUrlSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mapping backgroundUrlId (as String) --> background object For the default see static DEFAULT_KEY
     */

    private final HashMap<String, FlipBackgroundUrl> mUris;

    public FlipBackgroundUrlSet(Collection<BookTreeV3.TreeBackgroundUrl> bgUrls) {

        // A null collection gives an empty map. When two entries share an id, the later one is
        // kept.
        mUris = Optional
                .ofNullable(bgUrls)
                .orElse(Collections.emptyList())
                .stream()
                .map(FlipBackgroundUrl::new)
                .collect(Collectors.toMap(flipUrl -> String.valueOf(flipUrl.getId()), Function.identity(), (flipUrl1, flipUrl2) -> flipUrl2, HashMap::new));
    }

    public String getUrlFor(String key) {

        // A missing key falls back to the DEFAULT_KEY entry and then to EMPTY, whose url is null,
        // so callers can get null.
        return Optional.ofNullable(Optional.ofNullable(mUris.get(key))
                .orElseGet(() -> mUris.get(FlipBackgroundUrl.DEFAULT_KEY)))
                .orElse(FlipBackgroundUrl.EMPTY)
                .getUrl();
    }
    
    public ArrayList<BookTreeV3.TreeBackgroundUrl> toSortedList() {

        // The result is a new list ordered by ascending id, built from new tree objects.
        return mUris
            .values()
            .stream()
            .sorted((flipUri1, flipUri2) -> flipUri1.getId() - flipUri2.getId())
            .map(FlipBackgroundUrl::toTreeBackgroundUrl)
            .collect(Collectors.toCollection(ArrayList::new));
        
    }
}
