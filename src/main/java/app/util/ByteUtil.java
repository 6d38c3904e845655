/*
 * Byte helpers: an MD5 digest, reading a stream fully into an array, and a hex string built from a
 * byte array.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtil {
  public static byte[] md5(byte[] input) {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
      md.update(input);
      return md.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Reached only when the MD5 algorithm is unavailable; the caller then gets null.
    return null;
  }

  public static byte[] readAllBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int len;
    // Reads in 4096-byte chunks and appends each chunk until read returns a value of 0 or less.
    while ((len = inputStream.read(buffer))  > 0) {
      byteBuffer.write(buffer, 0, len);
    }
    byteBuffer.flush();
    byte[] result = byteBuffer.toByteArray();
    byteBuffer.close();
    return result;
  }

  public static String toHex(byte[] bytes) {
    StringBuffer md5 = new StringBuffer();
    for (byte md5Byte : bytes) {
      // Masking with 0xFF turns the signed byte into 0 to 255 before hex conversion.
      md5.append(Integer.toHexString(0xFF & md5Byte));
    }
    return md5.toString();
  }
}
