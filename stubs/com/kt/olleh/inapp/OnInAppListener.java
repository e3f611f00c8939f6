package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

/**
 * Stand-in for the olleh in-app billing SDK's listener: the callbacks that Monster3K implements.
 */
public interface OnInAppListener {
	public void OnResultAPI(String api, Response resp);
	public void OnResultOLDAPI(String api, String ret_msg);
	public void OnResultPurchase(String result);
	public void OnError(String error_code, String error_msg);
	public void OnResultFileURL(String file_path, String file_url_path);
}
