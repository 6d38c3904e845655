/*
 * List helpers: mapping with a same-type function, null-aware equality for elements and whole
 * lists, and an in-place diff that turns one list into another while reporting each insert,
 * removal, move and change to a callback.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ListUtil {
  public static <T> ArrayList<T> mapList(List<T> list, boolean nullToEmpty, Function<? super T,? extends T> changer) {
    ArrayList<T> result;
    // A null input gives an empty list or null, depending on nullToEmpty; otherwise a new
    // ArrayList is returned.
    if (list == null) {
      if (nullToEmpty) {
        result = new ArrayList<>();
      } else {
        result = null;
      }
    } else {
      result = list.stream().map(changer::apply).collect(Collectors.toCollection(ArrayList<T>::new));
    }
    return result;
  }

  public static <T> boolean equalsSafe(T a, T b) {
    boolean result;
    // Two nulls, or the same reference, are equal; exactly one null is unequal.
    if (a == b) {
      result = true;
    } else if (a == null || b == null) {
      result = false;
    } else {
      result = a.equals(b);
    }
    return result;
  }

  public static <T> boolean listsEqual(ArrayList<? extends T> list1, ArrayList<? extends T> list2) {
    boolean result = false;
    // One null list is unequal to anything but null. Otherwise the sizes must match and every pair
    // must be equal under equalsSafe.
    if (list1 == list2) {
      result = true;
    } else if (list1 != null && list2 != null) {
      if (list1.size() == list2.size()) {
        boolean found = true;
        for (int i = 0; i < list1.size(); i++) {
          T a = list1.get(i);
          T b = list2.get(i);
          found = equalsSafe(a, b);
          if (!found) {
            break;
          }
        }
        result = found;
      }
    }
    return result;
  }

  /**
   * areItemsSame decides identity for matching, while equals decides whether a matched item
   * changed.
   */
  public interface ListChangeCallback<T> {
    boolean areItemsSame(T a, T b);
    void onInserted(int insertionIndex);
    void onRemoved(int index);
    void onMoved(int from, int to);
    void onChanged(int index);
  }

  /**
   * For each position i in fromList, toList is searched from i onward for the same item; it is
   * then inserted, updated in place, or moved to i. Items left beyond fromList's size are removed
   * afterward. Example: toList [A,B,C], fromList [B,A]: B is moved from 1 to 0, giving [B,A,C]; A
   * already sits at 1; then C at 2 is removed. Items in fromList must be non-null, since equals is
   * called on them.
   */
  public static <T> void applyDiff(ArrayList<T> toList, ArrayList<T> fromList, ListChangeCallback<T> changeCallback) {
    for (int i = 0; i < fromList.size(); i++) {
      T b = fromList.get(i);
      int match = -1;
      for (int j = i; j < toList.size(); j++) {
        T a = toList.get(j);
        if (changeCallback.areItemsSame(a, b)) {
          match = j;
          break;
        }
      }
      if (match < 0) {
        // insert item
        toList.add(i, b);
        changeCallback.onInserted(i);
      } else if (match == i) {
        // replace item if changed
        T a = toList.get(i);
        if (!b.equals(a)) {
          toList.set(i, b);
          changeCallback.onChanged(i);
        }
      } else {
        // remove item and reinsert at i
        T a = toList.remove(match);
        toList.add(i, b);
        changeCallback.onMoved(match, i);
        if (!b.equals(a)) {
          changeCallback.onChanged(i);
        }
      }
    }
    // remove remaining items
    for (int i = toList.size() - 1; i >= fromList.size(); i--) {
      toList.remove(i);
      changeCallback.onRemoved(i);
    }
  }

  public static String[] toStringArray(ArrayList<String> list) {
    String[] result = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      result[i] = list.get(i);
    }
    return result;
  }
}
