/*
 * Base loader that fetches an image with Volley at a given width and height, processes it off the
 * main thread and reports to a manager. Subclasses supply buildUrl; the caller passes the URL to
 * load. A bitmap response is run through processBitmap on the computation scheduler, then
 * delivered on the main thread through onLoaderSuccess; failures go to onLoaderError. The manager
 * is held weakly, and once abort sets cancelled, every later callback returns early.
 */
package image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;

import il.co.eltevik.lupagroupa.ImageCache;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import imagecache.ImageCacheManager;
import app.image.BitmapProcessor;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public class ImageLoader {
	/**
	 * A weak reference, so the loader does not keep its manager alive; callbacks are dropped once
	 * the manager is collected.
	 */
	private final WeakReference<ImageLoaderManager> listenerRef;
	private final ImageCacheManager imageLoader;
	private final int width;
	private final int height;
	private final String key;
	private final BitmapProcessor processor;

	/**
	 * The pending network request; disposable is the pending processing job, and isPending checks
	 * both.
	 */
	private com.android.volley.toolbox.ImageLoader.ImageContainer request;
	private Disposable disposable;
	private boolean cancelled;


	protected ImageLoader(ImageLoaderManager listener, ImageCacheManager imageLoader, int width, int height, String key, BitmapProcessor processor) {
		this.listenerRef = new WeakReference<>(listener);
		this.imageLoader = imageLoader;
		this.width = width;
		this.height = height;
		this.key = key;
		this.processor = processor;
	}

	/**
	 * Sets cancelled first so any callback still in flight returns early; nothing resets it.
	 */
	void abort() {
		cancelled = true;

		disposeJob();

		if (request != null) {
			request.cancelRequest();
			request = null;
		}
	}

	/**
	 * Final so that subclasses hook into abort; also tells the manager the loader is finished.
	 */
	public final void cancel() {
		abort();

		ImageLoaderManager listener = listenerRef.get();
		if (listener != null) {
			listener.onLoaderFinished(this);
		}
	}

	/**
	 * Subclasses override this; the base class returns null.
	 */
	String buildUrl(LupaGroupaProtocol protocol) {
		return null;
	}

	Bitmap processBitmap(Bitmap bitmap) {
		return processor.transform(bitmap);
	}

	/**
	 * The bitmap is requested at width by height with CENTER scaling, the same values that
	 * buildCacheKey uses.
	 */
	void load(String url) {
		request = imageLoader.getImageLoader().get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {
			@Override
			public void onResponse(final com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
				if (cancelled) return;

				Bitmap bitmap = response.getBitmap();
				// Volley reports an immediate response with no bitmap when the image is not cached
				// yet, and calls again once it arrives.
				if (bitmap != null) {
					processAndDeliver(bitmap);
				}
			}

			@Override
			public void onErrorResponse(final VolleyError error) {
				if (cancelled) return;

				request = null;
				disposeJob();

				ImageLoaderManager listener = listenerRef.get();
				if (listener != null) listener.onLoaderError(ImageLoader.this, error);
			}
		}, width, height, ImageView.ScaleType.CENTER);
	}

	public final String buildCacheKey(String url) {
		// For example, width 100 and height 50 give "#W100#H50#S", then the CENTER ordinal, then
		// the url.
		return "#W" + width + "#H" + height + "#S" + ImageView.ScaleType.CENTER.ordinal() + url;
	}

	public final String getKey() {
		return key;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	boolean isPending() {
		return request != null || disposable != null;
	}

	void storeBitmap(Bitmap bitmap) {
		if (cancelled) return;

		// Hands the bitmap to the processor unless the loader was cancelled.
		processor.accept(bitmap);
	}

	void storeFancy(ImageCache.ColorFancy fancyInfo) {
		if (cancelled || fancyInfo == null) return;
		processor.setCallback(fancyInfo);
	}

	private void processAndDeliver(final Bitmap bitmap) {
		// At most one processing job runs at a time; a newer response replaces the older job.
		disposeJob();

		final ImageLoader self = this;
		disposable = Observable.<Bitmap>create(emitter -> {
			// Skips the work and the delivery if the job was disposed before or during processing.
			if (emitter.isDisposed()) {
				emitter.onComplete();
				return;
			}

			Bitmap processed = processBitmap(bitmap);

			if (emitter.isDisposed()) {
				emitter.onComplete();
				return;
			}

			// Use image returned by virtual processing callback
			// (if not null) or original image.
			emitter.onNext(processed != null ? processed : bitmap);
			emitter.onComplete();
		})
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(image -> {
					// Checked again on the main thread, since cancellation can happen while
					// processing runs.
					if (self.cancelled) return;

					self.request = null;
					self.disposable = null;

					ImageLoaderManager listener = self.listenerRef.get();
					// Deliver obtained image only if listener is valid
					// and image ok (defensive).
					if (listener != null && image != null) {
						listener.onLoaderSuccess(self, image);
					}
				}, error -> {
					if (self.cancelled) return;

					self.request = null;
					self.disposable = null;
					Loggy.error("LupaImageLoader", "Process Image error: " + error);

					ImageLoaderManager listener = self.listenerRef.get();
					if (listener != null) {
						// The error is wrapped so the manager receives a single error type.
						listener.onLoaderError(self, new VolleyError(error));
					}
				});
	}

	private void disposeJob() {
		if (disposable != null) {
			disposable.dispose();
			disposable = null;
		}
	}
}
