/*
 * Keeps a fixed pool of five MediaPlayer slots, indexed 0 to 4, that play asset files. create
 * fills the pool, load binds an asset to a slot, play prepares and starts it, and destroy stops
 * and releases every slot. create must run before any other call.
 */
package com.jc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class jcmda
{
	private final int MP_COUNT	= 5;
	private MediaPlayer[] mps	= null;
	private Context 	  mContext;

	public jcmda( Context context )
	{
		mps			= null;
		mContext	= context;
	}
	
	public void create()
	{
		mps = new MediaPlayer[MP_COUNT];
		for( int i=0; i<MP_COUNT; i++)
		{
			mps[i] = new MediaPlayer();
		}
	}
	
	public void destroy()
	{
		stopAll();
		for (int i=0; i<MP_COUNT; i++ )
		{
			mps[i].release();
			mps[i] = null;
		}
		mps = null;
	}
	
	public void load( int idx, String strFileName )
	{
		// Out-of-range slots are ignored, and failures while opening the asset are dropped without
		// notice.
		if ( idx<0 || idx>=MP_COUNT ) return;
		try
		{
			mps[idx].reset();
			mps[idx].setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor afd = mContext.getAssets().openFd( strFileName );
            mps[idx].setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
            afd.close();
		} catch ( Exception e ) {
			
		}
	}
	
	public void play( int idx, int loop )
	{
		if ( idx<0 || idx>=MP_COUNT ) return;
		// A playing slot is stopped first so that prepare can be called on it again.
		stop( idx );
		try
		{
			mps[idx].prepare();
		} catch ( Exception e ) { 
		
		}
		if ( loop==1 ) mps[idx].setLooping( true );
		mps[idx].start();
	}
	
	public void stop( int idx )
	{
		if ( idx<0 || idx>=MP_COUNT ) 	return;
		if ( mps[idx]==null || mps[idx].isPlaying()!=true ) return;
		if ( mps[idx].isLooping()==true ) mps[idx].setLooping(false);
		mps[idx].stop();
	}
	
	public void stopAll()
	{
		for( int i=0; i<MP_COUNT; i++ )
			stop( i );
	}
	
	public void volume( int idx, int volume )
	{
		if ( idx<0 || idx>=MP_COUNT ) return;
		if ( mps[idx]==null ) return;
		// Volume is a percentage applied to both channels, so 50 gives 0.5.
		mps[idx].setVolume( volume/100.0f, volume/100.0f );
	}
}
