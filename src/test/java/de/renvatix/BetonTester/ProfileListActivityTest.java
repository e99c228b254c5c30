/*
 * Checks the Profile tab (tab 2): a ProfileGroupActivity whose LocalActivityManager shows
 * ProfileListActivity and, for a chart, RemoteSetProfileActivity. Profiles are saved straight to
 * the database, then edited through menus, context items and dialogs. In the segment dialog
 * positive adds or goes to the next segment, neutral ends and negative cancels. Results are read
 * back with getProfile and compared as rows of end angle, time, start speed, end speed and flags.
 */
package de.renvatix.BetonTester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** The Profile tab: list, new, edit, chart, delete, export and import of profiles. */
public class ProfileListActivityTest extends AppTest {
	/**
	 * Both are set by showProfiles; list is the group's current child activity.
	 */
	private ProfileGroupActivity group;
	private ProfileListActivity list;

	/** Starts the app with the given profiles (name, then end/start/end speed triples) and shows the Profile tab. */
	private void showProfiles(Object[]... profiles) {
		startApp();
		for (Object[] p : profiles) {
			Profile profile = new Profile((String) p[0], "comment " + p[0]);
			// After the name come triples of end angle, start speed and end speed, one
			// ProfileSegment per triple.
			for (int i = 1; i < p.length; i += 3)
				profile.segments.add(new ProfileSegment((Integer) p[i], (Integer) p[i + 1], (Integer) p[i + 2]));
			profile.save(app.mDbHelper);
		}
		group = (ProfileGroupActivity) showTab(2);
		list = (ProfileListActivity) group.getLocalActivityManager().getCurrentActivity();
	}

	private String rowName(int position) {
		return ((TextView) list.listView.getChildAt(position).findViewById(R.id.profileItemName)).getText().toString();
	}

	private int[][] segments(long profileId) {
		// Leaves room for nine segments, the most any test saves. Only the first five of the six
		// columns getProfile fills are kept.
		int[][] values = new int[9][6];
		int count = app.mDbHelper.getProfile(profileId, values);
		int[][] result = new int[count][];
		for (int i = 0; i < count; i++)
			result[i] = new int[] { values[i][0], values[i][1], values[i][2], values[i][3], values[i][4] };
		return result;
	}

	@Test
	public void listShowsProfilesNewestFirstAndRowsCheck() {
		showProfiles(new Object[] { "old", 90, 100, 100 }, new Object[] { "new", 90, 100, 100 });
		ListView lv = list.listView;
		assertEquals(2, lv.getCount());
		assertEquals("new", rowName(0));
		assertEquals("old", rowName(1));

		// Clicking row 1 checks it, and the checkbox in that row must show it.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		assertTrue(lv.isItemChecked(1));
		assertTrue(((CheckBox) lv.getChildAt(1).findViewById(R.id.checkBoxProfile)).isChecked());
	}

	@Test
	public void newProfileTakesNameCommentAndSegmentsUntilEnd() {
		showProfiles();
		shadowOf((Activity) group).clickMenuItem(R.id.NewProfile);
		type(R.id.editName, "Ramp");
		type(R.id.editComment, "two steps");
		press(AlertDialog.BUTTON_POSITIVE);

		// Dialog speeds are entered in tenths of the stored value: "20" and "10" are stored as 200
		// and 100. Positive keeps the dialog open for the next segment.
		segment(90, "20", "10", AlertDialog.BUTTON_POSITIVE); // Add
		assertTrue(latestDialog().isShowing());
		segment(180, "10", "10", AlertDialog.BUTTON_NEUTRAL); // End
		assertFalse(latestDialog().isShowing());

		assertEquals("Ramp", rowName(0));
		// a falling ramp is stored rising with the slope flag; times from distance over mean PWM
		assertArrayEquals(new int[][] { { 90, 170, 100, 200, 3 }, { 180, 257, 100, 100, 0x80 } },
				segments(list.listView.getItemIdAtPosition(0)));
	}

