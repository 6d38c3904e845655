/*
 * Keeps a list of active image loaders, starts and cancels them, and routes each loader's outcome
 * to the caches and to token handling. The load methods build a loader over one of the caches, add
 * it to the list and start it unless a token refresh is running. Loaders report back through
 * onLoaderSuccess, onLoaderError or onLoaderFinished, which take them off the list. A 401 starts
 * one shared refresh whose success restarts listed loaders, while a refresh failure drops all of
 * them. A cache clear requested while loaders are listed waits until the list empties.
 */
package image;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

import com.android.volley.NetworkResponse;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.ImageCache;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.SingleStringResponse;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;

import app.image.BitmapProcessor;
import imagecache.ImageCacheManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

/**
 * Responsible for caching and loading all images from network
 */
public class ImageLoaderManager {

    /**
     * The session memoryCache
     */
    public final ImageCache session;

    /**
     * Our managed list of loaders
     */
    public final ArrayList<ImageLoader> loaders;

    /**
     * Tags canceled through cancelByTag; a new load under the tag clears it.
     */
    public final java.util.HashSet<String> canceledTags = new java.util.HashSet<>();

    /**
     * Disk cache for full-size images
     */
    public final ImageCacheManager diskCache;

    /**
     * Memory cache for full-size images
     */
    public final ImageCacheManager memoryCache;

    /**
     * Disk cache for thumbnail images
     */
    public final ImageCacheManager thumbnailDiskCache;

    /**
     * Memory cache for thumbnail images
     */
    public final ImageCacheManager thumbnailCache;
    /**
     * The facade to the interner
     */
    public final LupaGroupaProtocol protocol;

    /**
     * The token refresh subscription
     */
    public Disposable refreshSubscription;

    /**
     * The login listener (with weak reference)
     */
    public WeakReference<LupaGroupaProtocol.LoginListener> listener;

    /**
     * Set by clearAllCache while loaders are listed; clearCacheIfIdle consumes it once the list is
     * empty, clearing the caches and resetting it.
     */
    public boolean cacheClearPending;

    /**
     * Constructs a new instance
     *
     * @param protocol            the internet facade class
     * @param cache               the memoryCache to use
     * @param resources           the disk cache to use
     * @param thumbnailCache      the cache to use for thumbnails
     * @param thumbnailDiskCache  the thumbnails disk cache
     * @param session the session instance
     */
    public ImageLoaderManager(LupaGroupaProtocol protocol, ImageCacheManager cache, ImageCacheManager resources, ImageCacheManager thumbnailCache, ImageCacheManager thumbnailDiskCache, ImageCache session) {
        // The cache argument becomes the memory cache and resources becomes the full-size disk
        // cache.
        this.memoryCache = cache;
        this.diskCache = resources;
        this.thumbnailCache = thumbnailCache;
        this.thumbnailDiskCache = thumbnailDiskCache;
        this.protocol = protocol;
        this.session = session;
        loaders = new ArrayList<>();
    }

    public ImageLoader addUrlLoader(String url, BitmapProcessor processor){
        // Loader for a plain URL over the memory cache, with zero width and height and no key; it
        // is listed before starting so the callbacks can find and remove it.
        TokenImageLoader loader = new TokenImageLoader(url,this,memoryCache,0,0,null, processor);
        loaders.add(loader);
        startLoader(loader);
        return loader;
    }

    public final void cancelAll() {
        // Aborts every listed loader and empties the list after the loop, so nothing is removed
        // while iterating; a deferred cache clear then runs if one was pending.
        Loggy.verbose("LupaImageLoaders","cancellAll");
        for (ImageLoader loader : loaders){
            loader.abort();
        }
        loaders.clear();
        clearCacheIfIdle();
    }

    public void cancelByTag(String tag){
        // The tag is recorded first, so isCanceled reports it even when no listed loader carries
        // it. After a removal at index i the index steps back so the next loader is not skipped:
        // with keys [x, x, y], removing at 0 sets i to -1, the loop raises it to 0 and the second
        // x is checked.
        canceledTags.add(tag);
        for (int i=0; i<loaders.size();i++){
            ImageLoader loader = loaders.get(i);
            String loaderTag = loader.getKey();
            if (loaderTag != null && loaderTag.equals(tag)){
                loader.abort();
                loaders.remove(i);
                i--;
            }
        }
        clearCacheIfIdle();
    }

    public void cancelByTagPrefix(String tag){
        // Same removal walk as cancelByTag, but it matches keys starting with the given text and
        // does not record the tag, so isCanceled stays false for it.
        for (int i=0; i<loaders.size();i++){
            ImageLoader loader = loaders.get(i);
            String loaderTag = loader.getKey();
            if (loaderTag != null && loaderTag.startsWith(tag)){
                loader.abort();
                loaders.remove(i);
                i--;
            }
        }
        clearCacheIfIdle();
    }

