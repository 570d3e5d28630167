/*
 * A collapsible banner view. It inflates the expand_slider layout into itself. A tap on
 * headerLayout1 expands headerLayout2, and a tap on btn_layout2 collapses it, each with an
 * ExpandCollapseAnimation of 200. The collapse stores the animation's height in expandedHeight,
 * and the next expand passes it back. Setters fill the logo and the two text views after
 * construction.
 */
package com.garletra.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrotro.android.utils.R;

public class SliderExpandable extends LinearLayout{
	/**
	 * Height handed to the expand animation. It stays 0 until a collapse has recorded one.
	 */
	private int expandedHeight = 0; 

	public SliderExpandable(Context context) {
		super(context);
		// The layout must be inflated before the listeners are wired, because setupClickListeners
		// looks each view up by id and calls methods on it at once.
		inflateLayout(context);
		setupClickListeners();
	}
	
	public SliderExpandable(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
		setupClickListeners();
	}
	
	public void setBannerLogo(Bitmap logo){
		// A null logo leaves the current image in place.
		if(logo != null){
			ImageView img = (ImageView) findViewById(R.id.client_icon);
			img.setImageBitmap(logo);
		}
	}

	public void setSliderMessage(String title){
		TextView sliderTitleView = (TextView) findViewById(R.id.headerText);
		if(sliderTitleView != null){
			// Null or empty text keeps whatever the view already shows.
			if(title != null && title.length() != 0){
				sliderTitleView.setText(title);
			}
		}
	}
	
	public void setSliderTitle(String title){
		TextView sliderTitleView = (TextView) findViewById(R.id.domainTxt);
		if(sliderTitleView != null){
			if(title != null && title.length() != 0){
				sliderTitleView.setText(title);
			}
		}
	}
	
	private void setupClickListeners(){
		final RelativeLayout headerLayout1 = (RelativeLayout) findViewById(R.id.headerLayout1);
		final LinearLayout headerLayout2 = (LinearLayout) findViewById(R.id.headerLayout2);
		final TextView domainText = (TextView) findViewById(R.id.domainTxt);  
		
		headerLayout1.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {

				// Acts only while the second header is hidden, so taps on the first header while
				// it is expanded do nothing.
				if (headerLayout2.getVisibility() != View.VISIBLE) {

					ExpandCollapseAnimation exAnim = new ExpandCollapseAnimation(
							headerLayout2, 200, 0);
					exAnim.setHeight(expandedHeight);
					headerLayout2.startAnimation(exAnim);
					//Allow text domain wrapping.
					domainText.setEllipsize(null);
					domainText.setSingleLine(false);
				} 
			}
		});



		ImageView btn2 = (ImageView) findViewById(R.id.btn_layout2);
		btn2.setOnClickListener(new OnClickListener() {

			public final void onClick(View v) {
				// Collapses only when the second header is showing. It first puts the domain back
				// on one line with an ellipsis at the end.
				if (headerLayout2.getVisibility() == View.VISIBLE) {
					//Place text domain in single line-ellipsize text format
					domainText.setEllipsize(TextUtils.TruncateAt.END);
					domainText.setSingleLine(true);
					
					ExpandCollapseAnimation exAnim = new ExpandCollapseAnimation(
							headerLayout2, 200,
							1);
					// Captured from this collapse animation so the next expand animates back to
					// the same height.
					expandedHeight = exAnim.getHeight();
					headerLayout2.startAnimation(exAnim);

					exAnim.setAnimationListener(new Animation.AnimationListener() {
						public final void onAnimationStart(Animation animation) {
						}

						public final void onAnimationEnd(Animation animation) {
						}

						public final void onAnimationRepeat(Animation animation) {
						}
					});
				}
			}
		});
	}
	
	private void inflateLayout(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.expand_slider, this);
	}
};
