package app.util;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.function.BiPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Scroll-position checks for a RecyclerView along either axis, and a helper that syncs an
 * adapter's backing list to new items and sends adapter notifications for each change. Changes are
 * found with ListUtil.applyDiff, and list indexes are mapped to adapter positions through an
 * optional index map.
 */
public class RecyclerUtil {
  public static boolean canScrollForward(RecyclerView listView, boolean vertical) {
    int scrollExtent = getScrollExtent(listView, vertical);
    int scrollRange = getScrollRange(listView, vertical);
    int scrollOffset = getScrollOffset(listView, vertical);

    // Example: offset 100 plus extent 500 against range 600 gives false, meaning the view is at
    // the end.
    return (scrollOffset + scrollExtent) < scrollRange;
  }

  public static boolean canScrollBackward(RecyclerView listView, boolean vertical) {
    int scrollOffset = getScrollOffset(listView, vertical);

    return (scrollOffset) > 0;
  }

  public static int getScrollExtent(RecyclerView listView, boolean vertical) {
    return vertical ? listView.computeVerticalScrollExtent() : listView.computeHorizontalScrollExtent();
  }

  public static int getScrollRange(RecyclerView listView, boolean vertical) {
    return vertical ? listView.computeVerticalScrollRange() : listView.computeHorizontalScrollRange();
  }

  public static int getScrollOffset(RecyclerView listView, boolean vertical) {
    return vertical ? listView.computeVerticalScrollOffset() : listView.computeHorizontalScrollOffset();
  }

  /**
   * Returns whether anything changed. An empty list is filled in one step with a full data-set
   * notification. Otherwise each diff step is reported individually, with every index passed
   * through indexMap first (identity when null), so for example an offset of +1 turns list index 2
   * into adapter position 3.
   */
  public static <T> boolean applyListChanges(RecyclerView.Adapter<?> adapter, ArrayList<T> items, ArrayList<T> newItems, BiPredicate<T, T> areSame, IntUnaryOperator indexMap) {
    boolean updated;
    if (items.size() <= 0) {
      updated = newItems.size() > 0;
      if (updated) {
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
      } // else nothing to update
    } else {
      // A one-element array lets the anonymous callback increment the count, because captured
      // locals must be effectively final.
      int[] changeCount = new int[1];
      IntUnaryOperator map = indexMap == null ? IntUnaryOperator.identity() : indexMap;
      ListUtil.applyDiff(items, newItems, new ListUtil.ListChangeCallback<T>() {
        @Override
        public boolean areItemsSame(T a, T b) {
          return areSame.test(a, b);
        }

        @Override
        public void onInserted(int insertionIndex) {
          changeCount[0]++;
          adapter.notifyItemInserted(map.applyAsInt(insertionIndex));
        }

        @Override
        public void onRemoved(int index) {
          changeCount[0]++;
          adapter.notifyItemRemoved(map.applyAsInt(index));
        }

        @Override
        public void onMoved(int from, int to) {
          changeCount[0]++;
          adapter.notifyItemMoved(map.applyAsInt(from), map.applyAsInt(to));
        }

        @Override
        public void onChanged(int index) {
          changeCount[0]++;
          adapter.notifyItemChanged(map.applyAsInt(index));
        }
      });

      updated = changeCount[0] > 0;
    }
    return updated;
  }
}
