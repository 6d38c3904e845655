/*
 * Adds delayed face detection and a preview bitmap on top of the pannable crop view. Each change
 * to the crop (new data, rotation, flip, end of a drag or zoom) cancels pending work and schedules
 * a run 250 ms later on a per-view timer thread. The run moves to the main thread, clones the
 * data, detects faces, centers the clone on them when it had none, and loads a scaled bitmap of
 * the crop area that onDraw stretches over it. cancelDetection disposes the running chain, drops
 * the timer task and clears the preview; starting a drag calls it.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;

import app.image.Size2;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.LupaFace;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;



public class CropImageView extends CropImageBaseView
{
	/**
	 * Encoded image the detection and preview loading read; startDetection does nothing while it
	 * is null.
	 */
	public byte[] imageBytes;
	public Paint previewPaint;
	public Bitmap previewBitmap;
	/**
	 * Subscription of the running detection chain, cleared when it finishes or fails so
	 * cancelDetection only disposes live work.
	 */
	public Disposable disposable;
	public ColorFilter colorFilter;
	public Timer timer;
	public TimerTask timerTask;
	public Matrix previewMatrix;
	public ArrayList<LupaFace> faces;

	public CropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context)
	{
		// One timer thread per view, cancelled when the view is detached and made again when it is
		// attached.
		timer = new Timer("CropImageView");
		previewPaint = new Paint();
		previewPaint.setColor(Color.rgb(255, 0, 0));
		previewPaint.setStyle(Paint.Style.STROKE);
		previewPaint.setStrokeWidth(2f);
		previewMatrix = new Matrix();
	}

	public void rotateAndRedetect()
	{
		if (cropImageData != null)
		{
			cancelDetection();
			rotate();
			startDetection();
		}
	}

	public void setImageWithBytes(Bitmap bitmap, CropImageData cropData, int minSize, byte[] imageBytes)
	{
		// Cancelled first so a pending run for the old image cannot set the preview. The bytes
		// must be stored before setImageAndCropData, which may call setCropImageData and then
		// startDetection.
		cancelDetection();
		this.imageBytes = imageBytes;
		super.setImageAndCropData(bitmap, cropData, minSize);
	}

	/**
	 * Requires both crop data and image bytes; any earlier task or chain is cancelled first, so at
	 * most one detection is pending.
	 */
	public final void startDetection()
	{
		cancelDetection();
		if (cropImageData == null || imageBytes == null)
		{
			return;
		}
		// runs after a short delay so quick successive changes start only one detection
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The timer thread only hands the task to the main thread, where the fields change;
				// a task that cancelDetection has dropped meanwhile does nothing there.
				if (Looper.myLooper() != Looper.getMainLooper())
				{
					AndroidSchedulers.mainThread().scheduleDirect(this);
					return;
				}
				if (timerTask != this)
				{
					return;
				}
				// Cleared so a later cancelDetection does not cancel a task that already ran; from
				// here on the disposable tracks the work.
				timerTask = null;
				// Works on a copy so the view's data is replaced only by setCropImageData.
				final CropImageData cid = cropImageData.clone();
				final boolean hasFaces = cid.hasFaces();
				disposable = CropImageData.detectFaces(imageBytes, cid, !hasFaces)
					.observeOn(AndroidSchedulers.mainThread())
					.flatMap(new Function<ArrayList<LupaFace>, ObservableSource<Bitmap>>()
					{
						@Override
						public ObservableSource<Bitmap> apply(ArrayList<LupaFace> faces) throws Exception
						{
							if (!cid.hasFaces())
							{
								cid.centerOnFaces(faces);
								setCropImageData(cid);
							}
							// The bitmap is requested at the crop area's pixel size together with
							// the bleed factor.
							return CropImageData.loadBitmapScaled(
								imageBytes, cid, new Size2((int) cropWidth, (int) cropHeight), bleedMultiplier);
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Consumer<Bitmap>()
					{
						@Override
						public void accept(Bitmap bitmap) throws Exception
						{
							disposable = null;
							previewBitmap = bitmap;
							invalidate();
						}
					}, new Consumer<Throwable>()
					{
						@Override
						public void accept(Throwable error) throws Exception
						{
							disposable = null;
							Loggy.errorThrowable("CropImageView", "error while face detection and creating bitmap ", error);
						}
					});
			}
		};
		timer.schedule(timerTask, 250);
	}

	/**
	 * previewBitmap is cleared so the old preview is not drawn over a changed crop.
	 */
	public final void cancelDetection()
	{
		if (disposable != null)
		{
			disposable.dispose();
			disposable = null;
		}
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}
		previewBitmap = null;
	}

	@Override
	public void updateMatrix()
	{
		super.updateMatrix();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (timer == null)
		{
			timer = new Timer("CropImageView");
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		cancelDetection();
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// The preview is stretched into the crop area inside the border: a 10 px border and a 280
		// px crop give 10 to 290 px.
		super.onDraw(canvas);
		if (previewBitmap != null)
		{
			Rect src = new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
			Rect dst = new Rect(
				(int) (borderSize), 
				(int) (borderSize), 
				(int) (borderSize + cropWidth), 
				(int) (borderSize + cropHeight));

			// Uses the filter saved by setColorFilter, so the preview matches the image.
			previewPaint.setColorFilter(colorFilter);
			canvas.drawBitmap(previewBitmap, src, dst, previewPaint);
		}
	}

	/**
	 * Detection stops while the finger is down and restarts when it lifts.
	 */
	@Override
	public void onDragStart()
	{
		cancelDetection();
	}

	@Override
	public void onDragEnd()
	{
		startDetection();
	}

	@Override
	public void onZoomEnd()
	{
		startDetection();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		super.setColorFilter(colorFilter);
		this.colorFilter = colorFilter;
	}

	/**
	 * onLayout calls this on every layout pass, so each layout also restarts detection.
	 */
	@Override
	public void setCropImageData(CropImageData cropImageData)
	{
		super.setCropImageData(cropImageData);
		faces = null;
		if (this.cropImageData != null)
		{
			startDetection();
		}
	}

	public void flipAndRedetect()
	{
		if (cropImageData != null)
		{
			cancelDetection();
			flipHorizontal();
			startDetection();
		}
	}
}
