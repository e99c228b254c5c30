/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: only the members
 * that MeasureChart calls. It keeps the data it is given; it draws nothing (see README).
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

public class XYMultipleSeriesDataset implements Serializable {
	private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized void removeSeries(int index) {
		mSeries.remove(index);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
