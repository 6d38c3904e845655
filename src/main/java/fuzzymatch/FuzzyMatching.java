package fuzzymatch;

import java.util.Collection;
import java.util.List;

import matchresult.Match;
import metrics.AlternateStringMetric;
import metrics.StringMetric;
import scorers.AlternatePairScorer;
import scorers.DefaultScorer;
import scorers.PairScorer;

/**
 * Static shortcuts; every call builds a new scorer and metric and keeps no state between calls.
 */
public class FuzzyMatching {

	// finds all candidates whose score reaches the threshold
	public static List<Match> findMatches(String source, Collection<String> candidates, int threshold) {
		// The threshold is inclusive and results keep candidate order.
		return new Matcher2(threshold).match(source, candidates, new DefaultScorer());
	}

	public static int scoreDefault(String a, String b) {
		return new StringMetric().score(a, b);
	}

	public static int scoreAlternate(String a, String b) {
		return new AlternateStringMetric().score(a, b);
	}

	/**
	 * Each pair variant runs a pair scorer with a metric; the method name lists both parts.
	 */
	public static int scoreViaPair(String a, String b) {
		return new PairScorer().score(a, b, new StringMetric());
	}

	public static int scoreViaPairAlternate(String a, String b) {
		return new PairScorer().score(a, b, new AlternateStringMetric());
	}

	public static int scoreViaAlternatePair(String a, String b) {
		return new AlternatePairScorer().score(a, b, new StringMetric());
	}

	public static int scoreViaAlternatePairAlternate(String a, String b) {
		return new AlternatePairScorer().score(a, b, new AlternateStringMetric());
	}

}
