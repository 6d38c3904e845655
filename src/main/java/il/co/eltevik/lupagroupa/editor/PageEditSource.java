/*
 * Describes the data the page editor reads: page resources, layout items, fonts, the book format
 * and album images by id. The default methods derive the rest from those getters. They find the
 * largest container count per layout kind and look up pages by uid. They pair pages into
 * appearances, either at random or all of them, and look up fonts by category with a fallback to
 * the first font.
 */
package il.co.eltevik.lupagroupa.editor;

import androidx.annotation.Nullable;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.AlbumImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface PageEditSource {
    ArrayList<FlipPageResource> getPageResources();

    ArrayList<LayoutPageItem> getLayoutItems();

    ArrayList<FlipPageFontResource> getFontResources();

    FlipBookFormat getFormat();

    AlbumImage getAlbumImage(int imageId);

    /**
     * Returns the most percent containers on any layout item of the requested kind, or 0 when no
     * item matches.
     */
    default int getMaxItemPageCount(boolean isLayFlat) {
        int max = 0;
        for (LayoutPageItem item : getLayoutItems()) {
            if (item.isLayflat() == isLayFlat) {
                int n = item.getPercentContainers().size();
                if (n > max) {
                    max = n;
                }
            }
        }
        return max;
    }


    @Nullable
    default FlipPageResource findPageById(int uid) {
        // -1 stands for no page, so it returns null without scanning.
        if (uid == -1) return null;
        for (FlipPageResource page : getPageResources()) {
            if (page.getUid() == uid) {
                return page;
            }
        }
        return null;
    }

    /**
     * Expects at least one page resource, since every branch can fall back to index 0. Layflat
     * picks uniformly among layflat pages. Spreads pick a random right page, then a random
     * non-layflat left page whose local id is in that right page's related ids.
     */
    default FlipPageAppearance pickRandomAppearance(boolean isLayFlat) {
        ArrayList<FlipPageResource> resources = getPageResources();
        FlipPageAppearance instance;
        if (isLayFlat) {
            // With a single resource it is used even if it is not layflat.
            if (resources.size() <= 1) {
                instance = FlipPageAppearance.ofLayflat(resources.get(0));
            } else {
                ArrayList<FlipPageResource> possibilities = new ArrayList<>();
                for (FlipPageResource page : resources) {
                    if (page.isLayFlat()) {
                        possibilities.add(page);
                    }
                }
                final FlipPageResource page;
                if (possibilities.size() <= 0) {
                    page = resources.get(0);
                } else if (possibilities.size() <= 1) {
                    page = possibilities.get(0);
                } else {
                    // Math.random() is below 1, so the index stays in range: with 3 choices a draw
                    // of 0.7 gives 2.1, truncated to index 2.
                    page = possibilities.get((int) (Math.random() * possibilities.size()));
                }
                instance = FlipPageAppearance.ofLayflat(page);
            }
        } else {
            if (resources.size() <= 1) {
                instance = FlipPageAppearance.ofLeftRight(resources.get(0), resources.get(0));
            } else {
                ArrayList<FlipPageResource> rightPages = new ArrayList<>();
                for (FlipPageResource res : resources) {
                    if (res.isRightPage()) {
                        rightPages.add(res);
                    }
                }
                if (rightPages.size() <= 0) {
                    instance = FlipPageAppearance.ofLeftRight(resources.get(0), resources.get(0));
                } else {
                    FlipPageResource rightPage = rightPages.get((int) (Math.random() * rightPages.size()));
                    Set<Integer> relatedLocalIds = rightPage.getRelatedLocalIds();
                    List<FlipPageResource> possibilities = resources.stream()
                            .filter(res -> relatedLocalIds.contains(res.getLocalId()) && !res.isLayFlat())
                            .collect(Collectors.toList());
                    final FlipPageResource leftPage;
                    if (possibilities.isEmpty()) {
                        // No related left page exists, so the right page fills both sides.
                        leftPage = rightPage;
                    } else {
                        leftPage = possibilities.get((int) (Math.random() * possibilities.size()));
                    }
                    instance = FlipPageAppearance.ofLeftRight(leftPage, rightPage);
                }
            }
        }
        Loggy.debug("FlipTreeResources", "getRandomPageAppearance: " + instance);
        return instance;

    }

    default FlipPageFontResource findFontOrDefault(String fontCategory) {
        FlipPageFontResource fontRes = findFontResource(fontCategory);
        // Needs a non-empty font list whenever the category is not found.
        return fontRes == null ? getFontResources().get(0) : fontRes;
    }

    default FlipPageFontResource findFontResource(String fontCategory) {
        for (FlipPageFontResource fontRes : getFontResources()) {
            // Matches by exact, case-sensitive equality and returns the first hit, or null after
            // the loop.
            if (fontRes.getFontCategory().equals(fontCategory)) return fontRes;
        }
        return null;
    }

    /**
     * Unlike pickRandomAppearance this has no fallbacks, so the stream can be empty. Layflat
     * yields one appearance per layflat page. Spreads yield every pair of a right page with each
     * related non-layflat left page, built only as the stream is consumed.
     */
    default Stream<FlipPageAppearance> streamAppearances(boolean isLayFlat) {
        ArrayList<FlipPageResource> resources = getPageResources();
        if (isLayFlat) {
            return resources.stream().filter(FlipPageResource::isLayFlat).map(FlipPageAppearance::ofLayflat);
        } else {
            return resources.stream().filter(FlipPageResource::isRightPage).flatMap(rightPage -> {
                Set<Integer> relatedLocalIds = rightPage.getRelatedLocalIds();
                return resources.stream()
                        .filter(res -> !res.isLayFlat() && relatedLocalIds.contains(res.getLocalId()))
                        .map(leftPage -> FlipPageAppearance.ofLeftRight(leftPage, rightPage));
            });
        }
    }
}
