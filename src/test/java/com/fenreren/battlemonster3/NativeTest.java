/*
 * Checks the answers jcrun gives when native code calls jccvt's c2java* entry points. Each test
 * passes a JCCVT_* code with its arguments through native2java. It then checks the int returned
 * and the state the call changed: the started activity, the players, the vibrator. It also checks
 * the java2c or java2msg lines the game sent back, which sent() reads after an earlier sent() has
 * cleared older lines.
 */
package com.fenreren.battlemonster3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.jc.jccvt;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/** The callbacks that jcrun serves when native code calls jccvt's c2java* methods. */
public class NativeTest extends GameTest {
	
	@Test
	public void exitAndMemoryReportTheRuntime() throws Exception {
		// EXIT answers 1, and total memory comes back as the runtime's figure cut to int.
		assertEquals(1, native2java("c2javamsg", jccvt.JCCVT_KNL_EXIT));
		assertEquals((int) Runtime.getRuntime().totalMemory(), native2java("c2javamsg", jccvt.JCCVT_KNL_GET_TOTAL_MEMORY));
		int free = native2java("c2javamsg", jccvt.JCCVT_KNL_GET_FREE_MEMORY);
		assertTrue(free > 0 && free <= Runtime.getRuntime().totalMemory());
	}
	
	@Test
	public void systemPropertiesAreSentToNative() throws Exception {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("+821012345678");
		// Drops earlier lines, so the final sent() holds only the replies to these property calls.
		sent();
		// A number starting +82 is sent without that prefix: "+821012345678" goes out as
		// "1012345678".
		assertEquals(1, native2java("c2javastring", jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY, "PHONENUMBER", 0, 0));
		shadowOf(telephony).setLine1Number("01012345678");
		assertEquals(1, native2java("c2javastring", jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY, "MIN", 0, 0));
		// With no line number, MIN sends an empty string rather than nothing.
		shadowOf(telephony).setLine1Number(null);
		assertEquals(1, native2java("c2javastring", jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY, "MIN", 0, 0));
		assertEquals(1, native2java("c2javastring", jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY, "PHONEMODEL", 0, 0));
		assertEquals(1, native2java("c2javastring", jccvt.JCCVT_KNL_GET_SYSTEM_PROPERTY, "OTHER", 0, 0));
		// Five calls but four lines: the unknown "OTHER" property still answers 1 yet sends
		// nothing.
		assertEquals("java2c(14, \"1012345678\")\njava2c(14, \"01012345678\")\njava2c(14, \"\")\njava2c(14, \"android\")\n", sent());
	}
	
	@Test
	public void resourcesAreCountedAndHandedOn() throws Exception {
		sent();
		// RESOURCE_ID answers the resource's size: 5 here, the same 5 bytes that RESOURCE then
		// hands on in one java2c line while answering 0.
		assertEquals(5, native2java("c2javastring", jccvt.JCCVT_KNL_GET_RESOURCE_ID, "s.ogg", 0, 0));
		assertEquals(0, native2java("c2javastring", jccvt.JCCVT_KNL_GET_RESOURCE, "s.ogg", 0, 0));
		// An unknown name answers -1 to both calls and sends nothing.
		assertEquals(-1, native2java("c2javastring", jccvt.JCCVT_KNL_GET_RESOURCE_ID, "none", 0, 0));
		assertEquals(-1, native2java("c2javastring", jccvt.JCCVT_KNL_GET_RESOURCE, "none", 0, 0));
		assertEquals("java2c(16, 5 bytes)\n", sent());
	}
	
	@Test
	public void callPlaceStartsTheCallAndReturns1EvenWhenThatFails() throws Exception {
		assertEquals(1, native2java("c2javastring", jccvt.JCCVT_PHN_CALL_PLACE, "0101234", 0, 0));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0101234", call.getDataString());
		// From here on, starting an activity that nothing resolves throws. The call still answers
		// 1, so the failure is caught inside.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertEquals(1, native2java("c2javastring", jccvt.JCCVT_PHN_CALL_PLACE, "0101234", 0, 0));
	}
	
