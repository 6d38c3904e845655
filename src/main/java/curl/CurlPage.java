/*
 * Prepares and stores the bitmaps for one page of a page-curl view, and turns any of them into a
 * power-of-two texture on request. Callers pass a source bitmap with a side code (2 front, 1 back)
 * and an orientation code to setPageBitmap. It keeps the whole image, mirrors a half, or copies a
 * half, using the size from setPageSize to narrow the half. setSideBitmap stores edge, side,
 * overlay and shadow bitmaps as given. getBitmapForSide later picks a stored bitmap by side code,
 * pads it, and reports the used fraction through a RectF.
 */
package curl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import il.co.eltevik.lupagroupa.Loggy;

/**
 * Holds the bitmaps, visibility flags and pending tasks of one page.
 */
public class CurlPage {

    /**
     * The constructor calls reset, so front and back start as 1x1 placeholders. Edge and side stay
     * null until setSideBitmap fills them; overlay and shadow stay null until setSideBitmap or
     * their reset methods fill them. In the code shown, cacheBitmap is only written by
     * setCacheBitmap.
     */
    public Bitmap frontBitmap;
    // storage for front bitmap

    public Bitmap backBitmap;
    // storage for the back bitmap

    public Bitmap sideBitmap;
    // storage for side bitmap

    public Bitmap edgeBitmap;
    // storage for edge bitmap

    public Bitmap overlayBitmap;
    // overlay bitmap

    public Bitmap shadowBitmap;
    // shadow bitmap

    public Bitmap cacheBitmap;

    /**
     * Fill color for the 1x1 placeholder made by resetFrontBitmap. reset sets it back to white
     * before using it, so a custom color only shows through a direct resetFrontBitmap call.
     */
    public int frontClearColor;
    // front bitmap clear color

    public int backClearColor;
    // back bitmap clear color

    public float pageWidth = 0;
    // page width

    public float pageHeight = 0;
    // page height

    public CurlPage.Cancelable backTask;
    // task for the back side

    public CurlPage.Cancelable frontTask;
    // task for the front side

    public boolean reversed = false;
    // swaps which dual orientation is clipped to the page size

    public boolean frontVisible;
    // visibility flag for front bitmap

    public boolean backVisible;
    // visibility flag for back bitmap

    public boolean sideVisible;
    // visibility flag for side and edge bitmaps

    public boolean overlayVisible;
    // visibility flag for overlay bitmap

    public boolean shadowVisible;
    // visibility flag for shadow bitmap


    public CurlPage() {
        // Running reset here gives front and back a 1x1 white placeholder with visibility true, so
        // getBitmapForSide works for them before any page bitmap arrives.
        this.reset();
    }


