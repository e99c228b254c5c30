package de.renvatix.BetonTester;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Base of the tests: starts the app the way its launcher does, and waits for its work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected BetonTester app;

	protected BetonTester startApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = Robolectric.buildActivity(BetonTester.class).setup().get();
		idle();
		return app;
	}

	protected Activity showTab(int index) {
		app.getTabHost().setCurrentTab(index);
		idle();
		return app.getLocalActivityManager().getCurrentActivity();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Long-presses the row at position, as a user does, and picks the context menu's item. */
	protected static void chooseContextItem(ListView list, int position, int itemId) {
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		idle();
		pickContextItem(itemId);
	}

	/** Picks the item with this id in the open context menu. */
	protected static void pickContextItem(int itemId) {
		AlertDialog menu = latestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		fail("no context menu item " + itemId);
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	/** Types the text into the latest dialog's view with this id. */
	protected static void type(int id, String text) {
		((EditText) latestDialog().findViewById(id)).setText(text);
	}

	/** Presses a button of the latest dialog. */
	protected static void press(int button) {
		latestDialog().getButton(button).performClick();
		idle();
	}

	/** A file in the app's data folder on external storage. */
	protected static File dataFile(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), BetonTester.DATASUBDIRECTORY), name);
	}
}
