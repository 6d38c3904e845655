/*
 * Lists the images of one Google Photos album, page by page, as a gallery. loadImages requests
 * pages of up to 99 through the session helper, keyed by the album URL from the arguments and by
 * pageToken. Each returned image becomes a GalleryImage. An expired token, or a call to
 * onItemsChanged, starts refreshAccessToken, which stores a new access token and reloads.
 * pendingLoad tracks the page request and pendingTokenRefresh the refresh. releaseResources
 * cancels only the page request; onDestroyView cancels the refresh.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import photos.network.ImagesPage;

import app.image.Size2;

import il.co.eltevik.google_photo.GPImage;
import il.co.eltevik.google_photo.GPTokenExpiredException;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;



public class NativeGoogleImagesFragment extends BaseGalleryImages {

    public String pageToken;
    public Disposable pendingLoad;
    public Disposable pendingTokenRefresh;

    public NativeGoogleImagesFragment() {
    }

    /**
     * Treated as an image authorisation failure: it logs and starts a token refresh.
     */
    @Override
    public void onItemsChanged() {
        Loggy.error("NativeGoogleImages","onImageAuthError");
        refreshAccessToken();
    }

    /**
     * The early return keeps at most one refresh in flight, so repeated triggers share it. The
     * session id is sent as the refresh token. On success the new access token is stored and the
     * images are reloaded; on failure the default error is shown.
     */
    private void refreshAccessToken() {
        if(pendingTokenRefresh != null) {
            return;
        }
        final MainActivity activity = getMainActivity();
        showLoader2();
        String refreshToken = activity.getLupaApplication().getSessionHelper().getSessionId();
        pendingTokenRefresh = activity.getAppAuth().refreshToken(refreshToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( new Consumer<String>() {
                    @Override
                    public void accept(String accessToken) throws Exception {
                        pendingTokenRefresh = null;
                        MainActivity activity = getMainActivity();
                        hideLoader2();
                        activity.getLupaApplication().getSessionHelper().setToken(accessToken);
                        reloadImages();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable err) throws Exception {
                        pendingTokenRefresh = null;
                        hideLoader2();
                        Loggy.info("NativeGoogleImages", "refreshToken error " + err);
                        showDefaultError();
                    }
                });
    }

    /**
     * The album URL is stored under "ALBUM_URL", the key loadImages reads it from.
     */
    public void initWithAlbum(@NonNull GalleryParameters params, @NonNull String title, String albumUrl) {
        Bundle arguments = createArguments(params, title);
        arguments.putString("ALBUM_URL", albumUrl);
        setArguments(arguments);
    }

    /**
     * releaseResources cancels any earlier page request first. Unlike picker items, every returned
     * image is converted without validation.
     */
    public final void loadImages() {
        releaseResources();
        MainActivity activity = getMainActivity();
        setLoadingState(false);

        String albumUrl = getArguments().getString("ALBUM_URL");

        pendingLoad = activity.getLupaApplication().getSessionHelper().requestTicket(albumUrl, 99 , pageToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ImagesPage>() {
                    @Override
                    public void accept(ImagesPage imagesPage) throws Exception {
                        pendingLoad = null;

                        hideLoader2();

                        pageToken = imagesPage.getNextPageToken();

                        ArrayList<GPImage> items = imagesPage.getImages();
                        // an empty page that still has a next page token: request the next page
                        if(items.size() == 0 && pageToken != null) {
                            loadImages();
                        } else {
                            ArrayList<GalleryImage> portion = new ArrayList<>(items.size());

                            for (GPImage item : items) {
                                GalleryImage galleryItem = new GalleryImage(item.getId(), item.getUrl(),
                                        item.getDateTaken(),0, item.getMimeType(),
                                        new Size2(item.getWidth(), item.getHeight()));
                                galleryItem.setThumbUrl(item.getThumbUrl());
                                portion.add(galleryItem);
                            }

                            boolean last = pageToken == null;

                            // An empty last page with nothing loaded before hides the list and
                            // shows the empty-state view before onImagesLoaded runs.
                            if (!portion.isEmpty() || last) {
                                if(images.size() == 0 && portion.size() == 0) {
                                    View v = getView();
                                    if(v != null) {
                                        v.findViewById(LupaGroupResourceIds.u7).setVisibility(View.GONE);
                                        v.findViewById(LupaGroupResourceIds.t7).setVisibility(View.VISIBLE);
                                    }
                                }
                                onImagesLoaded(portion, last);
                            } else {
                                loadImages();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable err) throws Exception {
                        // failed to load images
                        pendingLoad = null;
                        hideLoader2();
                        Loggy.errorThrowable("NativeGoogleImages", "picasa error ", err);
                        // An expired token triggers a refresh instead of the error message; a
                        // successful refresh then reloads the images.
                        if (err instanceof GPTokenExpiredException) {
                            refreshAccessToken();
                            return;
                        }
                        showDefaultError();
                    }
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

    @Override
    public RecyclerView getRecyclerView() {
        View v = getView();
        if(v!=null) {
            return (RecyclerView) v.findViewById(LupaGroupResourceIds.u7);
        } else {
            return null;
        }
    }

    /**
     * Resets pageToken so the reload starts at the first page.
     */
    @Override
    public void refreshContent() {
        showLoadingOverlay(true, getString(StringIds2.B5));
        pageToken = null;
        loadImages();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.j, container, savedInstanceState);
    }

    /**
     * Cancels the token refresh before the view goes away, so its callback cannot run against a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        this.cancelTokenRefresh();
        super.onDestroyView();
    }

    /**
     * Picks the analytics screen name from the gallery mode; any mode not listed reports an empty
     * name.
     */
    @Override
    public void onResume() {
        super.onResume();
        String label;
        switch (mode) {
            case ALBUM_IMAGES:
                label = "Gallery Google Images";
                break;
            case MULTI_MONTHS:
                label = "Calendar Gallery Google Images Multi Month";
                break;
            case SINGLE_MONTH:
                label = "Calendar Gallery Google Images Single Month";
                break;
            case SINGLE_DAY:
                label = "Calendar Gallery Google Images Single Day";
                break;
            case TILES:
                label = "Tiles Gallery Google Images";
                break;
            default:
                label = "";
        }
        getApp().getAnalytics().trackScreen(label);
    }

    public final void cancelTokenRefresh() {
        if(pendingTokenRefresh != null) {
            pendingTokenRefresh.dispose();
            pendingTokenRefresh = null;
        }
    }

    /**
     * Fetches the next page only when no page request is pending and the last response had a
     * token.
     */
    @Override
    public void onSelectionChanged() {
        if(pendingLoad == null && pageToken != null) {
            showLoadingOverlay(true, getString(StringIds2.B5));
            loadImages();
        }
    }

    @Override
    public void releaseResources() {
        if(pendingLoad != null) {
            pendingLoad.dispose();
            pendingLoad = null;
        }
    }
}
