/*
 * Base for the Robolectric tests that start Monster3K and act as the native side. start() runs
 * before each test: it clears the shared screen bitmap, lets every media source load, moves the
 * log mark past older calls, and only then builds the activity through setup. Tests drive the game
 * through native2java, touch and the surface callbacks. They read the results from sent(), which
 * returns the text added to the JCCVT_LOG file since the last read, and from ScreenShadow.screen,
 * which the surface holder below draws into.
 */
package com.fenreren.battlemonster3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jc.jccvt;
import com.jc.jcrun;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts Monster3K under Robolectric as the README's start does, and plays the native side's part:
 * it reads what the native stand-in got from its log (JCCVT_LOG) and calls jccvt's c2java* methods
 * as native code does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	
	/**
	 * Built in start(); tests use it to pause, resume and read the activity after setup.
	 */
	ActivityController<Monster3K> controller;
	Monster3K activity;
	/**
	 * Byte offset into the log up to which sent() has already returned text; each test instance
	 * starts at 0.
	 */
	private int mark = 0;
	
	@Before
	public void start() throws Exception {
		// screen is static and would otherwise carry the previous test's bitmap, so lockCanvas
		// would never size a new one.
		ScreenShadow.screen = null;
		// Gives default media info for any source, so the shadow player accepts paths such as
		// "s.ogg" when the game sets them as data sources.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Skips past log lines written before this activity is built, so the first sent() in a
		// test returns only this launch's calls.
		sent();
		controller = Robolectric.buildActivity(Monster3K.class).setup();
		activity = controller.get();
	}
	
	/** The calls native code got since the last look, one a line. */
	String sent() throws Exception {
		// JCCVT_LOG must be set; Paths.get on a null value throws NullPointerException.
		Path log = Paths.get(System.getenv("JCCVT_LOG"));
		// A missing log counts as empty, so sent() returns "" and mark stays 0.
		byte[] all = Files.exists(log) ? Files.readAllBytes(log) : new byte[0];
		String calls = new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
		mark = all.length;
		return calls;
	}
	
	/** Calls jccvt's c2javamsg, c2javaint, c2javastring or c2javashorts as native code does. */
	static int native2java(String name, Object... args) throws Exception {
		// Matches by name only and takes the first method found, so the args must fit that
		// method's parameters exactly and it must be static and return int.
		for (Method m : jccvt.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return (Integer) m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
	
	/**
	 * Looks only at fields declared on o's own runtime class, not on its superclasses.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	
	jcrun run() throws Exception {
		return (jcrun) field(activity, "mRun");
	}
	
	/**
	 * slot indexes jcrun.mMda's private mps array; an entry is null until a player is allocated
	 * there.
	 */
	MediaPlayer player(int slot) throws Exception {
		return ((MediaPlayer[]) field(run().mMda, "mps"))[slot];
	}
	
	/** The callback that the game's surface holder was given, as the system calls it. */
	SurfaceHolder.Callback surface() throws Exception {
		// The cast holds because ScreenShadow's holder subclasses FakeSurfaceHolder; the first
		// callback is assumed to be the game's own.
		return ((ShadowSurfaceView.FakeSurfaceHolder) run().cview.getHolder()).getCallbacks().iterator().next();
	}
	
	/** Sends a touch to the game's view, with x, y for each finger. */
	boolean touch(int action, float... xy) throws Exception {
		// Pointers take ids 0 to n-1 in order, and an odd trailing value in xy is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Both times are 0 and the precisions are 1. The result is whether the game's view handled
		// the event.
		return run().cview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}
	
	/**
	 * Runs the tasks queued on the main looper, such as posted dialog work and delivered
	 * broadcasts.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Keeps Android's rule: implicit service intents are refused only from apps that target SDK 21 or later. */
	@Implements(className = "android.app.ContextImpl")
	public static class ServiceShadow extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Robolectric's ContextImpl shadow refuses implicit service intents outright. Here it
			// refuses them only at target SDK 21 or later, so an app with a lower target can start
			// such services.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(service);
		}
	}
	
	/** A surface holder whose canvas draws on a bitmap, so that a test sees what the game shows. */
	@Implements(SurfaceView.class)
	public static class ScreenShadow extends ShadowSurfaceView {
		/**
		 * One bitmap for all surface views. The first lock creates it, and each test nulls it to
		 * force a new one.
		 */
		static Bitmap screen;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				// The first lock sizes the bitmap from dirty's right and bottom. Later locks reuse
				// it whatever their rect, so frames paint over what is already there.
				if (screen == null)
					screen = Bitmap.createBitmap(dirty.right, dirty.bottom, Bitmap.Config.ARGB_8888);
				return new Canvas(screen);
			}
		};
		
		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}
}
