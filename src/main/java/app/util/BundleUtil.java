/*
 * Stores Serializable objects in a Bundle as byte arrays produced by SerializationUtil and reads
 * them back. It also rebuilds Gson trees with object keys in sorted order, so the same data
 * serializes to the same JSON text. It also measures how many bytes a Bundle takes when written to
 * a Parcel.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

public class BundleUtil {
  public static Serializable getSerializable(Bundle bundle, String key) {
    // Returns null when the bundle is null or holds no byte array under the key.
    Serializable result = null;
    if (bundle != null) {
      byte[] data = bundle.getByteArray(key);
      if (data != null) {
        result = SerializationUtil.deserialize(data);
      }
    }
    return result;
  }

  public static void putSerializable(Bundle bundle, String key, Serializable obj) {
    // Compression level -1 is passed through to SerializationUtil unchanged.
    putCompressed(bundle, key, obj, -1);
  }

  public static void putCompressed(Bundle bundle, String key, Serializable obj, int compressionLevel) {
    // Nothing is stored when obj is null or serialization yields null, so any earlier value under
    // the key stays. The bundle must be non-null when obj is non-null.
    if (obj != null) {
      byte[] data = SerializationUtil.serialize(obj, compressionLevel);
      if (data != null) {
        bundle.putByteArray(key, data);
      }
    }
  }

  public static JsonElement sortJsonKeys(JsonElement root) {
    if (root == null) {
      return root;
    } else if (root.isJsonNull() || root.isJsonPrimitive()) {
      return root;
    } else if (root.isJsonObject()) {
      JsonObject rootObject = root.getAsJsonObject();
      // Object keys are rebuilt in String order at every depth, while arrays keep their element
      // order. Example: {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
      List<String> keys = rootObject.keySet().stream().sorted().collect(Collectors.toList());
      JsonObject newObject = new JsonObject();
      for (String key : keys) {
        newObject.add(key, sortJsonKeys(rootObject.get(key)));
      }
      return newObject; // sorted
    } else if (root.isJsonArray()) {
      JsonArray rootArray = root.getAsJsonArray();
      JsonArray newArray = new JsonArray();
      for (JsonElement el : rootArray) {
        newArray.add(sortJsonKeys(el));
      }
      return newArray;
    }
    return root;
  }

  public static JsonElement normalizeJson(JsonElement root) {
    return sortJsonKeys(root);
  }

  public static int parcelSize(Bundle value) {
    if (value == null) {
      return 0;
    }
    Parcel parcel = null;
    try {
      parcel = Parcel.obtain();
      // dataSize is the byte count written for the bundle; the finally block recycles the parcel
      // even if writing throws.
      parcel.writeBundle(value);
      return parcel.dataSize();

    } finally {
      if (parcel != null) {
        parcel.recycle();
      }
    }
  }

  public static String toJsonString(Gson gson, Object value, boolean useNormalization) {
    String result;
    if (!useNormalization) {
      result = gson.toJson(value);
    } else {
      JsonElement element = gson.toJsonTree(value);
      // With normalization the tree is key-sorted first, so output does not depend on field order.
      result = gson.toJson(normalizeJson(element));
    }
    return result;
  }
}
