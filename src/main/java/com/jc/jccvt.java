/*
 * Bridges Java and the native library loaded as jccvt. Native code calls the private c2java
 * methods with a message code and arguments, and each one routes the code to a method of a
 * registered listener and returns that method's result. Java calls the native java2 methods to
 * send lifecycle, touch and purchase messages. Purchases go to the single Event1Listener and all
 * other requests to the single Event2Listener, both held in static fields. Screen and frame sizes
 * are also shared here as static fields that the view reads.
 */
package com.jc;

public class jccvt 
{
	public static final int		JCCVT_SYS_START							= 0;
	public static final int		JCCVT_SYS_RESTART						= 1;
	public static final int		JCCVT_SYS_RESUME						= 2;
	public static final int		JCCVT_SYS_PAUSE							= 3;
	public static final int		JCCVT_SYS_DESTROY						= 4;
	public static final int		JCCVT_SYS_HANDLE_EVENT					= 5;
	
	public static final int		JCCVT_KNL_EXIT							= 11;
	public static final int		JCCVT_KNL_GET_TOTAL_MEMORY				= 12;
	public static final int		JCCVT_KNL_GET_FREE_MEMORY				= 13;
	public static final int		JCCVT_KNL_GET_SYSTEM_PROPERTY			= 14;
	public static final int		JCCVT_KNL_GET_RESOURCE_ID				= 15;
	public static final int		JCCVT_KNL_GET_RESOURCE					= 16;
	
	public static final int		JCCVT_PHN_CALL_PLACE					= 21;
	
	public static final int		JCCVT_GRP_FLUSH_LCD						= 31;
	
	public static final int		JCCVT_MDA_CLIP_CREATE					= 41;
	public static final int		JCCVT_MDA_CLIP_FREE						= 42;
	public static final int		JCCVT_MDA_CLIP_ALLOC_PLAYER				= 43;
	public static final int		JCCVT_MDA_CLIP_FREE_PLAYER				= 44;
	public static final int		JCCVT_MDA_CLIP_PLAY						= 45;
	public static final int		JCCVT_MDA_CLIP_STOP						= 46;
	public static final int		JCCVT_MDA_CLIP_VOLUME					= 47;
	public static final int		JCCVT_MDA_VIBRATE						= 48;
	
	public static final int		JCCVT_FS_TOTAL_SPACE					= 51;
	public static final int		JCCVT_FS_AVAILABLE						= 52;
	
	public static final int		JCCVT_USER_PATH_NAME					= 100;
	public static final int		JCCVT_USER_DISPLAY_SHARP				= 101;
	public static final int		JCCVT_USER_DISPLAY_SMOOTH				= 102;
	public static final int		JCCVT_USER_LCD_SIZE						= 103;
	
	public static final int		JCCVT_NET_PURCHASE						= 61;
	
	
	static 
	{
		// The library is loaded when the class is first used, so the native methods are linked
		// before any call.
		System.loadLibrary("jccvt");
	}

	// Called from native code: C -> Java
	private static int c2javamsg(int msg)
	{
		// An unknown message leaves the result at 0.
		int	ret	= 0;
		
		switch (msg)
		{
			// evt2listener must be set first, since every listed case calls through it. The two
			// display messages turn bitmap filtering off (0) or on (1).
			case jccvt.JCCVT_USER_PATH_NAME:			ret = evt2listener.userGetPathName();						break;
			case jccvt.JCCVT_KNL_GET_TOTAL_MEMORY:		ret = evt2listener.knlGetTotalMemory();						break;
			case jccvt.JCCVT_KNL_GET_FREE_MEMORY:		ret = evt2listener.knlGetFreeMemory();						break;
			case jccvt.JCCVT_USER_DISPLAY_SHARP:		ret = evt2listener.setFilterBitmap( 0 );					break;
			case jccvt.JCCVT_USER_DISPLAY_SMOOTH:		ret = evt2listener.setFilterBitmap( 1 );					break;
			case jccvt.JCCVT_KNL_EXIT:					ret = evt2listener.knlExit();								break;
			case jccvt.JCCVT_FS_TOTAL_SPACE:			ret = evt2listener.fsTotalSpace();							break;
			case jccvt.JCCVT_FS_AVAILABLE:				ret = evt2listener.fsAvailable();							break;
		}
		return ret;
	}
	
