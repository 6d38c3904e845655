package il.co.eltevik.lupagroupa.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.lupagroupa.LupaApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LupaApplication.class)
public class FlipTreeUtilsTest {
    private final FlipBookTree tree = EditorTrees.editableTree();
    private final PageEditCacheItem cacheItem = EditorTrees.cacheItem(tree);

    private FlipTreeUtils.FlipItemHolder holder(String id) {
        return FlipTreeUtils.findItemHolder(tree.getPages(), id, FlipTreeUtils.TraceScope.PAGES);
    }

    @Test
    public void collectsThePlacedImagesAndFindsTheirSlots() {
        assertEquals(Arrays.asList(101, 102, 103, 104), FlipTreeUtils.collectImageNumbers(tree.getPages()));
        assertEquals(Arrays.asList(102, 103, 104), FlipTreeUtils.collectImageNumbers(tree.getPagesSkipCover(true)));

        FlipTreeUtils.FlipItemHolder slot = holder("23");
        assertEquals("21", slot.getParentHolder().getId());
        assertEquals(1, slot.getPageIndex());
        assertEquals(Collections.singletonList("25"), FlipTreeUtils.collectEmptyContainerIds(tree.getPages().get(1)));
    }

    @Test
    public void removingAnImageSwitchesTheRegionToALayoutForTheRest() {
        cacheItem.updateHashStamp();
        FlipPageItem region = holder("22").getParentHolder();

        List<FlipImageInfo> removed = FlipTreeUtils.removeImageInfos(region, Collections.singletonList("22"), false,
                tree.bookFolderIdSupplier(), cacheItem, RuntimeEnvironment.getApplication(), false, "test");

        assertEquals(102, removed.get(0).getUniqueId());
        assertEquals(31, region.getLayoutId());
        FlipPageItem rest = region.getPageItems().get(0);
        assertEquals(1, region.getPageItems().size());
        assertEquals("23", rest.getId());
        assertEquals(PageItemPercentRect.UNIT_RECT, rest.getPercentRect());
        assertEquals(1000, rest.getWidth(), 1e-9);
        assertTrue(cacheItem.isHashStampChanged());
    }

    @Test
    public void removingFromTheCoverKeepsTheSlotEmptyUnderANewId() {
        FlipPageItem region = holder("32").getParentHolder();

        FlipTreeUtils.removeImageInfos(region, Collections.singletonList("32"), true,
                tree.bookFolderIdSupplier(), cacheItem, RuntimeEnvironment.getApplication(), false, "test");

        FlipPageItem slot = region.getPageItems().get(0);
        assertTrue(slot instanceof FlipPageItemEmptyContainer);
        assertEquals("33", slot.getId());
        assertEquals(13, region.getLayoutId());
    }

    @Test
    public void imageDroppedOnAnEmptySlotIsCroppedToTheSlot() {
        FlipImageInfo wide = new FlipImageInfo("40", null, "e.jpg", 105, new FlipImageCropPosition(), ExifOrientation.JPEG_NORMAL,
                0f, null, 1000, 500);

        FlipPageItem region = holder("25").getParentHolder();
        FlipTreeUtils.updatePageItem(region, "25", wide, true, cacheItem, RuntimeEnvironment.getApplication(), false);

        FlipPageItemImage placed = (FlipPageItemImage) region.getPageItems().get(0);

        assertEquals("40", placed.getId());
        assertEquals(105, placed.getUniqueId());
        FlipImageCropPosition crop = placed.getCropPercentRect();
        assertEquals(0.25, crop.getX(), 1e-9);
        assertEquals(0.5, crop.getWidth(), 1e-9);
        assertEquals(1.0, crop.getHeight(), 1e-9);
        assertFalse(FlipTreeUtils.hasEmptyContainer(tree.getPages().get(1)));
    }

    @Test
    public void pageTextKeepsItsLineBreaksWithoutTheSpacesAroundThem() {
        PageItemPercentRectContainer.TextAttrs container = new PageItemPercentRectContainer.TextAttrs("PAGE", 200, 3);

        String fitted = FlipTreeUtils.fitTextToAttrs(new FlipPageText("one  \n  two", FlipPageTextAttrs.DEFAULT), container, cacheItem,
                RuntimeEnvironment.getApplication());

        assertEquals("one\ntwo", fitted);
    }

    @Test
    public void theSpreadsLayoutsKeepThePagesOwnLayoutForItsBase() {
        // Layout 6 (the page's) and its base layout 5 come in that order: 6 stands for base 5.
        java.util.ArrayList<LayoutPageItem> layouts = new java.util.ArrayList<>(Arrays.asList(
                new LayoutPageItem(6, false, new java.util.ArrayList<>(), null, 5, "A"),
                new LayoutPageItem(5, false, new java.util.ArrayList<>(), null, 5, "A")));

        List<LayoutPageItem> kept = FlipTreeUtils.orderLayoutsById(layouts, true, 6, null);

        assertEquals(1, kept.size());
        assertEquals(6, kept.get(0).getLayoutId());
    }
}
