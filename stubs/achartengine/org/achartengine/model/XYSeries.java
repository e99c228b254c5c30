/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: only the members
 * that MeasureChart calls. It keeps the data it is given; it draws nothing (see README).
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

public class XYSeries implements Serializable {
	private final String mTitle;
	private final int mScaleNumber;
	private final ArrayList<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title, int scaleNumber) {
		mTitle = title;
		mScaleNumber = scaleNumber;
	}

	public synchronized void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}
}
