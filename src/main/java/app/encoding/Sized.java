/*
 * Declares size() for types that can report a count.
 */
package app.encoding;

public interface Sized {

    int size();
}
