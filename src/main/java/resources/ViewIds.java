package resources;

import il.co.eltevik.lupagroupa.R;

/**
 * View ids of the stories component.
 */
public final class ViewIds {
	public static final int peltedorLayerContainer = R.id.peltedor_layer_container;
	public static final int itemIcon = R.id.itemIcon;
	public static final int itemTitle = R.id.itemTitle;
}
