/*
 * Classifies the screen by orientation, and by a size class computed from physical diagonal and
 * density.
 */
package com.alvatec.aces;

import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class DeviceInfo {
	
    enum device {phone, bigphone, tablet;}


	public static int getScreenOrientation(Display display) {
	    final int orientation;
	    if(display.getWidth()==display.getHeight()){
	      orientation = Configuration.ORIENTATION_SQUARE;
	    } else{ 
			if(display.getWidth() < display.getHeight()){
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
	    }
	    
	    return orientation;
	}
		
	public static device getDeviceType(Display display)
	{
	    DisplayMetrics dm = new DisplayMetrics();
	    display.getMetrics(dm);
	    // Diagonal in inches from pixels over dpi; 1080 by 1920 at 440 dpi gives about 5.0, a
	    // bigphone unless density is low or medium.
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y);
	    
	    // Checked in order: 6.9 inches or more is a tablet at any density; below that, low or
	    // medium density means phone.
	    if (screenInches >= 6.9)
	    	return device.tablet;
	    else if (dm.densityDpi == DisplayMetrics.DENSITY_LOW || dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
	    	return device.phone;
	    else if (screenInches >= 4.0)
	    	return device.bigphone;
	    else
	    	return device.phone;
	}
	
	static boolean isNookSimpleTouch()
	{
		return (Build.BRAND.toLowerCase().equals("nook") && Build.MODEL.toLowerCase().equals("nook"));
	}
}
