/*
 * Pages through Instagram media using the activity's Instagram manager and shows it as gallery
 * images. refreshContent requests the first page, and loadInstagramMedia turns each page into
 * GalleryImages on the main thread, flattening carousel albums into their children. It keeps the
 * page's next link in nextPageToken. onSelectionChanged requests that next page when no request is
 * running, and a null token ends paging. An InstagramAuthException logs the user out and leaves
 * the screen; other errors show the default error.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import app.image.Size2;

import il.co.eltevik.image.ImageSource;
import il.co.eltevik.instagram.InstagramAuthException;
import il.co.eltevik.instagram.MediaItem2;
import il.co.eltevik.instagram.MediaPage;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;


public class InstagramGalleryFragment extends BaseGalleryImages
{
    /**
     * Non-null only while a page request is in flight; both callbacks and releaseResources set it
     * back to null.
     */
    public Disposable loadDisposable;
    /**
     * The paging "next" value of the last loaded page; null before any load or after the last
     * page, which stops onSelectionChanged from loading more.
     */
    public String nextPageToken;

    /**
     * IMAGE maps to the media URL as "image/jpeg", and VIDEO to the thumbnail URL as "video/"; any
     * other type, or a null URL, gives null. The size is 0x0 and the second date argument is 0.
     */
    public final GalleryImage toGalleryImage(MediaItem2 mediaItem)
    {
        final GalleryImage result;

        final String type = mediaItem.getMediaType();
        String contentType, url;

        if (type.equals("IMAGE")) {
            url = mediaItem.getMediaUrl();
            contentType = "image/jpeg";
        } else if (type.equals("VIDEO")) {
            url = mediaItem.getThumbnailUrl();
            contentType = "video/";
        } else {
            Loggy.error("InstagramImages", "instagram unknow media type " + type);
            contentType = null;
            url = null;
        }

        if (contentType != null && url != null) {
            result = new GalleryImage(mediaItem.getId(), url, mediaItem.getTimestampMillis(), 0, contentType, new Size2(0,0));
        } else {
            result = null;
        }

        return result;
    }

    /**
     * A null username hides the label with INVISIBLE, so it keeps its space in the layout; this
     * needs the view to exist, hence the call from onViewCreated.
     */
    private void showUsername(String username)
    {
        TextView label = getView().findViewById(LupaGroupResourceIds.instagramUsername);
        if (username == null) {
            label.setVisibility(View.INVISIBLE);
        } else {
            label.setText(getString(StringIds2.instagramUserFormat, username));
            label.setVisibility(View.VISIBLE);

        }
    }

    public void setGalleryParameters( GalleryParameters parameters)
    {
        // The title is left empty.
        Bundle args = createArguments(parameters, "");
        setArguments(args);
    }

    public final void loadInstagramMedia(String nextPageUrl)
    {
        // Disposing the earlier request first stops an older page's response from overwriting
        // nextPageToken.
        releaseResources();
        final MainActivity mainActivity = getMainActivity();
        setLoadingState(false);
        loadDisposable = mainActivity.getInstagramManager().loadMedia(nextPageUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MediaPage>()
                {
                    @Override
                    public void accept(MediaPage mediaPage) throws Exception
                    {
                        loadDisposable = null;
                        hideLoader2();
                        // Resetting to null first means a page with no paging block, or a null
                        // next, ends pagination.
                        nextPageToken = null;
                        final MediaPage.Paging paging = mediaPage.getPaging();
                        if (paging != null) {
                            nextPageToken = paging.getNext();
                        }

                        ArrayList<GalleryImage> result = new ArrayList<>();
                        if (mediaPage.getData() != null) {
                            for(MediaItem2 mediaItem : mediaPage.getData()) {
                                GalleryImage galleryImage;
                                // Carousel albums are flattened into their child media.
                                if (mediaItem.getMediaType().equals("CAROUSEL_ALBUM")) {
                                    // Child items go through toGalleryImage one by one, so
                                    // children of unsupported types are dropped while their
                                    // siblings stay.
                                    for(MediaItem2 childMedia : mediaItem.getChildren()) {
                                        galleryImage = toGalleryImage(childMedia);
                                        if (galleryImage != null) {
                                            result.add(galleryImage);
                                        }
                                    }
                                } else {
                                    galleryImage = toGalleryImage(mediaItem);
                                    if (galleryImage != null) {
                                        result.add(galleryImage);
                                    }
                                }
                            }
                        }
                        // The second argument is true when there is no next page.
                        onImagesLoaded(result, nextPageToken == null);
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        loadDisposable = null;
                        hideLoader2();
                        Loggy.errorThrowable("InstagramImages", "instagram loading error ", throwable);
                        // nextPageToken is untouched on error, so for non-auth errors the next
                        // selection change retries the same page.
                        if (throwable instanceof InstagramAuthException) {
                            getMainActivity().getInstagramManager().logout();
                            getScreenManager().goBack();
                        } else {
                            showDefaultError();
                        }
                    }
                });
    }

    @Override
    public SectionedGalleryAdapter createAdapter()
    {
        return new InstagramGalleryAdapter(getContext(), mode, getMainActivity().getUploadQueue().getStartMonthIndex(), getConstraints(),
                getApp().getImageLoaderFactory().instagramFetcher,
                this);
    }

    @Override
    public ImageSource getImageSource()
    {
        return ImageSource.INSTAGRAM;
    }

    @Override
    public RecyclerView getRecyclerView()
    {
        final View view = getView();
        return view != null ? view.findViewById(LupaGroupResourceIds.instagramGalleryRecycler) : null;
    }

    @Override
    public void refreshContent()
    {
        setLoadingState(true);
        // Always restarts from the first page; the request is made with 18, and nextPageToken is
        // replaced when the response arrives.
        loadInstagramMedia(getMainActivity().getInstagramManager().getFirstPageUrl(18));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater, StyleIds.fragmentInstagramGallery, container, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getApp().getAnalytics().trackScreen("Tiles Gallery Instagram Images");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        TextView logout = view.findViewById(LupaGroupResourceIds.instagramLogout);
        // Adds the underline flag to the existing paint flags so the label reads as a link.
        logout.setPaintFlags(logout.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        logout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getMainActivity().getInstagramManager().logout();
                getScreenManager().goBack();
            }
        });
        // Runs here because showUsername looks the label up in the created view.
        showUsername(getMainActivity().getInstagramManager().getUsername());
    }

    @Override
    public void onSelectionChanged()
    {
        // Loads the next page only when no request is running and a next page exists.
        if (loadDisposable != null || nextPageToken == null) {
            return;
        }
        setLoadingState(true);
        loadInstagramMedia(nextPageToken);
    }

    @Override
    public void releaseResources()
    {
        // Disposing suppresses both callbacks, so neither clears state nor hides the loader for a
        // cancelled request.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
    }
}
