/*
 * Declares a final class with no fields or methods.
 */
package il.co.eltevik.lupagroupa;

public final class Placeholder {
}
