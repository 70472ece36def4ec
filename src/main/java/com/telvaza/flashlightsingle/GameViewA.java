/*
 * A square touch target centred in the main layout that shows the torch state as a grey or cyan
 * filled circle with a scaled light icon on top. Its side is 80% of ScreenParamUtil's compass
 * width, and the icon is shrunk to at most a third of that side and centred. On ACTION_DOWN a tap
 * either stops the activity's running flash thread or toggles the torch through MainActivity.
 * MainActivity in turn calls toChangeGameViewStatus to switch the circle colour and redraw.
 */
package com.telvaza.flashlightsingle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class GameViewA extends ImageView {

	private String TAG = "GameViewA";
	/**
	 * 0 draws the grey circle and 1 the cyan one; any other value draws only the icon.
	 */
	private int STATUS = 0;
	private MainActivity mainActivity;
	
	private Paint mBitPaint;
    private Bitmap mBitmap;
	
	private int WIDTH, HEIGHT;
	private Rect mSrcRect, mDestRect;
	
	private Paint paintFillOn;
	private Paint paintFillOff;
	
	public GameViewA(Context context) {
		super(context);

		// The cast requires a MainActivity context, which the touch listener calls back into.
		mainActivity = (MainActivity) context;
	    
	    int compassWidth = ScreenParamUtil.getCompassViewWidth(mainActivity) * 8 / 10;
	    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(compassWidth, compassWidth);
	    layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
	    
		this.setLayoutParams(layoutparams);
		this.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// WIDTH must be set before initBitmap, which scales the icon against WIDTH / 3.
		WIDTH = compassWidth;
		HEIGHT = WIDTH;
		
		mBitmap = initBitmap(mainActivity);
		
		init_paint();
		
		mSrcRect = new Rect(0 , 0 , mBitmap.getWidth() , mBitmap.getHeight());
        // Centres the icon: with WIDTH 600 and a 200-pixel icon, left and top are both (600 - 200)
        // / 2 = 200, so the destination spans 200 to 400 on each axis.
        int left = (WIDTH - mBitmap.getWidth()) / 2;
        int top = (HEIGHT - mBitmap.getHeight()) / 2;
        mDestRect = new Rect(left, top, mBitmap.getWidth()+left, mBitmap.getHeight()+top);
		
	    this.setOnTouchListener(new GameViewAOnTouchListener());
	}

	class GameViewAOnTouchListener implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.i(TAG, "GameViewAOnTouchListener onTouch()");
			// Only the press acts, so a tap takes effect as soon as the finger goes down.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				
				// A running SOS or strobe thread is stopped rather than toggled, and initLight
				// also turns the torch off.
				if(mainActivity.getThread() != null) {	// SOS 閃光
					mainActivity.initLight();
				}else {
					
					if(!mainActivity.getCameraStatus()) {
						mainActivity.openCamera();
					}else {
						mainActivity.closeCamera();
					}

				}

			}else if(event.getAction() == MotionEvent.ACTION_UP){
			}
			
			// Not consuming the event leaves the view's own touch handling to run.
			return false;
		}
		
	}
	
	// 初始化畫筆
    private void init_paint(){
    	
    	// 設定外圈的配置
    	mBitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	// Filtering and dithering smooth the icon where drawBitmap maps it into mDestRect.
    	mBitPaint.setFilterBitmap(true);
    	mBitPaint.setDither(true);
    	
    	paintFillOff = new Paint(); 
        paintFillOff.setColor(Color.argb(255, 100, 100, 100));
        paintFillOff.setAntiAlias(true); 
        paintFillOff.setStyle(Paint.Style.FILL);
        
        paintFillOn = new Paint(); 
        paintFillOn.setColor(Color.argb(255, 0, 255, 255));
        paintFillOn.setAntiAlias(true); 
        paintFillOn.setStyle(Paint.Style.FILL);

    }
    
    private Bitmap initBitmap(Context _context) {
    	Bitmap scaleBitmap = null;
    	
		try {
			InputStream inputStream = _context.getAssets().open("ic_light.png");
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			
			int bmpWidth = bitmap.getWidth(); 
	    	int bmpHeight = bitmap.getHeight();
	    	
			Log.i(TAG, "bmpWidth " + bmpWidth);
			Log.i(TAG, "WIDTH/3 " + WIDTH/3);
			
	    	float rate = 1;
			// The icon is only shrunk, never enlarged. With WIDTH 600 the limit is 200, so a
			// 400-pixel-wide icon gets rate 200 / 400 = 0.5, while a 150-pixel one keeps rate 1.
			// WIDTH / 3 is integer division done before the float cast.
			if(bmpWidth > (WIDTH / 3)) {
				rate = (float) (WIDTH / 3) / bmpWidth;
			}
			
			Matrix matrix = new Matrix();		// 構造縮放比
	    	matrix.postScale(rate, rate);	// 縮放
	    	
			// Using the same rate on both axes keeps the aspect ratio, and the final true filters
			// the scaled pixels.
			scaleBitmap = Bitmap.createBitmap(bitmap, 0, 0,		// 建立Bitmap
	    			bmpWidth, bmpHeight, matrix, true);
			
			inputStream.close();
		} catch (IOException e) {
			// On IOException the stack trace is printed and null is returned.
			e.printStackTrace();
		}

        return scaleBitmap;
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        invalidate();
        
    }
    
    public void toChangeGameViewStatus(int _status) {
    	Log.i(TAG, "toChangeGameViewStatus " + _status);
    	// MainActivity posts this call through runOnUiThread, so the field is written on the UI
    	// thread before invalidate schedules onDraw.
    	STATUS = _status;
    	invalidate();
    	
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	switch(STATUS){
		case 0:
			// HEIGHT equals WIDTH, so a centre and radius of WIDTH / 2 give a circle that fills
			// the square.
			canvas.drawCircle(WIDTH/2, WIDTH/2, WIDTH/2, paintFillOff);
			break;
		case 1:
			canvas.drawCircle(WIDTH/2, WIDTH/2, WIDTH/2, paintFillOn);
			break;
		}
    	
		// Drawn after the circle so the icon stays on top.
		canvas.drawBitmap(mBitmap, mSrcRect, mDestRect, mBitPaint);
	}

}
