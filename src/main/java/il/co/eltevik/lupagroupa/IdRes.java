package il.co.eltevik.lupagroupa;

/**
 * Resource ids the screens use, valued from R.
 */
public final class IdRes {
}
