/*
 * Handles dropping a dragged page region onto another region. When the two differ, the contents
 * and layouts of the selectable regions between them, both ends included, rotate by one slot, and
 * the touched pages are refreshed. onDropEvent runs the superclass step first and then compares
 * the drop and drag ids; a drop on the same region just returns the dragged view to its parent
 * drop. moveRegionPages scans the pages in book order and collects the run of regions bounded by
 * the two ids. It then rotates their contents, chooses the text appearance again for each page,
 * readjusts each region and reports the touched page indices.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;

import il.co.eltevik.lupagroupa.EditorEventLog;
import il.co.eltevik.lupagroupa.Loggy;

import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DragRegionState extends DragState {

  public DragRegionState(
      Context context, DragView dragView, DropView initialDrop, boolean isCover,
      boolean useFaces) {
    super(context, dragView, initialDrop, isCover, useFaces);
  }

  /**
   * Regions may land on any drop except the two image drop types.
   */
  @Override
  public boolean acceptsDrop(DropView dropView) {
    return dropView.getDropType() != DropView.DropType.IMAGE_SINGLE
        && dropView.getDropType() != DropView.DropType.EMPTY_IMAGE;
  }

  @Override
  public ArrayList<Integer> onDropEvent(PageEditCacheItem item) {
    super.onDropEvent(item);

    String dropId = currentDrop.getDropId();
    String dragId = dragView.getDragId();
    // Different ids mean a real move; the returned page indices name the pages that changed.
    if (!dropId.equals(dragId)) {
      return moveRegionPages(dragId, dropId, item);
    }
    // Dropped on itself: the view is put back, and null rather than a list signals that no pages
    // changed.
    parentDrop.addView(dragView);
    return null;
  }

  public final ArrayList<Integer> moveRegionPages(String id1, String id2, PageEditCacheItem cacheItem) {
    // Local holder so the lambdas below can share and change the scan state, which plain locals
    // could not do because lambdas need them effectively final.
    class RegionPages {
      ArrayList<FlipPage> pages = cacheItem.getTreeData().getPages();
      boolean useLayflat = cacheItem.getTreeData().isLayflatCover();
      ArrayList<FlipPage> matchedPages = new ArrayList<>();
      ArrayList<FlipPageItem> matchedItems = new ArrayList<>();
      /**
       * Stays -1 before either id is seen, becomes 0 inside the run and 1 once the second id
       * closes it, after which no further item or page is taken.
       */
      int matchCount = -1;

      FlipPage firstPage() {
        return matchedPages.get(0);
      }

      FlipPage lastPage() {
        return matchedPages.get(matchedPages.size() - 1);
      }

      /**
       * Matches by identity rather than equals, giving the page's position in the book, or -1 if
       * the page is not there.
       */
      int indexOf(FlipPage p) {
        return IntStream.range(0, pages.size())
            .filter(i -> pages.get(i) == p)
            .findFirst()
            .orElse(-1);
      }
    }

    RegionPages data = new RegionPages();

    // Collect the regions from the first of the two ids up to and including the second.
    data.pages.forEach(
        p -> {
          // Skip the pages that come after the run is closed.
          if (data.matchCount > 0) return;
          ArrayList<FlipPageItem> pageMatches =
              FlipTreeUtils.PageSlots.forPage(p)
                  .streamItems(data.useLayflat)
                  .filter(PageLayoutConstructor::isSelectableRegion)
                  .filter(
                      prRegion -> {
                        if (data.matchCount > 0) {
                          return false;
                        }
                        // A region without an id becomes an empty string, so equals never sees
                        // null.
                        String prId = Optional.ofNullable(prRegion.getId()).orElse("");
                        if (prId.equals(id1) || prId.equals(id2)) {
                          data.matchCount++;
                        }
                        // The closing region is kept too, because the count reaches 1 before this
                        // check. For regions R1..R5 with the ids on R2 and R4, the kept items are
                        // R2, R3 and R4.
                        return data.matchCount >= 0;
                      })
                  .collect(Collectors.toCollection(ArrayList::new));
          if (!pageMatches.isEmpty()) {
            data.matchedItems.addAll(pageMatches);
            data.matchedPages.add(p);
          }
        });

    // Neither id was found among the selectable regions, so nothing moves, and the empty list
    // tells the caller that no pages changed.
    if (data.matchedItems.isEmpty()) {
      return new ArrayList<>();
    }

    // The last flag is true when the drop region comes before the dragged one in the book.
    EditorEventLog.logRollRegions(
        "DragRegionState",
        cacheItem.getAlbumInfo().getEventToken(),
        data.matchedItems,
        !data.matchedItems.get(0).getId().equals(id1));

    FlipPageItem firstItem = data.matchedItems.get(0);
    FlipPageItem lastItem = data.matchedItems.get(data.matchedItems.size() - 1);

    // Rotate the region contents by one position, toward the drop target.
    if (data.matchedItems.get(0).getId().equals(id1)) {
      // Saved before the loop overwrites the first slot.
      ArrayList<FlipPageItem> childrenToMove = firstItem.getPageItems();
      int layoutIdToMove = firstItem.getLayoutId();
      for (int index = 0; index < data.matchedItems.size() - 1; index++) {
        data.matchedItems.get(index).setItems(data.matchedItems.get(index + 1).getPageItems());
        data.matchedItems.get(index).setLayoutId(data.matchedItems.get(index + 1).getLayoutId());
      }
      lastItem.setItems(childrenToMove);
      lastItem.setLayoutId(layoutIdToMove);
    } else {
      ArrayList<FlipPageItem> childrenToMove = lastItem.getPageItems();
      int layoutIdToMove = lastItem.getLayoutId();
      for (int index = data.matchedItems.size() - 2; index >= 0; index--) {
        data.matchedItems.get(index + 1).setItems(data.matchedItems.get(index).getPageItems());
        data.matchedItems.get(index + 1).setLayoutId(data.matchedItems.get(index).getLayoutId());
      }
      firstItem.setItems(childrenToMove);
      firstItem.setLayoutId(layoutIdToMove);
    }

    data.matchedPages.forEach(
        p -> {
          // Each touched page gets its text appearance chosen again, since its regions now hold
          // different content. Null means none could be built and the page is skipped; the shared
          // empty appearance means there is nothing to apply.
          FlipPageAppearance appearance =
              FlipTreeUtils.chooseTextAppearance(
                  FlipTreeUtils.PageSlots.forPage(p), null, cacheItem, "movePage");
          if (appearance == null) {
            Loggy.error("DragRegionState", "movePage:  cannot create - missing appearance\n"
                + " - page: " + data.indexOf(p));
            return;
          }
          if (appearance != FlipTreeUtils.emptyAppearance) {
            Loggy.error("DragRegionState", "movePage:  apply new appearance\n" +
                " - page: " + data.indexOf(p) + "\n" +
                " - appearance: " + appearance);
            FlipTreeUtils.applyPageAppearance(p, appearance, cacheItem, context, true, "movePage");
          }
        });

    // Every moved region is then readjusted to its new children and layout.
    data.matchedItems.forEach(
        i -> FlipTreeUtils.adjustRegion(
            i,
            cacheItem,
            null,
            null,
            context,
            false,
            true,
            FlipTreeUtils.returnZero,
            false,
            false,
            "movePage"));

    // Inclusive range of book positions from the first to the last touched page, for example [3,
    // 4, 5] when the run spans pages 3 to 5.
    return
      IntStream.range(data.indexOf(data.firstPage()), data.indexOf(data.lastPage()) + 1)
          .boxed()
          .collect(Collectors.toCollection(ArrayList::new));
  }
}
