/*
 * Plays Monster3K as a player would and checks what reaches native code and the screen. It sends
 * touches, surface callbacks, pause and resume, back and menu keys, dialog clicks, purchases and
 * update-check broadcasts. The results are read from the java2msg and java2system lines in sent(),
 * from pixels of ScreenShadow.screen, and from the shadows of players, dialogs and services.
 * Several tests show a rule: while a dialog holds the game, menu keys are consumed and a resume
 * pauses it again. Once the dialog closes, the game resumes.
 */
package com.fenreren.battlemonster3;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import com.jc.jccvt;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the player does, from Robolectric's start of Monster3K. */
public class PlayerTest extends GameTest {
	
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	static final KeyEvent MENU = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
	
	/**
	 * Null when no alert dialog has been shown in the current test.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}
	
	/** The 320x470 screen maps to the stand-in's 240x320 frame. */
	@Test
	public void touchesReachNativeScaledToTheFrame() throws Exception {
		sent();
		// Down, move and up send kinds 1, 2 and 3. At 80,47 the frame point is 80*240/320 = 60 and
		// 47*320/470 = 32.
		assertTrue(touch(ACTION_DOWN, 160, 235));
		assertTrue(touch(ACTION_MOVE, 80, 47));
		assertTrue(touch(ACTION_UP, 80, 47));
		assertEquals("java2msg(5, 1, 120, 160)\njava2msg(5, 2, 60, 32)\njava2msg(5, 3, 60, 32)\n", sent());
	}
	
