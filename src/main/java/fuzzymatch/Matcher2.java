package fuzzymatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.xdrop.fuzzywuzzy.model.ExtractedResult;

/**
 * Collects the candidates whose score against a query reaches a threshold.
 */
public class Matcher2 {

	// minimum score for a string to be considered as a match
	public int threshold;

	public Matcher2(int threshold) {
		this.threshold = threshold;
	}

	// calculate all scores and collect all that are above the threshold
	public List<ExtractedResult> match(String query, Collection<String> candidates, Scorer scorer) {
		List<ExtractedResult> matches = new ArrayList<>();
		int i = 0;
		for (String candidate : candidates) {
			int score = scorer.score(query, candidate);
			// Inclusive: a score equal to the threshold matches.
			if (score >= threshold) {
				// i counts every candidate, matched or not; with three candidates where only the
				// third matches, its index is 2.
				matches.add(new ExtractedResult(candidate, score, i));
			}
			i++;
		}
		// In candidate order, unsorted; empty when nothing matches.
		return matches;
	}

}
