package com.adview;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdView banner, which can't be had here: a plain empty layout that shows no ads.
 */
public class AdViewLayout extends FrameLayout {
	
	public AdViewLayout(Activity activity, String key) {
		super(activity);
	}
}
