/*
 * Keeps one dominant colour per image id, computed with Palette from a bitmap. The colours sit in
 * an LruCache in front of a one-table SQLite database, stored as JSON keyed by the unique image id
 * with a timestamp. Reads try memory first, then the database, copying database hits into memory.
 * Each new colour from updateItemFromBitmap goes to both stores and triggers a cleanup that
 * deletes rows older than seven days, at most once per seven days. Every database method locks on
 * dbHelper, and getItemAsync runs the same lookup on the io scheduler.
 */
package il.co.eltevik.lupagroupa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;

import il.co.eltevik.util.TextUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import androidx.palette.graphics.Palette;

import app.util.BundleUtil;

import com.google.gson.annotations.SerializedName;

/**
 * App-level cache of a colour per image id, kept in memory and in a small SQLite database.
 */
public class ImageCache {
    public ImageCache(@NonNull Context context) {
        dbHelper = new FancyDbHelper(context);
        memoryCache = new LruCache<>(4096, 0);
    }

    /**
     * Value stored per image. Gson maps hexColor to the key "c" in the stored JSON.
     */
    public static class ColorFancy {
        @SerializedName("c")
        public final String hexColor;

        public ColorFancy(String hexColor) {
            this.hexColor = hexColor;
        }

        public static ColorFancy fromBitmap(@Nullable Bitmap aBitmap) {
            if (aBitmap == null) {
                return null;
            }

            // Uses the dominant swatch. A palette with no swatch gives null, the same as a null
            // bitmap, and callers treat null as no colour.
            Palette.Swatch fancySwatch = new Palette.Builder(aBitmap).generate().getDominantSwatch();
            if (fancySwatch == null) {
                return null;
            }

            // getRgb is an ARGB int, formatted as eight lowercase hex digits including alpha. For
            // example, opaque red 0xFFFF0000 becomes "#ffff0000".
            return new ColorFancy(String.format("#%08x", fancySwatch.getRgb()));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof ColorFancy)) {
                return false;
            }

            ColorFancy compared = (ColorFancy) other;

