/*
 * Checks that showing the Remote tab (tab 1) connects to a paired tester. With one usable tester
 * among the paired devices it connects directly. With several it offers a chooser. With no tester,
 * an unmatched name or a refused Bluetooth request, a dialog message is shown. A connection counts
 * as made once the status bar shows the connected text.
 */
package de.renvatix.BetonTester;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TesterDevice;

/** Connecting to a tester when the Remote tab is shown. */
public class BluetoothConnectTest extends AppTest {

	/**
	 * Polls until the right-hand title shows the connected text; the toast checks that follow rely
	 * on having waited for it.
	 */
	private void waitConnected() {
		TextView title = (TextView) app.findViewById(R.id.title_right_text);
		waitFor(() -> title.getText().toString().equals(app.getString(R.string.bt_statbar_btconnected_recv)));
	}

	@Test
	public void theOneTesterAmongThePairedDevicesConnects() throws Exception {
		// Only BetonTester01 matches among the three, so no chooser appears; the Headset and the
		// unreadable name must be skipped without failing.
		TesterDevice.pair("BetonTester01", "Headset", null);	// a device whose name can't be read
		startApp();
		showTab(1);
		waitConnected();
		assertEquals("Connected to BetonTester01", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void severalTestersGiveTheChooser() throws Exception {
		TesterDevice.pair("BetonTester01", "BetonTester02");
		startApp();
		showTab(1);
		ShadowAlertDialog chooser = shadowOf(latestDialog());
		assertEquals(app.getString(R.string.bt_choise_device), chooser.getTitle());
		assertEquals(2, chooser.getItems().length);
		// Picks the second entry; the toast must then name that same entry, whatever order the
		// chooser lists them in.
		chooser.clickOnItem(1);
		waitConnected();
		assertEquals("Connected to " + chooser.getItems()[1], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noTesterOrBluetoothRefusedShowsItsMessage() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startApp();
		showTab(1);
		assertEquals(app.getString(R.string.bt_not_paired_device), dialogMessage());

		// A device named just BetonTester still gives the not-a-tester message, so this name alone
		// is not accepted.
		TesterDevice.pair("BetonTester");
		// Switching to tab 0 and back runs the check again with the new pairing.
		showTab(0);
		showTab(1);
		assertEquals(app.getString(R.string.bt_not_betontester_device), dialogMessage());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		showTab(0);
		showTab(1);
		ShadowActivity host = shadowOf((Activity) app);
		// With Bluetooth off, the app starts an activity for result; answering RESULT_CANCELED
		// refuses it, and idle() lets the result be handled before the message is read.
		host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(app.getString(R.string.bt_not_enabled), dialogMessage());
	}
}
