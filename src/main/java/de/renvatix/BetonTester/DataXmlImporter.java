/*
 * Reads a spreadsheet XML profile file from the app's data subdirectory on external storage and
 * stores each profile through the database adapter. importXml opens the file and moves the pull
 * parser to the root tag. readProfile then walks every event, noting when Workbook, Worksheet and
 * Table start, and hands each Row to getRow, which consumes the row and returns its cells. A
 * header row must come before Name: rows and numeric segment rows. Each Name: row saves the
 * profile built so far and starts a new one, and the end of the Table saves the last.
 */
package de.renvatix.BetonTester;

import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataXmlImporter {
	public static final int PROFILE = 102;

	private BetonTesterDbAdapter mDbHelper;

	/**
	 * One ss:Data element's text together with its ss:Type attribute value.
	 */
	public class Cell {

		public String value;
		public String type;

		private Cell(String value, String type) {
			this.value = value;
			this.type = type;
		}

	}

	String ns = "urn:schemas-microsoft-com:office:spreadsheet";

	public DataXmlImporter(BetonTesterDbAdapter dbA) {
		mDbHelper = dbA;
	}

	/**
	 * If the directory does not exist, nothing is read and no exception is thrown. Namespace
	 * processing is off, so names are matched below with their ss: prefix as written. nextTag
	 * moves past the declaration to the first start tag.
	 */
	public void importXml(int what, String fileName) throws XmlPullParserException, IOException {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, BetonTester.DATASUBDIRECTORY);
		if (dir.exists()) {
			File file = new File(dir, fileName);
			FileInputStream in = new FileInputStream(file);
			try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			parser.setInput(in, null);

			parser.nextTag();
			readProfile(parser);

			} finally {
				in.close();
			}
		}
	}

	private void readProfile(XmlPullParser parser) throws XmlPullParserException, IOException {

		int eventType = parser.getEventType();

		boolean wbTag = false;
		boolean wkTag = false;
		boolean tableTag = false;
		boolean header = false;
		Profile profileDb = null;
		boolean foundData = false;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tagname;

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				tagname = parser.getName();

				if (tagname.equals("Workbook")) {
					wbTag = true;
				}

				if (tagname.equals("Worksheet")) {
					// Any worksheet not named Profiles aborts the import, so a measurement export
					// cannot be read here.
					String str = parser.getAttributeValue(null, "ss:Name");
					if (!str.equals("Profiles"))
						throw new IOException("Wrong worksheet name");
					wkTag = true;
				}

				if (tagname.equals("Table")) {
					tableTag = true;
				}

				// getRow consumes the row through its end tag. A row with no cells, like the
				// exporter's separator row, leaves the switch at once.
				if (tagname.equals("Row") && (wbTag & wkTag & tableTag)) {
					foundData = false;
					ArrayList<Cell> list = getRow(parser);
					if (list.isEmpty()) {
						foundData = true;
						break;
					}

					// Rows with one or two cells are passed over without error.
					if (list.size() >= 3) {
						String s1 = list.get(0).value;
						String s2 = list.get(1).value;
						String s3 = list.get(2).value;
						if (s1.equals("End Angle") && s2.equals("Angular velocity at start") && s3.equals("Angular velocity at end")) {
							header = true;
							foundData = true;
						}

						// A Name: row counts only after the header; an earlier one matches nothing
						// and raises the unknown-data error.
						if (s1.equals("Name:") && s3.equals("Comment:") && header) {
							foundData = true;
							if (profileDb != null) {
								profileDb.save(mDbHelper);
							}

							String comment = "";
							if (list.size() >= 4)
								comment = list.get(3).value;

							profileDb = new Profile(s2, comment);
						}

						// Here is data only if header is found
						String t1 = list.get(0).type;
						String t2 = list.get(1).type;
						String t3 = list.get(2).type;
						// Name and header rows hold String cells, so only segment rows pass this
						// test. Velocities are stored in tenths, so "12.5" becomes 125; the angle
						// is truncated toward zero.
						if (t1.equals("Number") && t2.equals("Number") && t3.equals("Number") && header) {
							int endAngle = (int)Double.parseDouble(s1);
							int velStart = (int)(Double.parseDouble(s2)*10.0);
							int velEnd = (int)(Double.parseDouble(s3)*10.0);
							foundData = true;
							if (profileDb != null) {
								profileDb.segments.add(new ProfileSegment(endAngle, velStart, velEnd));
							} else {
								throw new IOException("Missing profile name lineNum=" + parser.getLineNumber());
							}
						}

						if (!foundData) {
							throw new IOException("Unknown data in row lineNum=" + parser.getLineNumber());
						}
					}
				}
				break;
			case XmlPullParser.TEXT:
				break;
			case XmlPullParser.END_TAG:
				tagname = parser.getName();
				// Saves the profile still open when the Table ends.
				if (tagname.equals("Table") && profileDb != null) {
					profileDb.save(mDbHelper);
				}
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Depth counts from the Row start: Cell is level 1 and ss:Data is level 2. Only text directly
	 * inside ss:Data becomes a cell, and whitespace between tags is dropped. The end tag that
	 * takes the level below zero is </Row>, which ends the read. A Data element with no text
	 * yields no cell, so later cells move one position left.
	 */
	private ArrayList<Cell> getRow(XmlPullParser parser) throws XmlPullParserException, IOException {
		String typ = null;
		int level = 0;

		String tagname;
		int eventType = parser.next();
		ArrayList<Cell> list = new ArrayList<Cell>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				level++;
				tagname = parser.getName();

				if (tagname.equals("ss:Data")) {
					typ = parser.getAttributeValue(null, "ss:Type");
				}
				break;

			case XmlPullParser.TEXT:
				if (level == 2) {
					String val = parser.getText();
					list.add(new Cell(val, typ));
				}
				break;

			case XmlPullParser.END_TAG:
				level--;
				if (level < 0) {
					return list;
				}
				break;
			}
			eventType = parser.next();
		}
		return list;
	}
}
