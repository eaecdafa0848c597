/*
 * Runs a self-checking probe on the main thread and shows PASS with a check count, or FAIL with
 * the error, on screen and in the log. The first posted stage checks the player gauge's show and
 * hide thresholds, the overhead gauge textures, refine probability visibility and voice audio
 * routing. It then lays out a quickbar and presses one of its bubbles. Later stages are chained
 * through the same handler with postDelayed, and they test held repeat, release, drag-out, pause
 * and editing. A stage is only posted from inside a stage that passed, so the first failure stops
 * the chain.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Offline touch feedback and audio-route proof for PC mobile controls. */
public final class PcTouchFeedbackProbeActivity extends Activity {
	/**
	 * Main-looper handler shared by every stage; onDestroy clears it so queued stages never run
	 * after the activity is gone.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	TextView result;
	MobileQuickbarView controls;
	/**
	 * Centre of quickbar control 15, read once from the view's private arrays and reused by every
	 * later touch.
	 */
	float x;
	float y;
	/**
	 * Incremented by the quickbar listener's pickup callback; each stage compares it with a value
	 * sampled earlier.
	 */
	int pickups;
	int checks;

	/**
	 * Counts passing checks too, so the final PASS message reports how many ran.
	 */
	void check(boolean condition, String what) {
		++checks;
		if (!condition)
			throw new AssertionError(what);
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, not its superclasses, so a renamed
	 * or inherited field throws NoSuchFieldException.
	 */
	Object field(Object object, String name) throws Exception {
		java.lang.reflect.Field field =
			object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	void set(Object object, String name, Object value)
		throws Exception {
		java.lang.reflect.Field field =
			object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/**
	 * Catches Throwable, so AssertionError from check, wrapped exceptions and link errors all end
	 * up as the on-screen FAIL text.
	 */
	void step(Runnable assertion) {
		try {
			assertion.run();
		} catch (Throwable error) {
			Log.e("PcTouchFeedbackProbe", "FAIL", error);
			result.setText("FAIL " + error);
		}
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		// Keeping the screen on and showing over the lock screen lets the probe run and stay
		// visible on an idle or locked device.
		getWindow().addFlags(WindowManager.LayoutParams
			.FLAG_KEEP_SCREEN_ON);
		setShowWhenLocked(true);
		setTurnScreenOn(true);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xff26221b);
		setContentView(root);
		result = new TextView(this);
		result.setTextColor(Color.WHITE);
		root.addView(result);
		handler.post(() -> step(() -> {
			try {
				// A failed load throws an Error, not an Exception, so it skips the catch below and
				// reaches step directly.
				System.loadLibrary("EOSSDK");
				System.loadLibrary("fenlemex-mobile");
				PcAssets.initialize(this);
				PcGameLocale.initialize(this);
				PcPlayerGaugeState gauge = new PcPlayerGaugeState();
				// The gauge stays hidden at full and at exactly half until health drops below
				// half. Once shown, exactly half keeps it shown, and above half hides it. A new id
				// resets this state, and id 0 hides it.
				gauge.update(1, 100, 100);
				check(!gauge.visible, "full hidden");
				gauge.update(1, 50, 100);
				check(!gauge.visible, "exact half initially hidden");
				gauge.update(1, 49, 100);
				check(gauge.visible && gauge.pixels == 37,
					"below half shows accurate fill");
				gauge.update(1, 50, 100);
				check(gauge.visible, "half preserves shown state");
				gauge.update(1, 51, 100);
				check(!gauge.visible, "recovered above half hides");
				gauge.update(1, 0, 100);
				check(gauge.visible && gauge.pixels == 0,
					"death retains empty gauge");
				gauge.update(2, 50, 100);
				check(!gauge.visible, "new character resets threshold state");
				gauge.update(0, 0, 0);
				check(!gauge.visible, "disconnect hides gauge");
				// The checks expect a fill of 37 at 49 of 100 and 76 when health equals max; at
				// Integer.MAX_VALUE both values must still give 76.
				gauge.update(3, Integer.MAX_VALUE, Integer.MAX_VALUE);
				check(gauge.pixels == 76 && !gauge.visible,
					"large health does not overflow");
				// Each slice must decode to a 16x8 bitmap; each one is recycled right after its
				// check.
				for (String slice : new String[] { "gauge_slot_left",
						"gauge_slot_center", "gauge_slot_right",
						"gauge_red" }) {
					Bitmap target = PcUiTextures.load(getAssets(),
						"pc/ui/target/" + slice + ".tga");
					check(target != null && target.getWidth() == 16
						&& target.getHeight() == 8,
						"PC overhead gauge texture " + slice);
					if (target != null)
						target.recycle();
				}
				testRefine(root);
				testAudio();
				controls = new MobileQuickbarView(this,
					Typeface.DEFAULT, new MobileQuickbarView.Listener() {
					public void skill(int slot) {}
					public void item(int kind, int id) {}
					public boolean canBindItem(int itemId) {
						return itemId > 0;
					}
					public void pickup() { ++pickups; }
					public void ride() {}
					public void fishing() {}
					public void talk(boolean down) {}
					public void emotion(int slot) {}
					public void unsupported() {}
				});
				root.addView(controls, new FrameLayout.LayoutParams(960, 540));
				controls.setVisibility(View.VISIBLE);
				// An explicit layout gives the view its 960x540 bounds before any framework layout
				// pass, so the draw and the touches below use those bounds.
				controls.configure(0, 0, 960, 540, 1f);
				controls.layout(0, 0, 960, 540);
				float[] xs = (float[]) field(controls, "xs");
				float[] ys = (float[]) field(controls, "ys");
				x = xs[15];
				y = ys[15];
				Bitmap before = Bitmap.createBitmap(960, 540,
					Bitmap.Config.ARGB_8888);
				controls.draw(new Canvas(before));
				touch(MotionEvent.ACTION_DOWN, x, y);
				check(pickups == 1, "pickup begins on down");
				Bitmap pressed = Bitmap.createBitmap(960, 540,
					Bitmap.Config.ARGB_8888);
				controls.draw(new Canvas(pressed));
				// Squared distances from 529 to 729 form a ring of radius 23 to 27 px around the
				// bubble centre. For example, dx=25, dy=0 gives 625 and is compared, while dx=20,
				// dy=0 gives 400 and is skipped.
				int changed = 0;
				for (int dy = -28; dy <= 28; ++dy) {
					for (int dx = -28; dx <= 28; ++dx) {
						int distanceSquared = dx * dx + dy * dy;
						if (distanceSquared < 529 || distanceSquared > 729)
							continue;
						if (before.getPixel((int) x + dx, (int) y + dy)
								!= pressed.getPixel((int) x + dx,
									(int) y + dy))
							++changed;
					}
				}
				check(changed > 50,
					"press lights outside original bubble border");
				before.recycle();
				pressed.recycle();
				// The finger is still down here; held runs 820 ms later to count repeats.
				handler.postDelayed(() -> step(this::held), 820);
			} catch (Exception exception) {
				throw new RuntimeException(exception);
			}
		}));
	}

	void held() {
		// The count includes the pickup from the initial down, so the 820 ms hold must have added
		// two or three repeats.
		check(pickups >= 3 && pickups <= 4,
			"held pickup repeats at bounded rate: count=" + pickups
				+ " shown=" + controls.isShown());
		touch(MotionEvent.ACTION_UP, x, y);
		// Each following stage samples pickups and then waits 450 ms, so any repeat still queued
		// would raise the count before the next check.
		int completed = pickups;
		handler.postDelayed(() -> step(() -> {
			check(pickups == completed, "release cancels repeat and adds no duplicate");
			touch(MotionEvent.ACTION_DOWN, x, y);
			touch(MotionEvent.ACTION_MOVE, 20, 20);
			// Sampled after the down and the move, so a pickup fired by the down itself is not
			// held against the check.
			int canceled = pickups;
			handler.postDelayed(() -> step(() -> {
			check(pickups == canceled, "leaving bubble stops pickup");
			touch(MotionEvent.ACTION_MOVE, x, y);
			// The finger is moved back inside the bubble first, so releasePresses, and not the
			// drag-out, is what must stop the repeat.
			controls.releasePresses();
			int releasedPress = pickups;
			handler.postDelayed(() -> step(() -> {
				check(pickups == releasedPress, "pause cancels queued repeat");
				try {
					set(controls, "editing", true);
				} catch (Exception error) {
					throw new RuntimeException(error);
				}
				touch(MotionEvent.ACTION_DOWN, x, y);
				touch(MotionEvent.ACTION_UP, x, y);
				check(pickups == releasedPress, "editing cannot collect items");
				String status = "PASS touch feedback " + checks
					+ " checks; offline";
				result.setText(status);
				result.bringToFront();
				Log.i("PcTouchFeedbackProbe", status);
			}), 450);
		}), 450);
		}), 450);
	}

	/**
	 * Builds a single-pointer event whose down time equals its event time and feeds it straight to
	 * onTouchEvent, bypassing dispatch. The event is recycled because obtain takes it from a
	 * shared pool.
	 */
	void touch(int action, float touchX, float touchY) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, touchX, touchY, 0);
		controls.onTouchEvent(event);
		event.recycle();
	}

