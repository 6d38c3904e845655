/*
 * Draws an animated indeterminate progress ring. An AnimatorSet from RingAnimatorFactory moves the
 * trim values of a RingPathTransform. draw turns those values into an arc's start and sweep inside
 * a fixed viewport scaled to the bounds, and keeps requesting frames while the animation runs. The
 * tint is applied as a SRC_IN PorterDuff filter rebuilt on each tint change, and an explicit color
 * filter replaces it.
 */
package il.co.eltevik.drawable;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;

public class IndeterminateProgressDrawable extends Drawable {

  /**
   * Viewports are centred on the origin. The arc of radius 19 with a 4-unit stroke reaches radius
   * 21, filling the small viewport and leaving a 3-unit margin in the large one.
   */
  public static final RectF SMALL_BOUNDS = new RectF(-21f, -21f, 21f, 21f);

  public static final RectF LARGE_BOUNDS = new RectF(-24f, -24f, 24f, 24f);

  public static final RectF ARC_BOUNDS = new RectF(-19f, -19f, 19f, 19f);

  public int largeIntrinsicSize;

  public int smallIntrinsicSize;

  public RingPathTransform trimTransform = new RingPathTransform();

  public Paint paint;

  public Animator[] animators = new Animator[1];

  public int alpha = 255;

  public boolean isLarge = true;

  public PorterDuffColorFilter tintFilter;

  public ColorFilter colorFilter;

  public ColorStateList tintList;

  public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  public IndeterminateProgressDrawable(Context context, int color) {
    setTint(color);
    // At density 2 the small size is Math.round(6.4) = 6 pixels and the large is 32.
    float logicalDensity = context.getResources().getDisplayMetrics().density;
    smallIntrinsicSize = Math.round(3.2f * logicalDensity);
    largeIntrinsicSize = Math.round(16f * logicalDensity);
    animators[0] = RingAnimatorFactory.createAnimator(trimTransform);
  }

  public final void drawRing(Canvas canvas, Paint paint) {
    int arcCount = canvas.save();

    // Canvas angles start at 3 o'clock, so subtracting 90 puts progress 0 at 12 o'clock, and the
    // sweep is the head-to-tail gap in turns times 360. The end value tracks twice the start, so
    // at start 0.5 the arc begins at 90° and sweeps 180°, growing toward a full circle until the
    // repeat resets it.
    float rotation = trimTransform.trimPathStart;
    float startAngle = rotation * 360 + (-90);
    float trimPathEnd = trimTransform.trimPathEnd - trimTransform.trimPathStart;
    float sweepAngle = trimPathEnd * 360;
    canvas.drawArc(ARC_BOUNDS, startAngle, sweepAngle, false, paint);
    canvas.restoreToCount(arcCount);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // if size is 0, do nothing.
    if (bounds.width() == 0 || bounds.height() == 0) {
      return;
    }

    // Created on the first draw with the stroke style, then reused by later draws.
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setColor(Color.BLACK);
      configurePaint(paint);
    }

    // The setters only store values, so alpha and filter are applied here on every draw.
    paint.setAlpha(alpha);

    if (colorFilter != null) {
      paint.setColorFilter(colorFilter);
    } else {
      paint.setColorFilter(tintFilter);
    }

    int saved = canvas.save();
    canvas.translate(bounds.left, bounds.top);

    drawScaled(canvas, bounds.width(), bounds.height(), paint);

