package il.co.eltevik.lupagroupa.editor;

import java.util.ArrayList;
import java.util.Collection;

public interface PageItemSource {

	interface PageItemMatcher {
		/**
		 * A match function for a page item
		 * @param pageItem the page item under examination
		 * @param items a page item that may be part of collection, could be null
		 * @param pageIndex the index passed along with the page item
		 * @return true if match criteria is met
		 */
		boolean test(FlipPageItem pageItem, Collection<FlipPageItem> items, int pageIndex);
	}

	interface PageItemVisitor {

		/**
		 * a selected page item, possibly with a collection of items
		 */
		class PageItemSelection {
			public int index;
			public int count;
			public FlipPageItem item;
			public Collection<FlipPageItem> items;

			public boolean hasItems(){
				return items != null && !items.isEmpty();
			}

			public FlipPageItem getLastItem(){
				if (!hasItems()){ return null; }
				ArrayList<FlipPageItem> list = new ArrayList<>(items);
				return list.get(items.size() - 1);
			}
		}

		boolean visit(PageItemSelection selection);
	}

	ArrayList<FlipPageItem> getPageItems();
}
