package fuzzymatch;

/**
 * Transforms objects of one type into strings
 *
 */
public interface Labeler<T> {

	/**
	 * Maps one item to the string that stands for it.
	 */
	public String apply(T item);

}
