package com.telvaza.flashlightsingle;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen sizes that the views are laid out from.
 */
public class ScreenParamUtil {

	/**
	 * The width that the torch view and the buttons are sized from: the screen's width in pixels.
	 */
	public static int getCompassViewWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
