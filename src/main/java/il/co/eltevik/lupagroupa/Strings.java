package il.co.eltevik.lupagroupa;

/**
 * String resource ids, valued from R.
 */
public final class Strings {
    public static final int gp_picker_error_title = R.string.gp_picker_error_title;
    public static final int gp_picker_failed = R.string.gp_picker_failed;
    public static final int gp_picker_sign_out = R.string.gp_picker_sign_out;
    public static final int gp_picker_token_expired = R.string.gp_picker_token_expired;
    public static final int gp_picker_too_many_auto = R.string.gp_picker_too_many_auto;
    public static final int gp_picker_too_many_images = R.string.gp_picker_too_many_images;
    public static final int gp_picker_too_many_manual = R.string.gp_picker_too_many_manual;
    public static final int retry = R.string.retry;
}