	@Test
	public void editSegmentsThenNameAndComment() {
		showProfiles(new Object[] { "P", 90, 100, 200, 180, 200, 200 });
		long id = list.listView.getItemIdAtPosition(0);
		chooseContextItem(list.listView, 0, R.id.profileChange);
		// Change starts at segment 1 and shows its stored values: end 90 and the 200 end speed as
		// 20.0.
		assertEquals("Edit segment 1", title());
		assertEquals("90", ((EditText) latestDialog().findViewById(R.id.editEndImp)).getText().toString());
		assertEquals("20.0", ((EditText) latestDialog().findViewById(R.id.editMaxPWM)).getText().toString());
		// Halving the distance to 45 halves the stored time from 170 to 85.
		type(R.id.editEndImp, "45");
		press(AlertDialog.BUTTON_POSITIVE); // Next
		// A start speed of 5 becomes 50, so the last segment now rises from 50 to 200 and its
		// flags change from 0x80 to 0x81.
		type(R.id.editMinPWM, "5");
		press(AlertDialog.BUTTON_POSITIVE); // Next on the last segment ends
		assertArrayEquals(new int[][] { { 45, 85, 100, 200, 1 }, { 180, 306, 50, 200, 0x81 } }, segments(id));

		chooseContextItem(list.listView, 0, R.id.profileEdit);
		// Edit opens the name and comment dialog filled with the stored values; showProfiles gave
		// the comment "comment P".
		assertEquals("comment P", ((EditText) latestDialog().findViewById(R.id.editComment)).getText().toString());
		type(R.id.editName, "Q");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Q", rowName(0));
	}

