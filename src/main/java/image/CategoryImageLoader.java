/*
 * Image loader whose URL comes from the protocol's path-based image lookup, with the category id
 * used as that path. Everything except buildUrl is inherited.
 */
package image;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import imagecache.ImageCacheManager;
import app.image.BitmapProcessor;

public class CategoryImageLoader extends ImageLoader {
	private String categoryId;

	public CategoryImageLoader(String categoryId, ImageLoaderManager listener, ImageCacheManager imageLoader, int width, int height, String key, BitmapProcessor processor) {
		super(listener, imageLoader, width, height, key, processor);
		this.categoryId = categoryId;
	}

	@Override
	String buildUrl(LupaGroupaProtocol protocol) {
		// The URL is logged at verbose level before it is returned.
		String url = protocol.getImageUrlForPath(categoryId);
		Loggy.verbose("LupaCategoryImageLoader", "Load category image: " + url);

		return url;
	}
}
