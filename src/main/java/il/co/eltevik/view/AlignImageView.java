package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

public class AlignImageView extends CropImageBaseView
{
	public AlignImageView(Context context, AttributeSet attrs)
	{
	super(context, attrs);
	}
	public void setSkewAngle(float angle)
	{
		if (cropImageData == null)
			return;
		// Angles with a magnitude above 5, including infinite ones, are ignored.
		if (!(Math.abs(angle) <= 5)) // NaN is rejected as well
			return;
			{
			int rightAngle = cropImageData.getNormalizedRotation();
			cropImageData.setRotation(rightAngle + angle);
		  int size = cropImageData.getSelectedWidth();
		  // Compared with the maximum from before this change. If the crop filled it, the crop grows
		  // to the new maximum; otherwise it only shrinks when over it.
		  boolean growth = (size == maxSize); // Maxing the area, keep maxing area?
		  maxSize = cropImageData.computeMaxSelectedWidth();
		  if (growth || cropImageData.getSelectedWidth() > maxSize)
			  {
			  cropImageData.setSelectedWidth(maxSize);		  
			  }
		  // Offset limits depend on the new rotation and size, so clamping comes after both are set
		  // and before the matrix is rebuilt.
		  clampOffset();
		  updateMatrix();
		  notifyImageData();
			}
	}
	
	public final void clampOffset()
	{
	  Point offsetPoint = cropImageData.getDelta();
	  float offX = offsetPoint.x;
	  float offY = offsetPoint.y;
		if (offX == 0 && offY == 0)
			return;
	  float maxOffX = cropImageData.getCropOffsetX();
	  float maxOffY = cropImageData.getCropOffsetY();
		if (offX > maxOffX)
			offX = maxOffX;
		else if (offX < -maxOffX)
			offX = -maxOffX;

		if (offY > maxOffY)
			offY = maxOffY;
		else if (offY < -maxOffY)
			offY = -maxOffY;

		offsetPoint.x = (int) offX;
		offsetPoint.y = (int) offY;
	  cropImageData.setDelta(offsetPoint);
	}
	
	public void flipHorizontally()
	{
		flipHorizontal();
	}

	public void flipVertically()
	{
		flipVertical();
	}
	

	public void rotateQuarterTurn()
	{
		rotate();
	}
}
