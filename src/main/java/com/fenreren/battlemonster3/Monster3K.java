/*
 * Hosts the native game engine reached through jccvt. onCreate stores the screen size and package
 * name in jccvt's static fields, starts a store update check, and registers this activity as the
 * purchase listener and mRun as the engine listener. It then shows mRun's view with an ad layout
 * on top. Lifecycle callbacks are forwarded to native code as resume, pause and destroy messages.
 * The flags mDialog and bPurchase are shared by the dialogs, the purchase path and key handling:
 * while either is set, the engine is held paused or keys are swallowed, and purchase outcomes go
 * back to native code through java2msg.
 */
package com.fenreren.battlemonster3;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adview.AdViewLayout;
import com.jc.jccvt;
import com.jc.jcrun;
import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.Response;

import dalvik.system.VMRuntime;

public class Monster3K extends KTInAppActivity implements jccvt.Event1Listener{
	private jcrun				mRun		= new jcrun();	// 런 오브젝트
	
	/**
	 * True while one of this activity's own dialogs is open; onResume reads it to pause again at
	 * once.
	 */
	private boolean				mDialog		= false;
	/**
	 * True from the start of a purchase until its result or error is handled; onKeyDown consumes
	 * every key while it is set.
	 */
	private boolean				bPurchase	= false;
	private String				AID			= "YOUR_APP_ID";
	
	/**
	 * Created along with the activity, so runnables posted from netPurchase run on the thread that
	 * built the activity.
	 */
	Handler mHandler = new Handler();
	
	  @Override
      public void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
              VMRuntime.getRuntime().setTargetHeapUtilization(0.7f);

              this.getWindow().addFlags((WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) 		// 화면 자동 꺼짐방지
              		| WindowManager.LayoutParams.FLAG_FULLSCREEN); 	// 전체 화면
              
              // Screen size is stored before the view is set up, because CustomView reads these
              // fields to scale frames and touches.
              jccvt.nDeviceWidth 	= ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
              jccvt.nDeviceHeight = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
              jccvt.strPackageName = getPackageName();
              
              // The in-app listener is handed to init before any purchase can be requested, so
              // results and errors have somewhere to go.
              init ( mInAppListener );
              runService();
              
              // Both listeners must be in place before native code calls back, because every jccvt
              // dispatch method calls through them.
              jccvt.setListener1(this);
              jccvt.setListener2(mRun);
              

              mRun.setContext(this);
              setContentView ( mRun.cview );
              
