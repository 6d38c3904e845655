/*
 * Image loader for background images: the URL comes from the protocol using the background id, key
 * and size, and is logged at verbose level. Fetching, processing and delivery are inherited from
 * ImageLoader.
 */
package image;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import imagecache.ImageCacheManager;
import app.image.BitmapProcessor;

public class BackgroundImageLoader extends ImageLoader {
	private String backgroundId;
	private String backgroundKey;
	private LupaImageLoaderSize size;

	public BackgroundImageLoader(ImageLoaderManager listener, ImageCacheManager imageLoader, String backgroundId, String backgroundKey, LupaImageLoaderSize size, int width, int height, String key, BitmapProcessor processor) {
		super(listener, imageLoader, width, height, key, processor);

		this.backgroundId = backgroundId;
		this.backgroundKey = backgroundKey;
		this.size = size;
	}

	@Override
	String buildUrl(LupaGroupaProtocol protocol) {
		// Any of the three values may be null if the caller passed null; they are forwarded to the
		// protocol unchanged.
		String url = protocol.getBackgroundUrl(backgroundId, backgroundKey, size);
		Loggy.verbose("LupaBackgroundLoader", "Load background: " + url);
		return url;
	}
}