            // Equality rests only on hexColor; TextUtils.equals treats two null colours as equal.
            if (!(TextUtils.equals(this.hexColor, compared.hexColor))) {
                return false;
            }

            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "{ color:" + TextUtil.quote(this.hexColor) + " }";
        }
    }

    public static class FancyDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "imageFancies.db";
        private static final int DATABASE_VERSION = 1;

        public FancyDbHelper(Context aContext) {
            super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // imageId is UNIQUE, which lets putItemToDb's CONFLICT_REPLACE overwrite the row for
            // an id instead of adding a second one. The columns have no declared types.
            String sql = "CREATE TABLE " + FANCIE_TABLE + "(ts,imageId UNIQUE, fancy )";
            database.execSQL(sql);
        }

        /**
         * DATABASE_VERSION is 1, so this runs only if that version is raised.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static final String FANCIE_TABLE = "fancie";
    private static final String FANCY_FIELD = "fancy";
    private static final String IMAGE_ID_FIELD = "imageId";
    private static final String TIMESTAMP_FIELD = "ts";

    private static final String TAG = "ImageFancies";

    public final FancyDbHelper dbHelper;
    public final LruCache<String, ColorFancy> memoryCache;

    /**
     * Wall-clock millis of this instance's last cleanup, zero until the first one. It is not
     * persisted, so each new ImageCache cleans on its first new colour.
     */
    public long lastCleanupTime;

    /**
     * Null in, null out; putItemToDb rejects an empty result.
     */
    public static String toJson(ColorFancy item) {
        if (item == null) {
            return null;
        }

        return BundleUtil.toJsonString(new GsonBuilder().create(), item, true);
    }

    public static ColorFancy fromJson(String jsonItem) {
        // Any parse failure is logged and becomes null, so a corrupt row reads as a cache miss.
        try {
            if (TextUtils.isEmpty(jsonItem)) {
                return null;
            }
            return new GsonBuilder().create().fromJson(jsonItem, ColorFancy.class);
        } catch (Throwable tr) {
            Loggy.errorThrowable(TAG, "jsonToItem: failed with exception", tr);
            return null;
        }
    }

    /**
     * @return The number of rows deleted
     */
    public final int deleteOlderThan(long aMillis) {
        int affectedRows;
        synchronized (dbHelper) {
            try (SQLiteDatabase database = dbHelper.getWritableDatabase()) {
                // The cutoff is bound as a string, so the CAST makes the comparison numeric
                // against the stored millis.
                affectedRows = database.delete(FANCIE_TABLE, TIMESTAMP_FIELD + "< CAST(? AS INTEGER)", new String[] {String.valueOf(aMillis)});
            }
        }

        return affectedRows;
    }

    @Nullable
    public final ColorFancy getItemFromDb(@NonNull String aImageId) {
        if (TextUtils.isEmpty(aImageId)) {
            Loggy.error(TAG, "doGetItemFromDb: no image id");
            return null;
        }

        synchronized (dbHelper) {
            try (SQLiteDatabase database = dbHelper.getReadableDatabase()) {

                // Only the first matching row is read; with imageId UNIQUE there is at most one.
                try (Cursor cursor = database.query(FANCIE_TABLE, new String[]{FANCY_FIELD}, IMAGE_ID_FIELD + "= ?", new String[]{aImageId}, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        String value = cursor.getString(0);

                        ColorFancy item = fromJson(value);

                        return item;
                    }
                }

                return null;
            }
        } // synchronized
    }

    public final void putItemToDb(@NonNull String aImageId, @NonNull ColorFancy aItem, int aTimestamp) {
        if (TextUtils.isEmpty(aImageId)) {
            Loggy.error(TAG, "doPutItemToDb: no image id");
            return;
        }

        if (aItem == null) {
            Loggy.error(TAG, "doPutItemToDb: no item - id: [" + aImageId + "]");
            return;
        }

        String jsonItem = toJson(aItem);
        if (TextUtils.isEmpty(jsonItem)) {
            Loggy.error(TAG, "doPutItemToDb: item JSON is empty  - id: [" + aImageId + "]");
            return;
        }

        synchronized (dbHelper) {
            try (SQLiteDatabase database = dbHelper.getWritableDatabase()) {

                ContentValues cv = new ContentValues();
                cv.put(IMAGE_ID_FIELD, aImageId);
                cv.put(FANCY_FIELD, jsonItem);
                // Zero or negative means the current time in millis; the shown caller passes 0.
                cv.put(TIMESTAMP_FIELD, aTimestamp > 0 ? aTimestamp : System.currentTimeMillis());

                database.insertWithOnConflict(FANCIE_TABLE,
                        null /*nullColumnHack*/,
                        cv,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        } // synchronized
    }

    public final void cleanupOldEntries() {
        // Skips when the last cleanup is newer than seven days ago. For example, after a cleanup
        // on day 0, targetTime on day 3 is day -4, which is smaller than lastCleanupTime, so it
        // returns. On day 8 targetTime is day 1, so rows with ts before day 1 are deleted.
        final long currentTime = System.currentTimeMillis();
        final long SEVEN_DAYS = 7 * 24 * 60 * 60 * 1_000L;
        long targetTime = currentTime - SEVEN_DAYS;

        if ((lastCleanupTime > 0) && (lastCleanupTime > targetTime)) {
            return;
        }

        // Recorded before the delete, so a delete that throws is not tried again until the next
        // seven-day window.
        lastCleanupTime = currentTime;

        deleteOlderThan(targetTime);
    }

    @NonNull
    public Observable<Pair<String, ColorFancy>> getItemAsync(@NonNull String aImageId) {
        // Emits exactly one pair and completes. The colour may be null for an unknown id, and the
        // lookup, including SQLite, runs on Schedulers.io().
        return Observable.<Pair<String, ColorFancy>>create(e -> {
            ColorFancy item = getItem(aImageId);

            e.onNext(Pair.create(aImageId, item));

            e.onComplete();

        }).subscribeOn(Schedulers.io());
    }

    public ColorFancy getItem(@NonNull String aImageId) {
        if (TextUtils.isEmpty(aImageId)) {
            return null;
        }

        // Misses are not cached, so an id with no row reaches the database on every call.
        ColorFancy result = memoryCache.get(aImageId);
        if (result != null) {
            return result;
        }

        // Not in the memory cache - read it from the DB.
        result = getItemFromDb(aImageId);
        if (result == null) {
            return null;
        }

        memoryCache.put(aImageId, result);
        return result;
    }

    public void updateItemFromBitmap(@NonNull String aImageId, @Nullable Bitmap aBitmap) {
        if (TextUtils.isEmpty(aImageId)) {
            return;
        }

        if (aBitmap == null) {
            return;
        }

        // An id that already has a colour is never recomputed, so the first bitmap seen for an id
        // decides its colour.
        ColorFancy existingItem = getItem(aImageId);
        if (existingItem != null) {
            return;
        }

        final ColorFancy resultItem = ColorFancy.fromBitmap(aBitmap);
        if (resultItem == null) {
            Loggy.error(TAG, "updateInThread: [" + aImageId + "] failed to generate item");
            return;
        }

        // Memory is filled before the database write, so readers in this process see the colour
        // even while that write waits on the dbHelper lock.
        memoryCache.put(aImageId, resultItem);

        // Write to DB
        putItemToDb(aImageId, resultItem, 0);

        // Cleanup will only be done once in a certain amount of time, so no need to do that often
        cleanupOldEntries();
    }
}