              // 애드블럭 추가
              initView();
         
      }	
  	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		jccvt.java2system(jccvt.JCCVT_SYS_RESUME);
		
		// A resume while a dialog is up is turned straight back into a pause, so the engine does
		// not run behind the dialog.
		if(mDialog==true) {
			onPause();
		}
	}
	
	@Override
	protected void onPause() {
		// Sound players are stopped first, then the engine is told to pause, and the UI thread
		// sleeps 100 ms before the platform pause runs.
		mRun.mMda.stopAll();
		jccvt.java2system(jccvt.JCCVT_SYS_PAUSE);
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		
		jccvt.java2system(jccvt.JCCVT_SYS_DESTROY);
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		
		mRun.destroy();
		mRun = null;
	
		super.onDestroy();
		finish();
		
		// System.exit ends the process, so nothing after it runs, and all static state in jccvt,
		// including both listeners, starts fresh on the next launch.
		System.gc();
		System.exit(0);
	}
	
	/**
	 * mDialog is set before onPause, so any later onResume keeps the engine paused until dlgResume
	 * clears it.
	 */
	private void dlgPause() {
		mDialog = true;
		onPause();
	}
	
	private void dlgResume() {
		mDialog = false;
		onResume();
	}
	
	/**
	 * Because onDestroy ends with System.exit, exiting here does not wait for the normal activity
	 * lifecycle.
	 */
	private void dlgExit() {
		onPause();
		onDestroy();
	}
	
	public void runService(){
		// The receiver is registered before the service starts so that the reply broadcast is not
		// missed.
		registerReceiver(receiver, new IntentFilter(getPackageName() + ".action.SELF_UPDATE_CHECK_RECEIVERD"));
		
		Intent mintent = new Intent();
		// The package name is passed as the data URI, and the store update-check MIME type selects
		// the service.
		Uri uri = Uri.parse(getPackageName());
		mintent.setDataAndType(uri, "vnd.olleh.app.store/vnd.update.check");
		startService(mintent);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isResult = intent.getExtras().getBoolean("result");

			// The receiver removes itself on its first broadcast, so the update check answers only
			// once per launch.
			unregisterReceiver(receiver);
			
			// Only a true result offers the update. Confirming starts the store's update service
			// and then restarts this package, which ends the running app.
			if(isResult)
			{
				AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(Monster3K.this);	
				mAlertDialog.setMessage("업데이트를 진행하시겠습니까?\n업데이트를 계속 진행하면 어플이 종료됩니다.");
				mAlertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("com.kt.olleh.intent.action.UPDATE");
						intent.putExtra ("type", "APP");
						intent.putExtra ("package_name", getPackageName());
						startService(intent);
						
						ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						am.restartPackage(getPackageName());
					}
				});
				mAlertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();					
					}
				});
				mAlertDialog.create();
				mAlertDialog.show();
			}
		}
	};	

	@Override
	public void netPurchase(final String str, final int price) {
		
		// The request is posted to mHandler so that the dialogs and the purchase call run on the
		// thread that owns the activity.
		mHandler.post( new Runnable() {
		
			@Override
			public void run() {
				try{
					// bPurchase is set before pausing so keys are swallowed for the whole
					// purchase. If purchase throws, both flags are undone and native code gets
					// status 3, the same status the error dialog reports.
					bPurchase = true;
					dlgPause();
					purchase( AID , str );
				}
				catch( Exception e)
				{
					bPurchase = false;
					dlgResume();
					jccvt.java2msg(jccvt.JCCVT_NET_PURCHASE, 1, 3, 0);
				}
			}
		} );
	}
	
	OnInAppListener mInAppListener = new OnInAppListener()
	{
		@Override
		public void OnResultAPI(String api, Response resp)
		{

		}
		
		@Override
		public void OnResultOLDAPI( String api, String ret_msg ) 
		{			
		}

		@Override
		public void OnResultPurchase(String result) 
		{
			// On success the purchase flag is cleared, the engine resumes, and native code is sent
			// status 1.
			bPurchase = false;
			dlgResume();
			jccvt.java2msg(jccvt.JCCVT_NET_PURCHASE, 1, 1, 0);
		}

		@Override
		public void OnError(String error_code, String error_msg)
		{
			
			// Three limit error codes are replaced by a readable title; any other code is shown as
			// the title unchanged.
			if (error_code.compareToIgnoreCase("B007")==0) {
				error_code = "구매 상한 금액 초과";
			} else if (error_code.compareToIgnoreCase("B009")==0) {
				error_code = "일별 상한 금액 초과";
			} else if (error_code.compareToIgnoreCase("B010")==0) {
				error_code = "월별 상한 금액 초과";
			}
			
			new AlertDialog.Builder(Monster3K.this)
		    	.setTitle(error_code)
		    	.setMessage(error_msg)
		    	.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					// Consuming every key and disabling cancel leaves the OK button as the only
					// way out, and that button also resumes the engine and reports status 3.
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				})
		    	.setCancelable(false)
		    	.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			
		    			dialog.dismiss();
		    			bPurchase = false;
		    			dlgResume();
		    			jccvt.java2msg(jccvt.JCCVT_NET_PURCHASE, 1, 3, 0);
		    		}
		    	}).create().show();
		}
		
		@Override
		public void OnResultFileURL( String file_path, String file_url_path )
		{

		}
		
	};
    
  public boolean onKeyDown( int keyCode, KeyEvent event )
	{
	  	// Every key is consumed while a purchase is pending, Back included.
	  	if( bPurchase==true )
			return true;
		
		
	    if ( keyCode == KeyEvent.KEYCODE_BACK ) 
	    {
	    	// The game is paused before the exit prompt. Item 0 resumes it and item 1 exits. The
	    	// prompt swallows keys and can't be cancelled, so neither Back nor a tap outside can
	    	// close it and leave the game paused.
	    	dlgPause();
	        
	        final String[] items = {"아니오.","예,종료합니다."};
			AlertDialog ad = new AlertDialog.Builder(this)
				.setIcon ( R.drawable.icon )
				.setTitle( "종료하시겠습니까?" )
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return true;
					}
				})
				.setCancelable(false)
				.setItems ( items, new DialogInterface.OnClickListener() 
				{
					public void onClick ( DialogInterface dialog, int which ) 
					{
						switch ( which ) 
						{
							case 0:
								dialog.dismiss();
								dlgResume();
								break;
							case 1:
								dlgExit();
								break;
							default:
								break;
						}				
					}
				})
				
				.create();
				ad.show(); 
				
	        return true;
	    }
	    // Keys other than Back are reported as unhandled.
	    return false;
	}

	
	public void initView(){
		
		// The ad layout is added with wrap-content size through addContentView, so it sits on top
		// of mRun's view in the content frame.
		AdViewLayout adLayout = new AdViewLayout(this, "YOUR_ADVIEW_KEY"); 

	      FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
       
       addContentView(adLayout, mlp);
	}
    
}
