/*
 * Builds the About tab, which shows the app's version name from the package manager and two text
 * links. Each link opens WebHelpActivity with a URL string resource passed under the "online_url"
 * extra. The two click handlers follow the same steps and differ only in which URL resource they
 * pass. If the activity cannot be started, a short toast with an error string is shown instead.
 */
package com.garletra.android.framework.ui;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garletra.android.framework.service.Fido;
import com.dorrotro.android.utils.Logger;
import com.dorrotro.mfac.service.resources.R;

/**
 * Implementation of the AboutTab. 
 * <p> This class provides Ui for About Tab Fragment.
 * </p>
 */
@SuppressWarnings("deprecation")
public class AboutTab extends Fragment {
	public static final String TAG = AboutTab.class.getSimpleName();
	/**
	 * This creates View for About tab.
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return View view of About tab
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container no view is created, and the fragment shows no UI.
		if (container == null)
			return null;
		
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.about_tab, container, false);
		TextView version = (TextView) v.findViewById(R.id.tv_version);
		try {
			PackageManager manager = version.getContext().getPackageManager();	
			// Flags 0 ask only for basic package info, which is enough to read versionName for
			// this app's own package.
			PackageInfo info = manager.getPackageInfo(version.getContext().getPackageName(), 0);
			String versionName = info.versionName;
			version.setText(version.getContext().getString(R.string.version_txt) + versionName);

		} catch (NameNotFoundException e) {
			// If the app's own package lookup fails, the same prefix is followed by "Unknown"
			// instead of a version.
			version.setText(version.getContext().getString(
					R.string.version_txt)
					+ "Unknown");
		}

		TextView helpTV = (TextView)v.findViewById(R.id.dorrotro_about_url);
		helpTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The intent is built from the application context held by Fido, but it is started
				// through the fragment's startActivity.
				Intent intent = new Intent(Fido.Instance().getApplicationContext(),
										WebHelpActivity.class);
				// Resources are fetched at click time from the fragment, so this relies on the
				// fragment still being attached when the link is tapped.
				Resources res = getResources();
		        String url = res.getString(R.string.dorrotro_about_url);
		        intent.putExtra("online_url", url);
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException  ex ){
					Logger.v("TAG","Activity Not Found");
					// The toast uses the clicked view's context.
					Toast.makeText(v.getContext(), res.getString(R.string.dorrotro_about_open_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		TextView onlineTV = (TextView)v.findViewById(R.id.online_help_url);
		onlineTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Fido.Instance().getApplicationContext(),
										WebHelpActivity.class);
				Resources res = getResources();
		        // Same flow as the other link; only the URL resource differs.
		        String url = res.getString(R.string.online_help_url);
		        intent.putExtra("online_url", url);
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException  ex ){
					Logger.v("TAG","Activity Not Found");
					Toast.makeText(v.getContext(), res.getString(R.string.dorrotro_about_open_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return v;
	}
}
