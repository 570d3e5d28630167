/*
 * Animates a LinearLayout child's height between zero and a target height, either opening or
 * closing it. The constructor records the current height as that target and resets the layout
 * params. setHeight can replace the target before the animation starts, and measures the view when
 * given zero. Each frame scales the target by the elapsed fraction, and the last frame restores
 * wrap-content or hides the view.
 */
package com.garletra.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandCollapseAnimation extends Animation 
{
	public static final int COLLAPSE = 1;
	public static final int EXPAND = 0;
	
	private View view;
	private LinearLayout.LayoutParams layoutParams;
	private int height;
	private int type;

	public ExpandCollapseAnimation(View view, int duration, int type) 
	{
		setDuration(duration);
		this.view = view;
		this.height = view.getHeight();
		
		this.layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		
		this.type = type;
		if(type == EXPAND) 
		{
            layoutParams.height = 0;
        } 
		else 
		{
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
		
		view.setVisibility(View.VISIBLE);
	}
	
	@Override
    public void applyTransformation(float interpolatedTime, Transformation t) 
	{
		 super.applyTransformation(interpolatedTime, t);
		 if (interpolatedTime < 1.0f) 
		 {
			 if( type == EXPAND )
			 {
				 // For example, a target of 200 at time 0.25 gives 50 when expanding and 150 when
				 // collapsing.
				 layoutParams.height = (int)(height * interpolatedTime);
			 }
			 else
			 {
				 layoutParams.height = (int)(height * (1 - interpolatedTime));
			 }
			 view.requestLayout();
		 } 
		 else 
		 {
			 if( type == EXPAND )
			 {
				 layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				 view.requestLayout();
			 }
			 else
			 {
				 view.setVisibility(View.GONE);
			 }
		 }
	}

	public int getHeight()
	{
		return view.getHeight();
	}

	public void setHeight(int measuredHeight) 
	{
		if( measuredHeight == 0 )
		{
			// Zero specs measure with no constraint, giving the view's natural height.
			view.measure(0, 0);
			height = view.getMeasuredHeight();
		}
		else
		{
			height = measuredHeight;
		}
	}
}
