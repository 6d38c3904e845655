/*
 * Shows an image through a matrix given in fractions of the view. setPercentMatrix stores the base
 * matrix, and applyScale multiplies it by the content width in pixels. onLayout redoes the scaling
 * whenever the scale type is MATRIX.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class MatrixImageView extends AppCompatImageView {

	public final Matrix baseMatrix = new Matrix();

	public final Matrix scaledMatrix = new Matrix();

	public MatrixImageView(Context context) {
		super(context);
	}

	public final void updateMatrix() {
		applyScale(getWidth(), getHeight());
	}

	public final void applyScale(int width, int height) {
		int targetWidth = width - getPaddingLeft() - getPaddingRight();
		int targetHeight = height - getPaddingTop() - getPaddingBottom();
		// An identity base matrix or a content area with no room clears the image matrix instead.
		// Width 200 with 10 px padding on each side gives 180, so a base translation of 0.1
		// becomes 18 px, since postScale scales translation too.
		if (baseMatrix.isIdentity() || targetWidth <= 0 || targetHeight <= 0) {
			setImageMatrix(null);
			return;
		}
		float widthScale = targetWidth;

		scaledMatrix.set(baseMatrix);
		// both axes are scaled by the width
		scaledMatrix.postScale(widthScale, widthScale);
		setImageMatrix(scaledMatrix);
	}

	public void setPercentMatrix(Matrix matrix) {
		baseMatrix.set(matrix);
		updateMatrix();
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getScaleType() == ImageView.ScaleType.MATRIX) {
			applyScale(right - left, bottom - top);
		}
		super.onLayout(changed, left, top, right, bottom);

	}
}
