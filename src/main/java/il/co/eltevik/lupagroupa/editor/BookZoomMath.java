/*
 * Builds a multi-line styled text report on whether an image has enough resolution for its slot.
 * The picture and slot sizes and the dpi and dpiMin pair are fixed at construction; describe reads
 * them together with the current zoom. It tests the picture first as stored and then with width
 * and height swapped. It then reports the scale that the current zoom implies on each axis,
 * coloured red where it passes the dpi/dpiMin limit or where the two axes differ.
 */
package il.co.eltevik.lupagroupa.editor;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.Serializable;
import java.util.Locale;

import com.google.gson.annotations.SerializedName;

public class BookZoomMath implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("dpi")
    public final double dpi;
    @SerializedName("dpiMin")
    public final double dpiMin;

    @SerializedName("imgWidth")
    public final double imgWidth;
    /**
     * Gson reads and writes this field under the annotation's key, not under the field name, so
     * stored data depends on that exact string.
     */
    @SerializedName("slowWidth")
    public final double slotWidth;

    @SerializedName("imgHeight")
    public final double imgHeight;
    @SerializedName("slowHeight")
    public final double slotHeight;

    public BookZoomMath(double slotWidth, double slotHeight, double dpi, double dpiMin, double imgWidth, double imgHeight) {

        this.slotWidth = slotWidth;
        this.slotHeight = slotHeight;
        this.dpi = dpi;
        this.dpiMin = dpiMin;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    /**
     * The zoomed picture size comes from PageTransforms.computeItemSize, using the scale and
     * orientation, times zoomX and zoomY. The two orientation reports use the raw imgWidth and
     * imgHeight instead.
     */
    public CharSequence describe(double zoomX, double zoomY, double universalScaleAs50_100, ExifRotation imageOrientationState) {

        PageItemSize size = PageTransforms.computeItemSize(universalScaleAs50_100, imageOrientationState, imgWidth, imgHeight);
        double zoomPicWidth = size.getWidth() * zoomX;
        double zoomPicHeight = size.getHeight() * zoomY;

        Locale locale = Locale.getDefault();
        SpannableStringBuilder describeVanilla = new SpannableStringBuilder();

        describeVanilla.append( String.format(locale, "[ %d, %d ] \u2192", Math.round(imgWidth),  Math.round(imgHeight) ));
        describeVanilla.append( String.format(locale, "[ %d, %d ]", Math.round(slotWidth), Math.round(slotHeight) ));
        describeVanilla.append("\n");
        // The division is in double, so a dpiMin of zero prints Infinity or NaN rather than
        // throwing.
        describeVanilla.append( String.format(locale, "- res - %d / %d = %.2f",
                Math.round(dpi), Math.round(dpiMin), dpi / dpiMin));

        {
            double useSlotWidth = slotWidth;
            double useSlotHeight =  slotHeight;
            double usePicWidth = imgWidth;
            double usePicHeight = imgHeight;

            String describePart = "- deg0";
            double roughX;
            // Larger of the slot/picture ratios of both sides
            if (usePicHeight * useSlotWidth < useSlotHeight * usePicWidth)
                roughX = useSlotHeight / usePicHeight;
            else
                roughX = useSlotWidth / usePicWidth;

            // The checks run in order and only the first that fails is reported. With a picture
            // 1000 wide, dpi 300 and dpiMin 150, the picture counts as 2000 wide, so a slot 2500
            // wide fails here.
            if( usePicWidth * dpi < useSlotWidth * dpiMin ) {
                describePart +=
                        String.format(locale, " - too small by width: %d * %d / %d \u2248 %d < %d",
                                Math.round(usePicWidth), Math.round(dpi), Math.round(dpiMin), Math.round(usePicWidth * dpi / dpiMin), Math.round(useSlotWidth));
            } else if( usePicHeight * dpi < useSlotHeight * dpiMin ) {
                describePart +=
                        String.format(locale, " - too small by height: %d * %d / %d \u2248 %d < %d",
                                Math.round(usePicHeight), Math.round(dpi), Math.round(dpiMin), Math.round(usePicHeight * dpi / dpiMin), Math.round(useSlotHeight));
            } else if( roughX * dpiMin >= dpi) {
                describePart +=
                    String.format(locale, " - too small by fit %.2f >= %.2f \u2248 %d / %d",
                            roughX,
                            dpi / dpiMin,
                            Math.round(dpi), Math.round(dpiMin));
            }
            else
                describePart +=
                    String.format(locale, " - %.2f ( min: %.2f, max: %.2f )",
                            dpi / dpiMin / roughX,
                            roughX,
                            dpi / dpiMin);

            describeVanilla.append("\n").append(describePart);
        }
        {
            double useSlotWidth = slotWidth;
            double useSlotHeight =  slotHeight;
            // Swapping the picture's sides makes the same three checks test the image turned a
            // quarter turn.
            double usePicWidth = imgHeight;
            double usePicHeight = imgWidth;

            String describePart = "- deg90";
            double roughX;
            // Larger of the slot/picture ratios of both sides
            if (usePicHeight * useSlotWidth < useSlotHeight * usePicWidth)
                roughX = useSlotHeight / usePicHeight;
            else
                roughX = useSlotWidth / usePicWidth;

            if( usePicWidth * dpi < useSlotWidth * dpiMin ) {
                describePart +=
                        String.format(locale, " - too small by width: %d * %d / %d \u2248 %d < %d",
                                Math.round(usePicWidth), Math.round(dpi), Math.round(dpiMin), Math.round(usePicWidth * dpi / dpiMin), Math.round(useSlotWidth));
            } else if( usePicHeight * dpi < useSlotHeight * dpiMin ) {
                describePart +=
                        String.format(locale, " - too small by height: %d * %d / %d \u2248 %d < %d",
                                Math.round(usePicHeight), Math.round(dpi), Math.round(dpiMin), Math.round(usePicHeight * dpi / dpiMin), Math.round(useSlotHeight));
            } else if( roughX * dpiMin >= dpi) {
                describePart +=
                    String.format(locale, " - too small by fit %.2f >= %.2f \u2248 %d / %d",
                            roughX,
                            dpi / dpiMin,
                            Math.round(dpi), Math.round(dpiMin));
            }
            else
                describePart +=
                    String.format(locale, " - %.2f ( min: %.2f, max: %.2f)",
                            dpi / dpiMin / roughX,
                            roughX,
                            dpi / dpiMin);

            describeVanilla.append("\n").append(describePart);
        }


        double deg0Res = dpi / dpiMin;
        // The floor keeps a zero or negative zoomed size from dividing by zero. Such a size yields
        // a very large scale instead, which is then flagged red.
        double zoomPicWidthSafe = Math.max(zoomPicWidth, 0.000001d);
        double zoomDpiX = slotWidth / zoomPicWidthSafe;
        double zoomPicHeightSafe = Math.max(zoomPicHeight, 0.000001d);
        double zoomDpiY = slotHeight / zoomPicHeightSafe;
        {
            String describePartX = "";
            describeVanilla.append( "\n");

            // The 0.01 margin keeps values equal to the limit at two decimals from being flagged.
            // The red span covers only the X text just appended.
            if(zoomDpiX > deg0Res + 0.01) {
                describePartX += "- cur X - " + String.format(locale, "%.2f", zoomDpiX);
                describeVanilla.append( describePartX, new ForegroundColorSpan(Color.RED),  SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                describePartX += "- cur X - " + String.format(locale, "%.2f", zoomDpiX);
                describeVanilla.append( describePartX );
            }

            describeVanilla.append( "\n");
            // The Y line is checked against X, not against the limit, so it turns red only when
            // the zoom is not uniform.
            if(Math.abs(zoomDpiX - zoomDpiY) >= 0.01) {
                String describePartY = "- cur Y - " + String.format(locale, "%.2f", zoomDpiY);
                describeVanilla.append( describePartY, new ForegroundColorSpan(Color.RED),  SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                String describePartY = "- cur Y - " + String.format(locale, "%.2f", zoomDpiY);
                describeVanilla.append( describePartY );
            }

        }

        // The builder itself is returned, so the red spans stay on the text.
        return describeVanilla;
    }
}
