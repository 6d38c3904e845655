package curl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLUtils;

import il.co.eltevik.flipbook.CurlView;
import il.co.eltevik.lupagroupa.Loggy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a page curl with OpenGL ES.
 * <br/>
 * Flow of the rendering is roughly like follows:
 * <ul>
 * <li>Update the vertex data of the front and back page meshes for the current curl angle.</li>
 * <li>Render the drop shadow strip.</li>
 * <li>Render the page faces, the overlay, the static page and the back shadow.</li>
 * </ul>
 */
public class CurlMeshRenderer implements CurlRenderer2 {

    /**
     * Full shadow color. Each shadow quad's intensity, which runs from 0 to 0.5, blends from
     * clearColor toward this, so alpha never exceeds 0.25.
     */
    public static final float[] shadowColor = { 0f, 0f, 0f, 0.5f };
    /**
     * Transparent start of the shadow blend. At intensity 0 a shadow vertex takes exactly these
     * values.
     */
    public static final float[] clearColor = { 0f, 0f, 0f, 0.0f };

    /**
     * Set by setFlipped. reset and rebuildTexCoords derive frontVisible from it, so a flipped
     * renderer starts with the front face hidden.
     */
    public boolean flipped = false;

    /**
     * Owner view of this renderer.
     */
    public final CurlView view;

    /**
     * Corner points of the front and back page meshes.
     */
    public final Pose[] frontPoints = new Pose[4];
    /**
     * Indices follow setPageCorners: 0 left/top, 1 left/bottom, 2 right/top, 3 right/bottom.
     * Written in 0..3 order, they form a two-triangle strip that covers the page.
     */
    public final Pose[] backPoints = new Pose[4];

    /**
     * Textures used in rendering.
     */
    public int[] textures = null;

    /**
     * Number of page curl segments.
     */
    public int segments;

    /**
     * Number of vertices drawn per page face.
     */
    public int vertexCount;

    /**
     * Pool of vertices used in various phases for vertex calculation.
     */
    public BoundedList<Pose> vertexPool;

    /**
     * Shadow quads in use.
     */
    public BoundedList<AffineMatrix> rightQuads;
    public BoundedList<AffineMatrix> leftQuads;

    /**
     * Pool of reusable shadow quads.
     */
    public BoundedList<AffineMatrix> quadPool;

    /**
     * Data buffers for OpenGL ES rendering. References to texture and vertex data.
     */
    public FloatBuffer frontVertices, backVertices;
    /**
     * The five coordinate buffers are filled in lockstep, two floats per vertex, so index i in
     * each one belongs to the same vertex.
     */
    public FloatBuffer pageTexCoords, frontTexCoords, backTexCoords, shadowTexCoords, backShadowTexCoords;

    /**
     * Data buffers for rendering quad strip shadows.
     */
    public FloatBuffer shadowColors;
    public FloatBuffer shadowVertices;
    public int shadowIndex;
    public int shadowVertexCount;

    /**
     * Rectangles for tracking texture coordinate transformations. Meshes map the textures
     * with respect to these areas.
     */
    public final RectF backBounds = new RectF();
    public final RectF frontBounds = new RectF();
    public final RectF pageBounds = new RectF();
    public final RectF dropShadowBounds = new RectF();
    public final RectF backPageBounds = new RectF();

    /**
     * Provides the bitmaps for the page textures.
     */
    public final CurlPage pageProvider;
    /**
     * Whether the front face is visible.
     */
    public boolean frontVisible = true;

    /**
     * Page curl states.
     */
    public boolean curling = false;
    public double touchDistance = 0;
    public double curlAngle = 0;

    /**
     * Last page set with {@link #setPage(int)}, or -1 if none.
     */
    public int currentPage = -1;

