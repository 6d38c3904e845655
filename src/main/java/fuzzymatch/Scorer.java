package fuzzymatch;

/**
 * Interface for a type of thing which can assign scores to pairs of
 * strings
 */
public interface Scorer {

	/**
	 * Higher means a closer pair; Matcher2 keeps scores at or above its threshold.
	 */
	public int score(String string1, String string2);

}
