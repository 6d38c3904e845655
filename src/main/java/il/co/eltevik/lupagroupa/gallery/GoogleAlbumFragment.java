/*
 * Shows the user's Google Photos albums in a two-column grid and pages them in through the session
 * helper. onViewCreated wires the adapter, account link and title, then starts with
 * loadAlbum(true); onEndReached asks for later pages with loadAlbum(false) only while no request
 * is running and a next-page token exists. loadAlbum adds results to albumItems, drops albums with
 * no images, puts an "all photos" entry first when the library has images, and fetches again at
 * once after pages that add nothing. An expired-token error goes through refreshToken, which
 * stores the new token and resumes loading. The two Disposable fields double as in-flight flags
 * and are disposed in onDestroyView.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.Disposable;

import photos.network.Album2;

import il.co.eltevik.google_photo.GPTokenExpiredException;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.protocol.groupa.AlbumImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

public class GoogleAlbumFragment extends BaseFragment implements GalleryAdapter.Listener, MainActivity.UploadImageListener
{
    /**
     * Counts requests made in a row for pages that added no albums; loadAlbum resets it when the
     * token is null or empty and when a load ends without retrying.
     */
    public int attemptCount;
    /**
     * Token of the next page from the last result. Null means the next load starts from the first
     * page: loadAlbum then makes a fresh albumItems list and checks whether the library has any
     * images.
     */
    public String nextPageToken;
    /**
     * Albums shown so far, kept across view recreation; onViewCreated hands it to the new adapter
     * before loading again.
     */
    public ArrayList<Album2> albumItems;
    /**
     * Non-null while a page request is running; onEndReached will not start another load until it
     * is cleared.
     */
    public Disposable imagesDisposable;
    /**
     * Non-null while a token refresh is running; like imagesDisposable, it blocks onEndReached.
     */
    public Disposable tokenDisposable;


    @Override
    public void onResume()
    {
        super.onResume();

        // The parameters come from the bundle built by setParameters, so that method must have run
        // before the fragment resumes.
        GalleryParameters galleryParameters = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");

        String googleGalleryAnalyticsKey;

        switch (galleryParameters.getGalleryMode())
        {
            case TILES:
                googleGalleryAnalyticsKey = "Tiles Gallery Google Albums";
                break;
            case SINGLE_DAY:
                googleGalleryAnalyticsKey = "Calendar Gallery Google Albums Single Day";
                break;
            case SINGLE_MONTH:
                googleGalleryAnalyticsKey = "Calendar Gallery Google Albums Single Month";
                break;
            case MULTI_MONTHS:
                googleGalleryAnalyticsKey = "Calendar Gallery Google Albums Multi Month";
                break;
            case ALBUM_IMAGES:
                googleGalleryAnalyticsKey = "Gallery Google Albums";
                break;
            // Any other mode is tracked with an empty screen name.
            default:
                googleGalleryAnalyticsKey = "";
                break;
        }

        getApp().getAnalytics().trackScreen(googleGalleryAnalyticsKey);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater, StyleIds.googleAlbumsFragmentLayout, container, savedInstanceState);
    }


    @Override
    public void onViewReady()
    {
        setToolbarTitle(getString(StringIds2.googleAlbumsTitle));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        MainActivity mainActivity = getMainActivity();
        GalleryAdapter googleAlbumsAdapter = new GalleryAdapter(mainActivity.getAppServices().getPicasaCache(), this);

        RecyclerView galleryRecyclerView = view.findViewById(LupaGroupResourceIds.googleAlbumsRecycler);
        galleryRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        galleryRecyclerView.setAdapter(googleAlbumsAdapter);

        // Restores albums loaded before the view was last destroyed; loadAlbum(true) below still
        // starts paging over with a new list.
        if (albumItems != null)
        {
            googleAlbumsAdapter.setAlbums(albumItems);
        }

        TextView googlePhotosTextView = view.findViewById(LupaGroupResourceIds.googlePhotosAccountLink);
        googlePhotosTextView.setPaintFlags(googlePhotosTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Changing account is refused while the gallery parameters already hold Google Photos or
        // an upload is unfinished. These are the same two checks updateLinkAlpha uses to dim this
        // link. Otherwise the session is cleared and the sign-in screen opens.
        googlePhotosTextView.setOnClickListener(v ->
        {
            GalleryParameters galleryParameters = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");

            if (galleryParameters.hasGooglePhotos())
            {
                showSimpleDialog(getString(StringIds2.accountChangeBlockedMessage), getString(StringIds2.dialogOk));
            }
            else if (!getApp().getProtocol().isUploadFinished())
            {
                showSimpleDialog(getString(StringIds2.accountChangeLockedMessage), getString(StringIds2.dialogOk));
            }
            else
            {
                getMainActivity().getLupaApplication().getSessionHelper().clearSession();
                getScreenManager().showGoogleSignIn();
            }
        });

        // showAlbumTitle hides the title when the session token is null.
        showAlbumTitle(mainActivity.getLupaApplication().getSessionHelper().getToken());

        // The loader stays up until loadAlbum's callbacks or refreshToken's error path hide it.
        showLoader2();
        loadAlbum(true);

        updateLinkAlpha();

        // Upload notices can change whether uploads are finished, so onImageUploaded re-dims the
        // link. The listener is removed again in onDestroyView.
        mainActivity.addImageListener(this);
    }


    @Override
    public void onDestroyView()
    {
        // Disposing the pending requests stops them from delivering results to callbacks that look
        // up views through getView(). Nulling the fields leaves the load state idle if the view is
        // recreated.
        getMainActivity().removeImageListener(this);
        RecyclerView recyclerView = getView().findViewById(LupaGroupResourceIds.googleAlbumsRecycler);
        recyclerView.setAdapter(null);

        if (imagesDisposable != null)
        {
            imagesDisposable.dispose();
            imagesDisposable = null;
        }

        if (tokenDisposable != null)
        {
            tokenDisposable.dispose();
            tokenDisposable = null;
        }

        super.onDestroyView();
    }


    @Override
    public void onDetach()
    {
        getMainActivity().getAppServices().getPicasaCache().clearCache();
        super.onDetach();
    }


    /**
     * Dims the account link to 0.3 alpha when a tap on it would be refused, and restores full
     * opacity otherwise. It returns without change when there is no view.
     */
    public final void updateLinkAlpha()
    {
        View view = getView();
        if (view != null)
        {
            View googlePhotosTextView = view.findViewById(LupaGroupResourceIds.googlePhotosAccountLink);

            GalleryParameters galleryParameters = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");

            if (galleryParameters.hasGooglePhotos() || !getApp().getProtocol().isUploadFinished())
            {
                googlePhotosTextView.setAlpha(0.3f);
            }
            else
            {
                googlePhotosTextView.setAlpha(1.0f);
            }
        }
    }


    public final void showAlbumTitle(String photoLabel)
    {
        TextView textView = getView().findViewById(LupaGroupResourceIds.googleAccountTitle);

        if (photoLabel == null)
        {
            // INVISIBLE keeps the title's layout space, so the views around it do not shift.
            textView.setVisibility(View.INVISIBLE);
        }
        else
        {
            String text = getString(StringIds2.googleAccountTitleFormat, photoLabel);
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onEndReached()
    {
        Loggy.error("NativeGoogleGallery", "onBindLastItem");

        // The load starts only when neither a page request nor a token refresh is running and a
        // next-page token exists. This stops repeated end-of-list callbacks from starting
        // overlapping loads.
        if (imagesDisposable == null && tokenDisposable == null && nextPageToken != null)
        {
            showLoadingOverlay(true, getString(StringIds2.loadingMoreAlbums));
            loadAlbum(false);
        }
    }


    public final void refreshToken()
    {
        MainActivity mainActivity = getMainActivity();
        String eventToken = mainActivity.getLupaApplication().getSessionHelper().getSessionId();
        // Refreshes the auth token using the session id. The failed request left nextPageToken
        // unchanged, so the loadAlbum(false) on success asks again for the same page. After a
        // first-page failure, the token is still null, so loading starts over.
        tokenDisposable = mainActivity.getAppAuth().refreshToken(eventToken)
                .subscribe(token ->
                           {
                               tokenDisposable = null;
                               getMainActivity().getLupaApplication().getSessionHelper().setToken(token);
                               loadAlbum(false);
                           },
                           error ->
                           {
                               // Clearing the field first lets onEndReached try again later.
                               tokenDisposable = null;
                               Loggy.info("NativeGoogleGallery", "refreshToken error " + error);
                               hideLoader2();
                               showDefaultError();
                           });
    }


    public final void loadAlbum(boolean isFirstHit)
    {
        // A first hit drops pagination state, so the request begins at the first page.
        if (isFirstHit)
        {
            nextPageToken = null;
        }

        // A null token means starting over, so results go into a new list rather than being
        // appended.
        if (nextPageToken == null)
        {
            albumItems = new ArrayList<>();
        }

        // Retry counting carries on only across pages fetched with a real token; with no token it
        // starts at zero.
        if (TextUtils.isEmpty(nextPageToken))
        {
            attemptCount = 0;
        }

        // Holds this request's token in a local so the result's new nextPageToken can be compared
        // with it. attempt is this request's number: after two retries attemptCount is 2, so this
        // is attempt 3.
        String pageToken = nextPageToken;
        int attempt = attemptCount + 1;
        // Settings decide whether fetchItems may use cached results.
        boolean useCache = getApp().getSettings().googleAlbumsCache.resolveEnabled();
        boolean isNewToken = pageToken == null;

        // A one-element array lets the lambda set the flag. It stays false on later pages, so only
        // a first-page check can add the "all photos" entry.
        final boolean[] hasImages = new boolean[1];

        // Starting from Single.just(true) lets the optional library check and the page fetch run
        // in order within one chain.
        imagesDisposable = Single.just(true)
                                 .flatMap(ignored ->
                                          {
                                              // Later pages skip the library check.
                                              if (!isNewToken)
                                              {
                                                  return Single.just(true);
                                              }
                                              else
                                              {
                                                  // On the first page, check whether the library has any images at all
                                                  return getMainActivity().getLupaApplication().getSessionHelper().requestTicket("", 1, null)
                                                                          .observeOn(AndroidSchedulers.mainThread())
                                                                          .flatMap(album ->
                                                                                   {
                                                                                       // A null image list counts as an empty library.
                                                                                       hasImages[0] = album.getImages() != null && album.getImages().size() > 0;
                                                                                       return Single.just(true);
                                                                                   });
                                              }
                                          })
                                 .flatMap(ignored -> getMainActivity().getLupaApplication().getSessionHelper().fetchItems(50, pageToken, useCache))
                                 .observeOn(AndroidSchedulers.mainThread())
                                 .subscribe(result ->
                                            {
                                                // The field is cleared before anything else, because
                                                // a retry at the end of this callback assigns a new
                                                // request to it.
                                                imagesDisposable = null;
                                                nextPageToken = result.getNextPageToken();
                                                hideLoader2();

                                                boolean updateView = false;

                                                // Adds the "all photos" entry, which has an empty
                                                // name, a localized title and a zero count, as the
                                                // first item. It is added only when the list is
                                                // still empty and the first-page check found images.
                                                // The entry is not subject to the zero-count filter
                                                // below, which applies only to the result's albums.
                                                if (albumItems.size() <= 0 && hasImages[0])
                                                {
                                                    String albumName = "";
                                                    String title = getString(StringIds2.allPhotosAlbumTitle);
                                                    Album2 tmpAlbum = new Album2(albumName, title, 0, null);
                                                    albumItems.add(tmpAlbum);

                                                    updateView = true;
                                                }

                                                // A null album list is treated as empty, and albums
                                                // whose image count is zero are dropped. For
                                                // example, 50 returned albums with 3 empty ones add
                                                // 47.
                                                List<Album2> albums = Optional.ofNullable(result.getAlbums())
                                                                              .orElseGet(ArrayList::new)
                                                                              .stream()
                                                                              .filter(album -> album.getImageCount() != 0)
                                                                              .collect(Collectors.toCollection(ArrayList::new));

                                                if (albums.size() > 0)
                                                {
                                                    albumItems.addAll(albums);
                                                    updateView = true;
                                                }

                                                // The adapter is refreshed only when this page added
                                                // something.
                                                if (updateView)
                                                {
                                                    RecyclerView albumsRecyclerView = getView().findViewById(LupaGroupResourceIds.googleAlbumsRecycler);
                                                    GalleryAdapter googleAlbumsAdapter = (GalleryAdapter) albumsRecyclerView.getAdapter();
                                                    googleAlbumsAdapter.setAlbums(albumItems);
                                                }

                                                TextView emptyAlbumTextView = getView().findViewById(LupaGroupResourceIds.googleAlbumsEmptyText);

                                                // The empty message shows only when there is nothing
                                                // at all, not even the "all photos" entry.
                                                if (albumItems.size() <= 0)
                                                {
                                                    emptyAlbumTextView.setVisibility(View.VISIBLE);
                                                }
                                                else
                                                {
                                                    emptyAlbumTextView.setVisibility(View.GONE);
                                                }

                                                // A page that adds no albums but points to a
                                                // different next page is followed at once, while
                                                // attempt is below 100. Attempts 1 to 99 each retry,
                                                // and attempt 100 stops, so at most 100 requests run
                                                // in a row. A next token equal to the one just
                                                // requested stops the retries, since fetching it
                                                // again would return the same page.
                                                boolean needToStartAgain = false;

                                                if (!TextUtils.isEmpty(nextPageToken))
                                                {
                                                    if (TextUtils.equals(pageToken, nextPageToken))
                                                    {
                                                        Loggy.error("NativeGoogleGallery", "startGetAlbumTask: not start again - same next tokens");
                                                    }
                                                    else if (albums.size() <= 0)
                                                    {
                                                        if (attempt < 100)
                                                        {
                                                            needToStartAgain = true;
                                                        }
                                                        else
                                                        {
                                                            Loggy.error("NativeGoogleGallery", "startGetAlbumTask: not start again - too many attempts: " + attempt);
                                                        }
                                                    }
                                                }

                                                if (needToStartAgain)
                                                {
                                                    attemptCount = attempt;
                                                    // attemptCount + 1 is the number of the attempt
                                                    // about to start.
                                                    Loggy.error("NativeGoogleGallery", "startGetAlbumTask: start again - attempt: " + (attemptCount + 1));
                                                    loadAlbum(false);
                                                }
                                                else
                                                {
                                                    // Resetting here makes the next onEndReached count
                                                    // from one again.
                                                    attemptCount = 0;
                                                }
                                            },
                                            error ->
                                            {
                                                imagesDisposable = null;
                                                TextView emptyAlbumTextView = getView().findViewById(LupaGroupResourceIds.googleAlbumsEmptyText);
                                                emptyAlbumTextView.setVisibility(View.GONE);

                                                Loggy.info("NativeGoogleGallery", "picasa error " + error);

                                                // For an expired token the loader stays up while
                                                // refreshToken gets a new token and loads the same
                                                // page again. Any other error hides the loader and
                                                // shows the default error.
                                                if (error instanceof GPTokenExpiredException)
                                                {
                                                    refreshToken();
                                                }
                                                else
                                                {
                                                    hideLoader2();
                                                    showDefaultError();
                                                }
                                            });
    }


    @Override
    public void onAlbumClick(Album2 albumItem)
    {
        GalleryParameters params = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
        // Opens the album's images with this fragment's gallery parameters, the album's name and
        // URL, and this fragment's target fragment passed along.
        getScreenManager().showGoogleAlbumImages(getTargetFragment(), params, albumItem.getName(), albumItem.getAlbumUrl());
    }


    @Override
    public void onImageUploaded(String id, AlbumImage albumImage)
    {
        // An upload can finish the upload state, which decides whether the account link is dimmed.
        updateLinkAlpha();
    }


    /**
     * Must be called before the fragment is shown, since onResume, the link handler and
     * onAlbumClick all read ARG_GALLERY_PARAMETERS from the arguments. The event token is stored
     * as its own argument only when album parameters exist. setArguments replaces any bundle set
     * earlier.
     */
    public void setParameters(GalleryParameters params)
    {
        Bundle arguments = new Bundle();

        arguments.putSerializable("ARG_GALLERY_PARAMETERS", params);

        AlbumParameters albumParameters = params.getAlbumParameters();

        if (albumParameters != null)
        {
            arguments.putString("EVENT_TOKEN", albumParameters.getEventToken());
        }

        setArguments(arguments);
    }
}