	private static int c2javaint(int msg, int p1, int p2, int p3)
	{
		int ret = 0;
		switch (msg)
		{	
			case jccvt.JCCVT_MDA_CLIP_STOP:				evt2listener.mdaStop( p1 );									break;
			case jccvt.JCCVT_MDA_CLIP_VOLUME:			evt2listener.mdaClipSetVolume( p1, p2 );					break;
			case jccvt.JCCVT_MDA_CLIP_CREATE:			ret = evt2listener.mdaClipCreate();							break;
			case jccvt.JCCVT_MDA_CLIP_FREE:				evt2listener.mdaClipFree( p1 );								break;
			case jccvt.JCCVT_MDA_CLIP_FREE_PLAYER:		evt2listener.mdaClipFreePlayer( p1 );						break;
			// The frame size is kept here directly instead of going to a listener; these fields
			// size CustomView's bitmap and its touch scaling.
			case jccvt.JCCVT_USER_LCD_SIZE:				nPixelWidth = p1; nPixelHeight = p2;						break;
			case jccvt.JCCVT_MDA_CLIP_PLAY:				evt2listener.mdaPlay( p1, p2 );								break; 
			case jccvt.JCCVT_MDA_VIBRATE:				evt2listener.mdaVibrate( p1 );								break;
		}
		return ret;
	}

	private static int c2javastring(int msg, String str1, int p1, int p2)
	{
		int ret = 0;
		switch (msg)
		{	
			case jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY:	ret = evt2listener.knlGetSystemProperty( str1 );			break;
			case jccvt.JCCVT_KNL_GET_RESOURCE_ID:		ret = evt2listener.knlGetResourceID( str1 );				break;
			case jccvt.JCCVT_KNL_GET_RESOURCE:			ret = evt2listener.knlGetResource( str1 );					break;
			case jccvt.JCCVT_PHN_CALL_PLACE:			ret = evt2listener.phnCallPlace( str1 );					break;
			// Among the string messages, only the first four return a result; player allocation
			// and purchase return 0.
			case jccvt.JCCVT_MDA_CLIP_ALLOC_PLAYER:		evt2listener.mdaClipAllocPlayer( p1, str1 );				break;
			// p1 is passed on as the price. This is the only message routed to evt1listener.
			case jccvt.JCCVT_NET_PURCHASE:				evt1listener.netPurchase( str1, p1 );						break;
		}
		return ret;
	}

	private static int c2javashorts(int msg, short[] arr)
	{
		int ret = 0;
		switch (msg)
		{
			case JCCVT_GRP_FLUSH_LCD:		ret = evt2listener.grpFlushLcd( arr );								break;
		}
		return ret;
	}
	
	private static int c2javabytes(int msg, byte[] arr)
	{
		int ret = 0;
		// No byte message is handled, so this returns 0 for every code.
		switch (msg)
		{

		}
		return ret;
	}

	// Native method: Java -> C
	public native static int java2system(int msg);
	public native static int java2msg(int msg, int p1, int p2, int p3);
	public native static int java2c(int msg,  byte[] arr, int size);

	/**
	 * Engine frame size in pixels, set by the USER_LCD_SIZE message from native code.
	 */
	public static int 		nPixelWidth;
	public static int 		nPixelHeight;
	/**
	 * Device screen size, set by the activity before its view is built.
	 */
	public static int 		nDeviceWidth;
	public static int 		nDeviceHeight;
	public static String 	strPackageName	= null;
	
	/**
	 * Only one listener of each kind is held, so setting a new one replaces the old. Both must be
	 * set before native code sends a message that uses them.
	 */
	private static Event1Listener	evt1listener	= null;
	private static Event2Listener	evt2listener	= null;

	public interface Event1Listener {
		public void netPurchase(String str, int price);
	}

	public interface Event2Listener {	
		public int	 knlExit();
		public int	 knlGetTotalMemory();
		public int	 knlGetFreeMemory();
		public int	 knlGetResourceID( String str );
		public int	 knlGetResource( String str );
		public int	 knlGetSystemProperty( String str );
		public int	 fsTotalSpace();
		public int	 fsAvailable();
		public int	 phnCallPlace( String str );
		public int	 grpFlushLcd( short[] outbuf );
		public int 	 mdaClipCreate();
		public void	 mdaClipFree( int clip_id );
		public void	 mdaClipFreePlayer( int player_id );
		public void	 mdaClipAllocPlayer( int player_id, String str );
		public void	 mdaPlay( int player_id, int loop );
		public void	 mdaStop( int player_id );
		public void	 mdaClipSetVolume( int player_id, int pervol );
		public int	 userGetPathName();
		public int	 setFilterBitmap( int isfilter );
		public void  mdaVibrate( int timeout );
	}
	
	public static void setListener1(Event1Listener listener) {
		evt1listener = listener;
	}

	public static void setListener2(Event2Listener listener) {
		evt2listener = listener;
	}
}