    canvas.restoreToCount(saved);
    // The animators change the transform's fields but do not redraw, so each draw requests the
    // next frame while they run.
    if (isAnimating()) {
      invalidateSelf();
    }
  }

  public void drawScaled(Canvas canvas, int width, int height, Paint paint) {
    RectF bounds;
    if (isLarge) {
      bounds = LARGE_BOUNDS;
    } else {
      bounds = SMALL_BOUNDS;
    }

    // A 96-pixel-wide large drawable gets a scale of 96 / 48 = 2 and a shift of 24 units (48
    // pixels), putting the viewport origin at its centre.
    canvas.scale(width / bounds.width(), height / bounds.height());
    canvas.translate(bounds.width() / 2, bounds.height() / 2);

    drawRing(canvas, paint);
  }

  public final int getIntrinsicSize() {
    if (isLarge) {
      return largeIntrinsicSize;
    }
    return smallIntrinsicSize;
  }

  public final boolean isAnimating() {
    for (Animator animator : animators) {
      if (animator.isStarted()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getIntrinsicHeight() {
    return getIntrinsicSize();
  }

  @Override
  public int getIntrinsicWidth() {
    return getIntrinsicSize();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  public void configurePaint(Paint paint) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4);
    paint.setStrokeCap(Paint.Cap.SQUARE);
    paint.setStrokeJoin(Paint.Join.MITER);
  }

  public void startAnimation() {
    // Skips restarting, which would reset the ring mid-spin.
    if (isAnimating()) {
      return;
    }
    for (Animator animator : animators) {
      animator.start();
    }
    invalidateSelf();
  }

  public void stopAnimation() {
    for (Animator animator : animators) {
      animator.end();
    }
  }

  @Override
  public void setAlpha(int alpha) {
    if (this.alpha != alpha) {
      this.alpha = alpha;
      invalidateSelf();
    }
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    this.colorFilter = colorFilter;
    invalidateSelf();
  }

  /**
   * Set the tint for this drawable with a given color.
   *
   * <p>The default tint mode used here is {@link android.graphics.PorterDuff.Mode#SRC_IN}.
   *
   * @param tintColor the @ColorInt color to tint with
   */
  @Override
  public void setTint(@ColorInt int tintColor) {
    setTintList(ColorStateList.valueOf(tintColor));
  }

  /**
   * Set the tintList for this drawable with a given ColorStateList.
   *
   * <p>The default tint mode used here is {@link android.graphics.PorterDuff.Mode#SRC_IN}.
   *
   * @param tint the @ColorInt color to tint this drawable with.
   */
  @Override
  public void setTintList(@Nullable ColorStateList tint) {
    // A null tint leaves tintFilter null, so no filter is drawn unless setColorFilter supplied
    // one.
    tintList = tint;
    tintFilter = createTintFilter(tint, tintMode);
    invalidateSelf();
  }

  public final PorterDuffColorFilter createTintFilter(
      ColorStateList tint, PorterDuff.Mode tintMode) {
    if (tint == null || tintMode == null) {
      return null;
    }
    final int color = tint.getColorForState(getState(), Color.TRANSPARENT);
    return new PorterDuffColorFilter(color, tintMode);
  }

  /**
   * A data object used to wrap the trim values for the indeterminate progress implementation.
   */
  public static class RingPathTransform {

    public float trimPathEnd;

    @Keep
    public void setTrimPathEnd(float trimPathEnd) {
      this.trimPathEnd = trimPathEnd;
    }

    public float trimPathStart;

    @Keep
    public void setTrimPathStart(float trimPathStart) {
      this.trimPathStart = trimPathStart;
    }
  }

  /** A factory which creates the animator for the ring. */
  public static class RingAnimatorFactory {

    public static Animator createAnimator(RingPathTransform trim) {
      // The head runs from 0 to 1 and the tail from 0 to 2 turns over the same 1500 ms with the
      // same decelerating curve, repeating forever and played together.
      ObjectAnimator headAnimator =
          ObjectAnimator.ofFloat(trim, "trimPathStart", 0f, 1f);
      headAnimator.setDuration(1500);
      headAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
      headAnimator.setRepeatCount(ValueAnimator.INFINITE);

      ObjectAnimator tailAnimator =
          ObjectAnimator.ofFloat(trim, "trimPathEnd", 0f, 2f);
      tailAnimator.setDuration(1500);
      tailAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
      tailAnimator.setRepeatCount(ValueAnimator.INFINITE);

      AnimatorSet animSet = new AnimatorSet();
      animSet.playTogether(headAnimator, tailAnimator);
      return animSet;
    }

  }
}
