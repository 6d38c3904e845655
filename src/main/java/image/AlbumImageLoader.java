/*
 * Loads an album image by album, image, variant and size. For MEDIUM images with an album cache,
 * it also does extra work: load starts an async cache lookup for color info before the network
 * fetch, and the result is passed to the processor through storeFancy. processBitmap cancels any
 * lookup still pending and writes the downloaded bitmap back into the cache. abort cancels the
 * lookup before the base class cancels its own work.
 */
package image;

import android.graphics.Bitmap;

import il.co.eltevik.lupagroupa.ImageCache;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import imagecache.ImageCacheManager;
import app.image.BitmapProcessor;
import io.reactivex.rxjava3.disposables.Disposable;
import scheduler.AndroidSchedulers;

public class AlbumImageLoader extends ImageLoader {
	private final ImageCache albumCache;
	private final String albumId;
	private final String imageId;
	private final String variant;
	private final LupaImageLoaderSize size;

	private Disposable albumDisposable;
	private final boolean useFancy;

	public AlbumImageLoader(ImageLoaderManager listener, ImageCacheManager imageLoader, ImageCache albumCache, String albumId, String imageId, String variant, LupaImageLoaderSize size, int width, int height, String key, BitmapProcessor processor) {
		super(listener, imageLoader, width, height, key, processor);

		this.albumCache = albumCache;
		this.albumId = albumId;
		this.imageId = imageId;
		this.variant = variant;
		this.size = size;
		// Cache work is done only for MEDIUM images when a cache is given.
		this.useFancy = (size == LupaImageLoaderSize.MEDIUM && albumCache != null);
	}

	@Override
	void abort() {
		cancelFancy();
		super.abort();
	}

	@Override
	String buildUrl(LupaGroupaProtocol protocol) {
		return protocol.getImageUrl(albumId, imageId, variant, size);
	}

	@Override
	Bitmap processBitmap(Bitmap bitmap) {
		cancelFancy();
		if (useFancy) {
			// Runs inside the processing job that ImageLoader schedules on the computation
			// scheduler, not on the main thread.
			albumCache.updateItemFromBitmap(imageId, bitmap);
		}

		return super.processBitmap(bitmap);
	}

	@Override
	void load(String url) {
		loadFancy();
		super.load(url);
	}

	private void loadFancy() {
		cancelFancy();

		if (!useFancy) return;

		final AlbumImageLoader self = this;
		// Results are handled on the main thread; pair.second carries the color info, and a null
		// value is skipped.
		albumDisposable = albumCache.getItemAsync(imageId)
				.observeOn(AndroidSchedulers.getMainThread())
				.subscribe(pair -> {
					// Results that arrive after cancellation are dropped, and the field is left
					// untouched.
					if (self.isCancelled()) return;
					self.albumDisposable = null;

					if (pair.second != null) {
						storeFancy(pair.second);
					}
				}, error -> {
					if (self.isCancelled()) return;

					self.albumDisposable = null;

					Loggy.errorThrowable("LupaImageLoaderAlbum", "startGettingFancy: [" + imageId + "] failed", error);
				});
	}

	/**
	 * The field is cleared before disposing; when nothing is pending this does nothing.
	 */
	private void cancelFancy() {
		if (albumDisposable != null) {
			final Disposable disposable = albumDisposable;
			albumDisposable = null;

			disposable.dispose();
		}
	}
}
