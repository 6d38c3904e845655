/*
 * Uploads a list of tile images, then adds every tile to the basket in one request. processQueue
 * drives everything: it first obtains a tiles GUID, then starts uploads of non-design tiles at
 * most two at a time. Once the uploaded names plus the design tiles account for all tiles, it
 * builds TileDesign entries and sends them to the basket. Each upload loads, crops on a
 * single-thread executor and sends the image, then reports through completeUpload, which records
 * the name and calls processQueue again. Any failure cancels all pending work and tells the screen
 * manager. The GUID and uploaded names survive recreation through saved state, and onResume
 * restarts the queue without repeating finished uploads.
 */
package app.tiles;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.image.EncodedImage;
import app.image.ImageGenerator;
import app.image.LoadedImage;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.tiles.TileImageUploadData;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.StringValueResponse;
import il.co.eltevik.protocol.groupa.TileDesign;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.Scheduler;
import rx.RxUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * A simple {@link Fragment} subclass.
 */
public class TilesUploadFragment extends BaseFragment
{
    /**
     * Bundle keys: the first is the argument holding the tile list, the other two are saved-state
     * keys for the GUID and the uploaded-name map.
     */
    private static final String ARG_TILE_LIST = "ARG_TILE_LIST";
    private static final String TILES_GUID = "TILES_GUID";
    private static final String TILES_SUCCESS_LIST = "TILES_SUCCESS_LIST";

    /**
     * Read from the arguments in every onCreate and never saved separately.
     */
    public ArrayList<TileImageUploadData> tiles;
    /**
     * Maps tile id to the name returned by the server's upload. Its size is one side of the
     * completion test in processQueue, and its values become the photo paths in addToBasket.
     */
    public HashMap<String, String> uploadedUrls;
    /**
     * Empty means no GUID yet; processQueue uses isEmpty as that test before any upload or basket
     * request.
     */
    public String tilesGuid;

    /**
     * Non-null while the basket request is pending, so processQueue does not start a second one;
     * doFinally and cancelBasketRequest reset it to null.
     */
    public Disposable basketRequest;
    /**
     * Same role as basketRequest, for the GUID request.
     */
    public Disposable guidRequest;
    /**
     * Built on cropExecutor, so crops run one at a time on one background thread.
     */
    public Scheduler scheduler;
    private ExecutorService cropExecutor;

    /**
     * Tile id to the subscription of its running upload. Its size caps concurrency at two, and
     * cancelAll disposes every entry.
     */
    public HashMap<String, Disposable> inFlightUploads;

