/*
 * Builds the image URL by adding the protocol's token to a base URL as a token query parameter.
 * For example, "a?x=1" becomes "a?x=1&token=T" and "a" becomes "a?token=T".
 */
package image;

import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import imagecache.ImageCacheManager;
import app.image.BitmapProcessor;

public class TokenImageLoader extends ImageLoader {
	private String baseUrl;

	public TokenImageLoader(String baseUrl, ImageLoaderManager listener, ImageCacheManager imageLoader, int width, int height, String key, BitmapProcessor processor) {
		super(listener, imageLoader, width, height, key, processor);

		this.baseUrl = baseUrl;
	}

	@Override
	String buildUrl(LupaGroupaProtocol protocol) {
		String token = protocol.getToken();

		if (baseUrl.contains("?")) return baseUrl + "&token=" + token;
		else return baseUrl + "?token=" + token;
	}

}
