/*
 * Draws its children and then fades chosen edges of them out to transparency, masking each edge
 * with a linear gradient over a strip inside the padding. Each edge has an on/off flag, a strip
 * size in pixels, a Paint and a Rect, and dirtyFlags records which edges' Rect and gradient must
 * be rebuilt. onSizeChanged and setPadding set bits in dirtyFlags. dispatchDraw rebuilds only the
 * marked edges and clears their bits, then draws the children into an offscreen layer and masks
 * that layer with the strip of each enabled edge.
 */
package peltedor.ui.fade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Класс FadeEdgesLayout обеспечивает затухание краёв
 * содержимого. Он наследует от FrameLayout и переопределяет
 * метод dispatchDraw(), накладывая градиентную маску на края.
 */
public final class FadeEdgesLayout extends FrameLayout {
    /**
     * Goes from transparent to opaque black; under DST_IN it hides content at the gradient's start
     * and leaves it fully visible at its end, so top and left strips start at their outer edge.
     */
    @NotNull
    public static final int[] FORWARD_GRADIENT_COLORS = { 0, Color.BLACK };
    /**
     * Goes from opaque to transparent, used for bottom and right so the transparent end falls on
     * the outer edge.
     */
    @NotNull
    public static final int[] REVERSE_GRADIENT_COLORS = { Color.BLACK, 0 };
    @Nullable
    public Paint topPaint;
    @Nullable
    public Paint bottomPaint;
    @Nullable
    public Paint leftPaint;
    @Nullable
    public Paint rightPaint;
    @Nullable
    public Rect topRect;
    @Nullable
    public Rect leftRect;
    @Nullable
    public Rect bottomRect;
    @Nullable
    public Rect rightRect;
    // Биты пересчёта градиентов: 1 — верх, 2 — низ, 4 — лево, 8 — право
    public int dirtyFlags;

    /**
     * An edge is faded only when its flag is true and its size is above zero; fadeRight alone
     * starts true, but with gradientSizeRight at 0 no edge is drawn faded until a size is set.
     */
    public boolean fadeTop;
    public int gradientSizeTop;
    public boolean fadeBottom;
    public int gradientSizeBottom;
    public boolean fadeLeft;
    public int gradientSizeLeft;
    public boolean fadeRight = true;
    public int gradientSizeRight;

    public FadeEdgesLayout(@NotNull Context context) {
        super(context);
        // Field initializers have already run here, so every gradient size is still 0 and none of
        // these bits gets set; the first rebuild is marked by onSizeChanged when the view first
        // gets a size.
        if (fadeTop && gradientSizeTop > 0) {
            dirtyFlags |= 1;
        }

        if (fadeLeft && gradientSizeLeft > 0) {
            dirtyFlags |= 4;
        }

        if (fadeBottom && gradientSizeBottom > 0) {
            dirtyFlags |= 2;
        }

        if (gradientSizeRight > 0) {
            dirtyFlags |= 8;
        }
        // DST_IN keeps the pixels already in the layer and scales their alpha by the paint's
        // alpha, so drawing a strip erases content where its gradient is transparent.
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        // Flag 1 is Paint.ANTI_ALIAS_FLAG; all four paints share the one transfer mode.
        topPaint = new Paint(1);
        topPaint.setXfermode(porterDuffXfermode);

        bottomPaint = new Paint(1);
        bottomPaint.setXfermode(porterDuffXfermode);

        leftPaint = new Paint(1);
        leftPaint.setXfermode(porterDuffXfermode);

        rightPaint = new Paint(1);
        rightPaint.setXfermode(porterDuffXfermode);

        topRect = new Rect();
        leftRect = new Rect();
        bottomRect = new Rect();
        rightRect = new Rect();
    }

