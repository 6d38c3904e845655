/*
 * Shows the images picked in a Google Photos picker session as a gallery page. initWithSession
 * stores the session id in the arguments, and onCreate reads it back into sessionId. loadImages
 * asks fetchPage for pages of up to 99 items, converts each with toGalleryImage, and passes the
 * survivors to onImagesLoaded. nextPageToken carries paging state between calls, and
 * pendingRequest is non-null while a page is in flight. onSelectionChanged and refreshContent both
 * check or reset these before loading again. When the access token has expired, fetchImages
 * refreshes it once and repeats the request.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import photos.network.MediaItemModel;
import photos.network.MediaItemsResponse;

import app.image.Size2;

import il.co.eltevik.google_photo.GPTokenExpiredException;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;



import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

public class GooglePickedImagesFragment extends BaseGalleryImages {

    private static final String TAG = "GPPIckedImagesFragment";

    private static final String ARG_SESSION_ID = "ARG_SESSION_ID";

    public String sessionId;
    public String nextPageToken;
    public Disposable pendingRequest;

    public GooglePickedImagesFragment() {
    }

    /**
     * Puts the session id next to the base arguments from createArguments; onCreate reads it back
     * under ARG_SESSION_ID.
     */
    public void initWithSession(@NonNull GalleryParameters params, String sessionId, @NonNull MainActivity activity) {
        String title = activity.getString(StringIds2.J5);
        Bundle arguments = createArguments(params, title);
        arguments.putString(ARG_SESSION_ID, sessionId);
        setArguments(arguments);
        markResumed();
    }

    /**
     * Errors other than GPTokenExpiredException pass through unchanged. Trace with retry=true and
     * an expired token: the token is refreshed, then fetchImages runs again with retry=false. If
     * that second attempt also hits an expired token, it logs and emits the error instead of
     * looping.
     */
    public static Single<MediaItemsResponse> fetchImages(
            @NonNull MainActivity activity, String sessionId, int pageSize,
            String pageToken, boolean retry) {
        return activity.getLupaApplication().getSessionHelper().getClient().getPickerItems(sessionId, pageSize, pageToken)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext((err) -> {
                    if (err instanceof GPTokenExpiredException) {
                        if (retry) {
                            // refresh the token once, then repeat the request without further retries
                            return GPPickerHostFragment.refreshToken(activity)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap(r ->
                                            fetchImages(activity, sessionId, pageSize, pageToken, false));
                        }
                        Loggy.error(TAG, "doGetImages: cannot refresh token - order");
                    }
                    return Single.error(err);
                });
    }

    /**
     * Returns null for any item missing an id, not of type PHOTO, or lacking a media file, base
     * URL, mime type or metadata. A width or height of 0 or less also gives null. loadImages
     * filters these nulls out.
     */
    public static GalleryImage toGalleryImage(MediaItemModel item) {
        if (item == null) {
            return null;
        }
        String id = item.getId();
        if (TextUtils.isEmpty(id)) {
            Loggy.error(TAG, "gpPickedMediaItemToGalleryImage: no id: " + item);
            return null;
        }
        String type = item.getType();
        if (!TextUtils.equals(type, "PHOTO")) {
            Loggy.error(TAG, "gpPickedMediaItemToGalleryImage: not an image: " + item);
            return null;
        }
        MediaItemModel.MediaFile mediaFile = item.getMediaFile();
        if (mediaFile == null) {
            Loggy.error(TAG, "gpPickedMediaItemToGalleryImage: no media file: " + item);
            return null;
        }
        String url = mediaFile.getBaseUrl();
        if (TextUtils.isEmpty(url)) {
            Loggy.error(TAG, "gpPickedMediaItemToGalleryImage: no base URI: " + item);
            return null;
        }
        Date date = LupaGroupaProtocol.parseDateWithFallback(item.getCreateTime(),
                "gpPickedMediaItemToGalleryImage");
        // An item whose create time cannot be parsed is still kept, dated at the current time.
        if (date == null) {
            date = new Date();
        }
        String mime = mediaFile.getMimeType();
        if (TextUtils.isEmpty(mime)) {
            Loggy.error(TAG, "gpPickedMediaItemToGalleryImage: no mime type: " + item);
            return null;
        }
        MediaItemModel.MediaFileMetadata meta = mediaFile.getMediaFileMetadata();
        if (meta == null) {
            Loggy.error(TAG, "gpPickedMediaItemToGalleryImage: no media file metadata: " + item);
            return null;
        }

        int width = meta.getWidth();
        int height = meta.getHeight();
        if (width <= 0 || height <= 0) {
            Loggy.error(TAG, "gpPickedMediaItemToGalleryImage: invalid size [" +
                    width + "; " + height + "]: " + item);
            return null;
        }

        // The base URL gets the "=d" suffix for the full image and "=w200-h200-c" for a 200 by 200
        // cropped thumbnail.
        GalleryImage galleryItem = new GalleryImage(id, url + "=d", date.getTime(),
                0, mime, new Size2(width, height));
        galleryItem.setThumbUrl(url + "=w200-h200-c");

        return galleryItem;
    }

    public final Single<MediaItemsResponse> fetchPage(int pageSize, String pageToken, boolean retry) {
        MainActivity activity = getMainActivity();
        return fetchImages(activity, sessionId, pageSize, pageToken, retry);
    }

    /**
     * releaseResources first drops any in-flight page, so at most one request runs at a time.
     */
    public final void loadImages() {
        releaseResources();
        setLoadingState(false);

        pendingRequest = fetchPage(99, nextPageToken, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaItemsResponse -> {
                    pendingRequest = null;

                    hideLoader2();

                    // An empty token becomes null, so last is true exactly when the server offers
                    // no further page.
                    nextPageToken = !TextUtils.isEmpty(mediaItemsResponse.getNextPageToken()) ?
                            mediaItemsResponse.getNextPageToken() : null;

                    boolean last = nextPageToken == null;

                    ArrayList<GalleryImage> portion = mediaItemsResponse.getMediaItems().stream()
                            .map(GooglePickedImagesFragment::toGalleryImage)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toCollection(ArrayList::new));

                    // Trace: a page of 5 items that are all non-photos, with a token, gives an
                    // empty portion and calls loadImages again for the next page. An empty last
                    // page with nothing loaded before swaps the list for the empty-state view.
                    if (!portion.isEmpty() || nextPageToken == null) {
                        if (images.isEmpty() && portion.isEmpty()) {
                            View v = getView();
                            if (v != null) {
                                v.findViewById(LupaGroupResourceIds.u7).setVisibility(View.GONE);
                                v.findViewById(LupaGroupResourceIds.t7).setVisibility(View.VISIBLE);
                            }
                        }
                        onImagesLoaded(portion, last);
                    } else {
                        loadImages();
                    }
                }, (Throwable e) -> {
                    // failed to load images
                    pendingRequest = null;
                    hideLoader2();
                    Loggy.errorThrowable(TAG, "startGettingImages: error", e);
                    showDefaultError();
                });
    }

    @Override
    public SectionedGalleryAdapter createAdapter() {
        return new CreateDateGalleryAdapter(getContext(), mode,
                getMainActivity().getUploadQueue().getStartMonthIndex(), getConstraints(),
                getMainActivity().getAppServices().getPicasaCache(), this);
    }

    @Override
    public ImageSource getImageSource() {
        return ImageSource.PICASA;
    }

    /**
     * Returns null before the view is created or after it is destroyed, so callers must handle
     * null.
     */
    @Override
    public RecyclerView getRecyclerView() {
        View v = getView();
        if (v != null) {
            return v.findViewById(LupaGroupResourceIds.u7);
        } else {
            return null;
        }
    }

    /**
     * Clearing the token makes the next request start from the first page.
     */
    @Override
    public void refreshContent() {
        showLoadingOverlay(true, getString(StringIds2.B5));
        nextPageToken = null;
        loadImages();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Assumes initWithSession set the arguments; without them getArguments returns null and
        // this line throws.
        sessionId = args.getString(ARG_SESSION_ID);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.j, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Gallery Google Picked Images");
    }

    /**
     * Loads the next page only when no request is pending and more pages remain.
     */
    @Override
    public void onSelectionChanged() {
        if (pendingRequest == null && nextPageToken != null) {
            showLoadingOverlay(true, getString(StringIds2.B5));
            loadImages();
        }
    }

    /**
     * The field is cleared before dispose, so pendingRequest is already null while disposal runs.
     */
    @Override
    public void releaseResources() {
        if (pendingRequest != null) {
            Disposable r = pendingRequest;
            pendingRequest = null;
            r.dispose();
        }
    }
}
