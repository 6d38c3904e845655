/*
 * Turns book editor actions into nested string-keyed maps and hands each one to Loggy.debugStruct
 * under the caller's tag. Every log method builds a fresh map holding category "book_editor", an
 * action name and the caller's event token. It then adds payload entries made by the five map
 * helpers at the bottom. regionToMap is the shared building block: spreadToMap, targetToMap and
 * logRollRegions all reduce pages and slots to region maps or lists of them. No state is kept
 * between calls, and no method checks its arguments for null, so a null region, image, layout or
 * holder throws when its getter is called.
 */
package il.co.eltevik.lupagroupa;

import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.lupagroupa.editor.FlipImageInfo;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.FlipPageItem;
import il.co.eltevik.lupagroupa.editor.FlipPageItemImage;
import il.co.eltevik.lupagroupa.editor.FlipPageItemText;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils.FlipItemHolder;
import il.co.eltevik.lupagroupa.editor.LayoutPageItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.stream.Collectors;

/**
 * Logs book editor actions as structured events.
 */
public class EditorEventLog {
    /**
     * Records the region that receives a page title, with pageIndex stored under that region's
     * spread_index key, and the added title item with no index.
     */
    public static void logAddPageTitle(
            String tag,
            String eventToken,
            int pageIndex,
            FlipPageItem targetItem,
            FlipPageItemText addedItem)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "add_page_title");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(targetItem, pageIndex));
        event.put("new_item", regionToMap(addedItem, -1));

        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Records the added spread's index and every region that the page-slot walk yields for it; the
     * cover flag is passed through to that walk.
     */
    public static void logAddSpread(
            String tag,
            String eventToken,
            int spreadIndex,
            FlipPage spread,
            boolean hasFlatCoverType)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "add_spread");
        event.put("event_token", eventToken);
        event.put("spread", spreadToMap(spread, spreadIndex, hasFlatCoverType));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Same shape as logAddPageTitle: the target region with its spread index, and the new text
     * item under new_item.
     */
    public static void logAddText(
            String tag,
            String eventToken,
            int spreadIndex,
            FlipPageItem targetRegion,
            FlipPageItemText addedItem)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "add_text");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(targetRegion, spreadIndex));
        event.put("new_item", regionToMap(addedItem, -1));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Pairs the affected region and its spread index with a summary of the layout it now uses.
     */
    public static void logChangeLayout(
            String tag,
            String eventToken,
            int targetSpreadIndex,
            FlipPageItem targetItem,
            LayoutPageItem newLayout)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "change_layout");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(targetItem, targetSpreadIndex));
        event.put("layout", layoutToMap(newLayout));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * The edited title goes under the item key, unlike the new_item key used when a title is
     * added.
     */
    public static void logChangePageTitle(
            String tag,
            String eventToken,
            int spreadIndex,
            FlipPageItem targetItem,
            FlipPageItemText pageTitle)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "change_page_title");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(targetItem, spreadIndex));
        event.put("item", regionToMap(pageTitle, -1));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Logs the edited text item under item, next to its region with the spread index.
     */
    public static void logChangeText(
            String tag,
            String eventToken,
            int spreadIndex,
            FlipPageItem targetItem,
            FlipPageItemText addedItem,
            TextItem textItem)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "change_text");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(targetItem, spreadIndex));
        event.put("item", regionToMap(addedItem, -1));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Carries no payload beyond the common category, action and token.
     */
    public static void logChangeTitle(
            String tag,
            String eventToken)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "change_title");
        event.put("event_token", eventToken);
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * The removed title goes under old_item; the slot it left is logged with its spread index.
     */
    public static void logDeletePageTitle(
            String tag,
            String eventToken,
            int spreadIndex,
            FlipPageItem sourceSlot,
            FlipPageItemText pageTitle)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "delete_page_title");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(sourceSlot, spreadIndex));
        event.put("old_item", regionToMap(pageTitle, -1));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * The holder is flattened by targetToMap, so its page index appears as spread_index.
     */
    public static void logDeleteSlot(
            String tag,
            String eventToken,
            FlipItemHolder target)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "delete_slot");
        event.put("event_token", eventToken);
        event.put("target", targetToMap(target));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Mirrors logAddSpread; the regions are read from the spread as it stands at call time.
     */
    public static void logDeleteSpread(
            String tag,
            String eventToken,
            int spreadIndex,
            FlipPage spread,
            boolean hasFlatTypeCover)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "delete_spread");
        event.put("event_token", eventToken);
        event.put("spread", spreadToMap(spread, spreadIndex, hasFlatTypeCover));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Like logDeletePageTitle, with the removed text item under old_item.
     */
    public static void logDeleteText(
            String tag,
            String eventToken,
            int spreadIndex,
            FlipPageItem sourceItem,
            FlipPageItemText oldItem)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "delete_text");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(sourceItem, spreadIndex));
        event.put("old_item", regionToMap(oldItem, -1));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * The source is an image record, logged only as its source id, while the target is a full slot
     * entry.
     */
    public static void logEditImage(
            String tag,
            String eventToken,
            FlipImageInfo sourceImage,
            FlipItemHolder target)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "edit_image");
        event.put("event_token", eventToken);
        event.put("source", imageToMap(sourceImage));
        event.put("target", targetToMap(target));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Source and target are both slot holders, each reduced to a region map carrying its page
     * index.
     */
    public static void logMoveImageToEmpty(
            String tag,
            String eventToken,
            FlipItemHolder source,
            FlipItemHolder target)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "move_image_to_empty");
        event.put("event_token", eventToken);
        event.put("source", targetToMap(source));
        event.put("target", targetToMap(target));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Same payload as logMoveImageToEmpty; only the action name differs.
     */
    public static void logMoveImageToPage(
            String tag,
            String eventToken,
            FlipItemHolder source,
            FlipItemHolder target)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "move_image_to_page");
        event.put("event_token", eventToken);
        event.put("source", targetToMap(source));
        event.put("target", targetToMap(target));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Only the slot that the image left is logged; the stack side gets no entry.
     */
    public static void logMoveImageToStack(
            String tag,
            String eventToken,
            FlipItemHolder sourceSlot)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "move_image_to_stack");
        event.put("event_token", eventToken);
        event.put("source", targetToMap(sourceSlot));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Stack images are logged by image id only, through imageToMap.
     */
    public static void logMoveStackToEmpty(
            String tag,
            String eventToken,
            FlipImageInfo sourceImage,
            FlipItemHolder target)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "move_stack_to_empty");
        event.put("event_token", eventToken);
        event.put("source", imageToMap(sourceImage));
        event.put("target", targetToMap(target));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Same payload as logMoveStackToEmpty, under a different action name.
     */
    public static void logMoveStackToPage(
            String tag,
            String eventToken,
            FlipImageInfo sourceItem,
            FlipItemHolder targetSlot)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "move_stack_to_page");
        event.put("event_token", eventToken);
        event.put("source", imageToMap(sourceItem));
        event.put("target", targetToMap(targetSlot));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Regions are listed in the collection's iteration order, without spread indexes. For example,
     * isForward false gives direction "backward", and an empty collection gives an empty list.
     */
    public static void logRollRegions(
            String tag,
            String eventToken,
            Collection<FlipPageItem> regions,
            boolean isForward)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "roll_regions");
        event.put("event_token", eventToken);
        event.put("direction", isForward? "forward" : "backward");
        event.put("regions", regions.stream().map(r -> regionToMap(r, -1))
                .collect(Collectors.toCollection(ArrayList::new)));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * The layout passed in is logged under layout, the same key that logChangeLayout uses for its
     * new layout.
     */
    public static void logShuffle(
            String tag,
            String eventToken,
            int targetSpreadIndex,
            FlipPageItem targetItem,
            LayoutPageItem oldLayout)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "shuffle");
        event.put("event_token", eventToken);
        event.put("region", regionToMap(targetItem, targetSpreadIndex));
        event.put("layout", layoutToMap(oldLayout));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * Same payload as logSwapImages; only the action name differs.
     */
    public static void logSwapImageAndEmpty(
            String tag,
            String eventToken,
            FlipItemHolder source,
            FlipItemHolder target)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "swap_image_and_empty");
        event.put("event_token", eventToken);
        event.put("source", targetToMap(source));
        event.put("target", targetToMap(target));
        Loggy.debugStruct(tag, event, null);
    }

    public static void logSwapImages(
            String tag,
            String eventToken,
            FlipItemHolder source,
            FlipItemHolder target)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "swap_images");
        event.put("event_token", eventToken);
        event.put("source", targetToMap(source));
        event.put("target", targetToMap(target));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * The stack image is reduced to its image id, and the slot it swaps with is reduced to a
     * region map.
     */
    public static void logSwapStackAndImage(
            String tag,
            String eventToken,
            FlipImageInfo sourceItem,
            FlipItemHolder targetSlot)
    {
        HashMap<String, Object> event = new HashMap<>();
        event.put("category", "book_editor");
        event.put("action", "swap_stack_and_image");
        event.put("event_token", eventToken);
        event.put("source", imageToMap(sourceItem));
        event.put("target", targetToMap(targetSlot));
        Loggy.debugStruct(tag, event, null);
    }

    /**
     * A one-entry map keyed image_id, the same key that regionToMap uses for image regions.
     */
    public static HashMap<String, Object> imageToMap(FlipImageInfo image) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("image_id", image.getSource());
        return result;
    }

    /**
     * count is the number of percent containers; for example, a layout with three containers logs
     * count 3.
     */
    public static HashMap<String, Object> layoutToMap(LayoutPageItem layout) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", layout.getLayoutId());
        result.put("count", layout.getPercentContainers().size());
        result.put("family", layout.getFamily());
        result.put("base_id", layout.getBaseLayoutId());
        result.put("layflat", layout.isLayflat());
        return result;
    }

    /**
     * A negative spreadIndex leaves out spread_index, which is how nested items (passed -1) are
     * logged; index 4 adds spread_index 4. Image regions also get image_id.
     */
    public static HashMap<String, Object> regionToMap(FlipPageItem region, int spreadIndex) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("folder_id", region.getId());
        result.put("folder_type", region.getType());
        result.put("layout_id", region.getLayoutId());

        if (spreadIndex >= 0) {
            result.put("spread_index", spreadIndex);
        }

        if (region instanceof FlipPageItemImage) {
            result.put("image_id", ((FlipPageItemImage) region).getSource());
        }
        return result;
    }

    /**
     * The spread's own index goes under index, not spread_index; each region from the page-slot
     * walk is mapped without an index, in the walk's order.
     */
    public static HashMap<String, Object> spreadToMap(
            FlipPage spread,
            int spreadIndex,
            boolean hasFlatCoverType)
    {
        HashMap<String, Object> result = new HashMap<>();
        if (spreadIndex >= 0) {
            result.put("index", spreadIndex);
        }

        ArrayList<HashMap<String, Object>> regions = FlipTreeUtils.PageSlots.forPage(spread)
                .streamItems(hasFlatCoverType)
                .map(r -> regionToMap(r, -1))
                .collect(Collectors.toCollection(ArrayList::new));

        result.put("regions", regions);
        return result;
    }

    /**
     * A holder's page index lands in spread_index, so slot targets and plain regions share one
     * shape.
     */
    public static HashMap<String, Object> targetToMap(FlipItemHolder target) {
        return regionToMap(target.getPageItem(), target.getPageIndex());
    }
}