    @Override
    public void dispatchDraw(@NotNull Canvas canvas) {
        if (fadeTop || fadeBottom || fadeLeft || fadeRight) {
            int layoutWidth = this.getWidth();
            int layoutHeight = this.getHeight();
            // 8 is View.GONE; a gone or zero-sized view is drawn with no layer and no mask.
            if (this.getVisibility() != 8 && layoutWidth != 0 && layoutHeight != 0) {
                if ((dirtyFlags & 1) == 1) {
                    dirtyFlags = dirtyFlags & ~1;
                    int heightWithoutPadding = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
                    // The strip is clamped to the padded height, e.g. gradientSizeTop 1000 in a
                    // 500 px view with 10 px top and bottom padding gives a 480 px strip.
                    int gradientSize = (int) Math.min((double) gradientSizeTop, (double) heightWithoutPadding);
                    int rectLeft = this.getPaddingLeft();
                    int rectTop = this.getPaddingTop();
                    int rectRight = this.getWidth() - this.getPaddingRight();
                    int rectBottom = rectTop + gradientSize;
                    if (topRect != null) {
                        topRect.set(rectLeft, rectTop, rectRight, rectBottom);
                    }

                    // Runs vertically from the strip's top, transparent, to its bottom, opaque;
                    // the x coordinates are equal, so the gradient does not vary across the width.
                    LinearGradient linearGradient = new LinearGradient((float) rectLeft, (float) rectTop, (float) rectLeft, (float) rectBottom, FORWARD_GRADIENT_COLORS, (float[]) null, Shader.TileMode.CLAMP);
                    if (topPaint != null) {
                        topPaint.setShader(linearGradient);
                    }
                }

                if ((dirtyFlags & 4) == 4) {
                    dirtyFlags = dirtyFlags & ~4;
                    int heightWithoutPadding = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
                    // Same clamping as the top, but against the padded width, since the left strip
                    // grows horizontally.
                    int gradientSize = (int) Math.min((double) gradientSizeLeft, (double) heightWithoutPadding);
                    int rectLeft = this.getPaddingLeft();
                    int rectTop = this.getPaddingTop();
                    int rectRight = rectLeft + gradientSize;
                    int rectBottom = this.getHeight() - this.getPaddingBottom();
                    if (leftRect != null) {
                        leftRect.set(rectLeft, rectTop, rectRight, rectBottom);
                    }

                    LinearGradient linearGradient = new LinearGradient((float) rectLeft, (float) rectTop, (float) rectRight, (float) rectTop, FORWARD_GRADIENT_COLORS, (float[]) null, Shader.TileMode.CLAMP);
                    if (leftPaint != null) {
                        leftPaint.setShader(linearGradient);
                    }
                }

                if ((dirtyFlags & 2) == 2) {
                    dirtyFlags = dirtyFlags & ~2;
                    int heightWithoutPadding = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
                    int gradientSize = (int) Math.min((double) gradientSizeBottom, (double) heightWithoutPadding);
                    int rectLeft = this.getPaddingLeft();
                    // Anchors the strip to the bottom padding: height 500, padding 10 and 10 and
                    // size 80 give heightWithoutPadding 480, rectTop 10 + 480 - 80 = 410 and
                    // rectBottom 490.
                    int rectTop = this.getPaddingTop() + heightWithoutPadding - gradientSize;
                    int rectRight = this.getWidth() - this.getPaddingRight();
                    int rectBottom = rectTop + gradientSize;
                    if (bottomRect != null) {
                        bottomRect.set(rectLeft, rectTop, rectRight, rectBottom);
                    }

                    LinearGradient linearGradient = new LinearGradient((float) rectLeft, (float) rectTop, (float) rectLeft, (float) rectBottom, REVERSE_GRADIENT_COLORS, (float[]) null, Shader.TileMode.CLAMP);
                    if (bottomPaint != null) {
                        bottomPaint.setShader(linearGradient);
                    }
                }

                if ((dirtyFlags & 8) == 8) {
                    dirtyFlags = dirtyFlags & ~8;
                    int heightWithoutPadding = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
                    int gradientSize = (int) Math.min((double) gradientSizeRight, (double) heightWithoutPadding);
                    // Mirrors the bottom case horizontally: width 400, padding 0 and size 60 give
                    // a strip from 340 to 400, opaque at 340 and transparent at 400.
                    int rectLeft = this.getPaddingLeft() + heightWithoutPadding - gradientSize;
                    int rectTop = this.getPaddingTop();
                    int rectRight = rectLeft + gradientSize;
                    int rectBottom = this.getHeight() - this.getPaddingBottom();
                    if (rightRect != null) {
                        rightRect.set(rectLeft, rectTop, rectRight, rectBottom);
                    }

                    LinearGradient linearGradient = new LinearGradient((float) rectLeft, (float) rectTop, (float) rectRight, (float) rectTop, REVERSE_GRADIENT_COLORS, (float[]) null, Shader.TileMode.CLAMP);
                    if (rightPaint != null) {
                        rightPaint.setShader(linearGradient);
                    }
                }

                // 31 is Canvas.ALL_SAVE_FLAG. The children are drawn into this offscreen layer so
                // the DST_IN strips erase only their pixels and not what lies behind the layout;
                // restoreToCount then composites the masked layer.
                int canvasSaveCount = canvas.saveLayer(0.0F, 0.0F, (float) this.getWidth(), (float) this.getHeight(), (Paint) null, 31);
                super.dispatchDraw(canvas);
                // Strips are drawn only for enabled edges with a positive size, using the Rect and
                // shader left by the most recent rebuild of that edge.
                if (fadeTop && gradientSizeTop > 0) {
                    if (topRect != null) {
                        if (topPaint != null) {
                            canvas.drawRect(topRect, topPaint);
                        }
                    }
                }

                if (fadeBottom && gradientSizeBottom > 0) {
                    if (bottomRect != null) {
                        if (bottomPaint != null) {
                            canvas.drawRect(bottomRect, bottomPaint);
                        }
                    }
                }

                if (fadeLeft && gradientSizeLeft > 0) {
                    if (leftRect != null) {
                        if (leftPaint != null) {
                            canvas.drawRect(leftRect, leftPaint);
                        }
                    }
                }

                if (fadeRight && gradientSizeRight > 0 && rightRect != null && rightPaint != null) {
                    canvas.drawRect(rightRect, rightPaint);
                }

                canvas.restoreToCount(canvasSaveCount);
                return;
            }

            // A gone or zero-sized layout draws its children as they are, and dirtyFlags keeps its
            // bits for a later draw.
            super.dispatchDraw(canvas);
            return;
        }

        super.dispatchDraw(canvas);
    }

