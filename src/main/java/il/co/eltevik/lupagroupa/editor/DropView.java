package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import il.co.eltevik.util.TextUtil;
import il.co.eltevik.view.PercentFrameLayoutExt;

/**
 * Drop target frame tagged with its type, id and cover flags. It can draw a rectangular border
 * over its content.
 */
public class DropView extends PercentFrameLayoutExt {

	public enum DropType {
		IMAGE_SINGLE, IMAGE_REGION, PAGE_NUMBER, EMPTY_IMAGE, STACK
	}

	public DropType dropType;
	public String dropId; // The unique id for this drop view
	public boolean inCover; // The container is in a cover page
	public boolean hasEmptyContainer; // There's an empty container next to this container
	public float borderWidth;
	public boolean borderVisible; // Call setBorderVisible to update
	public Paint borderPaint;

	public DropView(Context context) {
		super(context);
		initPaint();
	}

	public DropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public boolean getHasEmptyContainer() {
		return hasEmptyContainer;
	}

	/**
	 * Runs from both constructors. The border starts visible but with width 0, so nothing is drawn
	 * until setBorderWidth is called.
	 */
	public final void initPaint() {

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStrokeWidth(1);
		borderPaint.setAntiAlias(true);
		setBorderVisible(true);

	}

	/**
	 * Draws the border over the view when it is visible and has a width.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// Drawn after super.draw, so the border sits over the children.
		if(!borderVisible || borderWidth == 0)
			return;

		final int width = getWidth();
		final int height = getHeight();

		borderPaint.setStrokeWidth(borderWidth);
		// The stroke is centred on the view edges, so half of borderWidth falls outside and is
		// clipped.
		canvas.drawRect(0, 0, width, height, borderPaint);
	}

	public String getDropId() {
		return dropId;
	}

	/**
	 * Getter of the drop type
	 */
	public DropType getDropType() {
		return dropType;
	}

	/**
	 * Getter of the inCover
	 */
	public boolean getInCover() {
		return inCover;
	}

	/**
	 * Setter of the border color
	 */
	public void setBorderColor(int color) {
		borderPaint.setColor(color);
	}

	/**
	 * Setter of the border visibility
	 */
	public void setBorderVisible(boolean visible) {

		borderVisible = visible;
		if(visible) {
			// Clearing the no-draw flag lets the framework call draw, so the border can paint.
			// invalidate requests the repaint. Hiding sets the flag again, letting the frame skip
			// its own drawing.
			setWillNotDraw(false);
			invalidate();
		} else {
			setWillNotDraw(true);
		}
	}

	/**
	 * Setter of the borderWidth
	 */
	public void setBorderWidth(float draggingBorderWidth) {
		// Does not invalidate; the new width shows on the next draw.
		borderWidth = draggingBorderWidth;
	}

	/**
	 * Setter of the dropId
	 */
	public void setDropId(String dropId) {
		this.dropId = dropId;
	}

	/**
	 * Setter of the drop type
	 */
	public void setDropType(DropType dropType) {
		this.dropType = dropType;
	}

	/**
	 * Setter of the hasEmptyContainer
	 */
	public void setHasEmptyContainer(boolean newValue) {

		hasEmptyContainer = newValue;
	}

	/**
	 * Setter of the inCover
	 */
	public void setInCover(boolean inCover) {

		this.inCover = inCover;
	}

	@NonNull
	@Override
	public String toString() {

		return "{ mDropType: " + dropType + " mDropId:" + TextUtil.quote(dropId) + " mInCover: " + inCover + " mHasEmptyContainer: " + hasEmptyContainer + " }";

	}
}
