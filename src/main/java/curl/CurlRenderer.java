/*
 * Renders a page turn with fixed-function OpenGL ES, drawing four-corner quads from direct float
 * buffers that onDrawFrame hands to the GL pointer calls. setPage fills corner positions and
 * setFlipped fills per-corner texture coordinates. reset and startCurl then turn these into buffer
 * contents, and startCurl also rotates the turning page and builds a shadow strip. dragTo maps a
 * horizontal drag to an angle for startCurl. Textures are created on the first frame after
 * mTextureIds becomes null, and each writer rewinds its buffers to 0 because GL reads from the
 * current position.
 */
package curl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLUtils;

import il.co.eltevik.flipbook.CurlView;
import il.co.eltevik.lupagroupa.Loggy;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CurlRenderer implements CurlRenderer2 {
    /**
     * setFlipped stores this, and both reset and updatePageRects derive mFrontVisible as its
     * negation.
     */
    public boolean mFlipped = false;

    /**
     * Corners for sides 1 and 2 in triangle-strip order: top-left, bottom-left, top-right,
     * bottom-right. They also carry the normalized texture coordinates written by setQuadColors.
     */
    public final Pose[] mFrontQuads = new Pose[4];
    /**
     * Corners for sides 3 and 4 in the same order. Only their x, y and z reach a buffer, through
     * putBackVertices.
     */
    public final Pose[] mBackQuads = new Pose[4];

    /**
     * Five texture names, null until the first frame creates them. By upload: index 0 holds side
     * 1, 1 side 2, 2 side 5, 3 side 7 and 4 side 6.
     */
    public int[] mTextureIds = null;
    public final CurlPage mPages = new CurlPage();
    /**
     * Every pass uses the pose at index 0 as scratch, and copyFrom overwrites it before each use.
     */
    public BoundedList<Pose> mQuadPool;

    /**
     * Each rect goes to getBitmapForSide along with its texture's side, and its right and bottom
     * then scale that texture's coordinates: back for side 2, front for 1, left for 5, right for
     * 6, aux for 7.
     */
    public final RectF mBackRect = new RectF();
    public final RectF mFrontRect = new RectF();
    public final RectF mLeftRect = new RectF();
    public final RectF mRightRect = new RectF();
    public final RectF mAuxRect = new RectF();

    /**
     * When true, the face with texture 3 draws. When false, the face with texture 2, the overlay
     * texture and an extra curled-page pass draw.
     */
    public boolean mFrontVisible = true;
    public boolean mCurling = false;
    public double mCurlDistance = 0;
    public double mCurlAngle = 0;
    /**
     * Shadow records. startCurl returns both lists to mVertexPool before taking two again, so the
     * six records are only moved around, never added to.
     */
    public BoundedList<AffineMatrix> mBackStrips;
    public BoundedList<AffineMatrix> mFrontStrips;
    public BoundedList<AffineMatrix> mVertexPool;
    /**
     * With mSegs at 1, the record lists hold 6 entries, page buffers hold 8 vertices and shadow
     * buffers hold 12.
     */
    public int mSegs;
    /**
     * -1 means no page has been set yet, so refresh does nothing.
     */
    public int mCurrentIndex = -1;

    public FloatBuffer mFrontVertices; // Front facing page vertices
    public FloatBuffer mBackVertices; // Back facing page vertices
    public FloatBuffer mPageTexCoords; // Static page texture coordinates
    public FloatBuffer mFrontTexCoords; // Front face texture coordinates
    public FloatBuffer mBackTexCoords; // Back face texture coordinates
    public FloatBuffer mCurlTexCoordsA; // Texture coordinates for curling page
    public FloatBuffer mCurlTexCoordsB; // Texture coordinates for curling page
    public FloatBuffer mShadeColors; // Vertex colors for shading
    public FloatBuffer mShadowVertices; // Shadow polygon vertices

    public static final float[] SHADOW_COLOR = {0f, 0f, 0f, .5f};
    public static final float[] CLEAR_COLOR = {0f, 0f, 0f, .0f};

    /**
     * Number of vertices drawn by every page and face pass. reset sets it to 4, one per corner.
     */
    public int mVertexCount;
    public int mVertexOffset;
    public int mShadowVertexCount;

    public final CurlView curlView;

    public CurlRenderer(CurlView curlView) {
        this.curlView = curlView;
        mSegs = 1;
        mQuadPool = new BoundedList<>(11);
        for (int i = 0; i < 11; i++) {
            mQuadPool.append(new Pose());
        }

        mBackStrips = new BoundedList<>((mSegs + 2) * 2);
        mFrontStrips = new BoundedList<>((mSegs + 2) * 2);

        mVertexPool = new BoundedList<>((mSegs + 2) * 2);
        // The pool starts full at its capacity of 6, so appendAll into it only succeeds after
        // startCurl has removed records.
        for (int i = 0; i < (mSegs + 2) * 2; i++) {
            mVertexPool.append(new AffineMatrix());
        }

        for (int i = 0; i < mFrontQuads.length; i++) {
            mFrontQuads[i] = new Pose();
            mBackQuads[i] = new Pose();
        }
        // The signs follow corner order: x is negative for the left corners 0 and 1, and y is
        // positive for the top corners 0 and 2.
        mFrontQuads[0].rollX = -1.0;
        mFrontQuads[0].rollY = 1.0;
        mFrontQuads[1].rollX = -1.0;
        mFrontQuads[1].rollY = -1.0;
        mFrontQuads[2].rollX = 1.0;
        mFrontQuads[2].rollY = 1.0;
        mFrontQuads[3].rollX = 1.0;
        mFrontQuads[3].rollY = -1.0;

        // 6 + 1 * 2 = 8 vertices, so each xyz buffer is 8 * 3 floats * 4 bytes = 96 bytes and each
        // uv buffer is 64 bytes.
        int vertexCount = 6 + mSegs * 2; // Amount of needed vertices for the page
        int maxVertexCount = vertexCount;

        ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(maxVertexCount * 3 * 4);
        // Native order makes GL read the floats in the byte order the Java side wrote them.
        vertexBuffer.order(ByteOrder.nativeOrder());

        ByteBuffer texCoordBuffer;

        mFrontVertices = vertexBuffer.asFloatBuffer();
        mFrontVertices.position(0);
        vertexBuffer = ByteBuffer.allocateDirect(maxVertexCount * 3 * 4);
        vertexBuffer.order(ByteOrder.nativeOrder());

        mBackVertices = vertexBuffer.asFloatBuffer();
        mBackVertices.position(0);

        // Allocate buffers for texture coordinates
        texCoordBuffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());

        mPageTexCoords = texCoordBuffer.asFloatBuffer();
        mPageTexCoords.position(0);

        // Allocate buffers for texture coordinates
        texCoordBuffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());

        mFrontTexCoords = texCoordBuffer.asFloatBuffer();
        mFrontTexCoords.position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());

        mBackTexCoords = texCoordBuffer.asFloatBuffer();
        mBackTexCoords.position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());

        mCurlTexCoordsA = texCoordBuffer.asFloatBuffer();
        mCurlTexCoordsA.position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        texCoordBuffer.order(ByteOrder.nativeOrder());

        mCurlTexCoordsB = texCoordBuffer.asFloatBuffer();
        mCurlTexCoordsB.position(0);

        // (1 + 2) * 4 vertices * 4 RGBA floats * 4 bytes = 192 bytes for 12 colors. startCurl
        // writes 4 of them.
        vertexBuffer = ByteBuffer.allocateDirect((mSegs + 2) * 4 * 4 * 4);
        vertexBuffer.order(ByteOrder.nativeOrder());

        mShadeColors = vertexBuffer.asFloatBuffer();
        mShadeColors.position(0);

        // Room for 12 xyz shadow vertices (144 bytes), matching the color buffer one for one.
        vertexBuffer = ByteBuffer.allocateDirect((mSegs + 2) * 4 * 3 * 4);
        vertexBuffer.order(ByteOrder.nativeOrder());

        mShadowVertices = vertexBuffer.asFloatBuffer();
        mShadowVertices.position(0);

        mVertexOffset = 0;
        mShadowVertexCount = 0;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs on the first frame and again after invalidateTextures clears the array.
        if (mTextureIds == null) {
            gl.glGenTextures(5, mTextureIds = new int[5], 0);
            for (int texture : mTextureIds) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                // Clamping keeps a coordinate at 1 from sampling the opposite edge.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            }

            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[2]);
            Bitmap left;
            // GLUtils.texImage2D copies the pixels into the bound texture, so the bitmap can be
            // recycled right after the upload.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, left = mPages.getBitmapForSide(mLeftRect, 5), 0);
            left.recycle();

            if (mPages.hasShadowBitmap()) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[3]);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, left = mPages.getBitmapForSide(mAuxRect, 7), 0);
                left.recycle();
                mPages.resetShadowBitmap();
            }

            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[4]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, left = mPages.getBitmapForSide(mRightRect, 6), 0);
            left.recycle();
            mPages.resetOverlayBitmap();

            // Rebuilds every page buffer from the current quads, unrotated, before anything is
            // drawn.
            reset();
        }

        // Textures 0 and 1 are reloaded only when the provider flags them. updatePageRects then
        // rewrites the texture coordinates from the rects but leaves the vertices alone.
        if (mPages.isBackVisible()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[0]);
            Bitmap front = mPages.getBitmapForSide(mFrontRect, 1);
            Loggy.error("CurlView", "Loading new front texture to device");
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, front, 0);
            front.recycle();
            mPages.resetBackBitmap();

            updatePageRects();
        }

        if (mPages.isFrontVisible()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[1]);
            Bitmap back = mPages.getBitmapForSide(mBackRect, 2);
            Loggy.error("CurlView", "Loading new back texture to device");
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, back, 0);
            back.recycle();
            mPages.resetFrontBitmap();

            updatePageRects();
        }

