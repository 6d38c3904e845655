package il.co.eltevik.lupagroupa;

/**
 * View ids, valued from R.
 */
public final class Ids {
    public static final int license_container = R.id.license_container;
}