    /**
     * Clears cache
     */
    public void clearAllCache() {
        Loggy.verbose("LupaImageLoaders","clearAllCache");
        // With two loaders listed the flag is set; when the first finishes one remains and nothing
        // happens; when the second is removed the list is empty and clearCacheIfIdle clears the
        // caches.
        if (loaders.size() == 0) {
            clearCachesNow();
        } else {
            cacheClearPending = true;
        }
    }

    public final void clearCachesNow() {
        // Clears the memory, disk and thumbnail memory caches at once, whether or not loaders are
        // active; callers that want to wait go through clearAllCache.
        Loggy.verbose("LupaImageLoaders","clearAllCacheNow");
        memoryCache.clearCache();
        diskCache.clearCache();
        thumbnailCache.clearCache();
    }

    public final void clearCacheIfIdle() {
        if (loaders.size() == 0 && cacheClearPending) {
            cacheClearPending = false;
            clearCachesNow();
        }
    }

    public final void deleteAllLoaders() {
        Loggy.verbose("LupaImageLoaders","deleteAll");
        for (ImageLoader loader : loaders){
            // Each loader gets a null bitmap before it is aborted, the same outcome the error
            // paths give.
            loader.storeBitmap(null);
            loader.abort();
        }
        loaders.clear();
        clearCacheIfIdle();
    }

    public final void startLoader(ImageLoader loader){
        //loaders are held back while a token refresh is running
        if (refreshSubscription == null){
            // A held loader stays listed without a URL; its URL is built anew from the protocol
            // each time it is started.
            String url = loader.buildUrl(protocol);
            loader.load(url);
        }
    }

    public final void executeAllPending() {
        Loggy.verbose("LupaImageLoaders","executeAll");
        for (ImageLoader loader : loaders){
            // Only loaders whose isPending returns false are started; after a successful refresh
            // refreshSubscription is already null, so startLoader does not hold them back again.
            if (!loader.isPending()){
                startLoader(loader);
            }
        }
    }

    public boolean hasLoaderForTag(String tag){
        // Uses tag.equals, so tag must be non-null whenever any loader is listed; a loader with a
        // null key simply fails to match.
        for (int i=0; i<loaders.size();i++){
            ImageLoader loader = loaders.get(i);
            if (tag.equals(loader.getKey())){
                return true;
            }
        }
        return false;
    }

    public void onLoaderFinished(ImageLoader loader) {
        // Removes the loader without storing any bitmap, unlike the success and error callbacks.
        removeLoader(loader);
    }

