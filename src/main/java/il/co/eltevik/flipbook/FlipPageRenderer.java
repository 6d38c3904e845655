package il.co.eltevik.flipbook;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import curl.CurlMeshRenderer;
import curl.CurlPage;
import curl.CurlRenderer;
import curl.CurlRenderer2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws CurlView's spread on its render thread: the left page (the front of the previous leaf), the
 * right page (the back of the current leaf) and, while a page turns, the leaf beneath it. Page
 * rects are kept in view pixels: 1 left page, 2 right page, 3 and 4 the same places for the
 * renderers' back corners. Every call from the UI thread holds this object's lock, as onDrawFrame
 * does.
 */
public class FlipPageRenderer implements GLSurfaceView.Renderer {

    public final CurlRenderer2 leftPage;
    public final CurlRenderer2 rightPage;
    public final CurlRenderer2 underPage;
    public boolean leftShown, rightShown, underShown;
    public CurlRenderer2 activePage;
    public boolean layoutChanged = true;

    public final RectF[] pageRects = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};

    public Bitmap frontFirst, frontSecond, backFirst, backSecond, edgeFirst, edgeSecond, defaultBitmap;

    public FlipPageRenderer(CurlView view) {
        leftPage = new CurlMeshRenderer(view);
        rightPage = new CurlMeshRenderer(view);
        underPage = new CurlRenderer(view);
        leftPage.setFlipped(true);
        rightPage.setFlipped(false);
        underPage.setFlipped(false);
    }

    public RectF getPageRect(int side) {
        return pageRects[side];
    }

    public void setFrontBitmaps(Bitmap first, Bitmap second) {
        frontFirst = first;
        frontSecond = second;
    }

    public void setBackBitmaps(Bitmap first, Bitmap second) {
        backFirst = first;
        backSecond = second;
    }

    public void setEdgeBitmaps(Bitmap first, Bitmap second) {
        edgeFirst = first;
        edgeSecond = second;
    }

    public void setDefaultBitmap(Bitmap bitmap) {
        defaultBitmap = bitmap;
    }

    /**
     * Gives a leaf's page its edge, overlay and shadow art and the empty page on both sides until
     * the page provider's bitmaps arrive.
     */
    public void preparePage(CurlPage page, boolean left) {
        page.reset();
        if (edgeFirst != null) {
            page.setSideBitmap(edgeFirst, 4);
            page.setSideBitmap(edgeSecond, 5);
        }
        if (frontFirst != null) {
            page.setSideBitmap(left ? frontFirst : frontSecond, 6);
        }
        if (backFirst != null) {
            page.setSideBitmap(left ? backFirst : backSecond, 7);
        }
        if (defaultBitmap != null) {
            page.setPageBitmap(defaultBitmap, 1, 8);
            page.setPageBitmap(defaultBitmap, 2, 8);
        }
    }

    /**
     * Two pages side by side in mode 2, one page in mode 1 (rects 1 and 2 then coincide), fitted in
     * the view less its margins. Inner pages are the cover size times the page scale, kept at the
     * spine and centred vertically.
     */
    public void layoutPages(int width, int height, int viewMode, RectF margins, float pageWidth,
                            float pageHeight, float scaleX, float scaleY, boolean cover) {
        float left = width * margins.left;
        float top = height * margins.top;
        float right = width - width * margins.right;
        float bottom = height - height * margins.bottom;
        float areaWidth = right - left;
        float areaHeight = bottom - top;
        int pages = viewMode == 2 ? 2 : 1;
        float ratio = pageHeight > 0 ? pageWidth / pageHeight : 0;
        float h = Math.min(areaHeight, ratio > 0 ? areaWidth / (pages * ratio) : 0);
        float w = h * ratio;
        if (!cover) {
            w *= scaleX;
            h *= scaleY;
        }
        float spine = left + areaWidth / 2;
        float pageTop = top + (areaHeight - h) / 2;
        if (pages == 2) {
            pageRects[1].set(spine - w, pageTop, spine, pageTop + h);
            pageRects[2].set(spine, pageTop, spine + w, pageTop + h);
        } else {
            pageRects[1].set(spine - w / 2, pageTop, spine + w / 2, pageTop + h);
            pageRects[2].set(pageRects[1]);
        }
        pageRects[3].set(pageRects[1]);
        pageRects[4].set(pageRects[2]);
        layoutChanged = true;
    }

    public void invalidateTextures() {
        leftPage.invalidateTextures();
        rightPage.invalidateTextures();
        underPage.invalidateTextures();
    }

    public void releaseResources() {
        leftPage.releaseResources();
        rightPage.releaseResources();
        underPage.releaseResources();
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        // A new context holds none of the old textures.
        invalidateTextures();
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // View pixels, y down; the depth range holds a page turned upright about the spine.
        gl.glOrthof(0, width, height, 0, -2f * width, 2f * width);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (layoutChanged) {
            layoutChanged = false;
            leftPage.setPage(1);
            rightPage.setPage(2);
            underPage.refresh();
            leftPage.reset();
            rightPage.reset();
            underPage.reset();
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (underShown) {
            underPage.onDrawFrame(gl);
        }
        // The turning page is drawn last, over the other one.
        if (activePage != leftPage && leftShown) {
            leftPage.onDrawFrame(gl);
        }
        if (activePage != rightPage && rightShown) {
            rightPage.onDrawFrame(gl);
        }
        if (activePage == leftPage && leftShown) {
            leftPage.onDrawFrame(gl);
        }
        if (activePage == rightPage && rightShown) {
            rightPage.onDrawFrame(gl);
        }
    }
}
