package il.co.eltevik.lupagroupa;

/**
 * The licence links' drawable, read by LicenseInfo.
 */
public final class DrawableIds2 {
	public static int ic_license = R.drawable.ic_license;
}
