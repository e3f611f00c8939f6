package com.kt.olleh.inapp;

import android.app.Activity;

/**
 * Stand-in for the olleh in-app billing SDK's activity, which can't be had here. There is no store:
 * a purchase answers unpaid through OnError, unless a test's own call to setPaid makes it paid.
 */
public class KTInAppActivity extends Activity {
	
	private OnInAppListener mListener = null;
	private boolean mPaid = false;
	
	public void init(OnInAppListener listener) {
		mListener = listener;
	}
	
	public void setPaid(boolean paid) {
		mPaid = paid;
	}
	
	public void purchase(String appId, String itemId) {
		if (mPaid)
			mListener.OnResultPurchase(itemId);
		else
			mListener.OnError("UNPAID", "no store: " + appId + " / " + itemId);
	}
}