	@Test
	public void subPixelMovesAreDroppedAndSecondFingersSendTheirOwnPlace() throws Exception {
		touch(ACTION_DOWN, 80, 47);
		touch(ACTION_MOVE, 80, 47);
		sent();
		// A move of under a pixel from the last place sends nothing but still reports handled.
		assertTrue(touch(ACTION_MOVE, 80.9f, 47.9f));
		// 1 << ACTION_POINTER_INDEX_SHIFT puts pointer index 1 in the action. That second finger's
		// own place, 320,470, is sent as 240,320.
		assertTrue(touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 80, 47, 320, 470));
		// A move while two fingers are down is not handled and sends nothing.
		assertFalse(touch(ACTION_MOVE, 80, 47, 300, 400));
		// Lifting the second finger sends kind 3 at that finger's place: 320,0 becomes 240,0.
		assertTrue(touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 80, 47, 320, 0));
		assertEquals("java2msg(5, 1, 240, 320)\njava2msg(5, 3, 240, 0)\n", sent());
	}
	
	/** A frame that is red on its left half and green on its right covers the whole screen. */
	@Test
	public void flushedFramesAreDrawnOverTheScreen() throws Exception {
		// Flushes only draw once the surface exists.
		surface().surfaceCreated(run().cview.getHolder());
		// The 240x320 frame is stretched over the 320x470 screen. Screen x 150 falls at frame
		// column 112 (red) and x 170 at column 127 (green).
		native2java("c2javashorts", jccvt.JCCVT_GRP_FLUSH_LCD, halves());
		assertEquals(0xFFFF0000, ScreenShadow.screen.getPixel(0, 0));
		assertEquals(0xFFFF0000, ScreenShadow.screen.getPixel(150, 400));
		assertEquals(0xFF00FF00, ScreenShadow.screen.getPixel(170, 50));
		assertEquals(0xFF00FF00, ScreenShadow.screen.getPixel(319, 469));
	}
	
	static short[] halves() {
		// Row-major 240x320, so i % 240 is the column. 0xF800 and 0x07E0 are full red and full
		// green in RGB565.
		short[] frame = new short[240 * 320];
		for (int i = 0; i < frame.length; i++)
			frame[i] = (short) (i % 240 < 120 ? 0xF800 : 0x07E0);
		return frame;
	}
	
	@Test
	public void framesNeedTheSurfaceAndDisplayModesSetFiltering() throws Exception {
		native2java("c2javashorts", jccvt.JCCVT_GRP_FLUSH_LCD, halves());
		// Before surfaceCreated a flush locks no canvas, so no bitmap is made.
		assertNull(ScreenShadow.screen);
		surface().surfaceCreated(run().cview.getHolder());
		surface().surfaceChanged(run().cview.getHolder(), 0, 320, 470);
		// A surface change before any frame fills the screen with opaque black.
		assertEquals(0xFF000000, ScreenShadow.screen.getPixel(0, 0));
		native2java("c2javashorts", jccvt.JCCVT_GRP_FLUSH_LCD, halves());
		// Dropping the bitmap shows that the next surface change draws the last flushed frame
		// again, red at the left.
		ScreenShadow.screen = null;
		surface().surfaceChanged(run().cview.getHolder(), 0, 320, 470);
		assertEquals(0xFFFF0000, ScreenShadow.screen.getPixel(0, 0));
		surface().surfaceDestroyed(run().cview.getHolder());
		ScreenShadow.screen = null;
		// After surfaceDestroyed a flush draws nothing.
		native2java("c2javashorts", jccvt.JCCVT_GRP_FLUSH_LCD, halves());
		assertNull(ScreenShadow.screen);
		
		// SHARP turns bitmap filtering off on the view's paint and SMOOTH turns it on.
		native2java("c2javamsg", jccvt.JCCVT_USER_DISPLAY_SHARP);
		assertFalse(run().cview.paint.isFilterBitmap());
		native2java("c2javamsg", jccvt.JCCVT_USER_DISPLAY_SMOOTH);
		assertTrue(run().cview.paint.isFilterBitmap());
	}
	
	@Test
	public void pauseStopsEverySoundAndResumeTellsNative() throws Exception {
		native2java("c2javastring", jccvt.JCCVT_MDA_CLIP_ALLOC_PLAYER, "s.ogg", 2, 0);
		native2java("c2javaint", jccvt.JCCVT_MDA_CLIP_PLAY, 2, 1, 0);
		sent();
		// Pausing stops every playing clip and sends java2system(3); resuming sends
		// java2system(2).
		controller.pause();
		assertFalse(player(2).isPlaying());
		assertEquals("java2system(3)\n", sent());
		controller.resume();
		assertEquals("java2system(2)\n", sent());
	}
	
	@Test
	public void aResumeWhileADialogHoldsTheGamePausesItAgain() throws Exception {
		// Back shows the exit prompt, which holds the game.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		controller.pause();
		sent();
		controller.resume();
		// The resume is reported and at once followed by another pause, because the prompt still
		// shows.
		assertEquals("java2system(2)\njava2system(3)\n", sent());
	}
	
	@Test
	public void backShowsTheExitPromptWhoseFirstItemResumes() throws Exception {
		sent();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals("java2system(3)\n", sent());
		AlertDialog prompt = dialog();
		assertEquals(R.drawable.icon, shadowOf(prompt).getIconId());
		assertEquals("종료하시겠습니까?", shadowOf(prompt).getTitle());
		assertEquals(2, shadowOf(prompt).getItems().length);
		// Neither back nor a touch outside closes the prompt.
		prompt.dispatchKeyEvent(BACK);
		prompt.onTouchEvent(obtain(0, 0, ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(prompt.isShowing());
		shadowOf(prompt).clickOnItem(0);
		assertFalse(prompt.isShowing());
		assertEquals("java2system(2)\n", sent());
		// With the prompt gone, menu is no longer consumed.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, MENU));
	}
	
	@Test
	public void theExitPromptsSecondItemEndsTheProcess() throws Exception {
		// The players are taken before the exit so each can be checked afterwards.
		MediaPlayer[] players = ((MediaPlayer[]) field(run().mMda, "mps")).clone();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		sent();
		final int[] status = { -1 };
		SecurityManager before = System.getSecurityManager();
		// checkExit records System.exit's status and throws, so the JVM running the tests
		// survives. checkPermission allows everything, so the old manager can be put back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {}
			
			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			// The SecurityException thrown by the exit is expected and swallowed.
			shadowOf(dialog()).clickOnItem(1);
		} catch (SecurityException e) {
		} finally {
			// Restored even when the click fails, so later tests run without this manager.
			System.setSecurityManager(before);
		}
		assertEquals(0, status[0]);
		// The exit pauses (3), then sends 4, finishes the activity and releases every player.
		assertEquals("java2system(3)\njava2system(4)\n", sent());
		assertTrue(activity.isFinishing());
		for (MediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
	
	/** The billing stand-in answers unpaid. */
	@Test
	public void anUnpaidPurchaseShowsItsErrorUntilTheButtonResumes() throws Exception {
		sent();
		native2java("c2javastring", jccvt.JCCVT_NET_PURCHASE, "item", 1000, 0);
		// The billing answer reaches the game through posted work, so the looper must run.
		idle();
		assertEquals("java2system(3)\n", sent());
		AlertDialog error = dialog();
		// The dialog's title is the error code the billing call gave.
		assertEquals("UNPAID", shadowOf(error).getTitle());
		assertFalse(shadowOf(error).isCancelable());
		// While the error shows, menu is consumed and back does not close the dialog.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, MENU));
		error.dispatchKeyEvent(BACK);
		assertTrue(error.isShowing());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(error.isShowing());
		// The button resumes the game, then reports result 3 for the purchase.
		assertEquals("java2system(2)\njava2msg(61, 1, 3, 0)\n", sent());
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, MENU));
	}
	
	@Test
	public void paidAndThrowingPurchasesResumeAndTellNative() throws Exception {
		activity.setPaid(true);
		sent();
		native2java("c2javastring", jccvt.JCCVT_NET_PURCHASE, "item", 1000, 0);
		idle();
		// A paid purchase pauses, resumes and reports result 1.
		assertEquals("java2system(3)\njava2system(2)\njava2msg(61, 1, 1, 0)\n", sent());
		// With a null listener the stub's purchase throws. The game still resumes and reports 3,
		// as for an unpaid purchase.
		activity.init(null);
		native2java("c2javastring", jccvt.JCCVT_NET_PURCHASE, "item", 1000, 0);
		idle();
		assertEquals("java2system(3)\njava2system(2)\njava2msg(61, 1, 3, 0)\n", sent());
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, MENU));
	}
	
	@Test
	public void spendingLimitCodesGetReadableTitles() throws Exception {
		// Limit codes get fixed titles, and "b009" shows the match ignores letter case.
		String[][] titles = { { "B007", "구매 상한 금액 초과" }, { "b009", "일별 상한 금액 초과" }, { "B010", "월별 상한 금액 초과" } };
		for (String[] title : titles) {
			activity.mInAppListener.OnError(title[0], "limit");
			assertEquals(title[1], shadowOf(dialog()).getTitle());
		}
	}
	
	void updateCheckReplies(boolean result) {
		// The action must match the receiver's name letter for letter, including the "RECEIVERD"
		// spelling. idle() delivers the broadcast.
		activity.sendBroadcast(new Intent(activity.getPackageName() + ".action.SELF_UPDATE_CHECK_RECEIVERD").putExtra("result", result));
		idle();
	}
	
	@Test
	public void anUpdateReplyShowsThePromptWhoseConfirmUpdates() throws Exception {
		updateCheckReplies(true);
		// Drops the update-check service started at launch, so the next one read is the update.
		shadowOf(activity.getApplication()).getNextStartedService();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent update = shadowOf(activity.getApplication()).getNextStartedService();
		// Confirming starts the store's update service with type APP and this package. It also
		// kills this package's background processes.
		assertEquals("com.kt.olleh.intent.action.UPDATE", update.getAction());
		assertEquals("APP", update.getStringExtra("type"));
		assertEquals(activity.getPackageName(), update.getStringExtra("package_name"));
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		assertEquals(activity.getPackageName(), shadowOf(am).getBackgroundPackage());
	}
	
	@Test
	public void cancelClosesTheUpdatePromptAndOnlyTheFirstReplyCounts() throws Exception {
		updateCheckReplies(true);
		AlertDialog prompt = dialog();
		// The negative button closes the prompt.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(prompt.isShowing());
		updateCheckReplies(true);
		// A second positive reply shows no new dialog.
		assertSame(prompt, dialog());
	}
	
	@Test
	public void aNegativeUpdateReplyShowsNothing() throws Exception {
		updateCheckReplies(false);
		assertNull(dialog());
	}
}
