/*
 * Shows and hides an indeterminate progress spinner over an activity's content, at a position
 * given as fractions of the screen size. The constructor adds a full-screen RelativeLayout overlay
 * and measures the physical screen once. SetVisibility then posts UI-thread work that builds a new
 * spinner in the overlay or clears the overlay. pos and useLargeIcon are read each time a spinner
 * is built.
 */
package com.midavex.etherlords;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.view.Display;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

public class IndeterminateProgressBar
{
	public static final String TAG = "EoUnityPluginActivity";

	Activity context;
	boolean visible;
	RelativeLayout layout;
	/**
	 * Position as fractions of screen width and height; the default is horizontally centred and
	 * seven eighths of the way down.
	 */
	public PointF pos;
	public float horizontalPos;
	public float verticalPos;
	public boolean useLargeIcon;
	/**
	 * Physical display size in pixels, set once in the constructor; it stays 0,0 if the lookup
	 * throws.
	 */
	private Point screenSize;
	
	
	public boolean isVisible()
	{
         return visible;
	}

	public IndeterminateProgressBar (Activity _context) {
		context = _context;
		visible = false;
		layout = new RelativeLayout(context);	
		// The overlay covers the whole content area.
		context.addContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		pos = new PointF(0.5f, 0.875f);
		getScreenSize();
	}

	/**
	 * From API 17, getRealSize gives a size that includes the system bars. Older versions call
	 * getRawWidth and getRawHeight through reflection. Any exception is only printed, so the size
	 * stays zero.
	 */
	@SuppressLint("NewApi")
	private void getScreenSize()
	{
		screenSize = new Point();
		try 
		{
			Display display = context.getWindowManager().getDefaultDisplay();
		
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealSize(screenSize);
			}
			else {
	    		Method mGetRawH = Display.class.getMethod("getRawHeight");
	    		Method mGetRawW = Display.class.getMethod("getRawWidth");
	    		screenSize.x = (Integer) mGetRawW.invoke(display);
	    		screenSize.y = (Integer) mGetRawH.invoke(display);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Posts UI work only when the requested state differs from the stored one. visible is updated
	 * at once on the calling thread, before the posted runnable runs, so a repeated call with the
	 * same value is ignored even if the first has not yet taken effect.
	 */
	public void SetVisibility(Boolean visibility)
	{
		if (visibility ) 
		{
			if (!visible)
			{
				context.runOnUiThread(new Runnable() {			
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void run() {
						ProgressBar pb;
						// The style is chosen at each show, so changing useLargeIcon takes effect
						// the next time the spinner is shown.
						if (useLargeIcon)
						{
							pb = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
						}
						else
						{
							pb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);	
						}                		
						pb.bringToFront();
						pb.setIndeterminate(true);
						RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				        rparams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE); 
				        
				        // Offset from the centre of the screen to the relative position pos
				        int posX = (int)(screenSize.x * pos.x - screenSize.x / 2);
				        // Example: on a 1080x1920 screen with the default pos, posX = 1080*0.5 -
				        // 540 = 0 and posY = 1920*0.875 - 960 = 720.
				        int posY = (int)(screenSize.y * pos.y - screenSize.y / 2);
						pb.setX(posX);
						pb.setY(posY);
				        
						layout.addView(pb, rparams);
					}
				});
			}                	
		}
		else
		{
			if (visible)
			{
                context.runOnUiThread(new Runnable() {	          
					public void run() {
						// Clears every child, so the spinner from each earlier show goes too.
						layout.removeAllViews();						
					}
				});              		
			}                	
		}
		visible = visibility;			
	}     
}
