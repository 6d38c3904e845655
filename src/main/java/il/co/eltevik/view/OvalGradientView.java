/*
 * Draws a radial gradient stretched into an oval. It renders the gradient into a small bitmap,
 * caches that bitmap and scales it to fill the view. readAttributes sets the radius, center and
 * colors once at construction. setCenter and onSizeChanged drop the cache, so the next onDraw
 * rebuilds it for the current center and size.
 */
package il.co.eltevik.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import il.co.eltevik.lupagroupa.ResourceIds;

public class OvalGradientView extends View {

    /**
     * Null means it must be rebuilt; only onDraw fills it.
     */
    private Bitmap cachedBitmap;
    private float radius;
    private float centerX;
    private float centerY;
    private int gradientColor;
    private int fillColor;

    /**
     * This constructor has no attribute set, so radius, center and colors take the attribute
     * defaults. Only the center can be set afterwards.
     */
    public OvalGradientView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public OvalGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public OvalGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public OvalGradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    public void setCenter(float centerX, float centerY) {

        this.centerX = centerX;
        this.centerY = centerY;
        this.cachedBitmap = null;

        invalidate();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.cachedBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // The gradient is rendered once at quarter size and then scaled up. setCenter and a size
        // change clear the cache, so the bitmap is rebuilt for the current size.
        if (this.cachedBitmap == null) {

            int halfWidth = width / 2;
            int quarterWidth = width / 4;
            int quarterHeight = height / 4;

            // Horizontal offset of the center from the middle, scaled to the quarter-size bitmap
            float radiusX = ((this.centerX - halfWidth) / 4.0f) / 2.0f;

            // From here on, halfWidth is the middle of the quarter-size bitmap, not of the view.
            halfWidth = quarterWidth / 2;

            Bitmap bitmap = Bitmap.createBitmap(quarterWidth, quarterHeight, Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(bitmap);
            Paint white = new Paint();
            // With a shader set, the gradient replaces this color but the paint's alpha still
            // applies, so fillColor's alpha sets the opacity of the whole oval.
            white.setColor(this.fillColor);
            white.setStyle(Paint.Style.FILL);

            // Goes from gradientColor at the center to black at radius/4, and CLAMP keeps black
            // beyond that. After scaling, the vertical reach is 4x and the horizontal reach 8x, so
            // the shape is radius tall on each side of the center and 2*radius wide, which gives
            // the oval.
            RadialGradient whiteToBlackGradient = new RadialGradient(halfWidth + radiusX, this.centerY / 4.0f, this.radius / 4.0f, this.gradientColor, Color.BLACK, Shader.TileMode.CLAMP);
            white.setShader(whiteToBlackGradient);
            tmpCanvas.drawRect(0f, 0f, quarterWidth, quarterHeight, white);

            // Keeps the middle half of the bitmap's width at full height; a 100x200 bitmap yields
            // the 50x200 strip starting at x=25. The view must be at least 8 pixels wide and 4
            // high, or the integer divisions give a zero size that createBitmap rejects.
            this.cachedBitmap = Bitmap.createBitmap(bitmap, halfWidth - (halfWidth / 2), 0, quarterWidth / 2, quarterHeight);

        }

        // Stretches the whole strip over the whole view; for a 400x800 view the 50x200 strip is
        // scaled 8x across and 4x down.
        canvas.drawBitmap(this.cachedBitmap, new Rect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight()), new Rect(0, 0, width, height), new Paint());

    }

    private void readAttributes(Context context, AttributeSet attributeSet) {

        // With a null attribute set, the values come only from the theme, or from the defaults
        // below.
        TypedArray attrs = context.getTheme().obtainStyledAttributes(attributeSet, ResourceIds.ViewStyleables.OvalGradientView, 0, 0);

        try {

            // Indexes follow the order of ResourceIds.ViewStyleables.OvalGradientView. The
            // defaults are 100 for the radius, (200, 200) for the center, a fully transparent
            // gradient color and a half-opaque black fill.
            this.radius = attrs.getDimension(0, 100);
            this.centerX = attrs.getDimension(1, 200);
            this.centerY = attrs.getDimension(2, 200);
            this.gradientColor = attrs.getColor(3, 0);
            this.fillColor = attrs.getColor(4, 0x80000000);

        } finally {
            // The TypedArray must be recycled after use, and the finally block does so even when a
            // read throws.
            attrs.recycle();
        }

    }

}
