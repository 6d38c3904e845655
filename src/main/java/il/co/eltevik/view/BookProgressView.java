/*
 * Animated indicator that draws a horizontal track with a small dip and a fan of radial ticks
 * above it. A Runnable reposts itself on a Handler every 50 ms. Each run advances a counter,
 * shifts a fixed-length history of tick flags and redraws. The chain starts from reset during
 * construction and is removed when the view detaches. The ticks sweep across a half circle, and
 * the sweep reverses direction at the end of each cycle.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import il.co.eltevik.lupagroupa.ColorIds;

public class BookProgressView
    extends View
{
  /**
   * Steps by 10 per frame; its value decides both the end-mark states and when ticks are emitted.
   */
  public int animTick = 0;
  public boolean direction = false;
  public boolean rightIndicator = false;
  public boolean leftIndicator = false;

  public Paint basePaint;
  public Paint tickPaint;

  /**
   * One flag per 10 degree slot, 18 slots covering 0 to 170 degrees; the last index holds the
   * newest frame.
   */
  public boolean[] history = new boolean[360/20];

  public Handler handler;

  public Runnable ticker = new Runnable()
  {
    @Override
    public void run()
    {
      advance();
      invalidate();
      handler.postDelayed(this, 50);
    }
  };

  public BookProgressView(Context ctx, AttributeSet attrs)
  {
    super(ctx, attrs);
    init();
  }

  public final void init()
  {
    handler = new Handler();
    
    float density = getResources().getDisplayMetrics().density;
    int color = getResources().getColor(ColorIds.colorX, null);

    basePaint = new Paint();
    basePaint.setColor(color);
    basePaint.setStyle(Paint.Style.STROKE);
    basePaint.setStrokeWidth(Math.round(2f * density));
    basePaint.setAntiAlias(true);

    tickPaint = new Paint();
    tickPaint.setColor(color);
    tickPaint.setStyle(Paint.Style.STROKE);
    tickPaint.setStrokeWidth(Math.round(1f * density));
    tickPaint.setAntiAlias(true);
    
    reset();
  }

  public void show()
  {
    this.setVisibility(View.VISIBLE);
  }
  
  public final void reset()
  {
    animTick = 0;
    history = new boolean[360/20];
    handler.postDelayed(ticker, 50);    
  }
  
  public void hide()
  {
    this.setVisibility(View.GONE);
  }

  public final void advance()
  {
    animTick += 10;

    // Reaching 600 resets the counter and reverses the sweep, so one sweep lasts 60 frames, about
    // 3 seconds at 50 ms each.
    if (animTick >= 360 + 180 + 60)
    {
      animTick = 0;
      direction = !direction;
    }
    
    // control the indicators
    if (animTick > 360 + 60)
    {
      // Past 420 one end mark turns off, and below 180 the other does; from 180 to 420 both show.
      // Which side goes first depends on direction.
      if (direction)
      {
        leftIndicator = false;
      }
      else
      {
        rightIndicator = false;
      }
    }
    else if (animTick < 180)
    {
      if (direction)
      {
        rightIndicator = false;
      }
      else
      {
        leftIndicator = false;
      }
    }
    else
    {
      rightIndicator = true;
      leftIndicator = true;
    }

    // A tick is emitted every third frame (multiples of 30) while the counter is below 420, that
    // is at 0, 30, up to 390: 14 ticks per sweep.
    boolean addTick = ((animTick % 30) == 0) && animTick < 360 + 60;
    // Shifting left drops the oldest flag and frees the last slot, so each drawn tick moves 10
    // degrees per frame.
    System.arraycopy(history, 1, history, 0, history.length - 1);
    history[history.length - 1] = addTick;
  }

  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    handler.removeCallbacks(ticker);
  }

  public final void drawTrack(Canvas c)
  {
    float baseY = getHeight() * 4f / 5f;
    float basePointX = getWidth() / 2f;
    float radius = getWidth() * 0.05f; // circle enclosed in a square
    float lx = (basePointX - radius) - 1f;
    float rx = (basePointX + radius) + 1f;

    // Circle enclosing square
    float sqa1x = lx;
    float sqa1y = baseY;
    float sqa2x = rx;
    float sqa2y = baseY + radius;

    // lines
    c.drawLine(0, baseY, lx, baseY, basePaint);

    // And a curve!
    c.drawArc(sqa1x, sqa1y, sqa2x, sqa2y, 180f, -90f, false, basePaint);
    // Together with the arc above, this sweeps from the left point down to the bottom and back up
    // to the right, so the track dips below the baseline between its two straight segments.
    c.drawArc(sqa1x, sqa1y, sqa2x, sqa2y, 90f, -90f, false, basePaint);

    // another line
    c.drawLine(rx, baseY, getWidth(), baseY, basePaint);
  }

  public final void drawTick(Canvas c, float deg)
  {
    float outerRadius = getWidth() / 2.05f;
    float innerRadius = getWidth() * 0.05f;
    float centerX = getWidth() / 2f;
    float centerY = getHeight() * 4f / 5f - 5f;

    // Negated so that positive degrees point upward on screen: 90 gives a sine of -1, and the line
    // rises from a center 5 px above the track.
    double rad = deg * 3.1415927f / -180f;

    // endpoints
    float x1 = centerX + outerRadius * (float) Math.cos(rad);
    float y1 = centerY + outerRadius * (float) Math.sin(rad);
    float x2 = centerX + innerRadius * (float) Math.cos(rad);
    float y2 = centerY + innerRadius * (float) Math.sin(rad);
    
    c.drawLine(x1, y1, x2, y2, tickPaint);
  }

  @Override
  public void onDraw(Canvas c)
  {
    super.onDraw(c);
    drawTrack(c);

    for (int i = 0; i < history.length; i++)
    {
      if (history[i])
      {
        if (direction)
        {
          // With direction set, the newest tick sits at 170 degrees and older ones move toward 0;
          // otherwise the newest sits at 10 and older ones move toward 180.
          drawTick(c, i * 10f);
        }
        else
        {
          drawTick(c, 180 - (i * 10));
        }
      }
    }

    if (rightIndicator)
    {
      drawTick(c, 0f);
    }
    if (leftIndicator)
    {
      drawTick(c, 180f);
    }
  }

}
