package il.co.eltevik.lupagroupa;

import java.util.ArrayList;
import java.util.stream.Collectors;

import fuzzymatch.c_2;
import pp.a_2;

/**
 * Delegates to c_2.a with the query, the items and the fixed value 40, then maps each result
 * through a_2::i.
 */
public class FuzzySearchStrategy extends FuzzySearch.SearchStrategy {
    @Override
    public ArrayList<String> search(String query, ArrayList<String> items) {
        return c_2.a(query, items, 40).stream().map(a_2::i)
                .collect(Collectors.toCollection(ArrayList::new));
    }

}
