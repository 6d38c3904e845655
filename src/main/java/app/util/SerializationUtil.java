package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Java serialization packed with Deflate (for bundles), and zip archives of files and folders.
 */
public final class SerializationUtil {

  /**
   * compressionLevel is a Deflater level; -1 is the default level. Returns null when the object
   * cannot be serialized.
   */
  public static byte[] serialize(Serializable obj, int compressionLevel) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(
        new DeflaterOutputStream(bytes, new Deflater(compressionLevel)))) {
      out.writeObject(obj);
    } catch (IOException e) {
      return null;
    }
    return bytes.toByteArray();
  }

  /**
   * Returns null when the data is not what serialize wrote.
   */
  public static Serializable deserialize(byte[] data) {
    try (ObjectInputStream in = new ObjectInputStream(
        new InflaterInputStream(new ByteArrayInputStream(data)))) {
      return (Serializable) in.readObject();
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      return null;
    }
  }

  /**
   * Writes each path into one zip; a folder goes in whole under its own name.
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
   * Writes the folder's content into a zip, with names relative to the folder.
   */
  public static void zipDirectory(String zipPath, String dirPath) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
      File[] children = new File(dirPath).listFiles();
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
    Files.copy(file.toPath(), out);
    out.closeEntry();
  }
}
