/*
 * Wraps java.io file work for the app: recursive deletion (run inline or on an RxJava IO thread),
 * directory creation, lookup of the cache and files directories, and whole-file binary and text
 * reads and writes. The cache lookup prefers mounted external storage. readBinaryFile and
 * writeBinaryFile log an IOException through Loggy and rethrow it. The other reading, writing,
 * creating and deleting methods log failures and report them only through a false or null return,
 * or not at all.
 */
package media.cache;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.Loggy;

import report.Reporter;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

public class FileManager {
    /**
     * Must be set before getCachePath, getCacheSubdirectory, getTempDirectory or getFilesPath is
     * called, since they read their directories from it.
     */
    public Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    public static void deleteFileByPath(String path) {
        deleteFileByPath(path, false);
    }

    /**
     * onlyContent true empties a directory but keeps it, and false removes the directory as well;
     * for a plain file the flag changes nothing, since deleteFileRecursively deletes any
     * non-directory whatever root is.
     */
    public static void deleteFileByPath(String path, boolean onlyContent) {
        File f = new File(path);
        deleteFileRecursively(f, !onlyContent);
    }

    /**
     * root only decides whether the directory passed in is itself deleted after its children;
     * nested directories are always recursed with true, so they are removed whole. A failed delete
     * is logged and the walk goes on, while an exception is logged and ends the walk at that
     * level.
     */
    public static void deleteFileRecursively(File file, boolean root) {
        try {
            if (file.isDirectory()) {
                // list() gives null on an I/O error, which skips the children, though with root
                // true the directory's own delete is still attempted.
                String[] fileNames = file.list();
                if (fileNames != null) {
                    for (String fileName : fileNames) {
                        File f = new File(file, fileName);
                        if (f.isDirectory()) {
                            deleteFileRecursively(f, true);
                        } else {
                            if (!f.delete()) {
                                Loggy.error("FileManager", "deleteFileRecursively: delete fail " + f.getAbsolutePath());
                            }
                        }
                    }
                }
                if (!root) {
                    return;
                }
            }
            if (!file.delete()) {
                Loggy.error("FileManager", "deleteFileRecursively: main delete fail " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Loggy.errorThrowable("FileManager", "deleteFileRecursively: " + e.getMessage(), e);
        }
    }

    public boolean createDirectory(String storagePath) {
        boolean success = false;
        try {
            File f = new File(storagePath);
            // An existing path counts as success even if it is a regular file.
            if (f.exists()) {
                return true;
            }
            // mkdir creates only the last path segment, so a missing parent makes this return
            // false.
            success = f.mkdir();
            if (!success) {
                Loggy.error("FileManager", "Fail to create directory " + storagePath);
            } else {
                Loggy.debug("FileManager", "Directory created successfully");
            }
        } catch (Exception e) {
            Loggy.error("FileManager", "" + e.getMessage());

        }
        return success;
    }

    public void deleteFileAsync(final String path) {
        // Fire and forget: the caller gets no completion or error, and deleteFileByPath catches
        // and logs its own exceptions.
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                deleteFileByPath(path);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    public String getCachePath() {
        // The external cache is used when the state is MEDIA_MOUNTED, otherwise the internal cache
        // directory.
        if (isExternalStorageMounted()) {
            return context.getExternalCacheDir().getAbsolutePath();
        } else {
            return context.getCacheDir().getAbsolutePath();
        }
    }

    public String getCacheSubdirectory(String name) {
        String filesDir = getCachePath() + File.separator + name;
        // Example: name "temp" yields <cache path>/temp; the path is returned whatever
        // createDirectory reports.
        createDirectory(filesDir);
        return filesDir;
    }

    public String getTempDirectory() {
        return getCacheSubdirectory("temp");
    }

    public String getFilesPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    public byte[] readBinaryFileQuietly(String path) {
        try {
            // Any IOException becomes null here; readBinaryFile has already logged it.
            return readBinaryFile(path);
        } catch (IOException e) {
        }
        return null;
    }

    @NonNull
    public byte[] readBinaryFile(String path) throws IOException {
        RandomAccessFile f = null;
        byte[] b;
        try {
            File file = new File(path);
            f = new RandomAccessFile(file, "r");
            long longlength = f.length();
            // The cast keeps the low 32 bits, so comparing back with the long catches files of
            // 2^31 bytes or more; a 3 000 000 000-byte file, for instance, fails the check.
            int length = (int) longlength;
            if (length != longlength) {
                b = null;
                Loggy.error("FileManager", "File size over 2 GB");
            } else {
                b = new byte[length];
                // readFully fills the whole array or throws EOFException if the file ends early.
                f.readFully(b);
            }
        } catch (IOException e) {
            Loggy.errorThrowable("FileManager", "Error " + path, e);
            throw e;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    Loggy.error("FileManager", "Error close file " + path);
                }
            }
        }
        // b is null only in the oversized case, which is reported and returns null instead of
        // throwing.
        if (b != null) {
            return b;
        } else {
            Reporter.report("empty data");
        }
        return null;
    }

    /**
     * Returns null when the file is missing (logged only at debug level) or a read fails. readLine
     * strips line terminators, so the lines are joined with nothing between them.
     */
    public String readTextFile(String path, String charsetName) {
        String fileContent = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charsetName);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);


            StringBuilder stringBuilder = new StringBuilder();

            String receiveString = "";

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            fileContent = stringBuilder.toString();

        } catch (FileNotFoundException e) {
            Loggy.debug("FileManager", e.toString());
        } catch (IOException e) {
            Loggy.error("FileManager", e.toString());
        }

        // The catch blocks do not return, so the stream is closed after both success and failure.
        if (inputStream != null) {
            try {

                inputStream.close();
            } catch (IOException e) {
                Loggy.error("FileManager", e.toString());
            }
        }
        return fileContent;
    }

    public void writeBinaryFile(String path, byte[] data) throws IOException {
        RandomAccessFile fw = null;
        // A failed close is only rethrown when the write itself succeeded
        boolean written = false;

        try {
            File file = new File(path);
            // Writing starts at offset 0; "rw" creates a missing file and leaves any bytes of an
            // existing file beyond data.length as they were.
            fw = new RandomAccessFile(file, "rw");
            fw.write(data);
            written = true;
        } catch (IOException e) {
            Loggy.errorThrowable("FileManager", "writeBinaryFile: [" + path + "] write failed with exception", e);
            throw e;
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    Loggy.errorThrowable("FileManager", "writeBinaryFile: [" + path + "] close failed with exception", e);
                    if (written) {
                        throw e;
                    }
                }
            }
        }
    }

    public boolean writeTextFile(String path, String charsetName, String fileContent) {
        boolean result = false;

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, charsetName);


            outputStreamWriter.write(fileContent, 0, fileContent.length());
            // FileOutputStream has already truncated any existing file; flushing pushes the
            // writer's encoded bytes into the stream, and only the stream is closed below.
            outputStreamWriter.flush();
            result = true;

        } catch (FileNotFoundException e) {

            Loggy.error("FileManager", e.toString());
        } catch (IOException e) {
            Loggy.error("FileManager", e.toString());

        }

        if (outputStream != null) {
            try {

                outputStream.close();
            } catch (IOException e) {
                Loggy.error("FileManager", e.toString());
                // A failed close turns a completed write into false.
                result = false;
            }
        }
        return result;
    }

}
