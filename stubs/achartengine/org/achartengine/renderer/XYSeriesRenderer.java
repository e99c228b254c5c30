/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: only the members
 * that MeasureChart calls. It keeps the data it is given; it draws nothing (see README).
 */
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer implements Serializable {
	private int mColor;
	private PointStyle mPointStyle = PointStyle.CIRCLE;
	private boolean mFillPoints;
	private float mLineWidth = 1;

	public void setColor(int color) {
		mColor = color;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}
}
