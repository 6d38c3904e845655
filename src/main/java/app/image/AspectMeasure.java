package app.image;

import android.view.View.MeasureSpec;

import util.DebugLog;

/**
 * Keeps width = height x aspectRatio for the content and adds padding around it. aspectRatio must
 * be positive.
 */
public class AspectMeasure {

    public double aspectRatio;
    public int padding;
    public Integer measuredWidth = null, measuredHeight = null;

    public AspectMeasure(double aspectRatio, int padding) {
        this.aspectRatio = aspectRatio;
        // Stored doubled as the total for both sides, so 8 becomes 16.
        this.padding = padding * 2;
    }

    public void setAspectRatio(double aspectRatio, int padding) {
        this.aspectRatio = aspectRatio;
        this.padding = padding * 2;
    }

    /**
     * Return the individual measured dimensions
     * @return measured height or width
     */
    public int getMeasuredHeight() {
        // Null until a measure call sets it. Before that DebugLog.fail runs and 0 is returned.
        if (measuredHeight != null) {
            return measuredHeight;
        } else {
            DebugLog.fail("You need to run measure() before trying to get measured dimensions");
            return 0;
        }
    }

    public int getMeasuredWidth() {
        if (measuredWidth != null) {
            return measuredWidth;
        } else {
            DebugLog.fail("You need to run measure() before trying to get measured dimensions");
            return 0;
        }
    }

    /**
     * Performs several potential measuring behavior using the aspect ratio.
     * One of the dimensions of the view should be set to exactly for this
     * to return useful measurements for both dimensions.
     * @param widthMeasureSpec as passed into onMeasure()
     * @param heightMeasureSpec as passed into onMeasure()
     */
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measureWithAspect(widthMeasureSpec, heightMeasureSpec, aspectRatio);
    }

    /**
     * Performs several potential measuring behavior using a specified aspect ratio.
     * One of the dimensions of the view should be set to exactly for this
     * to return useful measurements for both dimensions.
     * @param widthMeasureSpec as passed into onMeasure()
     * @param heightMeasureSpec as passed into onMeasure()
     */
    public void measureWithAspect(int widthMeasureSpec, int heightMeasureSpec,
                                  double aspectRatio) {
        int width, height;

        // UNSPECIFIED becomes Integer.MAX_VALUE so min() ignores it. AT_MOST sizes act as caps.
        int measureWidth = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = (measureWidth == MeasureSpec.UNSPECIFIED) ?
                        Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

        int measureHeight = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = (measureHeight == MeasureSpec.UNSPECIFIED)
                ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

        /**
         * Case 1: both width and height are EXACTLY MeasureSpec
         *         - not much measurement to do, just pass this through
         */
        if (measureHeight == MeasureSpec.EXACTLY
                && measureWidth == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
            measuredHeight = heightSize;

            return;
        }

        /**
         * Case 2: Height is EXACTLY MeasureSpec
         *         - find the width by applying the aspect ratio to the height
         */
        if (measureHeight == MeasureSpec.EXACTLY) {
            // take the smaller of measured width and height x aspect ratio
            width = Math.min(widthSize - padding, (int)((heightSize - padding) * aspectRatio));
            // Height is derived back from width, so when widthSize caps the width, the height
            // falls below the exact size. Example: height exactly 400, padding 10, ratio 1.5,
            // widthSize 580 gives width 570, height 380, measured 580x390.
            height = (int)(width / aspectRatio);

            measuredWidth = width + padding;
            measuredHeight = height + padding;

            return;
        }

        /**
         * Case 3: Width is EXACTLY MeasureSpec
         *         - find the height by applying the aspect ratio to the width
         */
        if (measureWidth == MeasureSpec.EXACTLY) {
            // Example: width exactly 320, padding 10, ratio 1.5, height unspecified gives height
            // 200, width 300, measured 320x220.
            height = Math.min(heightSize - padding, (int)((widthSize - padding) / aspectRatio));
            width = (int)(height * aspectRatio);

            measuredWidth = width + padding;
            measuredHeight = height + padding;

            return;
        }

        /**
         * Case 4: Neither width nor height is exactly specified
         *         - the height is used when the width allows more than
         *           height x aspect ratio, otherwise the width is used
         */
        width = widthSize - padding;
        height = heightSize - padding;

        // This compares sizes that still include padding. With both modes UNSPECIFIED both sizes
        // start from Integer.MAX_VALUE, so one side needs a real bound for a usable result.
        if (widthSize > heightSize * aspectRatio) {
            measuredHeight = height;
            measuredWidth = (int)(height * aspectRatio);
        } else {
            measuredWidth = width;
            measuredHeight = (int)(width / aspectRatio);
        }

        measuredWidth = measuredWidth + padding;
        measuredHeight = measuredHeight + padding;
    }
}
