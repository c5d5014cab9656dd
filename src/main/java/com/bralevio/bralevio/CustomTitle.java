/*
 * Requests a custom title bar and fills it with the activity_custom_title layout whenever a layout
 * is set.
 */
package com.bralevio.bralevio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class CustomTitle extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature must be requested before any content view is set, so subclasses set theirs
		// after this.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_custom_title);
	}

}
