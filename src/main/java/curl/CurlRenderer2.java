package curl;

import javax.microedition.khronos.opengles.GL10;

/**
 * Generic curl renderer interface.
 *
 */
public interface CurlRenderer2 {

    /**
     * True selects the flipped layout. In CurlMeshRenderer this mirrors texture coordinates
     * horizontally and hides the front face after reset.
     */
    public void setFlipped(boolean orientation);

	/**
	 * Curls the page towards the given touch point.
	 * @param e
	 *          point to draw to
	 */
	void dragTo(TouchEvent e);

	/**
	 * Called to release the resources the renderer has allocated.
	 */
	void releaseResources();

	/**
	 * Returns the current page provider for this renderer.
	 * @return Page provider.
	 */
	CurlPage getPageProvider();

	/**
	 * Called when textures should be invalidated so that they match the page provider.
	 */
	void invalidateTextures();

	/**
	 * Called to request the content of the view to be refreshed.
	 */
	void refresh();

	/**
	 * Sets up the page corners for the given page.
	 * @param page
	 */
	void setPage(int page);

	/**
	 * Renders a frame with this current curl position.
	 * @param gl
	 *          GL context to render to.
	 */
	void onDrawFrame(GL10 gl);

	/**
	 * Resets the mesh to its initial flat state.
	 */
	public void reset();
}
