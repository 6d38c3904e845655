package curl;

import android.graphics.PointF;

/**
 * A touch point on the screen.
 *
 */
public class TouchEvent {

	/**
	 * Touch position.
	 */
	public PointF position = new PointF();

	/**
	 * Time value of the touch.
	 */
	public float time;

}
