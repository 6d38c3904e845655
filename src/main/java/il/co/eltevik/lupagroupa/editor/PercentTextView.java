/*
 * Sizes a text view's font, paddings and minimum width as fractions of the height it is measured
 * at, with 0.5 meaning half that height. onMeasure applies these before the text view measures,
 * and onLayout optionally turns on uniform auto-sizing between half and all of that font size.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class PercentTextView extends AppCompatTextView {
	public boolean autoSizeText = false;
	public float percentFontSize = 0.5f, percentLeftPadding = 0, percentRightPadding = 0,
			percentMinimumWidth = 0, percentTopPadding = 0, percentBottomPadding = 0;

	public PercentTextView(Context context) {
		super(context);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (this.autoSizeText) {
			// Auto-size runs from half the current size up to the full size in 1 px steps (unit 0
			// is pixels): 40 px gives 20 to 40. A size of 1 rounds to 1 and fails the check, so
			// auto-sizing is switched off.
			int textSize = (int) this.getTextSize();
			int adjustedSize = Math.round((float) textSize / 2.0F);
			if (adjustedSize > 0 && adjustedSize < textSize) {
				this.setAutoSizeTextTypeUniformWithConfiguration(adjustedSize, textSize, 1, 0);
			} else {
				this.setAutoSizeTextTypeWithDefaults(0);
			}
		} else {
			this.setAutoSizeTextTypeWithDefaults(0);
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int originHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		// With height 100 and percentFontSize 0.5 the text is 50 px.
		float textSize = this.percentFontSize * originHeight;
		float leftPadding = this.percentLeftPadding * originHeight;
		float rightPadding = this.percentRightPadding * originHeight;
		int topPadding = (int) (this.percentTopPadding * originHeight);
		int bottomPadding = (int) (this.percentBottomPadding * originHeight);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		int lineHeight = this.getLineHeight();
		// If a line is taller than the view, both paddings go negative by half the overflow so the
		// line stays centred: lineHeight 120 and height 100 give -10 each.
		if (lineHeight > originHeight) {
			topPadding = -((lineHeight - originHeight) / 2);
			bottomPadding = -((lineHeight - originHeight) / 2);
		}

		// Paddings are set before super.onMeasure so the measurement includes them.
		this.setPadding((int) leftPadding, topPadding, (int) rightPadding, bottomPadding);
		// A non-positive percentMinimumWidth leaves any existing minimum width unchanged.
		if (this.percentMinimumWidth > 0) {
			this.setMinimumWidth((int) (this.percentMinimumWidth * originHeight));
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setAutoSizeText(boolean isAutoSizeText) {
		this.autoSizeText = isAutoSizeText;
	}

	public void setPercentBottomPadding(float percentBottomPadding) {
		this.percentBottomPadding = percentBottomPadding;
	}

	public void setPercentFontSize(float percentFontSize) {
		this.percentFontSize = percentFontSize;
	}

	public void setPercentLeftPadding(float percentLeftPadding) {
		this.percentLeftPadding = percentLeftPadding;
	}

	public void setPercentMinimumWidth(float percentMinimumWidth) {
		this.percentMinimumWidth = percentMinimumWidth;
	}

	public void setPercentRightPadding(float percentRightPadding) {
		this.percentRightPadding = percentRightPadding;
	}

	public void setPercentTopPadding(float percentTopPadding) {
		this.percentTopPadding = percentTopPadding;
	}
}
