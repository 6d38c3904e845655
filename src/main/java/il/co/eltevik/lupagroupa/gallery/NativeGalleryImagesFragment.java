/*
 * Loads device images and videos from MediaStore in pages of up to 100 and hands them to the base
 * gallery screen. Each page is read on the io scheduler. There, ImageQuery builds the projection,
 * selection and sort order, queries the Files table and turns each row into a GalleryImage. Back
 * on the main thread, the last item of the page becomes nextToken, a (date, id) key that the next
 * query starts after. refreshContent clears the token and reloads from the start,
 * onSelectionChanged fetches the next page when no load runs, and releaseResources disposes a
 * running load.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;

import app.image.ImageUtility;
import app.image.Size2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Optional;

import app.util.ListUtil;

public class NativeGalleryImagesFragment extends BaseGalleryImages {

    private static final String TAG = "NativeGalleryImages";

    /**
     * Non-null while a page load runs. onSelectionChanged checks it so that no second load starts
     * alongside.
     */
    public Disposable loadDisposable;
    /**
     * Null before the first page and after an empty page. So onSelectionChanged continues only
     * after a non-empty page and stops once the data runs out.
     */
    public ImageQuery.CursorToken nextToken;


    public NativeGalleryImagesFragment() {
    }

    /**
     * A null bucketId leaves BUCKET_ID out of the arguments, and startLoadImages then queries all
     * buckets.
     */
    public void setParameters(GalleryParameters parameters, String highlightedImageId, Long bucketId) {
        Bundle args = createArguments(parameters, highlightedImageId);
        if (bucketId != null) {
            args.putLong("BUCKET_ID", bucketId);
        }
        setArguments(args);
    }

    @Override
    public SectionedGalleryAdapter createAdapter() {
        return new GalleryImageAdapter(getContext(), mode, getMainActivity().getUploadQueue().getStartMonthIndex(), getConstraints(), this, parameters.getFieldSortBy());
    }

    @Override
    public ImageSource getImageSource() {
        return ImageSource.GALLERY;
    }

    @Override
    public RecyclerView getRecyclerView() {
        View view = getView();
        // Null whenever the fragment has no view.
        return view == null ? null : (RecyclerView) view.findViewById(R.id.gallery_images_recycler_view);
    }

    @Override
    public void refreshContent() {
        nextToken = null;
        startLoadImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.native_gallery_images_fragment, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        String displayName = "";
        // A mode that is not listed keeps the empty name, which is still passed to trackScreen.
        switch (mode) {
            case TILES:
                displayName = "Tiles Gallery Images";
                break;
            case SINGLE_DAY:
                displayName = "Calendar Gallery Images Single Day";
                break;
            case SINGLE_MONTH:
                displayName = "Calendar Gallery Images Single Month";
                break;
            case MULTI_MONTHS:
                displayName = "Calendar Gallery Images Multi Month";
                break;
            case ALBUM_IMAGES:
                displayName = "Gallery Images";
                break;
        }
        getApp().getAnalytics().trackScreen(displayName);
    }

    @Override
    public void onSelectionChanged() {
        if (loadDisposable == null && nextToken != null) {
            startLoadImages();
        }
    }

    @Override
    public void releaseResources() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
            hideLoader2();
        }
    }

    private void startLoadImages() {
        // Disposing the previous load first keeps at most one page request live, so a stale page
        // is never appended after a newer one.
        releaseResources();
        setLoadingState(false);

        // Both callbacks capture this query, so tokenFor uses the same date field as the query
        // that produced the page.
        ImageQuery query = new ImageQuery(
                getAppContext(), parameters.getFieldSortBy(),
                getArguments().containsKey("BUCKET_ID") ? getArguments().getLong("BUCKET_ID") : null,
                nextToken
        );
        Loggy.debug(TAG, "startLoadImages: bucket: " + query.bucketId + " startToken: " + query.token + " has: " + images.size());

        // The query runs on an io thread. The cursor is closed by try-with-resources even when a
        // row conversion throws, and a throw reaches the error callback below.
        loadDisposable = Observable.<ArrayList<GalleryImage>>create(emitter -> {

            final int BATCH = 100;
            final ArrayList<GalleryImage> images = new ArrayList<>(BATCH);
            try (Cursor cursor = query.query()) {
                // Stops after BATCH rows. The rest of the result is left for the next query, which
                // starts after this page's last row.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    images.add(query.toGalleryImage(cursor));
                    if (images.size() >= BATCH) {
                        break;
                    }
                }
            }
            Loggy.debug(TAG, "startLoadImages: got: " + images.size() + " bucket: " + query.bucketId + " startToken: " + query.token);
            emitter.onNext(images);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        images -> {
                            loadDisposable = null;
                            hideLoader2();
                            // Example: if the last item has date 500 and id 42, the token is (500,
                            // 42). The next query then asks for rows with date < 500, or date =
                            // 500 and _ID > 42.
                            nextToken = images.isEmpty() ? null : query.tokenFor(images.get(images.size() - 1));
                            int prevSize = this.images.size();
                            // The second argument is true exactly when this page came back empty.
                            onImagesLoaded(images, nextToken == null);
                            Loggy.debug(TAG, "startLoadImages: ok - got: " + images.size() +
                                    " now: " + this.images.size() + " delta: " + (this.images.size() - prevSize) +
                                    " bucket: " + query.bucketId + " startToken: " + query.token + " nextToken: " + nextToken);
                        },
                        error -> {
                            loadDisposable = null;
                            hideLoader2();
                            // nextToken is kept on failure, so a later onSelectionChanged retries
                            // from the same token when one exists.
                            Loggy.debugThrowable(TAG, "startLoadImages: failed - bucket: " + query.bucketId + " startToken: " + query.token + " has: " + this.images.size(), error);
                        });
    }

    /**
     * Describes one page query and reads its rows. A new instance is built per page, because the
     * token and selection are fixed at construction and query() stores the column indexes.
     */
    public static class ImageQuery {
        public final Context context;
        public final GalleryImage.DateFieldKind dateField;
        public final String dateColumn;
        public final Long bucketId;
        public final CursorToken token;
        public final String orderBy;
        public final ArrayList<String> projection;
        public final String selection;

        /**
         * From Android 10 (API 29) on, rows are addressed by content URIs built from _ID instead
         * of by the DATA file path column.
         */
        @SuppressLint("InlinedApi")
        public static final boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        @SuppressWarnings("deprecation")
        public static final String volumeName = MediaStore.VOLUME_EXTERNAL;

        /**
         * query() fills these indexes, and it must run before toGalleryImage reads a row.
         */
        public int idColumn = 0;
        public int mediaTypeColumn = 0;
        public int mimeTypeColumn = 0;

        public int dateTakenColumn = 0; // datetaken
        public int dateAddedColumn = 0; // date_added
        @SuppressWarnings("deprecation")
        public int dataColumn = 0;

        public ImageQuery(Context context, GalleryImage.DateFieldKind dateField,
                          Long bucketId, CursorToken token) {

            this.context = context;
            this.dateField = dateField;
            // Every kind other than ADD sorts and pages on DATE_TAKEN.
            switch (dateField) {
                case ADD:
                    dateColumn = MediaStore.MediaColumns.DATE_ADDED;
                    break;
                case CREATE:
                default:
                    dateColumn = MediaStore.Files.FileColumns.DATE_TAKEN;
                    break;
            }
            // Newest first. Rows with the same date are ordered by ascending _ID, and the token
            // filter relies on exactly this order. A missing date sorts last, as 0 does there.
            this.orderBy = dateColumn + " DESC, " + MediaStore.MediaColumns._ID;
            this.bucketId = bucketId;
            this.token = token;
            projection = buildProjection();
            selection = buildSelection();
        }

        /**
         * Queries the Files table of the external volume and records the column indexes from the
         * returned cursor. Returns null when the content resolver does.
         */
        @Nullable
        public Cursor query() {
            Cursor c = context.getContentResolver().query(
                    MediaStore.Files.getContentUri(volumeName), ListUtil.toStringArray(projection), selection, null, orderBy);
            if (c == null) {
                Loggy.debug(TAG, "Query,getCursor: got null");
                return null;
            }
            idColumn = c.getColumnIndex(MediaStore.MediaColumns._ID);
            mediaTypeColumn = c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
            mimeTypeColumn = c.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            dateTakenColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
            dateAddedColumn = c.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
            if (!scopedStorage) {
                dataColumn = c.getColumnIndex(MediaStore.Images.Media.DATA);
            }
            return c;
        }

        @SuppressLint("Range")
        public GalleryImage toGalleryImage(Cursor c) {
            final long id = c.getLong(idColumn);
            final int mediaType = c.getInt(mediaTypeColumn);
            // A null MIME type becomes an empty string.
            String mediaMimeType = Optional.ofNullable(c.getString(mimeTypeColumn)).orElse("");
            // DATE_TAKEN is read as milliseconds, while DATE_ADDED is stored in seconds and
            // multiplied by 1000. That way GalleryImage gets both dates in milliseconds.
            final long dateTakenMillis = c.getLong(dateTakenColumn);
            final long dateAddedMillis = c.getLong(dateAddedColumn) * 1000;
            Size2 size = new Size2(0, 0);
            String mediaUrl = null;


            // Only images get a measured size; videos keep the 0x0 size.
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                mediaUrl = scopedStorage
                        ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString()
                        : c.getString(dataColumn);
                try {
                    size = new ImageUtility().getImageOriginSize(context, mediaUrl);
                } catch (Throwable error) {
                    Loggy.errorThrowable(TAG, "Query.getGalleryImageFromCursor: error get size", error);
                }

            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                mediaUrl = scopedStorage
                        ? ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString()
                        : c.getString(dataColumn);
            }

            return new GalleryImage(String.valueOf(id), mediaUrl, dateTakenMillis, dateAddedMillis,
                    mediaMimeType, size);
        }

        public ArrayList<String> buildProjection() {
            // The DATA path column is requested only without scoped storage, matching the
            // dataColumn lookup in query().
            ArrayList<String> projection = new ArrayList<>();
            projection.add(MediaStore.MediaColumns._ID);
            projection.add(MediaStore.Files.FileColumns.MEDIA_TYPE);
            projection.add(MediaStore.Files.FileColumns.MIME_TYPE);
            projection.add(MediaStore.Files.FileColumns.DATE_TAKEN);
            projection.add(MediaStore.MediaColumns.DATE_ADDED);
            if (!scopedStorage) {
                projection.add(MediaStore.Images.Media.DATA);
            }
            return projection;
        }

        /**
         * Joins an optional bucket filter, an image-or-video filter and, when a token exists, a
         * next-page condition. Example: bucket 7, the ADD kind and token (5000000, 42) give
         * roughly BUCKET_ID=7 AND (media_type=1 OR media_type=3) AND (IFNULL(date_added, 0) < 5000
         * OR IFNULL(date_added, 0) = 5000 AND _id > 42 ).
         */
        public String buildSelection() {
            String where = "";
            where += bucketId == null ? "" : MediaStore.MediaColumns.BUCKET_ID + "=" + bucketId + " AND ";
            where += "(" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
                    ")";
            if (token != null) {
                // token.date comes from a GalleryImage built by toGalleryImage, where both date
                // kinds are in milliseconds.
                long dateVal = token.date;
                switch (dateField) {
                    case CREATE:
                    default:
                        break;
                    case ADD:
                        // date_added is stored in seconds
                        dateVal /= 1000;
                        break;
                }
                // SQL binds AND tighter than OR, so this reads as an earlier date, or the same
                // date with a larger _ID. That is the row right after the token under orderBy,
                // with IFNULL matching the missing-date handling of the sort.
                String nextPageCondition = "(IFNULL(" + dateColumn + ", 0) < " + dateVal + " OR " +
                        "IFNULL(" + dateColumn + ", 0) = " + dateVal + " AND " + MediaStore.MediaColumns._ID + " > " + token.id + " " + ")";
                where += " AND " + nextPageCondition;
            }
            return where;
        }

        /**
         * Turns the string id from toGalleryImage back into the numeric _ID, and pairs it with the
         * image's date for the kind this query pages on.
         */
        public CursorToken tokenFor(GalleryImage image) {
            return new CursorToken(image.getDateTime(dateField), Integer.parseInt(image.getImageId()));
        }

        public static class CursorToken {
            public static final CursorToken EMPTY = new CursorToken(0L, 0L);
            public final long date;
            public final long id;

            public CursorToken(long date, long id) {
                this.date = date;
                this.id = id;
            }

            @NonNull
            @Override
            public String toString() {
                return "{  date: " + date + " id:" + id + " }";
            }
        }
    }
}
