/*
 * Android screen that shows the result_view layout and fills its options menu from the result_view
 * menu resource.
 */
package com.bralevio.bralevio;

import android.os.Bundle;
import android.view.Menu;

public class ResultView extends CustomTitle {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.result_view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.result_view, menu);
		return true;
	}

}