    public TilesUploadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewReady() {
        setToolbarTitle("");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Loggy.debug("TilesUpload", "onCreate");
        inFlightUploads = new HashMap<>();
        // A new executor per instance; onDestroy shuts it down.
        cropExecutor = Executors.newSingleThreadExecutor();
        scheduler = Schedulers.from(cropExecutor);
        // Only the GUID and the uploaded names come from saved state; the tile list always comes
        // from the arguments.
        tiles = (ArrayList<TileImageUploadData>) getArguments().getSerializable(ARG_TILE_LIST);

        if(savedInstanceState != null) {
            tilesGuid = savedInstanceState.getString(TILES_GUID);
            uploadedUrls = (HashMap<String, String>) savedInstanceState.getSerializable(TILES_SUCCESS_LIST);
        }
        else {
            // Fresh start: processQueue will fetch a GUID before any upload begins.
            tilesGuid = "";
            uploadedUrls = new HashMap<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater, StyleIds.fragment_tiles_upload, container, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        Loggy.debug("TilesUpload", "onPause");
        View view = getView();
        if(view != null)
        {
            ImageView imageProgress = (ImageView) view.findViewById(LupaGroupResourceIds.tiles_upload_progress);
            // The progress image's drawable is cast to a frame animation, stopped here and
            // restarted in onResume.
            AnimationDrawable frameAnimation = (AnimationDrawable) imageProgress.getDrawable();
            frameAnimation.stop();
        }
        // Pausing disposes the GUID, basket and upload requests. Finished uploads stay in
        // uploadedUrls, so the processQueue call in onResume restarts only the unfinished ones.
        cancelAll();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Loggy.debug("TilesUpload", "onResume");
        View view = getView();
        if(view != null)
        {
            ImageView imageProgress = (ImageView) view.findViewById(LupaGroupResourceIds.tiles_upload_progress);
            AnimationDrawable frameAnimation = (AnimationDrawable) imageProgress.getDrawable();
            frameAnimation.start();
        }
        processQueue();
        getApp().getAnalytics2().trackScreen("Tiles Upload");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Loggy.debug("TilesUpload", "onSaveInstanceState");
        outState.putString(TILES_GUID, tilesGuid);
        // Lets a recreated fragment reuse the same GUID and skip tiles that already uploaded.
        outState.putSerializable(TILES_SUCCESS_LIST, uploadedUrls);
    }

    @Override
    public void onDestroy()
    {
        cancelAll();
        // Subscriptions are disposed first; after shutdown the executor accepts no new tasks, so
        // the crop scheduler cannot run further work.
        cropExecutor.shutdown();
        super.onDestroy();
    }
    
    /**
     * Success path of one upload: stores the server name under the tile id, frees its in-flight
     * slot, and pumps the queue to start the next tile or the basket step.
     */
    public final void completeUpload(TileImageUploadData tileImage, String uploadedName)
    {
        String id = tileImage.getId();
        Loggy.debug("TilesUpload", "completeUpload - " + id + " - " + tileImage.getUrl());
        uploadedUrls.put(tileImage.getId(), uploadedName);
        inFlightUploads.remove(id);
        processQueue();
    }

    public final void processQueue()
    {
        Loggy.debug("TilesUpload", "process");
        // Without a GUID no upload can start, since uploads send it with every image. Only one
        // GUID request runs at a time, and its success calls processQueue again.
        if(tilesGuid.isEmpty()) {
            if(guidRequest == null) {
                fetchTilesGuid();
            }
            return;
        }

        int designImagesCount = countDesignTiles();
        // Example: 5 tiles, 2 of them design tiles, 3 uploaded names gives 5 == 3 + 2, so the
        // basket request starts. Design tiles never upload, so they are counted here instead.
        if(tiles.size() == (uploadedUrls.size() + designImagesCount)) {
            if(basketRequest == null) {
                addToBasket();
            }
            return;
        }

        // At most two uploads run at once; completeUpload frees a slot and calls back in.
        if(inFlightUploads.size() >= 2)
            return;

        // Scans in list order, skipping design tiles and any tile already in flight or uploaded,
        // and returns as soon as two uploads are running.
        for(TileImageUploadData tile : tiles) {
            if(tile.getImageSource() != ImageSource.DESIGN_TILES) {
                String id = tile.getId();
                if (!inFlightUploads.containsKey(id) && !uploadedUrls.containsKey(id)) {
                    Loggy.debug("TilesUpload", "start " + id + " " + tile.getUrl());
                    inFlightUploads.put(tile.getId(), uploadImage(tile));
                    if (inFlightUploads.size() >= 2)
                        return;
                }
            }
        }
    }

    /**
     * Counts design tiles, which addToBasket sends by id without uploading.
     */
    public final int countDesignTiles()
    {
        int counter = 0;
        for(TileImageUploadData tile : tiles) {
            if(tile.getImageSource() == ImageSource.DESIGN_TILES) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Builds and subscribes the pipeline for one tile: load the source image, crop it, upload the
     * encoded bytes, then report back on the main thread. The returned subscription is what
     * processQueue stores in inFlightUploads.
     */
    public final Disposable uploadImage(TileImageUploadData tileImage)
    {
        return Single.just(tileImage)
                .flatMap(new Function<TileImageUploadData, SingleSource<LoadedImage>>() {
                    @Override
                    public SingleSource<LoadedImage> apply(TileImageUploadData tileImage) throws Exception {
                        String originalUrl = tileImage.getUrl();
                        // Takes the loader's first emission, or fails if it emits none, with
                        // RxUtils.RetryWithDelay set up for ImageLoaderFactory.NetworkError.
                        return getApp().getImageLoaderFactory().loadImage(originalUrl, tileImage.getImageSource()).firstOrError()
                                .retryWhen(new RxUtils.RetryWithDelay(AndroidSchedulers.mainThread(), 2, 1000L, 10, ImageLoaderFactory.NetworkError.class));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<LoadedImage, SingleSource<EncodedImage>>() {
                    @Override
                    public SingleSource<EncodedImage> apply(LoadedImage loadedImage) throws Exception {
                        CropImageData cropData = tileImage.getCropImageData();
                        // The crop runs on the fragment's single-thread scheduler using the tile's
                        // own crop data, taking the first encoded result.
                        return ImageGenerator.cropImageAsync(loadedImage.getBytes(), cropData, 85, 0L, false, scheduler).firstOrError();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<EncodedImage, SingleSource<StringValueResponse>>() {
                    @Override
                    public SingleSource<StringValueResponse> apply(EncodedImage encodedImage) throws Exception {
                        // Sends the encoded bytes under the current tilesGuid, which processQueue
                        // guarantees is non-empty before any upload starts.
                        return getApp().getProtocol().uploadTileImage(tilesGuid, encodedImage.getData())
                                .retryWhen(new RxUtils.RetryWithDelay(AndroidSchedulers.mainThread(), 2, 1000L, 10));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StringValueResponse>() {
                    @Override
                    public void accept(StringValueResponse response) throws Exception {
                        // The response payload becomes the tile's uploaded name. A response that
                        // is not a success shows the default error and stops the whole batch, not
                        // just this tile.
                        if(response.isSuccess()) {
                            TilesUploadFragment.this.completeUpload(tileImage, response.getPayload());
                        }
                        else {
                            Loggy.error("TilesUpload", "upload server error");
                            TilesUploadFragment.this.showDefaultError();
                            TilesUploadFragment.this.stopWithError();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        // Every error type ends the batch through stopWithError. Errors that are
                        // neither a load or upload network error nor a load auth error are also
                        // wrapped with the tile's URL and sent to the crash reporter.
                        TilesUploadFragment.this.showErrorToast(error);
                        if (error instanceof ImageLoaderFactory.NetworkError) {
                            Loggy.errorThrowable("TilesUpload", "image load network error", error);
                            TilesUploadFragment.this.stopWithError();
                        } else if (error instanceof ImageLoaderFactory.AuthError) {
                            Loggy.errorThrowable("TilesUpload", "image load auth error", error);
                            TilesUploadFragment.this.stopWithError();
                        } else if (error instanceof LupaGroupaProtocol.NetworkError) {
                            Loggy.errorThrowable("TilesUpload", "image upload network error", error);
                            TilesUploadFragment.this.stopWithError();
                        } else {
                            Loggy.errorThrowable("TilesUpload", "process image other error, drop image", error);
                            String uri = tileImage.getUrl();
                            Exception exception = new Exception("UploadService error: " + uri, error);
                            getApp().getCrashReporter().recordException(exception);
                            TilesUploadFragment.this.stopWithError();
                        }
                    }
                });
    }

    public final void fetchTilesGuid()
    {
        // Both failure handlers, one for an unsuccessful response and one for a throwable, stop
        // the batch, report the error and return reactive.Single.never(). On success the GUID is
        // stored and processQueue runs, which starts the uploads.
        guidRequest = wrapRequest(false, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().requestTilesGuid(), response -> {
            Loggy.debug("TilesUpload", "getTilesGuidRequest " + response.toString());
            stopWithError();
            reportError(ErrorUIType.UI, RequestType.GET_DATA, response, null, null);
            return reactive.Single.never();
        }, throwable -> {
            Loggy.debug("TilesUpload", "getTilesGuidRequest " + throwable);
            stopWithError();
            reportError(ErrorUIType.UI, null, null, null, throwable);
            return reactive.Single.never();
        }).doOnSuccess(projectGuidResponse -> {
            Loggy.debug("TilesUpload", "tile guid got successfully");
            tilesGuid = projectGuidResponse.getPayload();
            processQueue();
        }).doFinally(() -> guidRequest = null).subscribe();
    }


    /**
     * Disposes all pending work before notifying the screen manager of the failure.
     */
    public final void stopWithError()
    {
        Loggy.debug("TilesUpload", "stopWithError");
        cancelAll();
        getScreenManager().onTilesUploadFailed();
    }

    /**
     * Joins the uploaded names, one per line, only for the debug log, then cancels any leftover
     * work and reports completion.
     */
    public final void stopWithSuccess()
    {
        Loggy.debug("TilesUpload", "stopWithSuccess");

        String uploaded = "";
        for(String name : uploadedUrls.values()) {
            uploaded += name + '\n';
        }
        Loggy.debug("TilesUpload", "Succefully uploaded:\n" + uploaded);
        cancelAll();
        getScreenManager().onTilesUploadCompleted();
    }

    public final void addToBasket()
    {
        // This local list shadows the field; this.tiles is the source of the tiles, in their
        // original order.
        ArrayList<TileDesign> tiles = new ArrayList<>(this.tiles.size());
        for(TileImageUploadData tile : this.tiles)
        {
            CropImageData cropData = tile.getCropImageData();
            String path = null;
            String addBorder = null;
            String addMirror = null;
            String type = null;
            String product = null;
            String frame = null;

            // Design tiles are sent by their id with an empty frame; border and mirror stay null.
            if(tile.getImageSource() == ImageSource.DESIGN_TILES) {
                path = tile.getId();
                type = "design";
                frame = "";
                product = "kappa";
            }
            else {
                // Photo tiles use their uploaded name as path. A border type of 1 gives
                // passe-partout and a filter of 1 gives bw in the mirror field. A frame color
                // switches the product to frame. Example: border 1, filter 0, no frame color gives
                // (name, passe-partout, no, photo, kappa, empty frame).
                path = uploadedUrls.get(tile.getId());
                type = "photo";
                addMirror = "no";
                addBorder = "no";
                product = "kappa";
                if(cropData.getBorderType() == 1)
                    addBorder = "passe-partout";
                if(cropData.getFilter() == 1)
                    addMirror = "bw";
                frame = cropData.getFrameColorId();
                if(frame != null) {
                    product = "frame";
                }
                else {
                    frame = "";
                }
            }

            TileDesign design = new TileDesign(path, addBorder, addMirror, type, product, frame);
            tiles.add(design);
        }


        // Same failure handling as fetchTilesGuid; a success sends analytics and then finishes the
        // screen through stopWithSuccess.
        basketRequest = wrapRequest(false,
                                    ErrorUIType.UI,
                                    RequestType.SEND_DATA,
                                    getApp().getProtocol().addTilesToBasket(tilesGuid, tiles),
                                    response -> {
                                        Loggy.debug("TilesUpload", "startAddBasketRequest " + response.toString());
                                        stopWithError();
                                        reportError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);
                                        return reactive.Single.never();
                                    },
                                    throwable -> {
                                        Loggy.debug("TilesUpload", "startAddBasketRequest " + throwable);
                                        stopWithError();
                                        reportError(ErrorUIType.UI, null, null, null, throwable);

                                        return reactive.Single.never();
                                    }
                                    )
                .doOnSuccess(response -> {
                    Loggy.debug("TilesUpload", "add basket success");
                    // One analytics event per uploaded name, with a trailing .jpg removed, so
                    // abc.jpg is tracked as abc.
                    for(String url : uploadedUrls.values()) {
                        if(url.endsWith(".jpg"))
                            url = url.substring(0, url.length() - 4);
                        getApp().getAnalytics2().trackTileAddToBasket(url, 20, -1, 5, "", 1, 1);
                    }
                    stopWithSuccess();
                }).doFinally(() -> basketRequest = null).subscribe();
    }

    /**
     * Disposing and clearing the field lets a later processQueue call start the request again.
     */
    public final void cancelBasketRequest()
    {
        if(basketRequest != null) {
            basketRequest.dispose();
            basketRequest = null;
        }
    }

    /**
     * Same pattern as cancelBasketRequest, for the GUID request.
     */
    public final void cancelGuidRequest()
    {
        if(guidRequest != null) {
            guidRequest.dispose();
            guidRequest = null;
        }
    }

    /**
     * Cancels the GUID request, the basket request and every upload, and empties the map so
     * processQueue sees no running uploads.
     */
    public final void cancelAll()
    {
        cancelGuidRequest();
        cancelBasketRequest();
        for (HashMap.Entry<String, Disposable> entry : inFlightUploads.entrySet()) {
            entry.getValue().dispose();
        }
        inFlightUploads.clear();
    }


    /**
     * Stores the list in a new argument bundle; it must be set before onCreate, which reads it.
     */
    public void putTileList(ArrayList<TileImageUploadData> tilesList)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TILE_LIST, tilesList);
        setArguments(args);
    }

}