    /**
     * Constructor for the curl mesh renderer.
     *
     * @param view
     *          Owner view of this renderer.
     */
    public CurlMeshRenderer(CurlView view) {
        this.pageProvider = new CurlPage();
        this.view = view;
        segments = 1;

        // Only element 0 is used, as a scratch pose that copyFrom overwrites for each corner. With
        // segments 1 the pool holds 11.
        vertexPool = new BoundedList<Pose>((segments + 2) * 2 + 5);
        for (int i = 0; i < (segments + 2) * 2 + 5; i++) {
            vertexPool.append(new Pose());
        }
        rightQuads = new BoundedList<AffineMatrix>((segments + 2) * 2);
        leftQuads = new BoundedList<AffineMatrix> ((segments + 2) * 2);
        // Six quads with segments 1. curl returns every quad in use to this pool before taking
        // two, so the pool never runs dry.
        quadPool = new BoundedList<AffineMatrix>((segments + 2) * 2);
        for (int i = 0; i < (segments + 2) * 2; i++) {
            quadPool.append(new AffineMatrix());
        }
        for (int i = 0; i < frontPoints.length; i++) {
            frontPoints[i] = new Pose();
            backPoints[i] = new Pose();

        }
        Pose tp = frontPoints[0];
        tp.rollX = -1.0;
        tp.rollY = 1.0;
        tp = frontPoints[1];
        tp.rollX = -1.0;
        tp.rollY = -1.0;
        tp = frontPoints[2];
        tp.rollX = 1.0;
        tp.rollY = 1.0;
        tp = frontPoints[3];
        tp.rollX = 1.0;
        tp.rollY = -1.0;
        // With segments 1 this is 8 vertices, room for the 4 corners written per mesh: 8 * 3
        // floats * 4 bytes = 96 bytes per position buffer.
        int maxVertexCount = (segments * 2) + 6;

        // Allocate native-order direct buffers.
        ByteBuffer buffer = ByteBuffer.allocateDirect(maxVertexCount * 3 * 4);
        // OpenGL reads this memory directly, so any byte order other than the platform's would
        // scramble the floats.
        buffer.order(ByteOrder.nativeOrder());
        frontVertices = buffer.asFloatBuffer();
        frontVertices.position(0);
        buffer = ByteBuffer.allocateDirect(maxVertexCount * 3 * 4);
        buffer.order(ByteOrder.nativeOrder());
        backVertices = buffer.asFloatBuffer();
        backVertices.position(0);
        buffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        buffer.order(ByteOrder.nativeOrder());
        pageTexCoords = buffer.asFloatBuffer();
        pageTexCoords.position(0);
        buffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        buffer.order(ByteOrder.nativeOrder());
        frontTexCoords = buffer.asFloatBuffer();
        frontTexCoords.position(0);
        buffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        buffer.order(ByteOrder.nativeOrder());
        backTexCoords = buffer.asFloatBuffer();
        backTexCoords.position(0);
        buffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        buffer.order(ByteOrder.nativeOrder());
        shadowTexCoords = buffer.asFloatBuffer();
        shadowTexCoords.position(0);
        buffer = ByteBuffer.allocateDirect(maxVertexCount * 2 * 4);
        buffer.order(ByteOrder.nativeOrder());
        backShadowTexCoords = buffer.asFloatBuffer();
        backShadowTexCoords.position(0);
        // Shadow strip buffers: RGBA colors and 3D vertices.
        buffer = ByteBuffer.allocateDirect((segments + 2) * 64);
        // Colors get 192 bytes (12 RGBA entries) and vertices below get 144 bytes (12 xyz points).
        // Each shadow quad uses 2 of each, and curl makes only 2 quads.
        buffer.order(ByteOrder.nativeOrder());
        shadowColors = buffer.asFloatBuffer();
        shadowColors.position(0);
        buffer = ByteBuffer.allocateDirect((segments + 2) * 48);
        buffer.order(ByteOrder.nativeOrder());
        shadowVertices = buffer.asFloatBuffer();
        shadowVertices.position(0);
        shadowIndex = 0;
        shadowVertexCount = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlipped(boolean orientation) {
        flipped = orientation;
        // alignUp and alignDown are the horizontal coordinates of the left and right corners.
        // Flipped swaps them (1 left, 0 right), which mirrors every texture horizontally; vertical
        // stays 0 top, 1 bottom.
        if (flipped) {
            setFlatCorners(1.0f, 0.0f, 0.0f,1.0f);
        } else {
            setFlatCorners(0.0f, 0.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Adds a vertex of the back page mesh.
     *
     * @param p
     *          Pose of the vertex to add.
     */
    private void putBackVertex(Pose p) {
        // Writes at the buffer's current position. Callers rewind to 0 before the first corner and
        // after the last.
        backVertices.put((float) p.x);
        backVertices.put((float) p.y);
        backVertices.put((float) p.z);
    }

    /**
     * Adds texture coordinates of a vertex.
     *
     * @param p
     *          Pose of the vertex.
     */
    private void putTexCoords(Pose p) {
        // Shared by all
        pageTexCoords.put((float) p.overlayU);
        pageTexCoords.put((float) p.overlayV);

        // Front
        frontTexCoords.put((float) p.frontU);
        frontTexCoords.put((float) p.frontV);

        // Back
        backTexCoords.put((float) p.backU);
        backTexCoords.put((float) p.backV);

        // Shadow
        shadowTexCoords.put((float) p.offsetY);
        shadowTexCoords.put((float) p.offsetZ);

        // Back shadow
        backShadowTexCoords.put((float) p.backShadowU);
        backShadowTexCoords.put((float) p.backShadowV);
    }

    /**
     * Adds a vertex of the front page mesh together with its texture coordinates.
     *
     * @param p
     *          Pose of the vertex to add.
     */
    private void putPageVertices(Pose p) {
        // The field-to-buffer mapping must match putTexCoords exactly: overlayU/V page, frontU/V
        // front, backU/V back, offsetY/Z shadow, backShadowU/V back shadow.
        frontVertices.put((float) p.x);
        frontVertices.put((float) p.y);
        frontVertices.put((float) p.z);
        // Shared by all
        pageTexCoords.put((float) p.overlayU);
        pageTexCoords.put((float) p.overlayV);
        // Front
        frontTexCoords.put((float) p.frontU);
        frontTexCoords.put((float) p.frontV);
        // Back
        backTexCoords.put((float) p.backU);
        backTexCoords.put((float) p.backV);
        // Shadow
        shadowTexCoords.put((float) p.offsetY);
        shadowTexCoords.put((float) p.offsetZ);
        // Back shadow
        backShadowTexCoords.put((float) p.backShadowU);
        backShadowTexCoords.put((float) p.backShadowV);
    }

    /**
     * Sets the corner positions of the front points (pages 1 and 2) or the back points
     * (other pages) from the given rectangle.
     *
     * @param rect
     *          Page rectangle.
     * @param page
     *          Page the rectangle belongs to.
     */
    private void setPageCorners(RectF rect, int page) {
        Pose[] c;
        // Pages 1 and 2 fill the front corners. Any other number, including 3 and 4 from setPage,
        // fills the back corners.
        if (page == 1 || page == 2) {
            c = frontPoints;
        } else {
            c = backPoints;
        }
        // Only x and y are set; z is left untouched.
        Pose tp = c[0];
        tp.x = rect.left;
        tp.y = rect.top;
        tp = c[1];
        tp.x = rect.left;
        tp.y = rect.bottom;
        tp = c[2];
        tp.x = rect.right;
        tp.y = rect.top;
        tp = c[3];
        tp.x = rect.right;
        tp.y = rect.bottom;
    }

    /**
     * Sets the texture coordinates of the front corner points.
     *
     * @param alignUp
     *          Horizontal texture coordinate of the left corners.
     * @param alignLeft
     *          Vertical texture coordinate of the top corners.
     * @param alignDown
     *          Horizontal texture coordinate of the right corners.
     * @param alignRight
     *          Vertical texture coordinate of the bottom corners.
     */
    private void setFlatCorners(float alignUp, float alignLeft, float alignDown, float alignRight) {
        // Values are normalized to 0..1. rebuildTexCoords, curl and reset scale them by each
        // texture's bounds right and bottom. All five coordinate pairs get the same layout.
        Pose[] c = frontPoints;
        Pose tp = c[0];
        tp.frontU = tp.backU = alignUp;
        tp.frontV = tp.backV = alignLeft;
        tp = c[1];
        tp.frontU = tp.backU = alignUp;
        tp.frontV = tp.backV = alignRight;
        tp = c[2];
        tp.frontU = tp.backU = alignDown;
        tp.frontV = tp.backV = alignLeft;
        tp = c[3];
        tp.frontU = tp.backU = alignDown;
        tp.frontV = tp.backV = alignRight;
        tp = c[0];
        tp.offsetY = alignUp;
        tp.offsetZ = alignLeft;
        tp = c[1];
        tp.offsetY = alignUp;
        tp.offsetZ = alignRight;
        tp = c[2];
        tp.offsetY = alignDown;
        tp.offsetZ = alignLeft;
        tp = c[3];
        tp.offsetY = alignDown;
        tp.offsetZ = alignRight;
        tp = c[0];
        tp.overlayU = alignUp;
        tp.overlayV = alignLeft;
        tp = c[1];
        tp.overlayU = alignUp;
        tp.overlayV = alignRight;
        tp = c[2];
        tp.overlayU = alignDown;
        tp.overlayV = alignLeft;
        tp = c[3];
        tp.overlayU = alignDown;
        tp.overlayV = alignRight;
        tp = c[0];
        tp.backShadowU = alignUp;
        tp.backShadowV = alignLeft;
        tp = c[1];
        tp.backShadowU = alignUp;
        tp.backShadowV = alignRight;
        tp = c[2];
        tp.backShadowU = alignDown;
        tp.backShadowV = alignLeft;
        tp = c[3];
        tp.backShadowU = alignDown;
        tp.backShadowV = alignRight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dragTo(TouchEvent e) {
        double angle, mappedCurlPos;
        // Distance of the initial touch from the left edge of the page bounds.
        double radius = this.view.getTouchDownPos().x - this.view.getRenderer().getPageRect(2).left;
        // Ratio of the current distance from the left edge to the initial one: 1 at the touch-down
        // point, 0 at the edge. For example, down at left+200 and now at left+100 gives 0.5, and
        // acos(0.5) is about 1.047 rad (60 degrees).
        mappedCurlPos = (e.position.x - this.view.getRenderer().getPageRect(2).left) / radius;
        double d = Math.abs(mappedCurlPos);
        // acos is undefined outside -1..1, so beyond that range only the sign counts: acos(1) = 0
        // lies flat, acos(-1) = pi is fully turned.
        if (d > 1) {
            angle = Math.acos(mappedCurlPos / d);
        } else {
            angle = Math.acos(mappedCurlPos);
        }
        // The signed distance goes in as curlDist and the angle as the second argument. A
        // touch-down left of the left edge makes the distance negative, which pivots on the right
        // edge.
        curl(radius, angle);
        this.view.requestRender();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void releaseResources() {
        this.pageProvider.cancelTasks();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CurlPage getPageProvider() {
        return pageProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidateTextures() {
        // The next onDrawFrame sees null, generates five new textures, uploads the bitmaps and
        // calls reset.
        textures = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh() {
        // Does nothing until setPage has run once.
        if (currentPage != -1) {
            setPage(currentPage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPage(int page) {
        this.currentPage = page;

        // Set the page corners from the renderer's page bounds.
        if (page==1) {
            // Page 1 takes bounds 3 and 1; every other page takes bounds 4 and 2. Back corners are
            // set before front corners. The vertex buffers change only on the next curl or reset.
            setPageCorners(this.view.getRenderer().getPageRect(3), 3);
            setPageCorners(this.view.getRenderer().getPageRect(1), 1);
        } else {
            setPageCorners(this.view.getRenderer().getPageRect(4), 4);
            setPageCorners(this.view.getRenderer().getPageRect(2), 2);
        }
    }

    /**
     * Renders the overlay texture on the back page mesh.
     *
     * @param gl
     *          Pointer to the OpenGL context.
     */
    public void drawFrontFace(GL10 gl)
    {
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // The overlay is laid on the back mesh with pageTexCoords, which reset and curl scale by
        // dropShadowBounds.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backVertices);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, pageTexCoords);

        if (frontVisible && pageProvider.hasOverlayBitmap()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[4]);
        }

        // ONE / ONE_MINUS_SRC_ALPHA blends texels whose colors are already multiplied by alpha, as
        // Android bitmaps are, over what is drawn.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Renders the back shadow texture on the back page mesh while the front face is hidden.
     *
     * @param gl
     *          Pointer to the OpenGL context.
     */
    public void drawBackFace(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backVertices);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, backShadowTexCoords);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // textures[3] holds pixels only if hasShadowBitmap was true when the textures were
        // created.
        if (!frontVisible) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[3]);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);

            // Clean up
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        }

        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Renders the static page texture on the front page mesh while the front face is visible.
     *
     * @param gl
     *          Pointer to the OpenGL context.
     */
    public void drawStatic(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, frontVertices);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // shadowTexCoords are scaled by pageBounds, the rectangle that side 4 was loaded with into
        // textures[2].
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, shadowTexCoords);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        if (frontVisible) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[2]);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);

            // Clean up
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        }
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Draws a page according to set vertices and texture ids.
     * @param gl
     *          GL context.
     * @param front
     *          Front or back.
     */
    public void drawFace(GL10 gl, boolean front) {
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Set up texture coordinates.
        if (front) {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, frontTexCoords);
        } else {
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, backTexCoords);
        }

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        if (front) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, frontVertices);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        } else {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, backVertices);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
        }