	private void newProfile(String name) {
		shadowOf((Activity) group).clickMenuItem(R.id.NewProfile);
		type(R.id.editName, name);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Types a segment's end and speeds into the segment dialog and presses the button. */
	private static void segment(int end, String start, String stop, int button) {
		type(R.id.editEndImp, String.valueOf(end));
		type(R.id.editMinPWM, start);
		type(R.id.editMaxPWM, stop);
		press(button);
	}

	private static String title() {
		return String.valueOf(shadowOf(latestDialog()).getTitle());
	}

	/** A segment ending at 60 at 3.0 -> 3.0, as stored when it is a profile's first. */
	private static final int[][] FIRST_60 = { { 60, 565, 30, 30, 0x80 } };

	@Test
	public void cancelledNewOrEditedSegmentsLeaveNoEndBehind() {
		showProfiles(new Object[] { "two", 90, 30, 30, 240, 30, 30 });
		newProfile("A");
		// Adds a segment to A and then cancels; B, started next, must store only its own segment.
		segment(240, "3.0", "3.0", AlertDialog.BUTTON_POSITIVE); // Add
		press(AlertDialog.BUTTON_NEGATIVE); // Cancel
		newProfile("B");
		segment(60, "3.0", "3.0", AlertDialog.BUTTON_NEUTRAL); // End
		assertArrayEquals(FIRST_60, segments(list.listView.getItemIdAtPosition(0)));

		// Position 2 is "two": B and A, whose name was saved before its segment was cancelled, sit
		// above it.
		chooseContextItem(list.listView, 2, R.id.profileChange);
		press(AlertDialog.BUTTON_POSITIVE); // Next
		press(AlertDialog.BUTTON_NEGATIVE); // Cancel
		// After the edit of "two" is cancelled at segment 2, B's edit must still save B's single
		// segment unchanged.
		chooseContextItem(list.listView, 0, R.id.profileChange);
		press(AlertDialog.BUTTON_POSITIVE); // Next on B's only segment
		assertArrayEquals(FIRST_60, segments(list.listView.getItemIdAtPosition(0)));
	}

	@Test
	public void editAfterAOneSegmentEditShowsAndSavesTheOtherProfile() {
		showProfiles(new Object[] { "other", 60, 30, 30 }, new Object[] { "one", 200, 100, 200 });
		// Editing the newest profile, "one", must not leave its segment in the next edit: "other"
		// must show its own end of 60 and be saved as FIRST_60.
		chooseContextItem(list.listView, 0, R.id.profileChange);
		press(AlertDialog.BUTTON_POSITIVE); // Next on its only segment
		chooseContextItem(list.listView, 1, R.id.profileChange);
		assertEquals("60", ((EditText) latestDialog().findViewById(R.id.editEndImp)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(FIRST_60, segments(list.listView.getItemIdAtPosition(1)));
	}

	@Test
	public void newProfileAfterAnEightSegmentOneStartsAtSegmentOne() {
		showProfiles();
		newProfile("eight");
		// Entry stops at eight segments: the eighth Add saves the profile with no End press.
		for (int i = 1; i <= 8; i++)
			segment(30 * i, "3.0", "3.0", AlertDialog.BUTTON_POSITIVE); // Add, the eighth ends it
		assertEquals(8, segments(list.listView.getItemIdAtPosition(0)).length);
		newProfile("next");
		// The next new profile starts again at segment 1.
		assertEquals("New segment 1", title());
		segment(60, "3.0", "3.0", AlertDialog.BUTTON_NEUTRAL); // End
		assertArrayEquals(FIRST_60, segments(list.listView.getItemIdAtPosition(0)));
	}

	@Test
	public void chartShowsInTheGroupAndBackReturnsToTheList() {
		showProfiles(new Object[] { "P", 90, 100, 200, 180, 200, 200 });
		chooseContextItem(list.listView, 0, R.id.profileDisp);
		RemoteSetProfileActivity chart = (RemoteSetProfileActivity) group.getLocalActivityManager().getCurrentActivity();
		// The chart replaces the list inside the group. Its maximum is the last segment's end,
		// 180, and it counts two segments.
		assertEquals(180, chart.profileMaxDeg);
		assertEquals(2, chart.profileCount);

		// Back inside the group returns to the list and does not finish the group.
		group.onBackPressed();
		idle();
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof ProfileListActivity);
		assertFalse(group.isFinishing());
	}

	@Test
	public void aNineSegmentProfileEditsAndCharts() {
		// Holds 1 name plus 9 triples = 28 entries; the segments end at 30, 60 … 270, each at 30
		// to 30.
		Object[] nine = new Object[28];
		nine[0] = "nine";
		for (int i = 0; i < 9; i++) {
			nine[3 * i + 1] = 30 * (i + 1);
			nine[3 * i + 2] = nine[3 * i + 3] = 30;
		}
		showProfiles(nine);
		chooseContextItem(list.listView, 0, R.id.profileChange);
		// Eight Next presses reach segment 9. Editing keeps all nine, although new entry stops at
		// eight.
		for (int i = 1; i < 9; i++)
			press(AlertDialog.BUTTON_POSITIVE); // Next
		assertEquals("Edit segment 9", title());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(9, segments(list.listView.getItemIdAtPosition(0)).length);

		chooseContextItem(list.listView, 0, R.id.profileDisp);
		RemoteSetProfileActivity chart = (RemoteSetProfileActivity) group.getLocalActivityManager().getCurrentActivity();
		assertEquals(9, chart.profileCount);
	}

	@Test
	public void deleteTakesCheckedRowsElseThePressedOne() {
		showProfiles(new Object[] { "a", 90, 1, 1 }, new Object[] { "b", 90, 1, 1 }, new Object[] { "c", 90, 1, 1 });
		ListView lv = list.listView;
		// Checks "a", the oldest row, at position 2; the delete pressed on row 0 removes only "a".
		lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
		chooseContextItem(lv, 0, R.id.profileDelete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, lv.getCount());
		assertEquals("c", rowName(0));

		// Clears any check left at position 1 after the delete, so the pressed row "c" is deleted,
		// leaving "b".
		lv.setItemChecked(1, false);
		chooseContextItem(lv, 0, R.id.profileDelete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, lv.getCount());
		assertEquals("b", rowName(0));
	}

	@Test
	public void exportSharesTheFileAndImportReadsItBack() throws IOException {
		showProfiles(new Object[] { "A", 90, 200, 100, 180, 100, 100 }, new Object[] { "B", 45, 50, 50 });
		shadowOf((Activity) group).clickMenuItem(R.id.profileExportSelected);
		// Nothing is checked, yet both profiles come back from the file later, so both were
		// exported.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shown("Profiles exported"));
		String xml = new String(Files.readAllBytes(dataFile(ProfileListActivity.fileNameProfiles).toPath()));
		assertTrue(xml.contains("<Worksheet ss:Name=\"Profiles\">"));
		assertTrue(xml.contains("<Cell><ss:Data ss:Type=\"String\">A</ss:Data></Cell>\r\n<Cell><ss:Data ss:Type=\"String\">Comment:"));
		// Profile A's first segment is written as end 90, start 20.0 and end 10.0: the stored 200
		// and 100 divided by 10.
		assertTrue(xml.contains("<Cell><ss:Data ss:Type=\"Number\">90</ss:Data></Cell>\r\n<Cell><ss:Data ss:Type=\"Number\">20.0</ss:Data></Cell>\r\n<Cell><ss:Data ss:Type=\"Number\">10.0</ss:Data></Cell>"));
		press(AlertDialog.BUTTON_POSITIVE); // Share
		Intent chooser = shadowOf((Activity) app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());

		// Empties the table through the helper, so only the import can fill the list again.
		for (int i = list.listView.getCount() - 1; i >= 0; i--)
			app.mDbHelper.deleteProfile(list.listView.getItemIdAtPosition(i));
		importProfiles();
		assertEquals("Profiles imported", shadowOf(latestDialog()).getTitle().toString());
		assertEquals(2, list.listView.getCount());
		assertEquals("A", rowName(0));
		// After import the time column is 0, unlike profiles saved through the dialogs.
		assertArrayEquals(new int[][] { { 90, 0, 100, 200, 3 }, { 180, 0, 100, 100, 0x80 } },
				segments(list.listView.getItemIdAtPosition(0)));
	}

	@Test
	public void importShowsWhyAFileIsRefused() throws IOException {
		showProfiles();
		String head = "<?xml version=\"1.0\"?>\n<Workbook xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n";
		write(head + "<Worksheet ss:Name=\"BT1\"><Table></Table></Worksheet></Workbook>");
		importProfiles();
		assertEquals("Wrong worksheet name", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);

		// The header row is valid, but the data row holds text where numbers belong.
		write(head + "<Worksheet ss:Name=\"Profiles\"><Table>\n<Row>" + cell("String", "End Angle")
				+ cell("String", "Angular velocity at start") + cell("String", "Angular velocity at end") + "</Row>\n<Row>"
				+ cell("String", "what") + cell("String", "is") + cell("String", "this") + "</Row>\n</Table></Worksheet></Workbook>");
		importProfiles();
		assertEquals("Unknown data in row lineNum=5", dialogMessage());
		assertEquals(0, list.listView.getCount());
	}

	private void importProfiles() {
		shadowOf((Activity) group).clickMenuItem(R.id.profileImport);
		press(AlertDialog.BUTTON_POSITIVE);
		// Waits for either result title, so the caller can assert which one appeared.
		waitFor(() -> shown("Profiles imported") || shown("Profile import failed"));
	}

	private static boolean shown(String title) {
		return latestDialog().isShowing() && title.equals(String.valueOf(shadowOf(latestDialog()).getTitle()));
	}

	private static String cell(String type, String value) {
		// Unlike the export's cells, these have no CRLF; they are only written into the import
		// file.
		return "<Cell><ss:Data ss:Type=\"" + type + "\">" + value + "</ss:Data></Cell>";
	}

	private static void write(String xml) throws IOException {
		// Overwrites the file the import reads.
		try (FileWriter w = new FileWriter(dataFile(ProfileListActivity.fileNameProfiles))) {
			w.write(xml);
		}
	}
}
