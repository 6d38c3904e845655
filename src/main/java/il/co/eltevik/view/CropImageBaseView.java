/*
 * Shows a bitmap through an image matrix so that a chosen part of the image fills a square-scaled
 * crop area inside a border, and lets the user pan and pinch-zoom that part. CropImageData holds
 * the state: selected width, offset (delta), flips and rotation. The view's own fields cache the
 * view and drawable sizes that updateBounds measures. Touch and scale callbacks, flips and
 * rotation change the data, then call updateMatrix to redraw and notifyImageData to report. Data
 * given before the first layout is only stored; onLayout applies it once the view has a size.
 * onDragStart, onDragEnd and onZoomEnd are empty hooks for subclasses.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import il.co.eltevik.image.CropImageData;

public class CropImageBaseView extends AppCompatImageView
{
	public interface ImageDataListener
	{
		public void onImageData(CropImageData imageData);
	}
	/**
	 * Intrinsic size of the displayed drawable in its own pixels; updateMatrix relates it to
	 * CropImageData's original width to map image units to screen pixels.
	 */
	public float imageWidth;
	public float imageHeight;
	public ScaleGestureDetector scaleDetector;
	public ImageDataListener imageDataListener;
	/**
	 * Crop area size in view pixels, the view size minus borderSize on each side, set by
	 * updateBounds.
	 */
	public float cropWidth;
	public float cropHeight;
	public MODE mode = MODE.NONE;
	public PointF dragPoint = new PointF();
	public PointF downPoint = new PointF();
	public boolean laidOut;
	/**
	 * Limits for the selected width in CropImageData units: maxSize is recomputed on every data,
	 * flip or rotation change, and minSize comes from setImageAndCropData.
	 */
	public int maxSize;
	public int minSize;
	public CropImageData cropImageData;
	public float borderSize;
	/**
	 * Multiplies the selected width in moveImage and updateMatrix, so a value above 1 shows more
	 * of the image around the selection.
	 */
	public float bleedMultiplier;

	public enum MODE
	{
		NONE, DRAG, ZOOM;

		/**
		 * Builds a new array on each call.
		 */
		public static MODE[] allModes()
		{
			return new MODE[]{NONE, DRAG, ZOOM};
		}
	}

	public CropImageBaseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context)
	{
		bleedMultiplier = 1;
		setScaleType(ImageView.ScaleType.MATRIX);
		dragPoint = new PointF();
		downPoint = new PointF();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// Only a view that is clickable at construction gets the listener here; setClickable adds
		// or removes it later.
		if (isClickable())
		{
			setOnTouchListener(new TouchListener());
		}
	}

	public void setImageAndCropData(Bitmap bitmap, CropImageData cropData, int minSize)
	{
		this.minSize = minSize;
		setImageBitmap(bitmap);
		// before the first layout the view has no size yet, so the data is only stored
		if (laidOut)
		{
			setCropImageData(cropData);
		}
		else
		{
			cropImageData = cropData;
		}
	}

	public void flipHorizontal()
	{
		if (cropImageData != null)
		{
			// When isRotationAligned is false the other flag is toggled, because updateMatrix
			// flips before it rotates, so which flag looks horizontal on screen depends on the
			// rotation.
			if (cropImageData.isRotationAligned())
			{
				cropImageData.setFlipHorizontal(!cropImageData.isFlipHorizontal());
			}
			else
			{
				cropImageData.setFlipVertical(!cropImageData.isFlipVertical());
			}
			// Every flip resets the selection to its largest width with a zero offset before
			// redrawing.
			maxSize = cropImageData.computeMaxSelectedWidth();
			cropImageData.setSelectedWidth(maxSize);
			cropImageData.setDelta(new Point());
			updateMatrix();
			notifyImageData();
		}
	}

	public void flipVertical()
	{
		if (cropImageData != null)
		{
			if (cropImageData.isRotationAligned())
			{
				cropImageData.setFlipVertical(!cropImageData.isFlipVertical());
			}
			else
			{
				cropImageData.setFlipHorizontal(!cropImageData.isFlipHorizontal());
			}
			maxSize = cropImageData.computeMaxSelectedWidth();
			cropImageData.setSelectedWidth(maxSize);
			cropImageData.setDelta(new Point());
			updateMatrix();
			notifyImageData();
		}
	}

	public void rotate()
	{
		if (cropImageData != null)
		{
			// postRotate treats positive degrees as clockwise on screen, so each call turns the
			// image a quarter turn counterclockwise; the value is not wrapped here.
			cropImageData.setRotation(cropImageData.getRotation() + -90);
			maxSize = cropImageData.computeMaxSelectedWidth();
			cropImageData.setSelectedWidth(maxSize);
			cropImageData.setDelta(new Point());
			updateMatrix();
			notifyImageData();
		}
	}

	public void notifyImageData()
	{
		if (imageDataListener != null)
		{
			imageDataListener.onImageData(cropImageData);
		}
	}

	/**
	 * Each layout re-applies the data, so the crop bounds follow size changes. After the first
	 * layout, setImageAndCropData applies data immediately.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		laidOut = true;
		if (cropImageData != null)
		{
			setCropImageData(cropImageData);
		}
	}

	public void onDragStart()
	{
	}

	public void onDragEnd()
	{
	}

	/**
	 * Converts a drag in view pixels to image units, clamps the offset to plus or minus the crop
	 * offsets, and returns whether the stored delta changed; the caller redraws.
	 */
	public final boolean moveImage(float dx, float dy)
	{
		float size = cropImageData.getSelectedWidth() * bleedMultiplier;
		Point delta = cropImageData.getDelta();
		// Example: selected width 1000, bleed 1, crop width 500, dx 10 px gives 10 * 1000 / 500 =
		// 20 units. y also divides by cropWidth because the matrix scales both axes equally.
		float x = delta.x + dx * size / cropWidth;
		float y = delta.y + dy * size / cropWidth;
		float cropOffsetX = cropImageData.getCropOffsetX();
		float cropOffsetY = cropImageData.getCropOffsetY();
		// keep the offset within the allowed range on both sides
		if (x > cropOffsetX)
		{
			x = cropOffsetX;
		}
		else if (x < -cropOffsetX)
		{
			x = -cropOffsetX;
		}
		if (y > cropOffsetY)
		{
			y = cropOffsetY;
		}
		else if (y < -cropOffsetY)
		{
			y = -cropOffsetY;
		}
		if (x != delta.x || y != delta.y)
		{
			// Stored as whole units, truncated toward zero.
			delta.x = (int) x;
			delta.y = (int) y;
			cropImageData.setDelta(delta);
			return true;
		}
		return false;
	}

	/**
	 * A pinch changes the selected width; setting ZOOM keeps ACTION_MOVE from also dragging.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			mode = MODE.ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float scaleFactor = detector.getScaleFactor();
			int selectedWidth = cropImageData.getSelectedWidth();
			// Spreading the fingers gives a factor above 1 and a smaller selection, which zooms
			// in: 1000 / 1.25 = 800.
			int newSize = (int) (selectedWidth / scaleFactor);
			// The minimum is applied first, so if minSize ever exceeds maxSize the maximum wins.
			if (newSize < minSize)
			{
				newSize = minSize;
			}
			if (newSize > maxSize)
			{
				newSize = maxSize;
			}
			if (newSize != selectedWidth)
			{
				cropImageData.setSelectedWidth(newSize);
				// A wider selection runs the offset clamp again against the offsets CropImageData
				// reports now.
				if (newSize > selectedWidth)
				{
					moveImage(0f, 0f);
				}
				updateMatrix();
				notifyImageData();
				return true;
			}
			return false;
		}
	}

	public class TouchListener implements OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (cropImageData == null)
			{
				return false;
			}
			// The detector sees every event first so it can begin a pinch while a drag is under
			// way.
			scaleDetector.onTouchEvent(event);
			PointF curr = new PointF(event.getX(), event.getY());

			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				{
					onDragStart();
					dragPoint.set(curr);
					downPoint.set(curr);
					mode = MODE.DRAG;
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					if (mode == MODE.DRAG)
					{
						float dx = curr.x - dragPoint.x;
						float dy = curr.y - dragPoint.y;
						// The reference point advances on every move, so dx is incremental, even
						// when the clamp absorbs the movement.
						dragPoint.set(curr.x, curr.y);
						if(moveImage(dx, dy))
						{
							updateMatrix();
							notifyImageData();
						}
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					mode = MODE.NONE;
					int dpX = (int) Math.abs(curr.x - downPoint.x);
					int dpY = (int) Math.abs(curr.y - downPoint.y);
					// a release close to the press point counts as a click
					if (dpX < 3 && dpY < 3)
					{
						performClick();
					}
					onDragEnd();
					break;
				}
				case MotionEvent.ACTION_POINTER_UP:
				{
					// Lifting one finger ends the zoom, and the remaining finger does not drag
					// until a new ACTION_DOWN.
					mode = MODE.NONE;
					onZoomEnd();
					break;
				}
			}
			// Every event is consumed while data exists, so the view keeps receiving the whole
			// gesture.
			return true;
		}
	}

	public void onZoomEnd()
	{
	}

	/**
	 * Centers the drawable on the origin, flips, rotates by the user rotation plus the original
	 * rotation, scales, then moves it to the crop center plus border plus the offset.
	 */
	public void updateMatrix()
	{
		float selectedWidth = cropImageData.getSelectedWidth() * bleedMultiplier;
		Matrix matrix = new Matrix();
		matrix.postTranslate(-imageWidth / 2f, -imageHeight / 2f);
		if (cropImageData.isFlipHorizontal())
		{
			matrix.postScale(-1f, 1f, 0f, 0f);
		}
		if (cropImageData.isFlipVertical())
		{
			matrix.postScale(1f, -1f, 0f, 0f);
		}
		matrix.postRotate(cropImageData.getRotation() + cropImageData.getOriginalRotation());
		// Example: crop 400, drawable 500 px, original width 2000, selected 1000 gives 0.8 * 2 =
		// 1.6, so 1000 original pixels (250 drawable pixels) span 400 view pixels.
		float scaleX = (cropWidth / imageWidth) * (cropImageData.getOriginalWidth() / selectedWidth);
		matrix.postScale(scaleX, scaleX);
		Point delta = cropImageData.getDelta();
		// The offset is converted to view pixels with the same ratio as the scale.
		float translateY = (delta.y * cropWidth) / selectedWidth;
		matrix.postTranslate(
			cropWidth / 2f + borderSize + delta.x * cropWidth / selectedWidth,
			cropHeight / 2f + borderSize + translateY);
		setImageMatrix(matrix);
	}

	public void setBleedMultiplier(float bleedMultiplier)
	{
		this.bleedMultiplier = bleedMultiplier;
	}

	public void setBorderSize(float borderSize)
	{
		this.borderSize = borderSize;
	}

	@Override
	public void setClickable(boolean clickable)
	{
		super.setClickable(clickable);
		if (clickable)
		{
			setOnTouchListener(new TouchListener());
		}
		else
		{
			setOnTouchListener(null);
		}
	}

	/**
	 * Needs a drawable and a laid-out size, since updateBounds reads both. A selected width of 0
	 * counts as unset and is filled with the maximum, the only case that notifies the listener
	 * here.
	 */
	public void setCropImageData(CropImageData cropImageData)
	{
		this.cropImageData = cropImageData;
		if (cropImageData != null)
		{
			updateBounds();
			maxSize = this.cropImageData.computeMaxSelectedWidth();
			boolean notify = false;
			if (this.cropImageData.getSelectedWidth() == 0)
			{
				this.cropImageData.setSelectedWidth(maxSize);
				notify = true;
			}
			updateMatrix();
			if (notify)
			{
				notifyImageData();
			}
		}
	}

	public void setImageDataListener(ImageDataListener imageDataListener)
	{
		this.imageDataListener = imageDataListener;
	}

	/**
	 * Example: a 300 px view with a 10 px border gives a 280 px crop area.
	 */
	public final void updateBounds()
	{
		float w = getWidth();
		float h = getHeight();
		float border2 = borderSize * 2f;
		cropWidth = w - border2;
		cropHeight = h - border2;
		Drawable drawable = getDrawable();
		imageWidth = drawable.getIntrinsicWidth();
		imageHeight = drawable.getIntrinsicHeight();
	}

	public CropImageData getCropImageData()
	{
		return cropImageData;
	}
}
