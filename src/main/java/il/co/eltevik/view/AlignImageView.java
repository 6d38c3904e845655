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
	public void zoomBy(float factor)
	{
		if (cropImageData == null)
			return;
		// Factors with a magnitude above 5, including infinite ones, are ignored.
		if (!(Math.abs(factor) <= 5)) // NaN is rejected as well
			return;
			{
			int scale = cropImageData.getScale();
			cropImageData.setScale(scale + factor);
		  int size = cropImageData.getSize();
		  // Compared with the maximum from before this zoom. If the crop filled it, the crop grows
		  // to the new maximum; otherwise it only shrinks when over it.
		  boolean growth = (size == maxSize); // Maxing the area, keep maxing area?
		  maxSize = cropImageData.getMaxSize();
		  if (growth || cropImageData.getSize() > maxSize)
			  {
			  cropImageData.setSize(maxSize);		  
			  }
		  // Offset limits depend on the new scale and size, so clamping comes after both are set
		  // and before the matrix is rebuilt.
		  clampOffset();
		  updateMatrix();
		  notifyImageData();
			}
	}
	
	public final void clampOffset()
	{
	  Point offsetPoint = cropImageData.getOffset();
	  float offX = offsetPoint.x;
	  float offY = offsetPoint.y;
		if (offX == 0 && offY == 0)
			return;
	  float maxOffX = cropImageData.getMaxOffsetX();
	  float maxOffY = cropImageData.getMaxOffsetY();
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
	  cropImageData.setOffset(offsetPoint);
	}
	
	public void resetAlignment()
	{
		flipHorizontal();
	}

	public void refreshBounds()
	{
		flipVertical();
	}
	

	public void refreshImage()
	{
		rotate();
	}
}
