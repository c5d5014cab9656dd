/*
 * Robolectric builds the activity and brings it to the resumed state, then the test checks three
 * things. The content frame's first child layout shows the hello-world text as its first view. The
 * title view sits outside that frame and carries the custom title text. The options panel menu
 * holds exactly one settings item.
 */
package com.bralevio.bralevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ResultViewTest {

	@Test
	public void showsLayoutUnderCustomTitleWithSettingsMenu() {
		ResultView activity = Robolectric.buildActivity(ResultView.class).setup().get();

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		assertEquals(activity.getString(R.string.hello_world), ((TextView) layout.getChildAt(0)).getText().toString());

		TextView title = (TextView) activity.findViewById(android.R.id.title);
		assertNotNull(title);
		// The title is found from the activity's window but not inside the content frame, so it
		// belongs to the window's title area rather than to the inflated layout.
		assertNull(content.findViewById(android.R.id.title));
		assertEquals(activity.getString(R.string.title_activity_custom_title), title.getText().toString());

		// A Robolectric fake menu lets onCreatePanelMenu inflate its items without a real options
		// panel.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals(1, menu.size());
		MenuItem settings = menu.findItem(R.id.menu_settings);
		assertEquals(activity.getString(R.string.menu_settings), settings.getTitle().toString());
	}

}