	@Test
	public void clipsPlayLoopStopAndTakeAVolume() throws Exception {
		// The third argument is the slot; slot 4 is the last one the next test treats as valid.
		native2java("c2javastring", jccvt.JCCVT_MDA_CLIP_ALLOC_PLAYER, "s.ogg", 4, 0);
		// The second argument selects looping: 1 loops and 0 plays once, as the play on the last
		// line shows.
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_PLAY, 4, 1, 0);
		assertTrue(player(4).isPlaying() && player(4).isLooping());
		// The volume is a percent: 50 becomes 0.5 on both channels.
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_VOLUME, 4, 50, 0);
		assertEquals(0.5f, shadowOf(player(4)).getLeftVolume(), 0);
		assertEquals(0.5f, shadowOf(player(4)).getRightVolume(), 0);
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_STOP, 4, 0, 0);
		assertFalse(player(4).isPlaying() || player(4).isLooping());
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_PLAY, 4, 0, 0);
		assertTrue(player(4).isPlaying() && !player(4).isLooping());
	}
	
	@Test
	public void slotsOutside0To4AndFreeingChangeNothing() throws Exception {
		native2java("c2javastring", jccvt.JCCVT_MDA_CLIP_ALLOC_PLAYER, "s.ogg", 0, 0);
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_PLAY, 0, 1, 0);
		// Slots -1 and 5 are ignored by alloc, play, stop and volume without throwing, and slot
		// 0's player keeps running.
		for (int slot : new int[] { -1, 5 }) {
			native2java("c2javastring", jccvt.JCCVT_MDA_CLIP_ALLOC_PLAYER, "s.ogg", slot, 0);
			native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_PLAY, slot, 1, 0);
			native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_STOP, slot, 0, 0);
			native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_VOLUME, slot, 50, 0);
		}
		// CREATE answers 0, and FREE and FREE_PLAYER leave slot 0 playing and looping.
		assertEquals(0, native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_CREATE, 0, 0, 0));
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_FREE, 0, 0, 0);
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_FREE_PLAYER, 0, 0, 0);
		assertTrue(player(0).isPlaying() && player(0).isLooping());
	}
	
	@Test
	public void vibratesForTheGivenTime() throws Exception {
		native2java("c2javaint", jccvt.JCCVT_MDA_VIBRATE, 250, 0, 0);
		assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
	
	@Test
	public void storageReportsTheDataDirectorysBytes() throws Exception {
		// The arguments are block count 1000, free blocks 300 and available blocks 200. Total is
		// counted from all blocks and available from available blocks, each times the shadow's
		// block size.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
		assertEquals(ShadowStatFs.BLOCK_SIZE * 1000, native2java("c2javamsg", jccvt.JCCVT_FS_TOTAL_SPACE));
		assertEquals(ShadowStatFs.BLOCK_SIZE * 200, native2java("c2javamsg", jccvt.JCCVT_FS_AVAILABLE));
		// A million blocks at the shadow's block size pass Integer.MAX_VALUE, so both answers are
		// clamped to it rather than wrapped.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 300, 600000);
		assertEquals(Integer.MAX_VALUE, native2java("c2javamsg", jccvt.JCCVT_FS_TOTAL_SPACE));
		assertEquals(Integer.MAX_VALUE, native2java("c2javamsg", jccvt.JCCVT_FS_AVAILABLE));
	}
	
	@Test
	public void savePathIsSentToNative() throws Exception {
		sent();
		// Answers 0 and sends the app's files directory as the save path.
		assertEquals(0, native2java("c2javamsg", jccvt.JCCVT_USER_PATH_NAME));
		assertEquals("java2c(100, \"" + activity.getFilesDir().getAbsolutePath() + "\")\n", sent());
	}
	
	@Test
	public void frameSizeSetsWhatTouchesMapTo() throws Exception {
		// Touches are scaled from the 320x470 screen to this frame. x 160 becomes 160*480/320 =
		// 240 and y 235 becomes 235*940/470 = 470.
		native2java("c2javaint", jccvt.JCCVT_USER_LCD_SIZE, 480, 940, 0);
		sent();
		touch(MotionEvent.ACTION_DOWN, 160, 235);
		assertEquals("java2msg(5, 1, 240, 470)\n", sent());
	}
}
