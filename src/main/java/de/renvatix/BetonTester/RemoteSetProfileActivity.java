/*
 * Loads one stored speed profile by its database id and draws it as a line chart over the
 * activity's layout. onCreate fills profileArr and profileCount through the parent's database
 * helper and sets up the three shared paints, which the inner chart view reads later. When the
 * view gets its size, setPath turns each profile row into one path segment in pixel coordinates.
 * onDraw then draws the axes, tick labels and grid lines, followed by those segments. Two touch
 * helpers move one of two horizontal marker paths to the touched height.
 */
package de.renvatix.BetonTester;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class RemoteSetProfileActivity extends Activity {

	// Debugging
	private static final String TAG = "RemoteSetProfileActivity";
	private static boolean D = true;
	
	float Mx1;
	float My1;
	float x;
	float y;
	
	Paint mPaint;
	Paint mPaintText;
	Paint mPaintLine;
	
	public BetonTester mParent = null;
	public long profile_id = 0;
	public Cursor c = null;
	/**
	 * Holds up to nine profile rows of six ints. Column 0 is a segment's end position on the x
	 * axis, and each segment starts where the previous one ended. Columns 2 and 3 are speeds that
	 * are divided by 10 before scaling, and column 4 holds segment flags.
	 */
	public int[][] profileArr = new int[9][6];
	int profileCount = 0;
	int profileMaxDeg = 0;
	/**
	 * Top of the speed axis: the y axis spans 0 to this value and is split into fifths for grid
	 * lines.
	 */
	int maxSpeed = 25;
	int profileMoveIndex = 0;
	boolean moveEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		D = true;

		mParent = BetonTester.mainApp;
		// The caller must pass the profile id as the long extra "id"; without any extras
		// getExtras() returns null and this line throws.
		profile_id = getIntent().getExtras().getLong("id");
		
		// getProfile returns the number of rows it wrote. At least one row is needed, because the
		// last row's column 0 gives the full x range used for the labels and for kx.
		profileCount = mParent.mDbHelper.getProfile(profile_id, profileArr);
		profileMaxDeg = profileArr[profileCount-1][0];
		
		// The view can be created before the paints exist because it first uses them in
		// onSizeChanged and onDraw, which run only after this method has added the view and
		// returned.
		ProfileChartView mv = new ProfileChartView(this);
		
		setContentView(R.layout.remote_set_profile);

		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.BEVEL);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(3);

        mPaintText = new Paint();
        mPaintText.setColor(0xFFFFFFFF);
        
        mPaintLine = new Paint();
        mPaintLine.setColor(0xFF303030);

		// The chart is laid on top of the inflated layout rather than replacing it, and it fills
		// the whole window.
		this.getWindow().addContentView(mv, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    public class ProfileChartView extends View {

        private Bitmap  mBitmap;
        private Canvas  mCanvas;
        /**
         * One path per profile row, rebuilt in setPath; the size matches the nine rows of
         * profileArr.
         */
        private Path[]  mSegPath = new Path[9];
    
        public  float xa1=0, xa2=100, ya1=50;
        public  float xb1=100, xb2=200, yb1=10;

        private Paint   mBitmapPaint;
        private Path    mPath;
        private Path    mPath2;
        
        public  int line;
        
        public  float kx, ky;
        public  float xSize,ySize, xStartChart, yStartChart, xChartSize, yChartSize;

        /**
         * Builds the two marker paths at fixed positions: mPath is a vertical stroke at xa2 from y
         * 50 to 110, and mPath2 is a horizontal stroke from xb1 to xb2 at yb1.
         */
        public ProfileChartView(Context c) {
            super(c);
            mPath = new Path();
            mPath.moveTo(xa2, ya1);
            mPath.lineTo(xa2, ya1+60);

            mPath2 = new Path();
            mPath2.moveTo(xb1, yb1);
            mPath2.lineTo(xb2, yb1);

            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new bitmap and canvas are made for each new view size, and setPath then recomputes
            // the chart geometry, so the chart coordinates are valid only after the first size
            // change.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            setPath();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            
        	// Y-Achse
        	mPaint.setColor(0xFFCCCCCC);
        	// mPaint is shared with the segment drawing, so its colour and width are changed here
        	// for the axes and grid and set back to red at width 3 before the segments are drawn.
        	mPaint.setStrokeWidth(1);
            canvas.drawLine(xStartChart, 0, xStartChart, ySize, mPaint);

        	// X-Achse
            canvas.drawLine(0, yStartChart, xSize, yStartChart, mPaint);

            mPaint.setStrokeWidth(0);
            mPaint.setColor(0xFF404040);

            // X-Achsenteilungen zeichnen
            mPaintText.setTextAlign(Paint.Align.CENTER);
            // X ticks sit at quarters of the chart width and the labels use integer division. A
            // profileMaxDeg of 360 gives 90, 180, 270 and 360, while 10 gives 2, 5, 7 and 10.
            float x = xStartChart + xChartSize/4;
            canvas.drawLine(x, 0, x, yStartChart + 4, mPaint);
            int deg = profileMaxDeg/4;
            canvas.drawText(Integer.toString(deg), x, yStartChart + mPaintText.getTextSize(), mPaintText);
            x = xStartChart + xChartSize/4*2;
            canvas.drawLine(x, 0, x, yStartChart + 4, mPaint);
            canvas.drawText(Integer.toString(profileMaxDeg/2), x, yStartChart + mPaintText.getTextSize(), mPaintText);
            x = xStartChart + xChartSize/4*3;
            canvas.drawLine(x, 0, x, yStartChart + 4, mPaint);
            canvas.drawText(Integer.toString(profileMaxDeg*3/4), x, yStartChart + mPaintText.getTextSize(), mPaintText);
            mPaintText.setTextAlign(Paint.Align.RIGHT);
            // The last label is right-aligned at the view's right edge so it stays inside the
            // view.
            canvas.drawText(Integer.toString(profileMaxDeg), xSize, yStartChart + mPaintText.getTextSize(), mPaintText);
            
            // 0 hinschreiben
            canvas.drawText("0", xStartChart-4, yStartChart + mPaintText.getTextSize(), mPaintText);
            
     
            // Y-Achsenteilungen zeichnen
            mPaintText.setTextAlign(Paint.Align.RIGHT);
            // Grid lines sit at fifths of the chart height. Each label baseline is moved down by
            // half the text size minus 2 to centre it on its line, and with maxSpeed 25 the labels
            // read 5, 10, 15 and 20.
            float y = yStartChart-yChartSize/5;
            canvas.drawLine(xStartChart -4, y, xSize, y, mPaint);
            y = y+mPaintText.getTextSize()/2-2;
            canvas.drawText(Integer.toString(maxSpeed/5), xStartChart-4, y, mPaintText);
            y = yStartChart-yChartSize/5*2;
            canvas.drawLine(xStartChart -4, y, xSize, y, mPaint);
            y = y+mPaintText.getTextSize()/2-2;
            canvas.drawText(Integer.toString(maxSpeed*2/5), xStartChart-4, y, mPaintText);
            y = yStartChart-yChartSize/5*3;
            canvas.drawLine(xStartChart -4, y, xSize, y, mPaint);
            y = y+mPaintText.getTextSize()/2-2;
            canvas.drawText(Integer.toString(maxSpeed*3/5), xStartChart-4, y, mPaintText);
            y = yStartChart-yChartSize/5*4;
            canvas.drawLine(xStartChart -4, y, xSize, y, mPaint);
            y = y+mPaintText.getTextSize()/2-2;
            canvas.drawText(Integer.toString(maxSpeed*4/5), xStartChart-4, y, mPaintText);
            y = y+mPaintText.getTextSize()/2-2;
            // The top value is drawn at a baseline one text height below the top of the view, not
            // at a grid line.
            canvas.drawText(Integer.toString(maxSpeed), xStartChart-4, mPaintText.getTextSize(), mPaintText);
            mPaint.setColor(0xFFFF0000);
            mPaint.setStrokeWidth(3);
            // Only the first profileCount paths are built by setPath; any later entries of
            // mSegPath are still null.
            for (int i=0; i< profileCount; i++) {
            	canvas.drawPath(mSegPath[i], mPaint);
            }
        }

        private void setPath() {
        	float degKon = 10;
        	
        	ySize = getHeight();
        	xSize = getWidth();
        	
            // Chart Startkoordinate der x-Achse
        	xStartChart = mPaintText.measureText("100%")+2;
            yStartChart = ySize - 3 - mPaintText.getTextSize();
        	xChartSize = xSize - xStartChart;
        	yChartSize = yStartChart - 2;

        	// Gives pixels per speed unit and per x unit. For example, yChartSize 500 and maxSpeed
        	// 25 give ky 20, so a stored value of 125 becomes 12.5 after division by degKon and is
        	// drawn 250 pixels above the x axis.
        	ky = yChartSize / maxSpeed;
            kx = xChartSize / profileArr[profileCount-1][0];

            // Ende des vorherigen Segments = Start des aktuellen Segments
        	int xPos = 0;
        	// Each segment starts at the previous row's column 0 (0 for the first row) and ends at
        	// its own column 0.
        	for (int i=0; i< profileCount; i++) {
                mSegPath[i] = new Path();
        		
        		// FLAG_SegmentRamp marks a ramp, and FLAG_SegmentSlope reverses it so it runs from column 3 to column 2.
        		if ((profileArr[i][4] & Profile.FLAG_SegmentRamp) != 0) {
        			// Rampen-Flag aktiv
        			if ((profileArr[i][4] & Profile.FLAG_SegmentSlope) != 0) {
        				// Rampe von [3] nach [2]
            			mSegPath[i].moveTo(xPos*kx+xStartChart, yStartChart-profileArr[i][3]*ky/degKon);
                        mSegPath[i].lineTo(profileArr[i][0]*kx+xStartChart, yStartChart-profileArr[i][2]*ky/degKon);
        			} else {
        				// Rampe von [2] nach [3]
                		mSegPath[i].moveTo(xPos*kx+xStartChart, yStartChart-profileArr[i][2]*ky/degKon);
                        mSegPath[i].lineTo(profileArr[i][0]*kx+xStartChart, yStartChart-profileArr[i][3]*ky/degKon);
        			}
        		} else {
        			// Rackenbewegung mit eingestellter Geschwindigkeit
            		mSegPath[i].moveTo(xPos*kx+xStartChart, yStartChart-profileArr[i][3]*ky/degKon);
                    mSegPath[i].lineTo(profileArr[i][0]*kx+xStartChart, yStartChart-profileArr[i][3]*ky/degKon);
        		}
        		
    			// Carrying the end position forward joins each segment's start to the previous
    			// segment's end.
    			xPos = profileArr[i][0];
    		}

        }

        private float mX, mY;
        private static final float TOUCH_TOLERANCE = 10;
		private static final float MINP = 0.25f;
		private static final float MAXP = 0.75f;
        
        private void touch_start(float x, float y) {
        	// A touch left of xa2 selects the first marker, and any other touch selects the
        	// second; line records the choice for touch_move. The chosen marker becomes a
        	// horizontal line at the touch height between its own two x limits.
        	if (x < xa2) {
        		line = 1;
        		mPath.reset();
                mPath.moveTo(xa1, y);
                mPath.lineTo(xa2, y);
        	} else {
        		line = 2;
        		mPath2.reset();
                mPath2.moveTo(xb1, y);
                mPath2.lineTo(xb2, y);        		
        	}
        }

        /**
         * Uses line as set by the last touch_start; it redraws that marker at the new height and
         * ignores x.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
                if (line == 1) {
                	mPath.reset();
                    mPath.moveTo(xa1, y);
                    mPath.lineTo(xa2, y);
                } else {
                    mPath2.reset();
                    mPath2.moveTo(xb1, y);
                    mPath2.lineTo(xb2, y);        		
                }
        }

        private void touch_up() {
        }
    }
	            

}
