/*
 * A Scorer subtype that redeclares score with the same signature.
 */
package fuzzymatch;

public interface ExtendedScorer extends Scorer {

	@Override
	public int score(String s1, String s2);

}
