package ui;

import android.content.Context;

/**
  * A View (id est rectangle) which can render a border around itself, based
  * on the width of the view.
  */
public class PercentBorderView extends BorderedView {

	public float borderPercent;
	
	public PercentBorderView(Context context) {
		super(context);
	}

	/**
	 * Returns the border width as a fraction of this view's width.
	 */
	@Override
	public float getBorderWidth() {
		// Use 1 pixel if it's too small width.
		float d = this.borderPercent * getWidth();
		// Under one pixel rounds up: 0.002 × 300 = 0.6 gives 1; zero still hides the border.
		return (d > 0 && d < 1) ? 1 : d;
	}

	/**
	 * A fraction of the width: 0.01 means 1%.
	 */
	public void setBorderPercentWidth(float percent) {
		this.borderPercent = percent;
	}

}