    /**
     * Returns a new bitmap of the same size mirrored left to right: the -1 x-scale reverses the
     * columns, and filtering is off so pixels are copied without smoothing.
     */
    public final Bitmap flipHorizontal(Bitmap bitmap) {

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.reset();
        mtx.preScale(-1.0f, 1.0f);

        return Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmapWidth,
                bitmapHeight,
                mtx,
                false);

    }

    public final Bitmap mirrorHalf(Bitmap bitmap, int orientation) {

        // Half the width, rounded down to an even number: 1001 >> 2 is 250 and << 1 gives 500, the
        // same as for 1000.
        int bitmapWidth = ((bitmap.getWidth() >> 2) << 1);
        int bitmapHeight = bitmap.getHeight();

        // Both page dimensions must be nonzero for the clamp. Until setPageSize is called they are
        // 0, and the plain half width is kept.
        if (pageWidth != 0 && pageHeight != 0) {
            // setPageBitmap calls this method only with 9, so here the clamp applies when not
            // reversed. copyHalf receives 10 and clamps only when reversed.
            if ((orientation == 9 && !reversed) || (orientation == 10 && reversed)) {
                // Narrows the half to the page's aspect ratio at the bitmap's height, but never
                // widens it: height 800 on a 600x1000 page gives 480, and min(480, 500) keeps 480.
                bitmapWidth = Math.min((int) ((bitmapHeight * pageWidth) / pageHeight), bitmapWidth);
            }
        }

        Matrix mtx = new Matrix();
        mtx.reset();
        mtx.preScale(-1.0f, 1.0f);

        // Takes the leftmost bitmapWidth columns and mirrors them into a new bitmap of that width.
        return Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmapWidth,
                bitmapHeight,
                mtx,
                false);

    }

    public final Bitmap copyHalf(Bitmap bitmap, int orientation) {

        int bitmapWidth = bitmap.getWidth();
        bitmapWidth = ((bitmapWidth >> 2) << 1);
        int bitmapHeight = bitmap.getHeight();

        if (pageWidth != 0 && pageHeight != 0) {
            if ((orientation == 9 && !reversed) || (orientation == 10 && reversed)) {
                bitmapWidth = Math.min((int) (bitmapHeight * pageWidth / pageHeight), bitmapWidth);
            }
        }

        Bitmap b = Bitmap.createBitmap(bitmapWidth, bitmapHeight, bitmap.getConfig());

        Loggy.error("CurlPage", "Bitmap Size: " + bitmap.getWidth() + ";" + bitmap.getHeight());

        Canvas c = new Canvas(b);
        // Copies the rightmost bitmapWidth columns without mirroring: for a 1000-wide source and
        // width 480, source x 520..1000 lands at 0..480.
        c.drawBitmap(
                bitmap,
                new Rect(bitmap.getWidth() - bitmapWidth, 0, bitmap.getWidth(), bitmapHeight),
                new Rect(0, 0, bitmapWidth, bitmapHeight),
                null);

        return b;
    }

    public boolean isFrontVisible() {
        return frontVisible;
    }

    public boolean isBackVisible() {
        return backVisible;
    }

    /**
     * Rounds up to a power of two by smearing the highest set bit of value-1 into every lower bit
     * and adding one. For example, 600 becomes 599, smears to 1023, and returns 1024. 512 returns
     * 512 because 511 is already all ones, and 1 returns 1.
     */
    public final int nextPowerOfTwo(int value) {
        value -= 1;
        value = value | (value >> 1);
        value = value | (value >> 2);
        value = value | (value >> 4);
        value = value | (value >> 8);
        value = value | (value >> 16);
        value = value | (value >> 32);

        return value + 1;
    }

    /**
     * Draws the source at the top-left of a texture whose width and height are each rounded up to
     * a power of two, and writes into bitmapBounds the fraction of the texture the source covers.
     */
    public final Bitmap toPowerOfTwoBitmap(Bitmap source, RectF bitmapBounds) {

        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();

        int textureWidth = nextPowerOfTwo(bitmapWidth);
        int textureHeight = nextPowerOfTwo(bitmapHeight);

        Loggy.error("CurlPage", "Creating bitmap: " + textureWidth + "x" + textureHeight + ";");
        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, 0, 0, null);

        // Example: a 600x800 source goes into a 1024x1024 texture, giving bounds from 0,0 to about
        // 0.586,0.781.
        bitmapBounds.set(0, 0, (float) bitmapWidth / (float) textureWidth, (float) bitmapHeight / (float) textureHeight);

        return bitmap;
    }


    /**
     * Side codes map as 1 back, 4 edge, 5 side, 6 overlay and 7 shadow; every other code, 2
     * included, maps to front. Each call builds a new padded bitmap. The chosen bitmap must not be
     * null, since its size is read, and hasSideBitmap, hasOverlayBitmap and hasShadowBitmap let
     * callers check first.
     */
    public Bitmap getBitmapForSide(RectF outTextureBounds, int side) {

        Bitmap bitmap = null;

        switch (side) {

            case 1:
                // back
                bitmap = toPowerOfTwoBitmap(backBitmap, outTextureBounds);
                break;

            case 4:
                // edge
                bitmap = toPowerOfTwoBitmap(edgeBitmap, outTextureBounds);
                break;

            case 5:
                // side
                bitmap = toPowerOfTwoBitmap(sideBitmap, outTextureBounds);
                break;

            case 6:
                // overlay
                bitmap = toPowerOfTwoBitmap(overlayBitmap, outTextureBounds);
                break;

            case 7:
                // shadow
                bitmap = toPowerOfTwoBitmap(shadowBitmap, outTextureBounds);
                break;

            default:
                bitmap = toPowerOfTwoBitmap(frontBitmap, outTextureBounds);
                break;
        }

        return bitmap;
    }

    public boolean isSideVisible() {
        return sideVisible;
    }

    public boolean hasSideBitmap() {
        return sideBitmap != null;
    }

    public boolean hasOverlayBitmap() {
        return overlayBitmap != null;
    }

    public boolean hasShadowBitmap() {
        return shadowBitmap != null;
    }


    /**
     * Side 2 is the front, side 1 the back. Orientation 8 uses the whole bitmap,
     * 9 a mirrored half and 10 a copied half; any other value blanks the side.
     */
    public void setPageBitmap(Bitmap bitmap, Integer side, Integer orientation) {

        // side and orientation are unboxed here, so a null Integer throws NullPointerException. A
        // side other than 1 or 2 leaves every field unchanged.
        switch (side) {

            case 2:

                // The flag is set before the inner switch so that only the default branch has to
                // clear it.
                frontVisible = true;

                switch (orientation) {

                    case 8:
                        // The whole front image is stored mirrored. In contrast, back orientation
                        // 8 keeps the caller's bitmap object unchanged.
                        frontBitmap = flipHorizontal(bitmap);
                        break;

                    case 9:
                        frontBitmap = mirrorHalf(bitmap, orientation);
                        break;

                    case 10:
                        frontBitmap = copyHalf(bitmap, orientation);
                        break;

                    default:
                        // Any other orientation replaces the front with a 1x1 transparent bitmap
                        // and hides it.
                        frontBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        frontBitmap.eraseColor(Color.TRANSPARENT);
                        frontVisible = false;
                        break;
                }
                break;

            case 1:

                backVisible = true;

                switch (orientation) {

                    case 8:
                        // Stores a reference to the caller's own bitmap, so later drawing on that
                        // object shows on the back.
                        backBitmap = bitmap;
                        break;

                    case 9:
                        backBitmap = mirrorHalf(bitmap, orientation);
                        break;

                    case 10:
                        backBitmap = copyHalf(bitmap, orientation);
                        break;

                    default:
                        backBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        backBitmap.eraseColor(Color.TRANSPARENT);
                        backVisible = false;
                        break;
                }

                break;

            // no default section
        }
    }


    public void resetFrontBitmap() {

        frontBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        frontBitmap.eraseColor(frontClearColor);
        frontVisible = false;
    }


    public void resetOverlayBitmap() {

        overlayBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        overlayVisible = false;
    }

    public void resetShadowBitmap() {

        shadowBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        shadowBitmap.eraseColor(Color.TRANSPARENT);
        shadowVisible = false;
    }

    public void resetBackBitmap() {

        backBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        backBitmap.eraseColor(backClearColor);
        backVisible = false;
    }


    /**
     * Only the clear colors, front, back, their flags and the tasks are touched. Edge, side,
     * overlay and shadow keep their bitmaps and flags.
     */
    public void reset() {

        this.frontClearColor = Color.WHITE;
        this.backClearColor = Color.WHITE;

        this.resetFrontBitmap();
        // resetFrontBitmap and resetBackBitmap clear the visibility flags, so these assignments
        // must come after those calls. Swapping the order would leave a freshly reset page hidden.
        this.frontVisible = true;

        this.resetBackBitmap();
        this.backVisible = true;

        cancelTasks();
    }


    /**
     * Replaces the reference without cancelling an earlier back task, so cancelTasks only reaches
     * the task held when it runs.
     */
    public void setBackTask(CurlPage.Cancelable task) {
        backTask = task;
    }

    /**
     * Width and height feed the aspect clamp in mirrorHalf and copyHalf, and reversed picks which
     * of orientations 9 and 10 is clamped. Bitmaps already stored are not recomputed.
     */
    public void setPageSize(float width, float height, boolean reversed) {
        pageWidth = width;
        pageHeight = height;
        this.reversed = reversed;
    }

    public void setCacheBitmap(Bitmap b) {
        cacheBitmap = b;
    }

    public void setFrontTask(CurlPage.Cancelable task) {
        frontTask = task;
    }


    /**
     * Edge and side share sideVisible, so setting either one shows both. Codes other than 4 to 7
     * are ignored, and a null bitmap is stored as given.
     */
    public void setSideBitmap(Bitmap bitmap, int side) {

        switch (side) {

            case 4:
                // edge
                edgeBitmap = bitmap;
                sideVisible = true;
                break;

            case 5:
                // side
                sideBitmap = bitmap;
                sideVisible = true;
                break;

            case 6:
                // overlay
                overlayBitmap = bitmap;
                overlayVisible = true;
                break;

            case 7:
                // shadow
                shadowBitmap = bitmap;
                shadowVisible = true;
                break;

            // no default section
        }

    }


    /**
     * Cancels all current tasks.
     */
    public void cancelTasks() {

        // Each task is cancelled once and then cleared, so a second call, or the call inside
        // reset, does not cancel it again.
        if (frontTask != null) {

            frontTask.cancel();
            frontTask = null;

            Loggy.error("lll", "cancel front " + this);
        }

        if (backTask != null) {

            backTask.cancel();
            backTask = null;

            Loggy.error("lll", "cancel back " + this);
        }
    }


    /**
     * Handle for a pending front or back task; cancel is the only method CurlPage calls on it.
     */
    public interface Cancelable {

        void cancel();
    }

}
