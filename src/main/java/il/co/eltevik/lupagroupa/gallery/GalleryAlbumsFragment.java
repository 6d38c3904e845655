/*
 * Shows the device's image and video albums in a two-column grid and opens the album the user
 * taps. On view creation the grid gets a fresh AlbumAdapter and any list already held is shown at
 * once. startAlbumsTask then subscribes to loadAlbums, which queries MediaStore on an IO thread
 * and hands the result, on the main thread, to the albums field and the adapter. The gallery
 * parameters that putGalleryParameters stores in the arguments are read back in onCreate,
 * loadAlbums, onDestroyView and onAlbumClick, so they must be set before the fragment is created.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import app.util.ListUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class GalleryAlbumsFragment extends BaseFragment implements AlbumAdapter.AlbumClickListener {

    /**
     * Read from the arguments in onCreate; picks the screen name that onResume tracks.
     */
    public GalleryMode mode;
    /**
     * Last loaded list, kept across view recreation so onViewCreated can fill the new adapter
     * before the reload finishes.
     */
    public ArrayList<GalleryAlbum> albums;
    /**
     * Handle of the running load, or null when none runs; both result callbacks and stopAlbumsTask
     * reset it to null.
     */
    public Disposable albumsTask;
    /**
     * Set when an album is tapped and cleared in onViewCreated; when set, onDestroyView skips the
     * gallery-closed report.
     */
    public boolean albumClicked;

    /**
     * Number of grid columns given to the GridLayoutManager in onViewCreated.
     */
    public final int spanCount = 2;

    public GalleryAlbumsFragment() {
    }

    /**
     * The title, context, URI and sort field are captured here on the calling thread, because the
     * subscribe body runs later on the IO scheduler. The cold Observable runs one query per
     * subscription and emits a single list, then completes.
     */
    public final Observable<List<GalleryAlbum>> loadAlbums() {

        String title = getString(StringIds2.allMediaAlbumTitle);
        Context appContext = getAppContext();
        Uri uri = MediaStore.Files.getContentUri("external");
        GalleryImage.DateFieldKind sortBy = ((GalleryParameters) getArguments().getSerializable(
                "ARG_GALLERY_PARAMETERS")).getFieldSortBy();

        return Observable.create(new ObservableOnSubscribe<List<GalleryAlbum>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<GalleryAlbum>> emitter) throws Exception {

                List<GalleryAlbum> albums = new ArrayList<>();
                ArrayList<Long> bucketIds = new ArrayList<>();

                String orderBy;
                // Only ADD sorts by date added; every other kind sorts by date taken. The sort is
                // descending, so the first row of each bucket is its newest item and becomes that
                // album's cover.
                switch (sortBy) {
                    case ADD:
                        orderBy = MediaStore.Images.Media.DATE_ADDED;
                        break;
                    default:
                        orderBy = MediaStore.Images.Media.DATE_TAKEN;
                }

                // From Android Q the DATA column is not requested; cover URIs are built from row
                // ids instead.
                boolean Q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

                // retrieve all images and videos, search for albums and collect covers.
                ArrayList<String> projection = new ArrayList<>(6);
                projection.add(MediaStore.Files.FileColumns._ID);
                projection.add(MediaStore.Files.FileColumns.MEDIA_TYPE);
                projection.add(MediaStore.Files.FileColumns.MIME_TYPE);
                projection.add(MediaStore.Files.FileColumns.BUCKET_ID);
                projection.add(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);

                if (!Q) {
                    projection.add(MediaStore.Files.FileColumns.DATA);
                }

                String sortOrder = orderBy + " DESC";
                // Limits rows to images and videos, since the Files table also holds other file
                // types.
                String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                Cursor cursor = appContext.getContentResolver().query(uri, ListUtil.toStringArray(projection), selection, null, sortOrder);
                // A null cursor gives an empty list rather than an error.
                if (cursor == null) {
                    emitter.onNext(albums);
                    emitter.onComplete();
                    return;
                }

                int totalImages = 0;
                String cover = null;
                String coverMime = null;
                long coverId = 0;

                int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int mediaTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int mimeTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                int albumNameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
                int albumIdColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
                // Stays 0 on Q and is read only when Q is false.
                int dataColumn = 0;
                if (!Q)
                    dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                // Stops early once the subscriber has disposed, for example through stopAlbumsTask
                // in onDestroyView; a disposed emitter does not deliver the partial list emitted
                // below.
                while (cursor.moveToNext() && !emitter.isDisposed()) {
                    long curAlbumId = cursor.getLong(albumIdColumn);
                    // The first row of a bucket creates its album with count 1 and this item as
                    // cover. bucketIds stays in the same order as albums, so indexOf gives the
                    // album's position for later rows. Example: rows in buckets A, B, A give
                    // [A(2), B(1)] and totalImages 3.
                    if (!bucketIds.contains(curAlbumId)) {
                        String albumName = cursor.getString(albumNameColumn);
                        long image_id = cursor.getLong(idColumn);
                        int mediaType = cursor.getInt(mediaTypeColumn);
                        String imageUri = null;
                        if (Q) {
                            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                                imageUri = ContentUris.withAppendedId(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        image_id).toString();
                            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                imageUri = ContentUris.withAppendedId(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        image_id).toString();
                            }
                        } else {
                            imageUri = cursor.getString(dataColumn);
                        }
                        String mime = cursor.getString(mimeTypeColumn);
                        albums.add(new GalleryAlbum(curAlbumId, albumName, image_id, imageUri, mime, 1));
                        bucketIds.add(curAlbumId);
                        // The overall cover is the first row of the whole cursor, the newest item
                        // across all albums.
                        if (cover == null) {
                            coverId = image_id;
                            cover = imageUri;
                            coverMime = mime;
                        }
                    } else {
                        GalleryAlbum album = albums.get(bucketIds.indexOf(curAlbumId));
                        album.setImageCount(album.getImageCount() + 1);
                    }
                    totalImages++;
                }
                cursor.close();
                // combined album of all media goes first
                if (totalImages > 0) {
                    // The all-media album has a null bucket id and counts every row. It is added
                    // at index 0 only when some item exists, so the example above becomes [All(3),
                    // A(2), B(1)] and an empty store gives an empty list.
                    albums.add(0, new GalleryAlbum(null, title, coverId, cover, coverMime, totalImages));
                }
                emitter.onNext(albums);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Replaces the whole arguments bundle. The event token is stored only when album parameters
     * are present.
     */
    public void putGalleryParameters(GalleryParameters galleryParameters) {
        Bundle args = new Bundle();
        args.putSerializable("ARG_GALLERY_PARAMETERS", galleryParameters);
        AlbumParameters albumParameters = galleryParameters.getAlbumParameters();
        if (albumParameters != null) {
            args.putString("EVENT_TOKEN", albumParameters.getEventToken());
        }
        setArguments(args);
    }

    /**
     * Disposes any earlier load first, so only one subscription writes to the adapter.
     */
    public final void startAlbumsTask() {
        stopAlbumsTask();
        Loggy.debug("NativeGallery", "startGalleryAlbumsTask");
        albumsTask = loadAlbums()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryAlbum>>() {
                    @Override
                    public void accept(List<GalleryAlbum> albums) throws Exception {
                        // Clearing the handle makes a later stopAlbumsTask skip the dispose.
                        albumsTask = null;
                        Loggy.debug("NativeGallery", "startGalleryAlbumsTask finished successfully");
                        // The list is copied into the field so it outlives this view for the next
                        // onViewCreated.
                        GalleryAlbumsFragment.this.albums = new ArrayList<>(albums);
                        // Needs the view and its adapter to still exist; onDestroyView disposes
                        // the load before it detaches the adapter.
                        AlbumAdapter albumAdapter = (AlbumAdapter) ((RecyclerView) getView().findViewById(LupaGroupResourceIds.galleryAlbumsGrid)).getAdapter();
                        albumAdapter.setItems(GalleryAlbumsFragment.this.albums);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure is only logged, and the grid keeps whatever it showed before.
                        albumsTask = null;
                        Loggy.error("NativeGallery", "startGalleryAlbumsTask failed" + throwable);
                    }
                });
    }

    /**
     * Only logs when no load is running.
     */
    public final void stopAlbumsTask() {
        Loggy.debug("NativeGallery", "stopGalleryAlbumsTask");
        if (albumsTask != null) {
            albumsTask.dispose();
            albumsTask = null;
        }
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.galleryAlbumsTitle));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Loggy.debug("NativeGallery", "onCreate");
        GalleryParameters galleryParameters = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
        mode = galleryParameters.getGalleryMode();

        // The screen is tracked only on a fresh creation, not on restore, and only in ALBUM_IMAGES
        // mode.
        if (savedInstanceState == null) {
            if (mode == GalleryMode.ALBUM_IMAGES) {
                getApp().getAnalytics().trackScreen("Gallery Albums");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflateContentView(inflater, StyleIds.galleryAlbumsLayout, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        Loggy.debug("NativeGallery", "onDestroyView");
        // The load is stopped before the adapter is detached, so no result reaches a grid without
        // an adapter.
        stopAlbumsTask();
        RecyclerView mAlbumGridView = (RecyclerView) getView().findViewById(LupaGroupResourceIds.galleryAlbumsGrid);
        mAlbumGridView.setAdapter(null);
        GalleryParameters galleryParameters = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
        // Closing in ALBUM_IMAGES mode without tapping an album is reported. This expects album
        // parameters to be present in that mode.
        if (albumClicked == false && galleryParameters.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            getApp().getAnalytics().reportGalleryClosed(galleryParameters.getAlbumParameters().getEventToken(), galleryParameters.getAlbumParameters().getEventToken());
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Loggy.debug("NativeGallery", "onResume");
        // Stays empty for any mode the switch does not list, and that value is still tracked.
        String galleryEvent = "";
        switch (mode) {
            case TILES:
                galleryEvent = "Tiles Gallery Albums";
                break;
            case SINGLE_MONTH:
                galleryEvent = "Calendar Gallery Albums Single Month";
                break;
            case MULTI_MONTHS:
                galleryEvent = "Calendar Gallery Albums Multi Month";
                break;
            case SINGLE_DAY:
                galleryEvent = "Calendar Gallery Albums Single Day";
                break;
            case ALBUM_IMAGES:
                galleryEvent = "Gallery Albums";
                break;
        }
        getApp().getAnalytics().trackScreen(galleryEvent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Loggy.debug("NativeGallery", "onViewCreated");
        // Reset for each new view, so returning from an album's images counts as not yet clicked.
        albumClicked = false;
        AlbumAdapter albumAdapter = new AlbumAdapter(this);
        RecyclerView mAlbumGridView = (RecyclerView) view.findViewById(LupaGroupResourceIds.galleryAlbumsGrid);
        mAlbumGridView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        mAlbumGridView.setAdapter(albumAdapter);

        // Shows the cached list at once; the load started next then replaces it.
        if (albums != null) {
            albumAdapter.setItems(albums);
        }
        startAlbumsTask();
    }

    @Override
    public void onAlbumClick(GalleryAlbum album) {
        Loggy.debug("NativeGallery", "onAlbumClick: " + album);
        GalleryParameters galleryParameters = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
        String albumName = album.getName();
        Long bucketId = album.getBucketId();
        // Set before navigating, so this view's onDestroyView skips the gallery-closed report.
        albumClicked = true;
        // For the all-media album the bucket id passed is null.
        getScreenManager().showGalleryAlbumImages(getTargetFragment(), galleryParameters, albumName, bucketId);
    }
}
