/*
 * Tests the app shell: one start with a paired stub tester prints what the screen shows, then
 * checks the title, the three tab names, the Local tab shown first, the open database, the data
 * folder on external storage and the activity behind each tab. The other start reports no
 * Bluetooth support and checks that the dialog's OK button finishes the app. A recursive helper
 * flattens a view's texts for printing and comparing.
 */
package de.renvatix.BetonTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import stubs.TesterDevice;

/** The app shell: its start, and a device without Bluetooth. */
public class BetonTesterTest extends AppTest {

	/** The app's start, as README's start command runs it: prints what the screen shows. */
	@Test
	public void start() throws Exception {
		TesterDevice.pair();
		startApp();
		String left = text(app.findViewById(R.id.title_left_text));
		String right = text(app.findViewById(R.id.title_right_text));
		TabWidget tabs = app.getTabHost().getTabWidget();
		List<String> tabNames = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			tabNames.add(text(tabs.getChildTabViewAt(i).findViewById(android.R.id.title)));
		Activity shown = app.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) shown.findViewById(android.R.id.list);
		System.out.println("Title: " + left + " | " + right);
		System.out.println("Tabs: " + tabNames + ", shown: " + tabNames.get(app.getTabHost().getCurrentTab()));
		// With no rows, the text of the list's empty view is printed as well.
		System.out.println("Rows: " + list.getCount() + (list.getCount() == 0 ? " (" + text(shown.findViewById(android.R.id.empty)) + ")" : ""));
		// getChildCount counts only the row views laid out, which can be fewer than getCount.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  " + text(list.getChildAt(i)));

		assertEquals("BetonTester", left);
		assertEquals("no connection", right);
		assertEquals("[Local, Remote, Profile]", tabNames.toString());
		assertTrue(shown instanceof LocalListActivity);
		assertTrue(app.mDbHelper.mDb.isOpen());
		assertTrue(new File(Environment.getExternalStorageDirectory(), BetonTester.DATASUBDIRECTORY).isDirectory());
		assertTrue(showTab(1) instanceof RemoteListActivity);
		// The Profile tab is a group activity, so the profile list is its current child activity.
		assertTrue(((ProfileGroupActivity) showTab(2)).getLocalActivityManager().getCurrentActivity() instanceof ProfileListActivity);
	}

	@Test
	public void withoutBluetoothOkClosesTheApp() {
		// Set before startApp so that the missing adapter is seen during the start.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startApp();
		assertEquals(app.getString(R.string.no_bluetooth), dialogMessage());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.isFinishing());
	}

	/** The texts of a view and of the views in it, joined by blanks. */
	private static String text(View view) {
		// A TextView gives its own text. A group joins its children's non-empty texts with one
		// blank, so children "a", "" and "b" give "a b".
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = text(((ViewGroup) view).getChildAt(i));
				if (!t.isEmpty())
					sb.append(sb.length() == 0 ? "" : " ").append(t);
			}
		return sb.toString();
	}
}