// Draw shadow
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        gl.glEnable(GL10.GL_BLEND);
        // The shade colors have zero RGB, so this blend only darkens the destination by each
        // vertex's alpha. With alpha 0.125, 87.5% of the destination remains.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mShadeColors);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mShadowVertices);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mShadowVertexCount);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glDisable(GL10.GL_BLEND);

// Draw static page
        if (!mFrontVisible)
            drawCurledPage(gl, true);

        drawStaticPage(gl);

        drawCurledPage(gl, mFrontVisible);

// Draw curling page
        drawBackFace(gl);

        drawFrontFace(gl);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Draws the back vertices with mPageTexCoords under standard alpha blending, binding texture 4
     * only while the back face shows and an overlay exists.
     */
    private void drawStaticPage(GL10 gl) {
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mPageTexCoords);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mBackVertices);
        if (!mFrontVisible && mPages.hasOverlayBitmap()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[4]);
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mVertexCount);
        // Unbinding stops the next pass from drawing with this pass's texture.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Draws texture 3 on the back vertices with premultiplied-alpha blending, and only while
     * mFrontVisible is true.
     */
    private void drawFrontFace(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mBackVertices);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCurlTexCoordsB);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        if (mFrontVisible) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[3]);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mVertexCount);

        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Draws texture 2 on the front vertices, and only while mFrontVisible is false.
     */
    private void drawBackFace(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFrontVertices);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCurlTexCoordsA);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        if (!mFrontVisible) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[2]);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mVertexCount);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * front true pairs texture 0 and mFrontTexCoords with the back vertices. front false pairs
     * texture 1 and mBackTexCoords with the front vertices.
     */
    private void drawCurledPage(GL10 gl, boolean front) {
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        if (front)
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mFrontTexCoords);
        else
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mBackTexCoords);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        if (front) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mBackVertices);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[0]);

        } else {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFrontVertices);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[1]);
        }

        // ONE, ZERO writes each texel as it is, replacing the destination even where the texel's
        // alpha is below 1.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mVertexCount);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void setFlipped(boolean flipped) {
        mFlipped = flipped;
        if (mFlipped) {
            setQuadColors(1, 0, 0, 1);
        } else {
            setQuadColors(0, 0, 1, 1);
        }
    }

    @Override
    public void dragTo(TouchEvent event) {
        // Example: page rect 2 has left 100 and the touch went down at x 500, so width is 400. A
        // drag to 300 gives 0.5, acos of which is 60 degrees. A drag to 50 gives -0.125, about 97
        // degrees.
        final double width = (curlView.getTouchDownPos().x - curlView.getRenderer().getPageRect(2).left);
        double val = ((event.position.x - curlView.getRenderer().getPageRect(2).left) / width);
        // Dividing by its own magnitude clamps val to -1 or 1, so acos always gets a valid
        // argument and returns 0 to pi.
        if (Math.abs(val) > 1.0) val /= Math.abs(val);

        final double layRad = Math.acos(val);
        // width is passed as the distance, so its sign picks the pivot edge in startCurl.
        startCurl(width, layRad);
        curlView.requestRender();
    }

    @Override
    public void releaseResources() {
        mPages.cancelTasks();
    }

    @Override
    public CurlPage getPageProvider() {
        return mPages;
    }

    @Override
    public void invalidateTextures() {
        mTextureIds = null;
    }

    @Override
    public void refresh() {
        // Reapplies the last page's rects, which only changes quad positions.
        if (mCurrentIndex != -1) {
            setPage(mCurrentIndex);
        }
    }

    @Override
    public void setPage(int page) {
        // Page 1 uses renderer rects 3 and 1; any other page uses 4 and 2. The buffers pick up the
        // new corners at the next reset or startCurl.
        mCurrentIndex = page;
        if (page == 1) {
            setPageRect(curlView.getRenderer().getPageRect(3), 3);
            setPageRect(curlView.getRenderer().getPageRect(1), 1);
        } else {
            setPageRect(curlView.getRenderer().getPageRect(4), 4);
            setPageRect(curlView.getRenderer().getPageRect(2), 2);
        }
    }

    /**
     * Writes position only. The texture coordinates for this corner come from the putFrontVertices
     * call made in the same loop pass.
     */
    public final void putBackVertices(Pose pose) {
        mBackVertices.put((float) pose.x);
        mBackVertices.put((float) pose.y);
        mBackVertices.put((float) pose.z);
    }

    /**
     * Pose fields are reused as texture coordinate pairs: overlayU/V page, frontU/V front,
     * backU/V back, offsetY/Z curl A, backShadowU/V curl B. Each call advances all five
     * buffers by one vertex, so it must pair one for one with the vertex writes.
     */
    public final void putTexCoords(Pose pose) {
        mPageTexCoords.put((float) pose.overlayU);
        mPageTexCoords.put((float) pose.overlayV);
        mFrontTexCoords.put((float) pose.frontU);
        mFrontTexCoords.put((float) pose.frontV);
        mBackTexCoords.put((float) pose.backU);
        mBackTexCoords.put((float) pose.backV);
        mCurlTexCoordsA.put((float) pose.offsetY);
        mCurlTexCoordsA.put((float) pose.offsetZ);
        mCurlTexCoordsB.put((float) pose.backShadowU);
        mCurlTexCoordsB.put((float) pose.backShadowV);
    }

    /**
     * Also writes all five coordinate pairs, so in reset and startCurl every corner advances all
     * seven page buffers by one vertex together.
     */
    public final void putFrontVertices(Pose pose) {
        mFrontVertices.put((float) pose.x);
        mFrontVertices.put((float) pose.y);
        mFrontVertices.put((float) pose.z);
        putTexCoords(pose);
    }

    public final void setPageRect(RectF r, int side) {
        // Sides 1 and 2 fill mFrontQuads and every other value fills mBackQuads. The corner order
        // forms two triangles in a strip.
        if (side == 1 || side == 2) {
            mFrontQuads[0].x = r.left;
            mFrontQuads[0].y = r.top;
            mFrontQuads[1].x = r.left;
            mFrontQuads[1].y = r.bottom;
            mFrontQuads[2].x = r.right;
            mFrontQuads[2].y = r.top;
            mFrontQuads[3].x = r.right;
            mFrontQuads[3].y = r.bottom;
        } else {
            mBackQuads[0].x = r.left;
            mBackQuads[0].y = r.top;
            mBackQuads[1].x = r.left;
            mBackQuads[1].y = r.bottom;
            mBackQuads[2].x = r.right;
            mBackQuads[2].y = r.top;
            mBackQuads[3].x = r.right;
            mBackQuads[3].y = r.bottom;
        }

    }


    /**
     * Rewrites only the five texture coordinate buffers, rewinding them first so writing starts at
     * vertex 0 and again afterwards so GL reads from vertex 0.
     */
    public void updatePageRects() {
        mFrontVisible = !mFlipped;

        ((Buffer) mPageTexCoords).position(0);
        ((Buffer) mFrontTexCoords).position(0);
        ((Buffer) mBackTexCoords).position(0);
        ((Buffer) mCurlTexCoordsA).position(0);
        ((Buffer) mCurlTexCoordsB).position(0);

        for (int i = 0; i < 4; i++) {
            Pose pose = mQuadPool.get(0);
            pose.copyFrom(mFrontQuads[i]);
            // Normalized coordinates become bitmap fractions. For example, u of 1 times a right of
            // 0.75 gives 0.75.
            pose.frontU *= mFrontRect.right;
            pose.frontV *= mFrontRect.bottom;
            pose.backU *= mBackRect.right;
            pose.backV *= mBackRect.bottom;
            pose.offsetY *= mLeftRect.right;
            pose.offsetZ *= mLeftRect.bottom;
            pose.overlayU *= mRightRect.right;
            pose.overlayV *= mRightRect.bottom;
            pose.backShadowU *= mAuxRect.right;
            pose.backShadowV *= mAuxRect.bottom;
            putTexCoords(pose);
        }
        ((Buffer) mPageTexCoords).position(0);
        ((Buffer) mFrontTexCoords).position(0);
        ((Buffer) mBackTexCoords).position(0);
        ((Buffer) mCurlTexCoordsA).position(0);
        ((Buffer) mCurlTexCoordsB).position(0);
        mVertexOffset = 0;
        mShadowVertexCount = 0;
    }

    /**
     * The four values act as texture coordinates. Each corner's u is red for the left corners or
     * blue for the right corners, and v is green for top or alpha for bottom, with the same pair
     * in all five coordinate sets. For example, (0,0,1,1) gives corners (0,0), (0,1), (1,0),
     * (1,1).
     */
    public final void setQuadColors(float red, float green, float blue, float alpha) {
        mFrontQuads[0].frontU = red;
        mFrontQuads[0].backU = red;
        mFrontQuads[0].frontV = green;
        mFrontQuads[0].backV = green;
        mFrontQuads[1].frontU = red;
        mFrontQuads[1].backU = red;
        mFrontQuads[1].frontV = alpha;
        mFrontQuads[1].backV = alpha;
        mFrontQuads[2].frontU = blue;
        mFrontQuads[2].backU = blue;
        mFrontQuads[2].frontV = green;
        mFrontQuads[2].backV = green;
        mFrontQuads[3].frontU = blue;
        mFrontQuads[3].backU = blue;
        mFrontQuads[3].frontV = alpha;
        mFrontQuads[3].backV = alpha;

        mFrontQuads[0].offsetY = red;
        mFrontQuads[0].offsetZ = green;
        mFrontQuads[1].offsetY = red;
        mFrontQuads[1].offsetZ = alpha;
        mFrontQuads[2].offsetY = blue;
        mFrontQuads[2].offsetZ = green;
        mFrontQuads[3].offsetY = blue;
        mFrontQuads[3].offsetZ = alpha;

        mFrontQuads[0].overlayU = red;
        mFrontQuads[0].overlayV = green;
        mFrontQuads[1].overlayU = red;
        mFrontQuads[1].overlayV = alpha;
        mFrontQuads[2].overlayU = blue;
        mFrontQuads[2].overlayV = green;
        mFrontQuads[3].overlayU = blue;
        mFrontQuads[3].overlayV = alpha;

        mFrontQuads[0].backShadowU = red;
        mFrontQuads[0].backShadowV = green;
        mFrontQuads[1].backShadowU = red;
        mFrontQuads[1].backShadowV = alpha;
        mFrontQuads[2].backShadowU = blue;
        mFrontQuads[2].backShadowV = green;
        mFrontQuads[3].backShadowU = blue;
        mFrontQuads[3].backShadowV = alpha;
    }

    /**
     * Resets the curl to initial state
     */
    @Override
    public void reset() {
        mFrontVisible = !mFlipped;

        mCurling = false;

        ((Buffer) mFrontVertices).position(0);
        ((Buffer) mBackVertices).position(0);
        ((Buffer) mPageTexCoords).position(0);
        ((Buffer) mFrontTexCoords).position(0);
        ((Buffer) mBackTexCoords).position(0);
        ((Buffer) mCurlTexCoordsA).position(0);
        ((Buffer) mCurlTexCoordsB).position(0);

        // Writes both quads flat. Each pass's copyFrom replaces the scaled coordinates with the
        // back corner, which is fine because only its position is used.
        for (int i = 0; i < 4; i++) {
            Pose pose = mQuadPool.get(0);
            pose.copyFrom(mFrontQuads[i]);
            pose.frontU *= mFrontRect.right;
            pose.frontV *= mFrontRect.bottom;
            pose.backU *= mBackRect.right;
            pose.backV *= mBackRect.bottom;
            pose.offsetY *= mLeftRect.right;
            pose.offsetZ *= mLeftRect.bottom;
            pose.overlayU *= mRightRect.right;
            pose.overlayV *= mRightRect.bottom;
            pose.backShadowU *= mAuxRect.right;
            pose.backShadowV *= mAuxRect.bottom;
            putFrontVertices(pose);
            pose.copyFrom(mBackQuads[i]);
            putBackVertices(pose);
        }

        // One vertex per corner.
        mVertexCount = 4;

        ((Buffer) mFrontVertices).position(0);
        ((Buffer) mBackVertices).position(0);
        ((Buffer) mPageTexCoords).position(0);
        ((Buffer) mFrontTexCoords).position(0);
        ((Buffer) mBackTexCoords).position(0);
        ((Buffer) mCurlTexCoordsA).position(0);
        ((Buffer) mCurlTexCoordsB).position(0);
        mVertexOffset = 0;
        mShadowVertexCount = 0;

    }

    /**
     * Prepares the curl for animation
     */
    public void startCurl(double distance, double angle) {
        // Rewinds every page buffer, writes the rotated corners, then builds the two-record shadow
        // strip from the unrotated back corners.
        mCurling = true;
        mCurlDistance = distance;
        mCurlAngle = angle;
        ((Buffer) mFrontVertices).position(0);
        ((Buffer) mBackVertices).position(0);
        ((Buffer) mPageTexCoords).position(0);
        ((Buffer) mFrontTexCoords).position(0);
        ((Buffer) mBackTexCoords).position(0);
        ((Buffer) mCurlTexCoordsA).position(0);
        ((Buffer) mCurlTexCoordsB).position(0);

        final double curveScale, sideVal;

        Pose back1;
        Pose back2;
        Pose front1;
        Pose front2;
        double cosA = Math.cos(angle);

        for (int i = 0; i < 4; i++) {
            Pose pose = mQuadPool.get(0);

            pose.copyFrom(mFrontQuads[i]);

            // With positive distance the page pivots on corner 0's x, the left edge, and the front
            // shows while the angle is under 90 degrees. Otherwise it pivots on corner 2's x, the
            // right edge, with the angle negated, and the front shows from 90 degrees up.
            if (distance > 0) {
                // Shifting the pivot edge's x to 0 around rotateY and shifting it back afterwards
                // keeps that edge fixed in place.
                pose.translateXY(-mFrontQuads[0].x, 0);
                pose.rotateY(angle);
                pose.translateXY(mFrontQuads[0].x, 0);
                mFrontVisible = cosA > 0;
            } else {
                pose.translateXY(-mFrontQuads[2].x, 0);
                pose.rotateY(-angle);
                pose.translateXY(mFrontQuads[2].x, 0);

                mFrontVisible = cosA <= 0;
            }

            pose.frontU *= mFrontRect.right;
            pose.frontV *= mFrontRect.bottom;
            pose.backU *= mBackRect.right;
            pose.backV *= mBackRect.bottom;
            pose.offsetY *= mLeftRect.right;
            pose.offsetZ *= mLeftRect.bottom;
            pose.overlayU *= mRightRect.right;
            pose.overlayV *= mRightRect.bottom;
            pose.backShadowU *= mAuxRect.right;
            pose.backShadowV *= mAuxRect.bottom;
            putFrontVertices(pose);

            pose.copyFrom(mBackQuads[i]);
            if (distance > 0) {
                pose.translateXY(-mBackQuads[0].x, 0);
                pose.rotateY(angle);
                pose.translateXY(mBackQuads[0].x, 0);

            } else {
                pose.translateXY(-mBackQuads[2].x, 0);
                pose.rotateY(-angle);
                pose.translateXY(mBackQuads[2].x, 0);

            }
            putBackVertices(pose);

        }

        // Returns last call's records so the two removeAt calls below always find entries.
        mVertexPool.appendAll(mFrontStrips);
        mVertexPool.appendAll(mBackStrips);

        mFrontStrips.clear();
        mBackStrips.clear();

        // Shadow length factor: a cubic in the fold angle (degrees), mirrored past 90
        double intersectRadius = Math.toDegrees(angle);
        // Example: 60 degrees gives 1 - 0.400 - 0.040 + 0.280 = 0.84. At 120 degrees it mirrors to
        // 60 with sideVal -1, giving -0.84, so the offset points the other way.
        sideVal = intersectRadius > 90 ? -1 : 1;
        if (intersectRadius > 90) intersectRadius = 180 - intersectRadius;
        intersectRadius = (-1.852e-06 * intersectRadius * intersectRadius * intersectRadius
                - 1.1111e-05 * intersectRadius * intersectRadius + intersectRadius * 0.00466667 + 1.0);
        curveScale = sideVal * intersectRadius;

        // intensity is half of |cos|: 60 degrees gives 0.25 and 90 degrees gives 0.
        double velAbs = Math.abs(cosA);
        final BoundedList<AffineMatrix> verts = mVertexPool;

        // Each record starts at an unrotated back corner on one edge (posX/Y/Z) and holds an
        // offset (penumbraX/Y) toward that edge's other corner, scaled by curveScale.
        if (distance > 0) {
            // Positive distance anchors the records at the left corners 0 and 1, with offsets
            // reaching toward the right corners 2 and 3. For a page from 0 to 400 at 60 degrees,
            // the offset is 336.
            front1 = mBackQuads[0];
            front2 = mBackQuads[2];
            back1 = mBackQuads[1];
            back2 = mBackQuads[3];

            AffineMatrix offset1 = verts.removeAt(0);
            offset1.posX = front1.x;
            offset1.posY = front1.y;
            offset1.posZ = front1.z;
            offset1.penumbraX = (front2.x - offset1.posX) * curveScale;
            offset1.penumbraY = (front2.y - offset1.posY) * curveScale;
            offset1.intensity = (0.5 * velAbs);
            mFrontStrips.append(offset1);

            AffineMatrix p2 = verts.removeAt(0);
            p2.posX = back1.x;
            p2.posY = back1.y;
            p2.posZ = back1.z;
            p2.penumbraX = (back2.x - p2.posX) * curveScale;
            p2.penumbraY = (back2.y - p2.posY) * curveScale;
            p2.intensity = offset1.intensity;
            mFrontStrips.append(p2);
        } else {
            // Otherwise the records are anchored at the right corners 2 and 3, with offsets
            // reaching toward the left corners 0 and 1.
            back1 = mBackQuads[2];
            back2 = mBackQuads[0];
            front2 = mBackQuads[3];
            front1 = mBackQuads[1];

            AffineMatrix p1 = verts.removeAt(0);
            p1.posX = back1.x;
            p1.posY = back1.y;
            p1.posZ = back1.z;
            p1.penumbraX = (back2.x - p1.posX) * curveScale;
            p1.penumbraY = (back2.y - p1.posY) * curveScale;
            p1.intensity = (0.5 * velAbs);
            mFrontStrips.append(p1);

            AffineMatrix p2 = verts.removeAt(0);
            p2.posX = front2.x;
            p2.posY = front2.y;
            p2.posZ = front2.z;
            p2.penumbraX = (front1.x - p2.posX) * curveScale;
            p2.penumbraY = (front1.y - p2.posY) * curveScale;
            p2.intensity = p1.intensity;
            mFrontStrips.append(p2);

        }

        mVertexOffset = 0;
        mShadowVertexCount = 0;
        // Each record adds its anchor and anchor plus offset, so two records yield four vertices
        // that form one quad in the strip.
        for (int i = 0; i < mFrontStrips.size(); i++) {
            final AffineMatrix blob = mFrontStrips.get(i);

            mShadowVertices.put((float) blob.posX);
            mShadowVertices.put((float) blob.posY);
            mShadowVertices.put((float) blob.posZ);
            mShadowVertices.put((float) (blob.posX + blob.penumbraX));
            mShadowVertices.put((float) (blob.posY + blob.penumbraY));
            mShadowVertices.put((float) blob.posZ);
            float[] colors = new float[4];
            for (int x = 0; x < 4; x++) {
                // Blends linearly from clear to shadow colour by intensity. Since intensity is at
                // most 0.5, alpha is at most 0.25 and RGB stays 0.
                colors[x] = (float) (CLEAR_COLOR[x] + (SHADOW_COLOR[x] - CLEAR_COLOR[x]) * blob.intensity);
            }

            // Both of a record's vertices get the same color, so shading is uniform along the
            // offset.
            mShadeColors.put(colors);
            mShadeColors.put(colors);
            mShadowVertexCount += 2;
        }

        ((Buffer) mShadeColors).position(0);
        ((Buffer) mShadowVertices).position(0);
        ((Buffer) mFrontVertices).position(0);
        ((Buffer) mBackVertices).position(0);
        ((Buffer) mPageTexCoords).position(0);
        ((Buffer) mFrontTexCoords).position(0);
        ((Buffer) mBackTexCoords).position(0);
        ((Buffer) mCurlTexCoordsA).position(0);
        ((Buffer) mCurlTexCoordsB).position(0);
    }
}