        // ONE / ZERO overwrites the destination, so the face is opaque and hides whatever was
        // drawn beneath it.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Recalculates texture coordinates to match current front and back bitmaps.
     */
    public void rebuildTexCoords()
    {
        // Visibility returns to the default for flipped. An upload during a curl shows that
        // default face until the next curl call.
        frontVisible = !flipped;
        pageTexCoords.position(0);
        frontTexCoords.position(0);
        backTexCoords.position(0);
        shadowTexCoords.position(0);
        backShadowTexCoords.position(0);

        // Only the texture coordinates of the four flat corners are rewritten; vertex positions
        // stay as last built.
        for (int i = 0; i < 4; i++) {
            Pose tp = vertexPool.get(0);
            tp.copyFrom(frontPoints[i]);
            tp.frontU *= this.frontBounds.right;
            tp.frontV *= this.frontBounds.bottom;
            tp.backU *= this.backBounds.right;
            tp.backV *= this.backBounds.bottom;
            tp.offsetY *= this.pageBounds.right;
            tp.offsetZ *= this.pageBounds.bottom;
            tp.overlayU *= this.dropShadowBounds.right;
            tp.overlayV *= this.dropShadowBounds.bottom;
            tp.backShadowU *= this.backPageBounds.right;
            tp.backShadowV *= this.backPageBounds.bottom;
            putTexCoords(tp);
        }

        // Reset position
        pageTexCoords.position(0);
        frontTexCoords.position(0);
        backTexCoords.position(0);
        shadowTexCoords.position(0);
        backShadowTexCoords.position(0);
        shadowIndex = 0;
        // With zero shadow vertices, the shadow strip draws nothing until curl runs again.
        shadowVertexCount = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        /*
         * Handle bitmap change/load.
         *
         * Textures are created on first use, and changed bitmaps are requested from the
         * page provider and pushed to OpenGL ES.
         */

        if (textures == null) {
            // Texture slots: 0 front (side 1), 1 back (side 2), 2 static page (side 4), 3 back
            // shadow (side 7), 4 overlay (side 6).
            gl.glGenTextures(5, textures = new int[5], 0);

            for (int i : textures) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, i);
                // NEAREST filtering with edge clamping needs no mipmaps, so a single level-0
                // upload per texture is enough.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            }

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[2]);
            // The rectangle passed with each side is the one whose right and bottom later scale
            // that texture's coordinates.
            Bitmap d = pageProvider.getBitmapForSide(this.pageBounds, 4);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, d, 0);
            d.recycle();

            if (pageProvider.hasShadowBitmap()) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[3]);
                d = pageProvider.getBitmapForSide(this.backPageBounds, 7);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, d, 0);
                d.recycle();
                pageProvider.resetShadowBitmap();
            }

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[4]);
            d = pageProvider.getBitmapForSide(this.dropShadowBounds, 6);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, d, 0);
            // texImage2D has copied the pixels into GL, so the bitmap can be recycled right away.
            d.recycle();
            pageProvider.resetOverlayBitmap();
            // Rebuilds the flat meshes and clears the shadow once the textures exist.
            reset();
        }

        if (pageProvider.isBackVisible()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
            Bitmap d = pageProvider.getBitmapForSide(this.frontBounds, 1);
            Loggy.error("CurlView", "Loading new front texture to device");

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, d, 0);
            d.recycle();
            pageProvider.resetBackBitmap();
            // Texture coordinates are rescaled after every upload so they track the bounds as they
            // stand now.
            rebuildTexCoords();
        }

        if (pageProvider.isFrontVisible()) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
            Bitmap d = pageProvider.getBitmapForSide(this.backBounds, 2);
            Loggy.error("CurlView", "Loading new back texture to device");

            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, d, 0);
            d.recycle();
            pageProvider.resetFrontBitmap();
            rebuildTexCoords();
        }

        /*
         * Prepare for rendering.
         */

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);

        /*
         * Draw the shadow strip, then the page.
         */

        gl.glEnable(GL10.GL_BLEND);
        // The shadow strip is drawn first, so the opaque pages painted afterwards cover it where
        // they overlap.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, shadowColors);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, shadowVertices);
        // shadowVertexCount is 0 after reset, so nothing is drawn while the page is flat. After
        // curl it is 4: one strip between the two edge lines.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, shadowVertexCount);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        gl.glDisable(GL10.GL_BLEND);
        // When the front is visible, the back face is drawn first and the front face over it. When
        // the front is hidden, only the back mesh is drawn, by the call below.
        if (frontVisible) {
            drawFace(gl, false);
        }
        drawFrontFace(gl);
        drawFace(gl, frontVisible);
        drawStatic(gl);

        drawBackFace(gl);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Sets the pages to curl.
     *
     * @param curlDist
     *          Distance of the initial touch from the page edge. A positive value rotates the
     *          pages around their left edge, otherwise around their right edge.
     * @param radius
     *          Rotation angle of the pages in radians.
     */
    public void curl(double curlDist, double radius) {
        curling = true;
        touchDistance = curlDist;
        curlAngle = radius;

        frontVertices.position(0);
        backVertices.position(0);

        pageTexCoords.position(0);
        frontTexCoords.position(0);
        backTexCoords.position(0);
        shadowTexCoords.position(0);
        backShadowTexCoords.position(0);

        // cos > 0 means under 90 degrees. With curlDist > 0 the front stays visible below 90
        // degrees; around the other pivot the visibility is reversed.
        double cosy = Math.cos(radius);

        // Create curl face vertices.
        for (int i = 0; i < 4; i++) {
            Pose tp = vertexPool.get(0);
            tp.copyFrom(frontPoints[i]);
            // A positive distance pivots on the left edge (x of corner 0); otherwise the page
            // pivots on the right edge (x of corner 2) with a negated angle, so it swings from the
            // other side.
            if (curlDist > 0)
            {
                this.frontVisible = cosy > 0.0;

                // Moving the pivot to the origin first makes rotateY turn the page about that
                // edge.
                tp.translateXY(-this.frontPoints[0].x, 0);
                tp.rotateY(radius);
                tp.translateXY(this.frontPoints[0].x, 0);
            } else
            {
                this.frontVisible = cosy <= 0.0;

                tp.translateXY(-this.frontPoints[2].x, 0);
                tp.rotateY(-radius);
                tp.translateXY(this.frontPoints[2].x, 0);
            }

            // frontPoints keep texture coordinates normalized, so they are scaled by the bounds on
            // every call.
            tp.frontU *= this.frontBounds.right;
            tp.frontV *= this.frontBounds.bottom;
            tp.backU *= this.backBounds.right;
            tp.backV *= this.backBounds.bottom;
            tp.offsetY *= this.pageBounds.right;
            tp.offsetZ *= this.pageBounds.bottom;
            tp.overlayU *= this.dropShadowBounds.right;
            tp.overlayV *= this.dropShadowBounds.bottom;
            tp.backShadowU *= this.backPageBounds.right;
            tp.backShadowV *= this.backPageBounds.bottom;
            putPageVertices(tp);
            // The scratch pose is reused for the back corner. putBackVertex writes only x, y and
            // z, so the texture fields do not matter here.
            tp.copyFrom(backPoints[i]);
            if (curlDist > 0)
            {
                // The back page pivots on its own edge x, which can differ from the front page's.
                tp.translateXY(-this.backPoints[0].x, 0);
                tp.rotateY(radius);
                tp.translateXY(this.backPoints[0].x, 0);
            } else
            {
                tp.translateXY(-this.backPoints[2].x, 0);
                tp.rotateY(-radius);
                tp.translateXY(this.backPoints[2].x, 0);
            }
            putBackVertex(tp);
        }

        // All quads in use are returned before new ones are taken. A pool of 6 covers the 2 taken
        // per call.
        quadPool.appendAll(leftQuads);
        quadPool.appendAll(rightQuads);
        leftQuads.clear();
        rightQuads.clear();

        AffineMatrix shadow;

        // Shadow length factor from the curl angle in degrees; mirrored and negated beyond 90 degrees.
        double theta = Math.toDegrees(radius);
        double direction = theta > 90.0 ? -1.0 : 1.0;
        if (theta > 90.0) {
            theta = 180.0 - theta;
        }
        // Worked values: theta 0 gives 1.0, 45 about 1.02, 60 about 0.84 and 90 about -0.02. At
        // 120 degrees theta mirrors to 60 and gives -0.84.
        double y = (-1.852e-06 * theta * theta * theta - 1.1111e-05 * theta * theta
                + theta * 0.00466667 + 1.0) * direction;

        // Shadow intensity runs from 0 to 0.5: 0.5 when flat or fully turned, 0 at 90 degrees. It
        // is stored in intensity and read in the color loop.
        double mappedCurlAngle = Math.abs(Math.cos(radius) * 0.5);
        // Each quad stores a start corner's x, y, z in posX, posY, posZ. The offset
        // toward the opposite corner, scaled by y, goes in penumbraX/Y. A positive distance
        // starts at the left back corners, otherwise at the right ones.
        if (curlDist>0) {
            shadow = quadPool.removeAt(0);
            shadow.posX = this.backPoints[0].x;
            shadow.posY = this.backPoints[0].y;
            shadow.posZ = this.backPoints[0].z;
            shadow.penumbraX  = (this.backPoints[2].x - shadow.posX) * y;
            shadow.penumbraY = (this.backPoints[2].y - shadow.posY) * y;
            shadow.intensity = mappedCurlAngle;
            leftQuads.append(shadow);

            shadow = quadPool.removeAt(0);
            shadow.posX = this.backPoints[1].x;
            shadow.posY = this.backPoints[1].y;
            shadow.posZ = this.backPoints[1].z;
            shadow.penumbraX  = (this.backPoints[3].x - shadow.posX) * y;
            shadow.penumbraY = (this.backPoints[3].y - shadow.posY) * y;
            shadow.intensity = mappedCurlAngle;
            leftQuads.append(shadow);
        } else {
            shadow = quadPool.removeAt(0);
            shadow.posX = this.backPoints[2].x;
            shadow.posY = this.backPoints[2].y;
            shadow.posZ = this.backPoints[2].z;
            shadow.penumbraX  = (this.backPoints[0].x - shadow.posX) * y;
            shadow.penumbraY = (this.backPoints[0].y - shadow.posY) * y;
            shadow.intensity = mappedCurlAngle;
            leftQuads.append(shadow);

            shadow = quadPool.removeAt(0);
            shadow.posX = this.backPoints[3].x;
            shadow.posY = this.backPoints[3].y;
            shadow.posZ = this.backPoints[3].z;
            shadow.penumbraX  = (this.backPoints[1].x - shadow.posX) * y;
            shadow.penumbraY = (this.backPoints[1].y - shadow.posY) * y;
            shadow.intensity = mappedCurlAngle;
            leftQuads.append(shadow);
        }

        this.shadowIndex = 0;
        this.shadowVertexCount = 0;

        // Create the shadow polygons based on lines in the backPoints and the computed angle
        for (int i=0; i<leftQuads.size(); i++) {
            shadow = leftQuads.get(i);
            this.shadowVertices.put((float) shadow.posX);
            this.shadowVertices.put((float) shadow.posY);
            this.shadowVertices.put((float) shadow.posZ);
            this.shadowVertices.put((float) (shadow.posX + shadow.penumbraX));
            this.shadowVertices.put((float) (shadow.posY + shadow.penumbraY));
            this.shadowVertices.put((float) shadow.posZ);
            // Interpolate the shadow color by the quad's intensity.

            float[] shadowColorCoords = new float[4];
            for (int j = 0; j < 4; j++) {
                // Linear blend by intensity: 0.5 gives (0, 0, 0, 0.25). Both vertices of a quad
                // share this color.
                shadowColorCoords[j] = (float) (clearColor[j] + (shadowColor[j]- clearColor[j])
                        * shadow.intensity);
            }

            shadowColors.put(shadowColorCoords);
            shadowColors.put(shadowColorCoords);

            this.shadowVertexCount += 2;
        }

        // Reset to beginning.
        shadowColors.position(0);
        // GL reads from each buffer's current position, so every buffer filled above must be
        // rewound before drawing.
        shadowVertices.position(0);
        frontVertices.position(0);
        backVertices.position(0);

        pageTexCoords.position(0);
        frontTexCoords.position(0);
        backTexCoords.position(0);
        shadowTexCoords.position(0);
        backShadowTexCoords.position(0);
    }


    /**
     * Reset the mesh to initial state.
     */
    @Override
    public void reset() {
        // Flat state: front visibility follows flipped, back corners are written unrotated, and no
        // shadow vertices remain.
        frontVisible = !flipped;
        curling = false;

        frontVertices.position(0);
        backVertices.position(0);

        pageTexCoords.position(0);
        frontTexCoords.position(0);
        backTexCoords.position(0);
        shadowTexCoords.position(0);
        backShadowTexCoords.position(0);

        for (int i = 0; i < 4; i++) {
            Pose tp = vertexPool.get(0);
            tp.copyFrom(frontPoints[i]);
            tp.frontU *= this.frontBounds.right;
            tp.frontV *= this.frontBounds.bottom;
            tp.backU *= this.backBounds.right;
            tp.backV *= this.backBounds.bottom;
            tp.offsetY *= this.pageBounds.right;
            tp.offsetZ *= this.pageBounds.bottom;
            tp.overlayU *= this.dropShadowBounds.right;
            tp.overlayV *= this.dropShadowBounds.bottom;
            tp.backShadowU *= this.backPageBounds.right;
            tp.backShadowV *= this.backPageBounds.bottom;
            putPageVertices(tp);
            tp.copyFrom(backPoints[i]);
            putBackVertex(tp);
        }
        // Both meshes always hold 4 corners. curl rewrites them without changing this count.
        vertexCount = 4;

        // Reset to beginning.
        frontVertices.position(0);
        backVertices.position(0);
        pageTexCoords.position(0);
        frontTexCoords.position(0);
        backTexCoords.position(0);
        shadowTexCoords.position(0);
        backShadowTexCoords.position(0);
        shadowIndex = 0;
        shadowVertexCount = 0;
    }
}
