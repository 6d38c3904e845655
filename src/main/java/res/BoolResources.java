package res;

import il.co.eltevik.lupagroupa.R;

/**
 * Boolean resources of the stories component.
 */
public final class BoolResources {
	public static final int resetOnDetach = R.bool.peltedor_reset_on_detach;
}
