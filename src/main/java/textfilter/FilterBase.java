/*
 * An empty base class with no fields or methods; DefaultFilter extends it.
 */
package textfilter;

public class FilterBase {
}
