package il.co.eltevik.lupagroupa;

import java.util.ArrayList;
import java.util.stream.Collectors;

import me.xdrop.fuzzywuzzy.model.ExtractedResult;

/**
 * Delegates to FuzzyWuzzy's extractSorted with the query, the items and the fixed cutoff 40, then
 * maps each result to its string.
 */
public class FuzzySearchStrategy extends FuzzySearch.SearchStrategy {
    @Override
    public ArrayList<String> search(String query, ArrayList<String> items) {
        return me.xdrop.fuzzywuzzy.FuzzySearch.extractSorted(query, items, 40).stream().map(ExtractedResult::getString)
                .collect(Collectors.toCollection(ArrayList::new));
    }

}
