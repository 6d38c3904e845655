package stubserver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks: one table of
 * files (MediaStore.Files columns) queried with the app's own selection and order, and each image's bytes
 * served for its content://media/external/images/media/ID address. Tests put photos in with addPhoto.
 */
public class DeviceMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider for this test run. */
    public static DeviceMediaStore install() {
        return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** A JPEG photo on the device, listed under its bucket (folder) name; returns its content address. */
    public Uri addPhoto(File dir, String bucket, String name, byte[] jpeg, long dateTaken) throws IOException {
        File folder = new File(dir, bucket);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        ContentValues values = new ContentValues();
        values.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put("mime_type", "image/jpeg");
        values.put("bucket_id", (long) folder.getPath().hashCode());
        values.put("bucket_display_name", bucket);
        values.put("_display_name", name);
        values.put("_data", file.getPath());
        values.put("datetaken", dateTaken);
        values.put("date_added", dateTaken / 1000);
        values.put("_size", jpeg.length);
        long id = db.insert("files", null, values);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, mime_type TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, _display_name TEXT, _data TEXT, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, _size INTEGER, width INTEGER, height INTEGER,"
                + " orientation INTEGER DEFAULT 0, duration INTEGER, relative_path TEXT, volume_name TEXT DEFAULT 'external')");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = selection;
        String path = uri.getPath();
        if (path.contains("/images/")) {
            where = and(where, "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (path.contains("/video/")) {
            where = and(where, "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        if (isItem(uri)) {
            where = and(where, "_id=" + ContentUris.parseId(uri));
        }
        return db.query("files", projection, where, selectionArgs, null, null, sortOrder);
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String and(String a, String b) {
        return a == null || a.isEmpty() ? b : "(" + a + ") AND " + b;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("files", new String[] {"_data"}, "_id=" + ContentUris.parseId(uri), null, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * The host's descriptor calls as a device gives them (Robolectric's Os.dup answers null): dup hands the same
     * descriptor back, lseek moves the file's position. ExifInterface reads a photo's content address through them.
     */
    @org.robolectric.annotation.Implements(android.system.Os.class)
    public static class HostOs {
        @org.robolectric.annotation.Implementation
        protected static java.io.FileDescriptor dup(java.io.FileDescriptor fd) {
            return fd;
        }

        @org.robolectric.annotation.Implementation
        protected static long lseek(java.io.FileDescriptor fd, long offset, int whence) throws android.system.ErrnoException {
            try {
                java.nio.channels.FileChannel channel = new java.io.FileInputStream(fd).getChannel();
                long base = whence == android.system.OsConstants.SEEK_CUR ? channel.position()
                        : whence == android.system.OsConstants.SEEK_END ? channel.size() : 0;
                channel.position(base + offset);
                return channel.position();
            } catch (IOException e) {
                throw new android.system.ErrnoException("lseek", android.system.OsConstants.ESPIPE);
            }
        }

        @org.robolectric.annotation.Implementation
        protected static void close(java.io.FileDescriptor fd) {
            // The descriptor dup handed back is closed by its stream.
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app does not add media");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
