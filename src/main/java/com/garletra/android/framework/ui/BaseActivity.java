package com.garletra.android.framework.ui;

import android.app.Activity;
import android.os.Bundle;

import com.dorrotro.mfac.service.resources.R;

/**
 * Tab Host Implementation. 
 * <p> This class provides UI component of Settings.
 * </p>
 */
public class BaseActivity extends Activity {
	
	public TabHostExt mTabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fido_base_layout);
		// The layout's tab host must use android.R.id.tabhost and be a TabHostExt, or this cast
		// fails.
		mTabHost = (TabHostExt) findViewById(android.R.id.tabhost);
	}
}
