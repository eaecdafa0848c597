/*
 * Shows a launcher screen that checks server maintenance, drives the patch download service and
 * hands off to MainActivity once patching is done and entry is allowed. onCreate loads the
 * language table and bootstrap config from assets and builds the whole view tree in code. It then
 * runs two loops on one main-thread Handler: maintenancePoll fetches maintenance state every 5 s
 * on a background thread, and poll reads SecureBootstrap.status() every 300 ms to show progress
 * and detect ready, APK-update or error states. Both loops end in enterGame, which re-checks every
 * gate before launching the game. The background thread touches no field, so all flags change only
 * on the main thread.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class PreflightActivity extends Activity {
	/**
	 * Runs both polling loops and the delayed enterGame retry; onDestroy clears all of its
	 * callbacks at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Strings for the chosen language, keyed by text id; while null, text() returns the key
	 * itself.
	 */
	private JSONObject language;
	private TextView status;
	private ProgressBar progress;
	private Button report;
	private Button graphics;
	private PopupWindow displayDialog;
	private LinearLayout languageRow;
	/**
	 * True while an update cycle is active: poll stops rescheduling once it is false, and update()
	 * returns early while it is true, so only one cycle runs.
	 */
	private boolean updating;
	/**
	 * Set in onResume and cleared in onPause; poll and the maintenance callback only enter the
	 * game or prompt for an APK while this is true.
	 */
	private boolean resumed;
	/**
	 * True when onCreate finished at once because PcGameActivityResume.fromLauncher returned true;
	 * the lifecycle methods then skip their usual work.
	 */
	private boolean resumingGame;
	/**
	 * Limits SecureApkUpdate.required to one call per cycle; update() and onResume reset it so the
	 * prompt can appear again.
	 */
	private boolean apkPrompted;
	/**
	 * Stops overlapping status requests when one takes longer than the 5 s poll interval.
	 */
	private boolean maintenanceRequest;
	private boolean maintenanceChecked;
	/**
	 * Starts locked, so nothing can enter the game before the first status answer arrives.
	 */
	private boolean maintenanceLocked = true;
	private boolean testRequested;
	/**
	 * Elapsed-realtime stamp of the last answer; with server_time it estimates the current server
	 * clock without reading the device clock.
	 */
	private long maintenanceReceived;
	private long maintenanceLogoDeadline;
	private int maintenanceLogoTaps;
	/**
	 * When true, enterGame runs one more update cycle instead of launching; set at startup from
	 * SecureBootstrap state and whenever a locked status arrives without a test request.
	 */
	private boolean maintenanceNeedsUpdate;
	/**
	 * Set when enterGame is blocked by the open display popup; the popup's dismiss listener then
	 * retries enterGame.
	 */
	private boolean displayEnterPending;
	private JSONObject maintenance;
	private ImageButton musicButton;
	private PatchMusic patchMusic;
	/**
	 * Each run starts at most one background request, then reschedules itself; the result is
	 * applied on the UI thread.
	 */
	private final Runnable maintenancePoll = new Runnable() {
		@Override
		public void run() {
			if (isFinishing() || isDestroyed()) return;
			if (!maintenanceRequest) {
				maintenanceRequest = true;
				new Thread(() -> {
					JSONObject data = null;
					try {
						// Any failure, whether an exception or ok being false, leaves data null,
						// which the UI step treats as not checked.
						JSONObject result = new JSONObject(SecureBootstrap.maintenanceStatus(SecureBootstrap.config));
						if (result.optBoolean("ok")) data = result.getJSONObject("data");
					} catch (Exception ignored) {}
					JSONObject result = data;
					runOnUiThread(() -> {
						maintenanceRequest = false;
						if (isFinishing() || isDestroyed()) return;
						// A failed poll clears maintenanceChecked, so enterGame blocks again until
						// a later poll succeeds.
						maintenanceChecked = result != null;
						if (result != null) {
							maintenance = result;
							maintenanceReceived = SystemClock.elapsedRealtime();
							// A missing locked field counts as locked.
							maintenanceLocked = result.optBoolean("locked", true);
							if (maintenanceLocked && !testRequested) maintenanceNeedsUpdate = true;
						}
						// If test entry is no longer offered, any pending test request and partial
						// tap count are dropped.
						if (!testAvailable()) {
							testRequested = false;
							maintenanceLogoTaps = 0;
						}
						// Once ready with no APK pending, poll has stopped after its enterGame
						// call, so this is the path that retries entry when maintenance lifts.
						if (PatchDownloadService.ready && PatchDownloadService.apkInfo == null && resumed) enterGame();
					});
				}, "maintenance-status").start();
			}
			// Reschedules even while a request is in flight; the flag above prevents duplicates.
			handler.postDelayed(this, 5000);
		}
	};

	/**
	 * maintenance is never null when maintenanceChecked is true, because both are set from the
	 * same non-null result, so the short-circuit avoids a null dereference.
	 */
	private boolean testAvailable() {
		return maintenanceChecked && maintenanceLocked && maintenance.optBoolean("test_available");
	}

	/**
	 * Five logo taps within 3 s of the first request test entry. For example, taps at 0, 0.5, 1, 2
	 * and 2.9 s enter; a tap at 3.0 s or later starts a new window. Taps are ignored while test
	 * entry is unavailable, already requested, patching is not ready or an APK update is pending.
	 */
	private void tapMaintenanceLogo() {
		if (!testAvailable() || testRequested || !PatchDownloadService.ready || PatchDownloadService.apkInfo != null) {
			maintenanceLogoTaps = 0;
			return;
		}
		long now = SystemClock.elapsedRealtime();
		if (now >= maintenanceLogoDeadline) maintenanceLogoTaps = 0;
		if (maintenanceLogoTaps == 0) maintenanceLogoDeadline = now + 3000;
		if (++maintenanceLogoTaps != 5) return;
		maintenanceLogoTaps = 0;
		testRequested = true;
		enterGame();
	}

	/**
	 * Builds the two-line maintenance status: the title, then an indefinite, until-time or waiting
	 * detail.
	 */
	private String maintenanceText() {
		if (!maintenanceChecked || maintenance == null) return text("maintenance_checking");
		// Estimated server time in seconds; for example server_time 1000 received 7500 ms ago
		// gives 1000 + 7 = 1007.
		long serverNow = maintenance.optLong("server_time") + (SystemClock.elapsedRealtime()
			- maintenanceReceived) / 1000;
		long endsAt = maintenance.optLong("ends_at");
		String detail;
		if (endsAt == 0) detail = text("maintenance_indefinite");
		else if (endsAt > serverNow) {
			// A fixed zone and the ROOT locale make every device show the same end time; ends_at
			// is in seconds, hence the ×1000 for Date.
			SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.ROOT);
			format.setTimeZone(TimeZone.getTimeZone("Europe/Istanbul"));
			detail = text("maintenance_until").replace("{time}", format.format(new Date(endsAt * 1000)));
		} else detail = text("maintenance_waiting");
		return text("maintenance_title") + "\n" + detail;
	}

	private String text(String key) {
		if (language == null) return key;
		return language.optString(key, key);
	}

	/**
	 * Reads a whole asset as UTF-8, throwing before any chunk would take the total past 256 KiB;
	 * try-with-resources closes both streams.
	 */
	private String asset(String name) throws IOException {
		try (InputStream input = getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				if (output.size() + count > 256 * 1024) throw new IOException("Bootstrap asset is too large");
				output.write(buffer, 0, count);
			}
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// The assignment inside the condition records the early finish so the lifecycle methods
		// can skip their work.
		if (resumingGame = PcGameActivityResume.fromLauncher(this)) {
			finish();
			return;
		}
		BrandSettingsImport.run(this);
		maintenanceNeedsUpdate = SecureBootstrap.introReady() && SecureBootstrap.contentRoot != null;
		try {
			JSONObject languages = new JSONObject(asset("launcher-languages.json"));
			// The saved code defaults to tr, and an unknown code falls back to the tr table; a
			// missing tr table throws and finishes the activity.
			String code = getSharedPreferences("pc_locale", MODE_PRIVATE).getString("language", "tr");
			language = languages.optJSONObject(code);
			if (language == null) language = languages.getJSONObject("tr");
			// Config and state path are static fields that the status calls read, so they must be
			// set before either loop starts; any failure here finishes the activity.
			SecureBootstrap.config = SecureBootstrap.releaseConfig(asset("secure-bootstrap.json"));
			SecureBootstrap.state = new File(getFilesDir(), "secure-patch").getAbsolutePath();
		} catch (Exception e) {
			finish();
			return;
		}
		// post defers the first maintenance run until after onCreate returns.
		handler.post(maintenancePoll);
		ClientReports.begin();
		SecureBootstrap.foreground(true);
		float density = getResources().getDisplayMetrics().density;
		FrameLayout root = new FrameLayout(this);
		ImageView background = new ImageView(this);
		background.setImageResource(R.drawable.korhan_patch_landscape);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		root.addView(background, new FrameLayout.LayoutParams(-1, -1));
		View shade = new View(this);
		shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
			0x65081018, 0xB508111A, 0xFF090F17
		}));
		root.addView(shade, new FrameLayout.LayoutParams(-1, -1));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		// Screen width minus 32dp per side, capped at 540dp; for example density 2 and 1080 px
		// gives min(952, 1080) = 952 px.
		int logoWidth = Math.min(getResources().getDisplayMetrics().widthPixels - Math.round(64 * density),
			Math.round(540 * density));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.korhan_logo);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoWidth, Math.min(Math.round(160 * density),
			getResources().getDisplayMetrics().heightPixels / 3));
		logoParams.bottomMargin = Math.round(32 * density);
		// The logo click is the hidden test-entry gesture, so it is kept out of focus and
		// accessibility.
		logo.setOnClickListener(view -> tapMaintenanceLogo());
		logo.setFocusable(false);
		logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		content.addView(logo, logoParams);
		status = new TextView(this);
		status.setTextColor(0xFFF2E6CB);
		status.setGravity(Gravity.CENTER);
		status.setTextSize(16);
		status.setPadding(Math.round(20 * density), 0, Math.round(20 * density), 0);
		status.setText(text("checking"));
		content.addView(status);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// The range is per-mille; the bar stays indeterminate until poll learns a total.
		progress.setMax(1000);
		progress.setProgressTintList(ColorStateList.valueOf(0xFFD1AC65));
		progress.setIndeterminate(true);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(Math.min(getResources()
			.getDisplayMetrics().widthPixels / 2, Math.round(360 * density)), Math.round(5 * density));
		progressParams.topMargin = Math.round(14 * density);
		content.addView(progress, progressParams);
		root.addView(content, new FrameLayout.LayoutParams(-1, -1));
		patchMusic = new PatchMusic(this);
		musicButton = new ImageButton(this);
		GradientDrawable musicBackground = new GradientDrawable();
		musicBackground.setColor(0xDD15202B);
		musicBackground.setCornerRadius(4 * density);
		musicBackground.setStroke(Math.max(1, Math.round(density)), 0xFF77603D);
		musicButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44E9D9B5), musicBackground, null));
		musicButton.setScaleType(ImageView.ScaleType.CENTER);
		FrameLayout.LayoutParams musicParams = new FrameLayout.LayoutParams(Math.round(46 * density), Math.round(46 * density),
			Gravity.TOP | Gravity.END);
		musicParams.topMargin = Math.round(16 * density);
		musicParams.setMarginEnd(Math.round(18 * density));
		LinearLayout musicColumn = new LinearLayout(this);
		musicColumn.setOrientation(LinearLayout.VERTICAL);
		musicColumn.setGravity(Gravity.RIGHT);
		// Forced LTR with RIGHT gravity keeps the column pinned to the right edge even when a
		// right-to-left language is chosen.
		musicColumn.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		LinearLayout.LayoutParams musicButtonParams = new LinearLayout.LayoutParams(Math.round(46 * density),
			Math.round(46 * density));
		musicButtonParams.gravity = Gravity.RIGHT;
		musicColumn.addView(musicButton, musicButtonParams);
		PublicLinksView musicLinks = new PublicLinksView(this, false, 2);
		musicLinks.setTag("patch-social-links");
		LinearLayout.LayoutParams musicLinksParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		musicLinksParams.gravity = Gravity.RIGHT;
		musicLinksParams.topMargin = Math.round(6 * density);
		musicLinksParams.rightMargin = -Math.round(3 * density);
		musicColumn.addView(musicLinks, musicLinksParams);
		FrameLayout.LayoutParams musicColumnParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		musicColumnParams.setMargins(0, Math.round(16 * density), Math.round(18 * density), 0);
		root.addView(musicColumn, musicColumnParams);
		musicButton.setOnClickListener(view -> {
			patchMusic.toggleMuted();
			updateMusicButton();
		});
		updateMusicButton();
		int margin = PatcherStyle.dp(this, 18);
		int controlHeight = PatcherStyle.dp(this, 44);
		report = new Button(this);
		report.setText(text("report_title"));
		PatcherStyle.button(report, false);
		LinearLayout reportRow = new LinearLayout(this);
		reportRow.setOrientation(LinearLayout.HORIZONTAL);
		reportRow.setGravity(Gravity.CENTER_VERTICAL);
		reportRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		reportRow.addView(report, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, controlHeight));
		PublicLinksView reportLinks = new PublicLinksView(this, false, 1);
		reportLinks.setTag("patch-public-links");
		reportRow.addView(reportLinks, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		FrameLayout.LayoutParams reportRowParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
		reportRowParams.setMargins(margin, 0, 0, margin);
		root.addView(reportRow, reportRowParams);
		report.setOnClickListener(view -> ClientReports.manual(this));
		graphics = new Button(this);
		graphics.setMaxLines(2);
		MobileDisplaySettings.updatePatcherLabel(graphics, false);
		// Half the width left after three margins, capped at 196dp; for example 720 px with margin
		// 36 gives (720 − 108) / 2 = 306 px.
		int maxButtonWidth = Math.min(PatcherStyle.dp(this, 196),
			(getResources().getDisplayMetrics().widthPixels - margin * 3) / 2);
		FrameLayout.LayoutParams graphicsParams = new FrameLayout.LayoutParams(maxButtonWidth,
			controlHeight, Gravity.BOTTOM | Gravity.RIGHT);
		graphicsParams.setMargins(0, 0, margin, margin);
		root.addView(graphics, graphicsParams);
		// A second tap while the popup is open closes it instead of opening another.
		graphics.setOnClickListener(view -> {
			if (displayDialog != null && displayDialog.isShowing()) {
				displayDialog.dismiss();
				return;
			}
			displayDialog = MobileDisplaySettings.showPatcher(this, graphics);
			// Refreshes the label after changes and runs an enterGame call that the popup
			// deferred.
			displayDialog.setOnDismissListener(() -> {
				MobileDisplaySettings.updatePatcherLabel(graphics, false);
				displayDialog = null;
				if (displayEnterPending) {
					displayEnterPending = false;
					enterGame();
				}
			});
		});
		report.setMaxWidth(maxButtonWidth);
		report.setMaxLines(2);
		report.setTextSize(11);
		// Text auto-sizes from 9 to 11 in steps of 1.
		graphics.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
		HorizontalScrollView languageScroller = new HorizontalScrollView(this);
		languageScroller.setHorizontalScrollBarEnabled(false);
		languageScroller.setFillViewport(true);
		languageRow = new LinearLayout(this);
		languageRow.setGravity(Gravity.CENTER);
		languageRow.setOrientation(LinearLayout.HORIZONTAL);
		languageScroller.addView(languageRow);
		FrameLayout.LayoutParams languageParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, PatcherStyle.dp(this, 48), Gravity.TOP | Gravity.LEFT);
		languageParams.setMargins(margin, margin, PatcherStyle.dp(this, 80), 0);
		root.addView(languageScroller, languageParams);
		buildLanguages();
		// Holds the left, right, top and bottom insets in an array so the lambdas can update them.
		int[] visibleInsets = {0, 0, 0, 0};
		// Shrinks the social links to at most 65% of the usable width and the report row to fit
		// beside the graphics button, never enlarging either. Pivots keep the links anchored
		// top-right and the row bottom-left. For example 600 px available and 500 px links give
		// min(1, 390 / 500) = 0.78. It does nothing until root has been measured.
		Runnable layoutControls = () -> {
			if (root.getWidth() == 0) return;
			int availableWidth = Math.max(1, root.getWidth() - visibleInsets[0] - visibleInsets[1] - margin * 2);
			float scale = Math.min(1f, (availableWidth * 0.65f) / Math.max(1, musicLinks.getWidth()));
			musicLinks.setPivotX(musicLinks.getWidth());
			musicLinks.setPivotY(0);
			musicLinks.setScaleX(scale);
			musicLinks.setScaleY(scale);
			// The right margin leaves room for the music button plus 8dp, so the language row
			// never slides under it.
			int[] languageMargins = {languageParams.leftMargin, languageParams.topMargin, languageParams.rightMargin};
			languageParams.setMargins(visibleInsets[0] + margin, visibleInsets[2] + margin,
				margin + visibleInsets[1] + musicButton.getWidth() + PatcherStyle.dp(this, 8), 0);
			// Only changed margins are set: setLayoutParams asks for another layout, which would
			// run this again after every layout.
			if (languageMargins[0] != languageParams.leftMargin || languageMargins[1] != languageParams.topMargin
				|| languageMargins[2] != languageParams.rightMargin) languageScroller.setLayoutParams(languageParams);
			int reportAvailable = Math.max(1, availableWidth - graphicsParams.width - PatcherStyle.dp(this, 8));
			float reportScale = Math.min(1f, (float) reportAvailable / Math.max(1, reportRow.getWidth()));
			reportRow.setPivotX(0);
			reportRow.setPivotY(reportRow.getHeight());
			reportRow.setScaleX(reportScale);
			reportRow.setScaleY(reportScale);
		};
		// The scales depend on measured widths, so they are recomputed after every layout change.
		musicColumn.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> layoutControls.run());
		reportRow.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> layoutControls.run());
		root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> layoutControls.run());
		// Takes the larger of each system inset and the display cutout's safe inset on API 28+,
		// moves the corner controls inside them, and returns the insets unconsumed.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			int left = insets.getSystemWindowInsetLeft();
			int right = insets.getSystemWindowInsetRight();
			int bottom = insets.getSystemWindowInsetBottom();
			if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
				left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
				right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
				bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
			}
			visibleInsets[0] = left;
			visibleInsets[1] = right;
			visibleInsets[2] = insets.getSystemWindowInsetTop();
			visibleInsets[3] = bottom;
			int topInset = PatcherStyle.dp(this, 16) + visibleInsets[2];
			int rightInset = right + margin;
			musicColumnParams.setMargins(0, topInset, rightInset, 0);
			musicColumn.setLayoutParams(musicColumnParams);
			int bottomInset = margin + bottom;
			reportRowParams.setMargins(left + margin, 0, 0, bottomInset);
			reportRow.setLayoutParams(reportRowParams);
			graphicsParams.setMargins(0, 0, rightInset, bottomInset);
			graphics.setLayoutParams(graphicsParams);
			layoutControls.run();
			return insets;
		});
		MobileDisplaySettings.apply(this);
		setContentView(root);
		// Triggers the insets listener once the view is attached, so the controls start inside the
		// safe area.
		root.requestApplyInsets();
		// If the service is already running or finished, this attaches to it by polling instead of
		// calling update(), which would reset its state; updating is set directly so poll keeps
		// going.
		if (PatchDownloadService.ready || PatchDownloadService.running) {
			updating = true;
			handler.post(poll);
		} else update();
	}

	/**
	 * Rebuilds all thirteen language buttons each time, highlighting the saved code; codes and
	 * names are parallel arrays matched by index.
	 */
	private void buildLanguages() {
		languageRow.removeAllViews();
		String[] codes = {"tr", "en", "de", "fr", "es", "it", "pt", "pl", "cz", "hu", "ro", "gr", "ae"};
		String[] names = {"Türkçe", "English", "Deutsch", "Français", "Español", "Italiano",
			"Português", "Polski", "Čeština", "Magyar", "Română", "Ελληνικά", "العربية"};
		String selected = getSharedPreferences("pc_locale", MODE_PRIVATE).getString("language", "tr");
		for (int index = 0; index < codes.length; index++) {
			final String code = codes[index];
			TextView flag = new TextView(this);
			flag.setText(names[index]);
			flag.setTextColor(0xFFF2E6CB);
			flag.setTextSize(10);
			flag.setGravity(Gravity.CENTER);
			flag.setPadding(PatcherStyle.dp(this, 9), 3, PatcherStyle.dp(this, 9), 3);
			flag.setMinHeight(PatcherStyle.dp(this, 44));
			flag.setContentDescription(names[index]);
			flag.setSelected(code.equals(selected));
			flag.setBackgroundColor(code.equals(selected) ? 0xB8665522 : 0x88000000);
			// A missing or unreadable flag image is skipped, leaving a text-only button.
			try (InputStream stream = getAssets().open("patch-flags/" + code + ".png")) {
				Drawable image = Drawable.createFromStream(stream, code);
				image.setBounds(0, 0, PatcherStyle.dp(this, 22), PatcherStyle.dp(this, 16));
				flag.setCompoundDrawables(null, image, null, null);
			} catch (Exception ignored) {}
			// Saves the choice, reloads the table and relabels every control, then rebuilds the
			// row to move the highlight; if the table lacks the code, the previous strings stay.
			flag.setOnClickListener(view -> {
				getSharedPreferences("pc_locale", MODE_PRIVATE).edit().putString("language", code).apply();
				try {
					language = new JSONObject(asset("launcher-languages.json")).getJSONObject(code);
				} catch (Exception ignored) {}
				report.setText(text("report_title"));
				MobileDisplaySettings.updatePatcherLabel(graphics, false);
				graphics.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
				updateMusicButton();
				PublicLinksView links = findViewById(android.R.id.content)
					.findViewWithTag("patch-public-links");
				if (links != null) links.languageChanged();
				PublicLinksView socialLinks = findViewById(android.R.id.content)
					.findViewWithTag("patch-social-links");
				if (socialLinks != null) socialLinks.languageChanged();
				// Only refreshed when idle, because during a cycle poll rewrites the status every
				// 300 ms.
				if (!updating) status.setText(maintenanceLocked ? maintenanceText() : text("ready"));
				buildLanguages();
			});
			languageRow.addView(flag);
		}
	}

	/**
	 * The icon shows the current state, while the description and tooltip name the action a tap
	 * performs.
	 */
	private void updateMusicButton() {
		boolean muted = patchMusic.isMuted();
		musicButton.setImageResource(muted ? R.drawable.korhan_patch_speaker_muted : R.drawable.korhan_patch_speaker);
		String action = text(muted ? "patch_music_enable" : "patch_music_mute");
		musicButton.setContentDescription(action);
		musicButton.setTooltipText(action);
	}

	/**
	 * Starts the service only if it is not running, first clearing ready and error so poll cannot
	 * act on the previous cycle's results. Removing poll before posting keeps a single poll chain.
	 */
	private void update() {
		if (updating) return;
		updating = true;
		apkPrompted = false;
		status.setText(text("checking"));
		if (!PatchDownloadService.running) {
			PatchDownloadService.ready = false;
			PatchDownloadService.error = "";
			startForegroundService(new Intent(this, PatchDownloadService.class));
		}
		handler.removeCallbacks(poll);
		handler.postDelayed(poll, 300);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumingGame || BrandUpgrade.handoff(this)) return;
		SecureBootstrap.foreground(true);
		resumed = true;
		apkPrompted = false;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PcNotificationPermission.requestOnce(this);
	}

	@Override
	protected void onPause() {
		if (resumingGame) {
			super.onPause();
			return;
		}
		SecureBootstrap.foreground(false);
		resumed = false;
		// Drops a partial tap sequence so taps cannot span a trip to the background.
		maintenanceLogoTaps = 0;
		if (patchMusic != null) patchMusic.setActive(false);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	/**
	 * Ends the cycle and stops the music; OK retries update() and Cancel closes the launcher.
	 */
	private void showUpdateError() {
		updating = false;
		testRequested = false;
		patchMusic.setActive(false);
		if (isFinishing() || isDestroyed()) return;
		// Keeps only the first sentence: "A. B. C" becomes "A.".
		String shortError = text("update_error").split("\\. ", 2)[0] + ".";
		if (PatchDownloadService.error.contains("APPLICATION_")) {
			shortError = text("application_integrity_error");
		}
		status.setText(shortError);
		new AlertDialog.Builder(this).setMessage(shortError)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> update())
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> finish()).show();
	}

	/**
	 * Checks, in order, maintenance, a pending update, an open report screen, the open display
	 * popup and finishing, and launches MainActivity and finishes only when all pass.
	 */
	private void enterGame() {
		// && binds tighter than ||: entry is blocked when unchecked, or when locked without a
		// requested and still available test entry.
		if (!maintenanceChecked || maintenanceLocked && (!testRequested || !testAvailable())) {
			updating = false;
			status.setText(maintenanceText());
			return;
		}
		if (maintenanceNeedsUpdate) {
			maintenanceNeedsUpdate = false;
			// updating must be false first, or update() would return at once.
			updating = false;
			update();
			return;
		}
		if (ClientReports.isShowing(this)) {
			// Removing before posting keeps a single retry pending, checked every 250 ms while the
			// report screen shows.
			handler.removeCallbacks(enterAfterReport);
			handler.postDelayed(enterAfterReport, 250);
			return;
		}
		if (displayDialog != null && displayDialog.isShowing()) {
			displayEnterPending = true;
			return;
		}
		if (isFinishing() || isDestroyed()) return;
		MobileDisplaySettings.apply(this);
		updating = false;
		if (patchMusic != null) patchMusic.release();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private final Runnable enterAfterReport = this::enterGame;

	/**
	 * While updating, reads the service status every 300 ms, updates the UI and decides between
	 * entering, prompting for an APK, showing an error or polling again.
	 */
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (!updating || isDestroyed()) return;
			try {
				JSONObject state = new JSONObject(SecureBootstrap.status());
				String phase = state.optString("phase", "checking");
				long total = state.optLong("total");
				// Includes the bytes of the file in progress; for example total 2000, completed
				// 500 and file_completed 250 give 750, shown as 375 of 1000.
				long done = state.optLong("completed") + state.optLong("file_completed");
				patchMusic.setActive(resumed && PatchDownloadService.running && "downloading".equals(phase) && done < total);
				progress.setIndeterminate(total == 0);
				// Capped at 1000 in case done exceeds total.
				if (total > 0) progress.setProgress((int) Math.min(1000, done * 1000 / total));
				status.setText(String.format(Locale.getDefault(), "%s\n%s", text(phase),
					PatchDownloadService.progressText(state)));
				// When ready while paused, polling simply continues until the activity is resumed.
				if (PatchDownloadService.ready && resumed) {
					if (PatchDownloadService.apkInfo == null) {
						enterGame();
						return;
					}
					// While an APK update is pending, polling goes on and the status keeps this
					// message.
					status.setText(text("apk_update"));
					if (!apkPrompted) {
						apkPrompted = true;
						SecureApkUpdate.required(PreflightActivity.this, PatchDownloadService.apkInfo);
					}
				} else if (!PatchDownloadService.error.isEmpty()) {
					showUpdateError();
					return;
				}
			} catch (Exception e) {
				Log.e("KorhanPatch", "Update handoff failed", e);
				PatchDownloadService.error = e.toString();
				showUpdateError();
				return;
			}
			handler.postDelayed(this, 300);
		}
	};

	@Override
	protected void onDestroy() {
		// A null token removes every pending poll, maintenance run and entry retry.
		handler.removeCallbacksAndMessages(null);
		displayEnterPending = false;
		if (displayDialog != null) displayDialog.dismiss();
		// Skipped when resumingGame, because onCreate returned before ClientReports.begin was
		// called.
		if (!resumingGame) ClientReports.close(this);
		if (patchMusic != null) patchMusic.release();
		super.onDestroy();
	}
}