	void testRefine(FrameLayout root) {
		PcRefineView refine = new PcRefineView(this, Typeface.DEFAULT,
			null, null, new PcRefineView.Host() {
			public PcAttachTooltipDocument tooltip(PcItemDetail item) {
				return null;
			}
			public String name(int itemId) { return ""; }
			public void question(String title, String message,
				Runnable approve) {}
			public void result(int state) {}
			public void notice(String message) {}
		});
		root.addView(refine, new FrameLayout.LayoutParams(960, 540));
		refine.layout(0, 0, 960, 540);
		// Only indices 0, 1, 2, 6, 7, 15 and the item's are ever set. Index 7's value 50 is the text hasChance
		// looks for. Toggling index 15 alone, with nothing else changed, must show and then hide
		// that text.
		int[] status = new int[84];
		status[0] = 1;
		status[1] = 1;
		status[2] = 1;
		status[7] = 50;
		status[6] = 1200;
		// The refined item: window 1, count 1 (words 1 and 4 of its record from index 16).
		status[17] = 1;
		status[20] = 1;
		refine.apply(status);
		check(!hasChance(refine), "ordinary character probability hidden");
		status[15] = 1;
		refine.apply(status);
		check(hasChance(refine),
			"GM probability shown even without refine revision change");
		status[15] = 0;
		refine.apply(status);
		check(!hasChance(refine), "GM removal immediately hides probability");
		refine.release();
		root.removeView(refine);
	}