    public final boolean getFadeBottom$peltedor_release() {
        return this.fadeBottom;
    }

    public final boolean getFadeLeft$peltedor_release() {
        return this.fadeLeft;
    }

    public final boolean getFadeRight$peltedor_release() {
        return this.fadeRight;
    }

    public final boolean getFadeTop$peltedor_release() {
        return this.fadeTop;
    }

    public final int getGradientSizeBottom$peltedor_release() {
        return this.gradientSizeBottom;
    }

    public final int getGradientSizeLeft$peltedor_release() {
        return this.gradientSizeLeft;
    }

    public final int getGradientSizeRight$peltedor_release() {
        return this.gradientSizeRight;
    }

    public final int getGradientSizeTop$peltedor_release() {
        return this.gradientSizeTop;
    }

    /**
     * При изменении размера помечает градиенты для пересчёта.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change marks left and right (4 | 8) and a height change marks top and bottom (1
        // | 2), so the first layout from a 0 x 0 size marks all four edges.
        if (w != oldw) {
            dirtyFlags |= 12;
        }

        if (h != oldh) {
            dirtyFlags |= 3;
        }

    }

    public final void setFadeBottom$peltedor_release(boolean fadeBottom) {
        this.fadeBottom = fadeBottom;
    }

    public final void setFadeLeft$peltedor_release(boolean fadeLeft) {
        this.fadeLeft = fadeLeft;
    }

    public final void setFadeRight$peltedor_release(boolean fadeRight) {
        this.fadeRight = fadeRight;
    }

    public final void setFadeTop$peltedor_release(boolean fadeTop) {
        this.fadeTop = fadeTop;
    }

    public final void setGradientSizeBottom$peltedor_release(int gradientSizeBottom) {
        this.gradientSizeBottom = gradientSizeBottom;
    }

    public final void setGradientSizeLeft$peltedor_release(int gradientSizeLeft) {
        this.gradientSizeLeft = gradientSizeLeft;
    }

    public final void setGradientSizeRight$peltedor_release(int gradientSizeRight) {
        this.gradientSizeRight = gradientSizeRight;
    }

    public final void setGradientSizeTop$peltedor_release(int gradientSizeTop) {
        this.gradientSizeTop = gradientSizeTop;
    }

    /**
     * Помечает для пересчёта градиенты краёв, зависящих от изменившегося отступа.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Each padding side moves its own strip and bounds the two strips across it: left padding
        // shifts the left strip and the left end of the top and bottom strips, hence bits 4, 1 and
        // 2.
        if (this.getPaddingLeft() != left) {
            dirtyFlags |= 4 | 1 | 2;
        }

        if (this.getPaddingTop() != top) {
            dirtyFlags |= 1 | 4 | 8;
        }

        if (this.getPaddingRight() != right) {
            dirtyFlags |= 8 | 1 | 2;
        }

        if (this.getPaddingBottom() != bottom) {
            dirtyFlags |= 2 | 4 | 8;
        }

        // The checks above compare against the current padding, so they must run before
        // super.setPadding stores the new values.
        super.setPadding(left, top, right, bottom);
    }
}
