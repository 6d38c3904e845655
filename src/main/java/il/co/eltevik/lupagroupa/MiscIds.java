/*
 * Holds one resource id as a plain numeric constant instead of a reference to R.
 */
package il.co.eltevik.lupagroupa;

public final class MiscIds {
    public static int res_7f0b000c = 2131427340;
}
