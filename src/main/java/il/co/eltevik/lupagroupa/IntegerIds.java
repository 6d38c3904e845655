package il.co.eltevik.lupagroupa;

/**
 * Resource ids the screens use, valued from R.
 */
public final class IntegerIds {
    public static final int requestCodeBase = R.integer.requestCodeBase;
}
