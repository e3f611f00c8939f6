/*
 * Shows frames from the native engine and feeds touches back to it. SetDraw copies an RGB 565
 * frame of jccvt.nPixelWidth by nPixelHeight into a bitmap and scales it onto a surface of the
 * device size. Touches are scaled the other way and sent with java2msg. Drawing happens only while
 * the surface exists, which surfaceCreated and surfaceDestroyed track.
 */
package com.jc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ShortBuffer;

/*
 * SurfaceView Class
 */
public class CustomView extends SurfaceView  implements SurfaceHolder.Callback 
{
	private 	Bitmap 			bmp 	= null;
	/**
	 * Holds 0 before the surface exists, 1 while it exists and 2 after it is destroyed; SetDraw
	 * draws only at 1.
	 */
	private 	int 			nCreate = 0;
	/**
	 * Last device position sent for a move. The value -1 forces the first move after an up to be
	 * sent, since real coordinates are never below 0.
	 */
	private 	float			nTouchX = -1;
	private 	float			nTouchY = -1;
	private 	Rect			from	= new Rect();
	private 	Rect			to		= new Rect();
	private 	SurfaceHolder 	holder;
	public 		Paint 			paint 	= new Paint();
	
	public CustomView( Context context ) 
	{
		super( context );
		
		// The native frame size must already be set in jccvt when the view is built, because the
		// source rectangle and the bitmap are sized from it only once.
		from.set( 0, 0, jccvt.nPixelWidth, jccvt.nPixelHeight );
		to.set  ( 0, 0, jccvt.nDeviceWidth, jccvt.nDeviceHeight );
		paint.setFilterBitmap( true );
		
		holder = getHolder();
		holder.addCallback( this );
		holder.setFixedSize( jccvt.nDeviceWidth, jccvt.nDeviceHeight );

		bmp = Bitmap.createBitmap( jccvt.nPixelWidth, jccvt.nPixelHeight, Bitmap.Config.RGB_565 );
	}
	
	public void mTouchEvent( int nActionCode, float x, float y )
	{
		switch( nActionCode )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Device coordinates map to engine pixels by ratio: a 480-wide frame on a 960-wide
				// screen turns x = 300 into 150. Down sends event code 1, move sends 2 and up
				// sends 3.
				x = jccvt.nPixelWidth*x/jccvt.nDeviceWidth;
				y = jccvt.nPixelHeight*y/jccvt.nDeviceHeight;
				jccvt.java2msg( jccvt.JCCVT_SYS_HANDLE_EVENT, 1, (int)x, (int)y);
				break;
			case MotionEvent.ACTION_UP:	
			case MotionEvent.ACTION_POINTER_UP:
				nTouchX = -1;
				nTouchY = -1;
				x = jccvt.nPixelWidth*x/jccvt.nDeviceWidth;
				y = jccvt.nPixelHeight*y/jccvt.nDeviceHeight;
				jccvt.java2msg( jccvt.JCCVT_SYS_HANDLE_EVENT, 3, (int)x, (int)y);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move is sent only when it differs by at least one device pixel on either axis
				// from the last move sent.
				if ( Math.abs(nTouchX-x)>=1.0f || Math.abs(nTouchY-y)>=1.0f )
				{
					nTouchX = x;
					nTouchY = y;
					x = jccvt.nPixelWidth*x/jccvt.nDeviceWidth;
					y = jccvt.nPixelHeight*y/jccvt.nDeviceHeight;
					jccvt.java2msg( jccvt.JCCVT_SYS_HANDLE_EVENT, 2, (int)x, (int)y);
				}
				break;
		}		
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ) 
	{
		int 	nPointCount	= event.getPointerCount();
	
		if ( nPointCount<1 )		return false;
		
		int 	nAction		= event.getAction();
		int 	nActionCode	= nAction & MotionEvent.ACTION_MASK;
		int 	nPointID;
		int 	nPointIndex;
		float 	x;
		float 	y;
		
		switch ( nActionCode ) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				nPointID 	= event.getPointerId(0);
				nPointIndex = event.findPointerIndex(nPointID);
				x 			= event.getX(nPointIndex);
				y 			= event.getY(nPointIndex);
				mTouchEvent ( nActionCode, x, y );
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// The index of the acting pointer is held in the upper bits of the action value.
				nPointIndex	= (nAction >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				nPointID 	= event.getPointerId(nPointIndex);
				x 			= event.getX(nPointIndex);
				y 			= event.getY(nPointIndex);
				mTouchEvent ( nActionCode, x, y );
				break;
			case MotionEvent.ACTION_MOVE:
				// multi-touch moves are not handled
				if ( nPointCount>1 )	return false;
				for ( int i=0; i<nPointCount; i++ ) {
					nPointID 	= event.getPointerId(i);
					nPointIndex = event.findPointerIndex(nPointID);
					x 			= event.getX(nPointIndex);
					y 			= event.getY(nPointIndex);
					mTouchEvent ( nActionCode, x, y );
				}
				break;
		}
		
		return true;
	}
	
	public void SetDraw ( short[] inbuf )
	{	
		if( nCreate!=1 ) return;
		if( bmp==null  ) return;
		
		// A null buffer redraws the last frame, which surfaceChanged relies on. A non-null buffer
		// must hold at least nPixelWidth times nPixelHeight shorts.
		if ( inbuf!=null ) bmp.copyPixelsFromBuffer( ShortBuffer.wrap( inbuf ) );
		
		Canvas canvas = null;

        try {
        	
        	canvas = holder.lockCanvas(to);
            
        	synchronized ( holder ) {
        		// The bitmap is stretched from the engine's frame rectangle to the full device
        		// rectangle, smoothed or not according to paint's filter flag.
        		canvas.drawBitmap( bmp, from, to, paint );
            }
        } finally {
            if ( canvas != null )
                holder.unlockCanvasAndPost(canvas);
        }	
	}
	
	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) 
	{
		SetDraw(null);
	}
	
	@Override
	public void surfaceCreated( SurfaceHolder holder ) 
	{
		nCreate = 1;
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) 
	{
		nCreate = 2;
	}
}
