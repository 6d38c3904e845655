package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Java serialization to deflated bytes (for bundles) and zip archives of files and folders.
 */
public final class SerializationUtil {

    /**
     * The object as deflated Java serialization; compressionLevel -1 is the default level. Null when
     * the object cannot be written.
     */
    public static byte[] serialize(Serializable obj, int compressionLevel) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes, new Deflater(compressionLevel)))) {
            out.writeObject(obj);
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * The object serialize wrote, or null when the bytes cannot be read back.
     */
    public static Serializable deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Writes the given files and folders (with everything under them) to a new zip at zipPath;
     * entries are named relative to each given path's parent.
     */
    public static void zip(String zipPath, String[] paths) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : paths) {
                File file = new File(path);
                addToZip(out, file, file.getName());
            }
        }
    }

    /**
     * Writes the folder's contents to a new zip at zipPath, named relative to the folder.
     */
    public static void zipDirectory(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(out, child, child.getName());
                }
            }
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(out, child, name + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        out.closeEntry();
    }
}
