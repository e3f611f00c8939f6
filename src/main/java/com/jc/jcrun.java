/*
 * Bridges a native engine to Android by answering the callbacks of jccvt.Event2Listener. Some
 * requests return their result directly. Others send bytes back through jccvt.java2c, tagged with
 * a request code, and return a status. setContext must run before any callback that uses the
 * context, the view or mMda. It stores the context, creates mMda, signals start and then pause to
 * the native side, and builds the CustomView that receives frames. Media callbacks go to mMda,
 * keyed by mpi, and destroy releases it.
 */
package com.jc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class jcrun implements jccvt.Event2Listener {
	
	/**
	 * Stays null until setContext runs, so calls that reach the context, cview or mMda before then
	 * fail.
	 */
	private Context mContext = null;
	public CustomView cview = null;
	public jcmda mMda = null;
	
	public jcrun(){
		
	}
	
	public void setContext(Context ctx){
		
		mContext = ctx;
		mMda = new jcmda(mContext);
		mMda.create();
		
		// Start and pause reach the native side in this order, before cview is created.
		jccvt.java2system(jccvt.JCCVT_SYS_START);
		jccvt.java2system(jccvt.JCCVT_SYS_PAUSE);
		
		cview = new CustomView(mContext);
	}
	
	public void destroy() {
		mMda.destroy();
		mMda = null;
	}

	@Override
	public int knlExit() { return 1; }

	@Override
	public int knlGetTotalMemory() {
		return (int) Runtime.getRuntime().totalMemory();
	}

	@Override
	public int knlGetFreeMemory() {
		// Garbage is collected first so that freed objects count as free; the long is then cast to
		// int.
		System.gc();
		return (int) Runtime.getRuntime().freeMemory();
	}

	@Override
	public int knlGetSystemProperty(String key) {
		
		// Any other key sends nothing back, yet the method still returns 1.
		if (key.compareTo("PHONENUMBER") == 0 || key.compareTo("MIN") == 0)
		{			
			TelephonyManager telephony = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
			String ret = telephony.getLine1Number();
			// Without a SIM, or where the carrier hides it, there is no number: an empty one is sent.
			if (ret == null)
				ret = "";
			// Strip the +82 country prefix if present
			String[] parts = ret.split("[+]82");
			// For example, "+821012345678" splits into "" and "1012345678", and the second part is
			// kept; a number without the prefix gives one part and is sent unchanged.
			if (parts.length > 1)
				ret = parts[1];
			// The number travels through java2c, not through the return value, which is always 1.
			jccvt.java2c(jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY, ret.getBytes(), ret.getBytes().length);
		}
		else if (key.compareTo("PHONEMODEL") == 0)
		{
			String ret = "android";
			jccvt.java2c(jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY, ret.getBytes(), ret.getBytes().length);
		}
		return 1;
	}

	@Override
	public int knlGetResourceID(String fileName) {
		
		try {
			InputStream is = mContext.getAssets().open(fileName);
			// The size reported is the stream's available() count; -1 means the asset could not be
			// opened.
			int fileSize = is.available();
			is.close();
			return fileSize;
		} catch (IOException e){
			return -1;
		}
	}

	@Override
	public int knlGetResource(String fileName) {
		byte[] fileData;
		try {  
			InputStream is = mContext.getAssets().open(fileName);
			int fileSize = is.available();
			
			fileData = new byte[fileSize];

			is.read(fileData, 0, fileSize);
			is.close();
	        
	        // The asset bytes are pushed with the JCCVT_KNL_GET_RESOURCE code, and 0 signals they
	        // were sent.
	        jccvt.java2c(jccvt.JCCVT_KNL_GET_RESOURCE, fileData, fileSize);	
	        return 0;
	    } catch (IOException e){
			return -1;
		}		
	}

	@Override
	public int phnCallPlace(String phoneNumber) {
		try {
            // Any failure, such as a SecurityException without call permission, is printed and
            // swallowed; 1 is returned either way.
            mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        } catch (Exception e) {
              e.printStackTrace();
        }
		return 1;
	}

	@Override
	public int grpFlushLcd(short[] pixels) {
		
		// The pixel array is handed to cview as it is.
		cview.SetDraw(pixels);
		
		return 0;
	}

	@Override
	public int mdaClipCreate() { return 0; }

	@Override
	public void mdaClipFree(int mpi) {}

	@Override
	public void mdaClipAllocPlayer(int mpi, String fileName) {
		// Clip create and free do nothing, so this is the only place a clip is loaded into mMda
		// for its mpi.
		mMda.load(mpi, fileName);
	}

	@Override
	public void mdaClipFreePlayer(int mpi) {}
	
	@Override
	public void mdaPlay(int mpi, int repeat) {
		mMda.play(mpi, repeat);
	}

	@Override
	public void mdaStop(int mpi) {
		mMda.stop(mpi);
	}

	@Override
	public void mdaClipSetVolume(int mpi, int volume) {
		mMda.volume(mpi, volume);
	}

	@Override
	public void mdaVibrate(int timeout) {
		// The timeout goes to Vibrator.vibrate as milliseconds.
		Vibrator vib = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
	    vib.vibrate(timeout);		
	}

	@Override
	public int fsTotalSpace() {
		
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// The multiply is done in long, and a size past the int range, such as a data partition
		// over 2 GB, is capped at Integer.MAX_VALUE rather than wrapping.
		return (int)Math.min(blockSize*totalBlocks, Integer.MAX_VALUE);
	}

	@Override
	public int fsAvailable() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// This uses the same long multiply and cap as fsTotalSpace, but counts only the blocks
		// still available.
		return (int)Math.min(blockSize*availableBlocks, Integer.MAX_VALUE);
	}

	@Override
	public int userGetPathName() {
		
		File fp = mContext.getFilesDir();
		String ret = fp.getAbsolutePath();
		// The absolute path is sent as bytes in the platform's default charset.
		jccvt.java2c(jccvt.JCCVT_USER_PATH_NAME, ret.getBytes(), ret.getBytes().length);
		
		return 0;
	}

	@Override
	public int setFilterBitmap(int type) {
		
		// Any type other than 0 or 1 leaves the paint's filter setting unchanged.
		switch (type)
		{
			case 0: cview.paint.setFilterBitmap(false); break;
			case 1: cview.paint.setFilterBitmap(true); break;
		}
		
		return 0;
	}

}