    public void onLoaderError(ImageLoader loader, VolleyError error) {
        // On a 401 the loader stays listed so executeAllPending can start it once the new token is
        // set. A 403 aborts and drops every loader before the redirect, and setListener must have
        // been called first because this.listener is dereferenced. Any other status, or no
        // response at all, removes only this loader and stores a null bitmap.
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            int code = response.statusCode;
            if (code == 401) {
                Loggy.verbose("LupaImageLoaders","onError refresh token");
                refreshToken();
            } else if (code == 403) {
                Loggy.verbose("LupaImageLoaders","onError need re-login");
                cancelAll();
                LupaGroupaProtocol.LoginListener listener = this.listener.get();
                if (listener != null) {
                    listener.onRedirectToLogin();
                }
            } else {
                Loggy.verbose("LupaImageLoaders","onError other error " + code);
                removeLoader(loader);
                loader.storeBitmap(null);
            }
        } else {
            //this is a connection error, we do not have information to judge what to do
            Loggy.verbose("LupaImageLoaders","onError network response is null");
            removeLoader(loader);
            loader.storeBitmap(null);
        }
    }

    public void onLoaderSuccess(ImageLoader loader, Bitmap bitmap){
        // Removal comes before storing, so a deferred cache clear triggered by the list emptying
        // runs before the bitmap is stored.
        removeLoader(loader);
        loader.storeBitmap(bitmap);
    }

    public final void refreshToken() {
        Loggy.verbose("LupaImageLoaders","refreshToken");
        // A non-null subscription means a refresh is in flight, so further 401s add no second
        // request; the same field makes startLoader hold new loaders back.
        if (refreshSubscription == null) {
            refreshSubscription = protocol.refreshLogin()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<SingleStringResponse>() {
                                  @Override
                                  public void accept(SingleStringResponse result) throws Exception {
                                      // Cleared before executeAllPending, otherwise startLoader
                                      // would still see a refresh running and start nothing. An
                                      // unsuccessful result leaves listed loaders in place without
                                      // restarting them.
                                      refreshSubscription = null;
                                      if (result.isSuccess()) {
                                          Loggy.verbose("LupaImageLoaders","refreshToken success");
                                          String token = result.getPayload();
                                          protocol.setToken(token);
                                          executeAllPending();
                                      } else {
                                          Loggy.error("LupaImageLoaders","refreshToken response is not valid");
                                      }
                                  }
                              },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    Loggy.errorThrowable("LupaImageLoaders","refreshToken error ", throwable);
                                    // On failure the field is cleared and every loader gets a null
                                    // bitmap and is dropped through deleteAllLoaders.
                                    refreshSubscription = null;
                                    deleteAllLoaders();
                                }
                            });
        }
    }


    /**
     * Builds the image's url and cache key and passes both to the memory cache
     */
    public void preloadImage(String groupId, String imageId, LupaImageLoaderSize size){
        // A throwaway loader, never listed or started, is built only for its URL and key logic,
        // with no session, token or processor; the memory cache's invalidateImage receives both
        // results.
        AlbumImageLoader loader = new AlbumImageLoader(this, memoryCache, null,
                groupId, imageId, null, size, 0, 0, null,null);
        String url = loader.buildUrl(protocol);
        String key = loader.buildCacheKey(url);
        memoryCache.invalidateImage(url,key);
    }

    /**
     * Drops the image's cached copies of every size.
     */
    public void removeImage(String groupId, String imageId) {
        // Calls preloadImage once per size value, so each size's URL and key reach the memory
        // cache.
        for (LupaImageLoaderSize size : LupaImageLoaderSize.values()) {
            preloadImage(groupId, imageId, size);
        }
    }

    /**
     * Whether loads under the tag were canceled since the last load under it (SnapshotsProcessFragment's renders).
     */
    public boolean isCanceled(String tag) {
        return canceledTags.contains(tag);
    }

    public final void removeLoader(ImageLoader loader) {
        // Matching is by reference, not equals, and stops at the first hit; clearCacheIfIdle runs
        // even when the loader was not listed, so a deferred clear can fire from here.
        int index = -1;
        for (int i=0; i<loaders.size();i++){
            if (loaders.get(i) == loader){
                index = i;
                break;
            }
        }
        if (index >= 0){
            loaders.remove(index);
        }
        clearCacheIfIdle();
    }


    public void setListener(LupaGroupaProtocol.LoginListener listener) {
        // Only a weak reference is held, so the caller must keep the listener alive or the 403
        // path finds it gone and skips the redirect.
        this.listener = new WeakReference<>(listener);
    }

    public ImageLoader loadImage(String albumId, String imageId, LupaImageLoaderSize size,BitmapProcessor processor) {
        // Full-size album load with no token, zero width and height and no tag.
        return loadImageWithTag(albumId, imageId, null, size, 0, 0, null, processor);
    }

    public ImageLoader loadImageWithTag(String groupId, String imageId, String token,
                                        LupaImageLoaderSize size, int width, int height, String tag, BitmapProcessor processor){
        return loadImageInternal(groupId, imageId, token, size, width, height, tag, false, processor);
    }

    public ImageLoader loadImageInternal(String groupId, String imageId, String token,
                                         LupaImageLoaderSize size, int width, int height, String tag, boolean thumbnail,
                                         BitmapProcessor processor) {
        // The thumbnail flag selects the thumbnail disk cache, otherwise the memory cache. A new
        // load under a tag clears any earlier cancel, so isCanceled turns false for it. Only this
        // path passes the session to its loader.
        ImageCacheManager cache = thumbnail ? this.thumbnailDiskCache : this.memoryCache;
        if (tag != null) {
            canceledTags.remove(tag);
        }
        AlbumImageLoader loader = new AlbumImageLoader(this, cache, session,
                groupId, imageId, token, size, width, height, tag, processor);

        loaders.add(loader);
        startLoader(loader);
        return loader;
    }

    /**
     * Loads a cached file
     *
     * @param size   the required photo size
     * @return the loader
     */
    public ImageLoader loadCachedFile(String fileName, String customTag, LupaImageLoaderSize size, int width,
                                      int height, String tag, boolean thumbnail,BitmapProcessor processor) {
        // Here the thumbnail flag picks between the two disk caches; the loader gets no token or
        // session, and customTag is passed through alongside the tag.
        ImageCacheManager diskCache = thumbnail ? this.thumbnailDiskCache : this.diskCache;
        if (tag != null) {
            canceledTags.remove(tag);
        }
        BackgroundImageLoader loader = new BackgroundImageLoader(this, diskCache,
                fileName, customTag, size, width, height, tag, processor);
        loaders.add(loader);
        startLoader(loader);
        return loader;
    }

    public ImageLoader addResourceLoader(String resourceKey, BitmapProcessor processor) {
        // Resource loader over the memory cache, listed and started the same way as the URL
        // loader.
        CategoryImageLoader loader = new CategoryImageLoader(resourceKey, this, memoryCache, 0, 0, null,processor);
        loaders.add(loader);
        startLoader(loader);
        return loader;
    }
}