	/**
	 * Depth-first search for any TextView containing "50". Any other visible text containing 50
	 * would also count as a match.
	 */
	boolean hasChance(View view) {
		if (view instanceof TextView
				&& ((TextView) view).getText().toString().contains("50"))
			return true;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int child = 0; child < group.getChildCount(); ++child)
				if (hasChance(group.getChildAt(child)))
					return true;
		}
		return false;
	}

	void testAudio() {
		// Static device-type checks first; these need no audio hardware state.
		check(!PcVoiceAudioRoute.headset(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
			"earpiece is not a headset");
		check(PcVoiceAudioRoute.headset(AudioDeviceInfo.TYPE_WIRED_HEADSET)
			&& PcVoiceAudioRoute.headset(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
			&& PcVoiceAudioRoute.headset(AudioDeviceInfo.TYPE_USB_HEADSET), "external headsets preserved");
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The mode and speaker state are saved before the test so both can be put back and checked
		// afterwards.
		int mode = audio.getMode();
		boolean speaker = audio.isSpeakerphoneOn();
		PcVoiceAudioRoute route = new PcVoiceAudioRoute(audio);
		try {
			audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
			check(route.ensure(), "device accepts communication route");
			if (Build.VERSION.SDK_INT >= 31) {
				check(audio.getCommunicationDevice() != null
					&& audio.getCommunicationDevice().getType()
						!= AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
					"communication avoids earpiece");
			} else {
				check(audio.isSpeakerphoneOn(), "legacy tablet speaker enabled");
			}
		} finally {
			route.restore();
			audio.setMode(mode);
		}
		check(audio.getMode() == mode, "audio mode restored");
		if (Build.VERSION.SDK_INT < 31)
			check(audio.isSpeakerphoneOn() == speaker,
				"legacy speaker setting restored");
	}

	@Override protected void onDestroy() {
		// A null token removes every pending callback and message, including chained stages not
		// yet run.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
