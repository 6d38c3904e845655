/*
 * Overlay view that draws bleed guide rectangles and an optional grid of equal cells on top of a
 * crop area. Guides are given as fractions of the view size and stored in a list that setGuides
 * replaces. onDraw draws the guides first and the grid over them. The guide style depends on the
 * selected BleedGuideMode, FADE2 when none is set; fade modes shade everything outside the guides,
 * and the other modes outline each guide with a dashed line, the BASE_BACK variants putting a
 * solid line behind it.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import il.co.eltevik.lupagroupa.ThemeAttrIds2;
import il.co.eltevik.lupagroupa.editor.PageItemPercentRect;

import java.util.ArrayList;
import java.util.Collection;

public class CropImageGrid extends View {

	/**
	 * Each mode carries a string id so a stored setting can be turned back into a mode with
	 * fromId.
	 */
	public enum BleedGuideMode {
		BASE("base"),
		OFER_ALPHA("Dana-alpha"),
		BASE_BACK("base-back"),
		BASE_BACK2("base-back2"),
		BASE_BACK4("base-back4"),

		FADE("fade"),
		FADE2("fade2"),
		FADE3("fade3"),
		FADE4("fade4"),
		FADE5("fade5"),
		FADE6("fade6"),
		;

		public static BleedGuideMode[] allModes(){
			return new BleedGuideMode[]{
					BASE,
					OFER_ALPHA,
					BASE_BACK,
					BASE_BACK2,
					BASE_BACK4,
					FADE,
					FADE2,
					FADE3,
					FADE4,
					FADE5,
					FADE6
			};
		}

		/**
		 * TextUtils.equals accepts null, so a null or unknown id returns defaultMode without
		 * throwing.
		 */
		public static BleedGuideMode fromId(String id, BleedGuideMode defaultMode){
			for (BleedGuideMode guideMode : values()) {
				if (TextUtils.equals(guideMode.id, id)){
					return guideMode;
				}
			}
			return defaultMode;
		}

		public final String id;
		BleedGuideMode(String id){
			this.id = id;
		}
	}

	public Paint paint;
	public boolean gridVisible;
	public int gridCount;

	public CropImageGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridVisible = true;

		TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds2.cropImageGrid);
		// Without theme values: white at alpha 100 of 255, a 2 dp line and 3 cells per side.
		int gridColor = a.getColor(ThemeAttrIds2.cropImageGridColor, 0x64FFFFFF);
		float density = getResources().getDisplayMetrics().density;
		float thickness = a.getDimension(ThemeAttrIds2.cropImageGridThickness, 2 * density);
		gridCount = a.getInteger(ThemeAttrIds2.cropImageGridCount, 3);
		a.recycle();
		initPaint(gridColor, thickness);
	}
	public void initPaint(int gridColor, float thickness) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(gridColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness);
	}

	/**
	 * 0 means unset, and drawGuides then uses a fixed default, so a fully transparent black color
	 * cannot be chosen.
	 */
	public int guideColor = 0;
	public int guideFillColor = 0;

	public BleedGuideMode guideMode = null;
	public static final BleedGuideMode defaultMode = BleedGuideMode.FADE2;

	public final ArrayList<PageItemPercentRect> guides = new ArrayList<>();

	/**
	 * Copies into the view's own list, and a null argument only clears it; nothing here
	 * invalidates, so the change shows on the next draw.
	 */
	public void setGuides(Collection<PageItemPercentRect> guides) {
		this.guides.clear();
		if(guides != null)
			this.guides.addAll(guides);
	}

	@Override
	public void onDraw(Canvas canvas) {
        drawGuides(canvas);
		if (gridVisible) drawGrid(canvas);
	}

	public void drawGrid(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		// gridCount + 1 lines are drawn each way, edges included: with 3 cells and a width of 300
		// they fall at 0, 100, 200 and 300.
		float stepY = (float) h / gridCount;
		float stepX = (float) w / gridCount;

		float yPos = 0.0f;
		float xPos = 0.0f;
		for (int i = 0; i <= gridCount; i++) {
			canvas.drawLine(0, yPos, w, yPos, paint);
			yPos += stepY;

			canvas.drawLine(xPos, 0, xPos, h, paint);
			xPos += stepX;
		}
	}

	/**
	 * Each guide's x, y, width and height are fractions of the view size: x 0.1 and width 0.8 in a
	 * 500 px view span 50 to 450 px. Guides with zero or negative size are skipped.
	 */
	public final void drawGuides(Canvas canvas) {
        if (guides.isEmpty()) {
             return;
        }
		final float cw = getWidth();
		final float ch = getHeight();

		if (cw <= 0.0f || ch <= 0.0f) return;

		final float d = getResources().getDisplayMetrics().density;

		int guideColor = this.guideColor == 0
				? Color.parseColor("#ffa00000")
				: this.guideColor;
		int fillColor = this.guideFillColor == 0
				? Color.parseColor("#ffffffff")
				: this.guideFillColor;

		BleedGuideMode guideMode = this.guideMode != null
				? this.guideMode
				: defaultMode;

		switch (guideMode) {
			case FADE:
			case FADE2:
			case FADE3:
			case FADE4:
			case FADE5:
			case FADE6: {
				// the whole view minus the guide rectangles
				Path path = new Path();

				// The outer rectangle runs counterclockwise and each guide runs clockwise, so
				// under the default winding fill the guide interiors cancel to zero and stay
				// unfilled; where two guides overlap, the count is nonzero and that area is
				// shaded.
				path.addRect(0, 0, cw, ch, Path.Direction.CCW);
				for (PageItemPercentRect guide : guides) {
					if (guide.getWidth() <= 0.0 || guide.getHeight() <= 0.0) continue;

					path.addRect(
                                    (float) guide.getX() * cw, (float) guide.getY() * ch,
                                    (float) (guide.getX() + guide.getWidth()) * cw,
                                    (float) (guide.getY() + guide.getHeight()) * ch,
                                    Path.Direction.CW);

				}

				// FADE2 swaps the two colors, shading with the guide color and outlining with the
				// fill color.
				if (guideMode == BleedGuideMode.FADE2) {
					int tmp = fillColor;
					fillColor = guideColor;
					guideColor = tmp;
				}

				{
					Paint fillPaint = new Paint();

					// These modes shade with a repeating diagonal gradient, 10 dp per cycle; FADE5
					// sets both colors to 50% alpha, FADE6 uses 80% and 20%.
					if (guideMode == BleedGuideMode.FADE4
							|| guideMode == BleedGuideMode.FADE5
							|| guideMode == BleedGuideMode.FADE6) {
						int color1a = fillColor;
						int color2a = guideColor;
						if (guideMode == BleedGuideMode.FADE6) {
							float af = 0.8f;    // 80%
							color1a = Color.argb(Math.round(255f * af),
									Color.red(color1a), Color.green(color1a), Color.blue(color1a));
							color2a = Color.argb(Math.round(255f * 0.2f),
									Color.red(color1a), Color.green(color1a), Color.blue(color1a));
						} else if (guideMode == BleedGuideMode.FADE5) {
							float af = 0.5f;    // 50%
							color1a = Color.argb(Math.round(255f * af),
									Color.red(color1a), Color.green(color1a), Color.blue(color1a));
							color2a = Color.argb(Math.round(255f * af),
									Color.red(color2a), Color.green(color2a), Color.blue(color2a));
						}
						fillPaint.setShader(new LinearGradient(0,
								0,
								10 * d, 10 * d
								, color1a, color2a,
								Shader.TileMode.REPEAT));
						fillColor = color1a;
					} else if (guideMode != BleedGuideMode.FADE3) {
						float af = 0.5f;    // 50%
						fillColor = Color.argb(
								Math.round(255f * af),
								Color.red(fillColor),
								Color.green(fillColor),
								Color.blue(fillColor));
					}
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setColor(fillColor);
					fillPaint.setAntiAlias(true);
					canvas.drawPath(path, fillPaint);
				}
				{
					// No stroke width is set, so the outline is a hairline.
					Paint strokePaint = new Paint();
					strokePaint.setStyle(Paint.Style.STROKE);
					strokePaint.setColor(guideColor);
					strokePaint.setAntiAlias(true);
					canvas.drawPath(path, strokePaint);
				}
			}

		}
		// Fade modes are finished; the other modes only draw outlines.
		switch (guideMode) {
			case FADE:
			case FADE2:
			case FADE3:
			case FADE4:
			case FADE5:
			case FADE6: {
			}
			break;

			case BASE_BACK:
			case BASE_BACK2:
			case BASE_BACK4: {
				// A 2 dp line, widened to 2 or 4 times for BASE_BACK2 and BASE_BACK4.
				float strokeWidthMulti = 1;
				if (guideMode == BleedGuideMode.BASE_BACK2) {
					strokeWidthMulti = 2;
				} else if (guideMode == BleedGuideMode.BASE_BACK4) {
					strokeWidthMulti = 4;
				}
				int color = fillColor;
				{
					Paint paint = new Paint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(color);
					paint.setStrokeWidth(2 * d * strokeWidthMulti);
					paint.setAntiAlias(true);
					for (PageItemPercentRect guide : guides) {
						if (guide.getWidth() <= 0.0 || guide.getHeight() <= 0.0) continue;
						canvas.drawRect(
                                        (float) guide.getX() * cw, (float) guide.getY() * ch,
                                        (float) (guide.getX() + guide.getWidth()) * cw,
                                        (float) (guide.getY() + guide.getHeight()) * ch,
								paint);
					}
				}

			}
			// the back outline is followed by the dashed outline

			default: {
				Paint paint = new Paint();

				paint.setStyle(Paint.Style.STROKE);
				paint.setPathEffect(new DashPathEffect(new float[]{10 * d, 10 * d}, 0));
				paint.setColor(guideColor);
				paint.setStrokeWidth(2 * d);
				paint.setAntiAlias(true);
				// BASE and OFER_ALPHA arrive here directly: 10 dp dashes with 10 dp gaps, 2 dp
				// wide, in the guide color.
				for (PageItemPercentRect guide : guides) {
					if (guide.getWidth() <= 0.0 || guide.getHeight() <= 0.0) continue;
					canvas.drawRect(
                                    (float) guide.getX() * cw, (float) guide.getY() * ch,
                                    (float) (guide.getX() + guide.getWidth()) * cw,
                                    (float) (guide.getY() + guide.getHeight()) * ch,
							paint);
				}
				break;
			}
		}

	}
    public void setGuideColor(int guideColor) {
	    this.guideColor = guideColor;
    }

	public void setGuideColors(int guideColor, int guideFillColor) {
		this.guideColor = guideColor;
		this.guideFillColor = guideFillColor;
	}

	public void setGuideMode(BleedGuideMode bleedGuideMode) {
		this.guideMode = bleedGuideMode;
	}

	public void setGrid(boolean enabled) {
		gridVisible = enabled;
	}
}
