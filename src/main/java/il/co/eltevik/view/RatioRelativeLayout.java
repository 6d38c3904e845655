/*
 * Sizes a RelativeLayout from an aspect ratio and a size limit read from XML attributes. The
 * incoming measure specs are passed through an AspectMeasure, and the width and height it reports
 * are forced onto the children as exact specs. readAttributes must run before initRatioHelper,
 * because the helper is built from the fields it fills.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.image.AspectMeasure;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.StyleableIds;

public class RatioRelativeLayout extends RelativeLayout {
	public final String tag = "RatioRelativeLayout";
	public float aspectRatio = 1f;
	public int sizeLimit = 0;
	public AspectMeasure ratioHelper;
	public RatioRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initRatioHelper();
	}
	/**
	 * read attributes from <declare-styleable>
	 */
	public final void readAttributes(Context context, AttributeSet attrs){
		// A missing attribute falls back to a ratio of 1 and a size limit of 0. The TypedArray is
		// recycled in the finally block, so it is released even when a read throws.
		TypedArray ta=context.getTheme().obtainStyledAttributes(
				attrs,
				StyleableIds.ratioLayoutAttrs,
			    0, 0);
		try{
			aspectRatio = ta.getFloat(StyleableIds.ratioLayoutAspectRatio, 1f);
			sizeLimit = ta.getDimensionPixelSize(StyleableIds.ratioLayoutSizeLimit, 0);
		} finally{
			ta.recycle();
		}
	}
	public final void initRatioHelper(){
		ratioHelper = new AspectMeasure(aspectRatio, sizeLimit);
	}
	public void setAspectRatio(double aspectRatio, int sizeLimit){
		// A zero or negative ratio is logged and ignored, so the helper keeps its previous ratio.
		if( aspectRatio<=0 ){
			Loggy.info(tag, "aspectRatio <= 0");
			return;
		}
		ratioHelper.setAspectRatio(aspectRatio, sizeLimit);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		ratioHelper.measure(widthMeasureSpec, heightMeasureSpec);
		int w = ratioHelper.getMeasuredWidth();
		int h = ratioHelper.getMeasuredHeight();
		// EXACTLY specs make RelativeLayout lay its children out inside the computed box rather
		// than by its own wrap or match rules. setMeasuredDimension then pins the final size to w
		// and h.
		int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		super.onMeasure(wSpec, hSpec);
		setMeasuredDimension(w,h);
	}

}
