package il.co.eltevik.flipbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import curl.CurlPage;
import curl.CurlRenderer2;
import curl.RenderThread;
import curl.TouchEvent;

/**
 * The flip book: a TextureView whose RenderThread draws the spread through FlipPageRenderer.
 * Leaf i carries page i on its back (side 1) and page i + 1 on its front (side 2); at index c the
 * left page shows leaf c - 1 and the right page leaf c. Dragging a page curls it about the spine;
 * letting go past the spine turns it.
 */
public class CurlView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);

        void onIndexChanged(int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    public interface BitmapProvider {
        void provideBitmaps(FlipPageRenderer renderer);
    }

    private final FlipPageRenderer renderer;
    private RenderThread renderThread;
    private PageProvider pageProvider;
    private SizeChangedObserver sizeChangedObserver;
    private int currentIndex;
    private int viewMode = 2;
    private final RectF margins = new RectF();
    private float pageWidth, pageHeight;
    private float pageScaleX = 1f, pageScaleY = 1f;
    private final PointF touchDownPos = new PointF();
    private final TouchEvent touchEvent = new TouchEvent();
    private int turnDirection;

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new FlipPageRenderer(this);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public FlipPageRenderer getRenderer() {
        return renderer;
    }

    public PointF getTouchDownPos() {
        return touchDownPos;
    }

    public void setPageProvider(PageProvider pageProvider) {
        this.pageProvider = pageProvider;
        loadPages();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        this.sizeChangedObserver = observer;
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        synchronized (renderer) {
            bitmapProvider.provideBitmaps(renderer);
        }
        loadPages();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPageCount() {
        return pageProvider != null ? pageProvider.getPageCount() : 0;
    }

    public void setCurrentIndex(int index) {
        currentIndex = Math.max(0, Math.min(index, getPageCount()));
        layoutPages();
        if (pageProvider != null) {
            pageProvider.onIndexChanged(currentIndex);
        }
    }

    /** 1 shows a single page, 2 the whole spread. */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        layoutPages();
    }

    /** Margins as fractions of the view's width and height. */
    public void setPageMargins(float left, float top, float right, float bottom) {
        margins.set(left, top, right, bottom);
        layoutPages();
    }

    public void setPageScale(float scaleX, float scaleY) {
        pageScaleX = scaleX;
        pageScaleY = scaleY;
        layoutPages();
    }

    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;
        layoutPages();
    }

    public void setPageBitmap(CurlPage page, Bitmap bitmap, int side, int orientation) {
        synchronized (renderer) {
            page.setPageBitmap(bitmap, side, orientation);
        }
    }

    public void requestRender() {
        if (renderThread != null) {
            renderThread.requestRender();
        }
    }

    private void layoutPages() {
        synchronized (renderer) {
            // Covers are the first and last leaves; the pages between them are inner pages.
            boolean cover = currentIndex == 0 || currentIndex >= getPageCount();
            renderer.layoutPages(getWidth(), getHeight(), viewMode, margins, pageWidth, pageHeight,
                    pageScaleX, pageScaleY, cover);
        }
        loadPages();
    }

    /** Asks the page provider for the leaves around the current index, once the pages have a size. */
    private void loadPages() {
        RectF rect = renderer.getPageRect(2);
        int width = (int) rect.width();
        int height = (int) rect.height();
        if (pageProvider == null || width <= 0 || height <= 0) {
            return;
        }
        int count = pageProvider.getPageCount();
        synchronized (renderer) {
            renderer.activePage = null;
            renderer.underShown = false;
            renderer.leftShown = loadLeaf(renderer.leftPage, currentIndex - 1, count, true, width, height);
            renderer.rightShown = loadLeaf(renderer.rightPage, currentIndex, count, false, width, height);
            renderer.layoutChanged = true;
        }
        requestRender();
    }

    private boolean loadLeaf(CurlRenderer2 target, int leaf, int count, boolean left, int width, int height) {
        if (leaf < 0 || leaf >= count) {
            target.getPageProvider().cancelTasks();
            return false;
        }
        CurlPage page = target.getPageProvider();
        renderer.preparePage(page, left);
        pageProvider.updatePage(page, width, height, leaf);
        target.invalidateTextures();
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageProvider == null) {
            return false;
        }
        float spine = renderer.getPageRect(2).left;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownPos.set(event.getX(), event.getY());
                int count = pageProvider.getPageCount();
                RectF rect = renderer.getPageRect(2);
                int width = (int) rect.width();
                int height = (int) rect.height();
                synchronized (renderer) {
                    // A touch on the right page turns forward onto the leaf beneath it; one on the
                    // left page turns back.
                    if (event.getX() >= spine && currentIndex < count) {
                        turnDirection = 1;
                        renderer.activePage = renderer.rightPage;
                        renderer.underPage.setFlipped(false);
                        renderer.underPage.setPage(2);
                        renderer.underShown = loadLeaf(renderer.underPage, currentIndex + 1, count, false, width, height);
                    } else if (event.getX() < spine && currentIndex > 0) {
                        turnDirection = -1;
                        renderer.activePage = renderer.leftPage;
                        renderer.underPage.setFlipped(true);
                        renderer.underPage.setPage(1);
                        renderer.underShown = loadLeaf(renderer.underPage, currentIndex - 2, count, true, width, height);
                    } else {
                        turnDirection = 0;
                        renderer.activePage = null;
                        return false;
                    }
                    renderer.layoutChanged = true;
                }
                requestRender();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (turnDirection != 0) {
                    touchEvent.position.set(event.getX(), event.getY());
                    touchEvent.time = event.getEventTime();
                    synchronized (renderer) {
                        renderer.activePage.dragTo(touchEvent);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int direction = turnDirection;
                turnDirection = 0;
                boolean turned = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (direction > 0 ? event.getX() < spine : direction < 0 && event.getX() > spine);
                if (turned) {
                    setCurrentIndex(currentIndex + direction);
                } else {
                    synchronized (renderer) {
                        renderer.activePage = null;
                        renderer.underShown = false;
                        renderer.layoutChanged = true;
                    }
                    requestRender();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged(w, h);
        }
        layoutPages();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        renderThread = new RenderThread(renderer, surface, width, height);
        renderThread.start();
        renderThread.requestRender();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (renderThread != null) {
            renderThread.setSize(width, height);
            renderThread.requestRender();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (renderThread != null) {
            renderThread.shutdown();
            renderThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (renderer) {
            renderer.releaseResources();
        }
        super.onDetachedFromWindow();
    }
}
