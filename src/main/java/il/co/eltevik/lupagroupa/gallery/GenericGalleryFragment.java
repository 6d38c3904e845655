/*
 * Shows a gallery built from a list of content URIs kept in the fragment arguments, turning each
 * URI into a GalleryImage by querying its content provider. setImageUris must run first so the
 * list sits under "ARG_IMAGES_LIST". startLoadingImages then reads the next batch on an IO thread,
 * advances loadedCount and hands the results to onImagesLoaded on the main thread. loadDisposable
 * marks a batch in flight: onSelectionChanged starts another batch only when none is running and
 * URIs remain. releaseResources disposes the running batch, and refreshContent resets loadedCount
 * to 0 to start over.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtility;
import app.image.Size2;

import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class GenericGalleryFragment extends BaseGalleryImages
{
    private static final String LOG_TAG = "GenericGalleryImages";
    /**
     * Non-null only while a batch is in flight; the success callback, the error callback and
     * releaseResources all set it back to null.
     */
    public Disposable loadDisposable;
    /**
     * Count of URIs from the list already processed, including any that produced no image; it is
     * the start index of the next batch.
     */
    public int loadedCount = 0;

    /**
     * Returns null when context or uri is null, when the query yields no row, or when any
     * exception escapes the query block; otherwise it builds the image from the first row only.
     */
    public static GalleryImage loadGalleryImage(Context context, Uri uri)
    {
        final GalleryImage result;

        if (context != null && uri != null) {
            try {
                // try-with-resources closes the cursor on every path; an exception from the query
                // or reads is caught below and turns into a null result.
                try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        Loggy.info(LOG_TAG, "Cursor column names: " + Arrays.toString(cursor.getColumnNames()));
                        String[] columns = cursor.getColumnNames();

                        long id = 0;
                        try {
                            // parseId throws for a URI whose last segment is not a number; id then
                            // stays 0 and the constructor call falls back to the current time in
                            // millis as the id.
                            id = ContentUris.parseId(uri);
                        } catch (Exception e) {
                            Loggy.errorThrowable(LOG_TAG, "Error parsing media ID from URI: " + uri, e);
                        }

                        String mimeType = "";

                        // Try to get mime type from the cursor's MIME_TYPE column.
                        int mimeTypeColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

                        if (mimeTypeColumnIndex != -1) {
                            mimeType = cursor.getString(mimeTypeColumnIndex);
                        }
                        int nameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        // The display-name extension is used only when the MIME_TYPE column is
                        // missing or empty; an unknown extension makes getMimeTypeFromExtension
                        // return null, so mimeType may end up null.
                        if (nameColumnIndex != -1 && TextUtils.isEmpty(mimeType)) {
                            Loggy.debug(LOG_TAG, "Mime type is empty, try to get mime type from display name");
                            String extension = MimeTypeMap.getFileExtensionFromUrl(cursor.getString(nameColumnIndex));
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
                        }

                        long timetaken = 0;
                        int dateTakenIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                        if (dateTakenIndex != -1) {
                            timetaken = cursor.getLong(dateTakenIndex);
                        }

                        // DATE_TAKEN wins when present and non-zero; otherwise the "last_modified"
                        // column is tried, and 0 remains if neither gives a value.
                        if (timetaken == 0) {
                            int lastModIndex = cursor.getColumnIndex("last_modified");
                            if (lastModIndex != -1) {
                                timetaken = cursor.getLong(lastModIndex);
                            }
                        }

                        Size2 size = null;
                        try {
                            // getColumnIndexOrThrow throws IllegalArgumentException for a missing
                            // column, which is caught below and leaves size null.
                            int w = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH));
                            int h = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT));

                            size = new Size2(w, h);
                        } catch (IllegalArgumentException e) {
                            Loggy.warn(LOG_TAG, "Image dimensions columns not found");
                        }

                        // A missing size or a zero width or height falls back to reading the size
                        // from the URI itself; if that throws, size keeps its earlier value, which
                        // may be null or 0x0.
                        if (size == null || size.getWidth() == 0 || size.getHeight() == 0) {
                            Loggy.warn(LOG_TAG, "size is 0 try to get from uri");
                            try {
                                size = new ImageUtility().getImageOriginSizeFromUri(context, uri);
                            } catch (Throwable e) {
                                Loggy.errorThrowable(LOG_TAG, "error get size", e);
                            }
                        }
                        // The same timestamp is passed for both date arguments.
                        result = new GalleryImage(id > 0 ? String.valueOf(id) : String.valueOf(System.currentTimeMillis()), uri.toString(), timetaken, timetaken, mimeType, size);
                    } else {
                        result = null;
                    }
                }
            } catch (Exception e) {
                Loggy.errorThrowable(LOG_TAG, "Error getting image info from URI: " + uri, e);
                return null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Assumes setImageUris has already stored the list. Example: with 250 URIs the batches are 99,
     * 99 and 52, and only after the third does loadedCount reach 250 and this return true.
     */
    public final boolean allImagesLoaded()
    {
        final Bundle args = getArguments();
        final ArrayList<Uri> uris = (ArrayList<Uri>) args.getSerializable("ARG_IMAGES_LIST");

        return uris.size() <= loadedCount;
    }

    public void setImageUris(GalleryParameters parameters, ArrayList<Uri> imageUris, MainActivity mainActivity)
    {
        // createArguments builds the shared arguments with the title, and the URI list is added on
        // top before they are attached.
        final Bundle args = createArguments(parameters, mainActivity.getString(StringIds2.genericGalleryTitle));
        args.putSerializable("ARG_IMAGES_LIST", imageUris);
        setArguments(args);
    }

    public final void startLoadingImages()
    {
        // Disposing any earlier batch first keeps a single loader advancing loadedCount at a time.
        releaseResources();
        setLoadingState(false);
        // Loads the next batch of at most 99 images in the background.
        loadDisposable = Observable.<ArrayList<GalleryImage>>create(emitter -> {

            ArrayList<GalleryImage> results = new ArrayList<>(100);
            final ArrayList<Uri> uris = (ArrayList<Uri>) getArguments().getSerializable("ARG_IMAGES_LIST");
            final int totalCount = uris.size();
            // startIndex is read once, so the whole batch works from one fixed window of the list.
            final int startIndex = loadedCount;
            // Example: 250 URIs with loadedCount 198 gives min(52, 99) = 52; when loadedCount
            // already equals the total, this is 0 and an empty list is emitted.
            int toLoadCount = Math.min(totalCount - startIndex, 99);

            for (int i = 0; i < toLoadCount; i++) {
                // Returning early after disposal emits nothing and leaves loadedCount unchanged,
                // so the same window is read again on the next start.
                if (emitter.isDisposed()) {
                    return;
                }
                final Uri uri = uris.get(startIndex + i);
                GalleryImage galleryImage = loadGalleryImage(getContext(), uri);
                if (galleryImage != null) {
                    results.add(galleryImage);
                }
            }
            if (emitter.isDisposed()) {
                return;
            }
            // The count advances by the window size, not by results.size(), so URIs that produced
            // null are skipped for good rather than retried.
            loadedCount = startIndex + toLoadCount;
            Loggy.debug(LOG_TAG, "startLoadImages: got: " + results.size() +  " loaded count: " + loadedCount + " total count: " + totalCount);
            emitter.onNext(results);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((images)->
                {
                    // Clearing the handle before onImagesLoaded lets onSelectionChanged start the
                    // next batch.
                    loadDisposable = null;
                    hideLoader2();
                    onImagesLoaded(images, allImagesLoaded());
                }, (error)->
                {
                    // On error loadedCount was never advanced, so the next load retries the same
                    // window.
                    loadDisposable = null;
                    hideLoader2();
                });
    }

    @Override
    public SectionedGalleryAdapter createAdapter()
    {
        return new GalleryImageAdapter(getContext(), mode, getMainActivity().getUploadQueue().getStartMonthIndex(), getConstraints(), this, parameters.getFieldSortBy());
    }

    @Override
    public ImageSource getImageSource()
    {
        return ImageSource.GALLERY;
    }

    @Override
    public RecyclerView getRecyclerView()
    {
        final View view = getView();
        // Null before the view is created or after it is destroyed.
        return view != null ? view.findViewById(LupaGroupResourceIds.genericGalleryRecycler) : null;
    }

    @Override
    public void refreshContent()
    {
        // The reset must come before startLoadingImages, which reads loadedCount as its start
        // index.
        loadedCount = 0;
        startLoadingImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater, StyleIds.fragmentGenericGallery, container, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getApp().getAnalytics().trackScreen("Generic Gallery");
    }

    @Override
    public void onSelectionChanged()
    {
        // Acts as the paging trigger: no new batch while one is running, and none once every URI
        // has been processed.
        if (loadDisposable == null && !allImagesLoaded()){
            startLoadingImages();
        }
    }

    @Override
    public void releaseResources()
    {
        // The loader is hidden only when a running batch is actually cancelled here.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
            hideLoader2();
        }
    }
}
