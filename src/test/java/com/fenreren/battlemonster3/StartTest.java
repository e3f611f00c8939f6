/*
 * Checks the launch from setup: the native calls it made, window flags, the frame and device
 * sizes, the view layout, and the update check. It then creates the surface and touches the
 * centre. The pixels the game draws are checked, and the screen is written to target/screen.png.
 */
package com.fenreren.battlemonster3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.adview.AdViewLayout;
import com.jc.jccvt;

import java.io.FileOutputStream;

import org.junit.Test;

/** The README's start: touches the screen once and writes what the game shows to target/screen.png. */
public class StartTest extends GameTest {
	
	@Test
	public void startsTheGameAndShowsItsFrame() throws Exception {
		// A launch sends system events 0, 3 and 2 in that order.
		assertEquals("java2system(0)\njava2system(3)\njava2system(2)\n", sent());
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), jccvt.nDeviceWidth);
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), jccvt.nDeviceHeight);
		assertEquals(240, jccvt.nPixelWidth);
		assertEquals(320, jccvt.nPixelHeight);
		// The game's view comes first in the content and the ad layout second.
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(run().cview, content.getChildAt(0));
		assertTrue(content.getChildAt(1) instanceof AdViewLayout);
		String pkg = activity.getPackageName();
		// The first started service is the store's update check for this package; its reply comes
		// back through the registered receiver.
		Intent check = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(pkg, check.getDataString());
		assertEquals("vnd.olleh.app.store/vnd.update.check", check.getType());
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(pkg + ".action.SELF_UPDATE_CHECK_RECEIVERD")));
		
		surface().surfaceCreated(run().cview.getHolder());
		touch(MotionEvent.ACTION_DOWN, 160, 235);
		// The centre of the 320x470 screen becomes 120,160 in the 240x320 frame.
		assertEquals("java2msg(5, 1, 120, 160)\n", sent());
		Bitmap screen = ScreenShadow.screen;
		assertEquals(0xFFFFFF00, screen.getPixel(160, 235));
		assertEquals(0xFF0000FF, screen.getPixel(10, 10));
		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}
