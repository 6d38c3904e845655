/*
 * Computes rectangles on a book spread for placing page items, from the spread width, height,
 * single page width, bleed margins and three flags. fromPage derives these inputs from a FlipPage
 * and EditorBookData. In sub-tree mode it uses the format's cover bleed sizes and turns the spine
 * on; otherwise it uses the page bleed sizes. The spread counts as lay-flat when the first page
 * item's type is "LAYFLAT_TYPE", and the RTL setting becomes the flipped flag. getArea returns one
 * named area, and getAreas returns the margined areas that cover the spread.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.Loggy;

public class BookPageMath {
    /**
     * When true, FRONT maps to LEFT and BACK to RIGHT; when false, the reverse.
     */
    public final boolean flipped;
    public final double height;
    public final boolean isLayFlat;
    /**
     * Only when this is set do LEFT and RIGHT use pageWidth, and only then can SPINE return a
     * rectangle.
     */
    public final boolean hasSpine;
    public final double marginX;
    public final double marginY;
    public final double pageWidth;
    public final double spreadWidth;

    public BookPageMath(
            double spreadWidth, double height, double pageWidth,
            double marginX, double marginY, boolean flipped, boolean isLayFlat, boolean hasSpine
    ) {
        this.spreadWidth = spreadWidth;
        this.height = height;
        this.pageWidth = pageWidth;
        this.marginX = marginX;
        this.marginY = marginY;
        this.flipped = flipped;
        this.isLayFlat = isLayFlat;
        this.hasSpine = hasSpine;
    }

    /**
     * The lay-flat test looks only at the first page item. A null or empty item list gives false,
     * and TextUtils.equals also accepts a null type without throwing.
     */
    public static BookPageMath fromPage(FlipPage flipPage, EditorBookData editorBookData) {
        return new BookPageMath(
            flipPage.getWidth(),
            flipPage.getHeight(),
            flipPage.getTreeFormat().getPageWidth(),
            editorBookData.isSubTree() ? flipPage.getTreeFormat().getCoverBleedWidth() : flipPage.getTreeFormat().getPageBleedWidth(),
            editorBookData.isSubTree() ? flipPage.getTreeFormat().getCoverBleedHeight() : flipPage.getTreeFormat().getPageBleedHeight(),
            editorBookData.isRtl(),
            (flipPage.getPageItems() == null || flipPage.getPageItems().isEmpty())
                ? false
                : TextUtils.equals(
                    flipPage.getPageItems().get(0).getType(),
                    "LAYFLAT_TYPE"
                ),
            editorBookData.isSubTree()
        );
    }

    public enum AreaKind {
        SPREAD,
        LEFT,
        RIGHT,
        FRONT,
        BACK,
        SPINE;

        public static AreaKind[] getAll() {
            return new AreaKind[]{
                    SPREAD, LEFT, RIGHT, FRONT, BACK, SPINE
            };
        }
    }

    /**
     * FRONT and BACK are first turned into LEFT or RIGHT by the flipped flag, so the switch below
     * never sees them.
     */
    public PageItemRect getArea(AreaKind areaKind, boolean addMargins) {
        if (areaKind == AreaKind.FRONT) {
            areaKind = this.flipped ? AreaKind.LEFT : AreaKind.RIGHT;
        } else if (areaKind == AreaKind.BACK) {
            areaKind = this.flipped ? AreaKind.RIGHT : AreaKind.LEFT;
        }
        switch (areaKind) {
            case SPREAD:
                // With spreadWidth 600, height 400, marginX 10 and marginY 5, the margined spread
                // is (10, 5, 580, 390); without margins it is (0, 0, 600, 400).
                if (addMargins) {
                    return new PageItemRect(
                            this.marginX,
                        this.marginY,
                        this.spreadWidth - (this.marginX * 2),
                        this.height - (this.marginY * 2)
                    );
                }
                return new PageItemRect(0.0d, 0.0d, this.spreadWidth, this.height);
            case LEFT:
                boolean hasSpine1 = this.hasSpine;
                if (addMargins) {
                    // With a spine, the left page is pageWidth wide and loses marginX on its outer
                    // side only.
                    if (hasSpine1) {
                        return new PageItemRect(
                            this.marginX,
                                this.marginY,
                            this.pageWidth - this.marginX,
                            this.height - (this.marginY * 2)
                        );
                    } else if (this.isLayFlat) {
                        // A lay-flat half trims marginX only from the outer edge. With spreadWidth
                        // 600 and marginX 10, this gives x 10 and width 290, reaching the middle
                        // at 300.
                        return new PageItemRect(
                            this.marginX,
                                this.marginY,
                            (this.spreadWidth / 2) - this.marginX,
                            this.height - (this.marginY * 2)
                        );
                    } else {
                        // A plain half loses marginX on both edges. With spreadWidth 600 and
                        // marginX 10, the width is 300 - 20 = 280.
                        return new PageItemRect(
                            this.marginX,
                                this.marginY,
                            (this.spreadWidth / 2) - (this.marginX * 2),
                            this.height - (this.marginY * 2)
                        );
                    }
                } else if (hasSpine1) {
                    return new PageItemRect(0.0d, 0.0d, this.pageWidth, this.height);
                } else {
                    return new PageItemRect(0.0d, 0.0d, this.spreadWidth / 2, this.height);
                }
            case RIGHT:
                boolean hasSpine = this.hasSpine;
                if (addMargins) {
                    if (hasSpine) {
                        // The right page starts at spreadWidth - pageWidth. With spreadWidth 620,
                        // pageWidth 300 and marginX 10, this gives x 320 and width 290, ending 10
                        // before the edge.
                        return new PageItemRect(
                            this.spreadWidth - this.pageWidth,
                                this.marginY,
                            this.pageWidth - this.marginX,
                            this.height - (this.marginY * 2)
                        );
                    } else if (this.isLayFlat) {
                        // Starts exactly at the middle and stops marginX before the right edge,
                        // mirroring the lay-flat left half.
                        return new PageItemRect(
                            this.spreadWidth / 2,
                                this.marginY,
                            (this.spreadWidth / 2) - this.marginX,
                            this.height - (this.marginY * 2)
                        );
                    } else {
                        // Starts marginX past the middle. With spreadWidth 600 and marginX 10,
                        // this gives x 310 and width 280, ending at 590.
                        return new PageItemRect(
                            (this.spreadWidth / 2) + this.marginX,
                                this.marginY,
                            (this.spreadWidth / 2) - (this.marginX * 2),
                            this.height - (this.marginY * 2)
                        );
                    }
                } else if (hasSpine) {
                    return new PageItemRect(this.spreadWidth - this.pageWidth, 0.0d, this.pageWidth, this.height);
                } else {
                    return new PageItemRect((this.spreadWidth / 2), 0.0d, (this.spreadWidth / 2), this.height);
                }
            // The spine takes the width left over after two pages. With spreadWidth 620 and
            // pageWidth 300, this gives x 300 and width 20. It gets marginY whatever addMargins
            // says, and never gets marginX. It is null without a spine or when the remainder is
            // zero or negative.
            case SPINE:
                if (!this.hasSpine) {
                    return null;
                }
                double leftWidth = this.spreadWidth - (this.pageWidth *2);
                if (leftWidth <= 0.0d) {
                    return null;
                }
                return new PageItemRect(this.pageWidth, this.marginY, leftWidth, this.height - (this.marginY * 2));
            // Every constant has a case once FRONT and BACK are remapped, so only a constant added
            // without a case reaches this branch. A null areaKind throws NullPointerException at
            // the switch instead.
            default:
                Loggy.debug("BookPageMath", "getArea: unknown - " + areaKind);
                return null;
        }
    }

    /**
     * A spine or lay-flat spread comes back as one margined rectangle spanning the whole spread,
     * with no separate SPINE entry. Any other spread gives its two halves, each margined on both
     * sides.
     */
    public PageItemRect[] getAreas() {
        if (this.hasSpine || this.isLayFlat) {
            return new PageItemRect[]{
                    getArea(AreaKind.SPREAD, true)
            };
        }
        return new PageItemRect[]{
                getArea(AreaKind.LEFT, true),
                getArea(AreaKind.RIGHT, true)
        };
    }
}
