/*
 * Static helpers over the fuzzywuzzy algorithms: one filters candidates by a weighted-ratio
 * threshold, and the rest score a single pair of strings.
 */
package fuzzymatch;

import java.util.Collection;
import java.util.List;

import me.xdrop.fuzzywuzzy.algorithms.TokenSet;
import me.xdrop.fuzzywuzzy.algorithms.TokenSort;
import me.xdrop.fuzzywuzzy.algorithms.WeightedRatio;
import me.xdrop.fuzzywuzzy.model.ExtractedResult;
import me.xdrop.fuzzywuzzy.ratios.PartialRatio;
import me.xdrop.fuzzywuzzy.ratios.SimpleRatio;

public class FuzzyMatching {

	// finds all candidates whose score reaches the threshold
	public static List<ExtractedResult> findMatches(String source, Collection<String> candidates, int threshold) {
		// The method reference adapts WeightedRatio to Scorer; a candidate is kept when its score
		// is at least the threshold, with its position in iteration order.
		return new Matcher2(threshold).match(source, candidates, new WeightedRatio()::apply);
	}

	public static int scoreDefault(String a, String b) {
		return new SimpleRatio().apply(a, b);
	}

	public static int scoreAlternate(String a, String b) {
		return new PartialRatio().apply(a, b);
	}

	/**
	 * The token variants apply the given ratio to the token-processed strings instead of the raw
	 * ones.
	 */
	public static int scoreViaPair(String a, String b) {
		return new TokenSort().apply(a, b, new SimpleRatio());
	}

	public static int scoreViaPairAlternate(String a, String b) {
		return new TokenSort().apply(a, b, new PartialRatio());
	}

	public static int scoreViaAlternatePair(String a, String b) {
		return new TokenSet().apply(a, b, new SimpleRatio());
	}

	public static int scoreViaAlternatePairAlternate(String a, String b) {
		return new TokenSet().apply(a, b, new PartialRatio());
	}

}
