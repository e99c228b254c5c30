/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: only the members
 * that MeasureChart calls. It keeps the data it is given; it draws nothing (see README).
 */
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps chart settings with no drawing behind them. Only the titles, the x-axis maximum and the
 * series renderers can be read back; the other settings are stored without a getter and change
 * nothing, whereas AChartEngine's charts use them when drawing.
 */
public class XYMultipleSeriesRenderer implements Serializable {
	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private String mChartTitle = "";
	private String mXTitle = "";
	private String mYTitle = "";
	private double mXMin, mXMax, mYMin, mYMax;
	private int mAxesColor, mLabelsColor, mXLabels, mYLabels;
	private float mPointSize, mAxisTitleTextSize, mChartTitleTextSize, mLabelsTextSize, mLegendTextSize;
	private boolean mShowGrid, mZoomButtonsVisible;
	private int[] mMargins;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public void removeSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.remove(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public String getXTitle() {
		return mXTitle;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public String getYTitle() {
		return mYTitle;
	}

	public void setXAxisMin(double min) {
		mXMin = min;
	}

	public void setXAxisMax(double max) {
		mXMax = max;
	}

	public double getXAxisMax() {
		return mXMax;
	}

	public void setYAxisMin(double min) {
		mYMin = min;
	}

	public void setYAxisMax(double max) {
		mYMax = max;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		mLegendTextSize = size;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public void setZoomButtonsVisible(boolean visible) {
		mZoomButtonsVisible = visible;
	}
}
