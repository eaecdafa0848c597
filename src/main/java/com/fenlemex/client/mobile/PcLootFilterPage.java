/*
 * Shows an editable loot-filter board built from the asset catalog.json and backed by a private
 * copy of the caller's settings bytes. Each catalog topic becomes a header row with an on/off
 * toggle, an optional two-column grid of checkboxes, and a list of min–max number pairs, all bound
 * to fixed offsets in the draft array. Every edit writes into the draft at once. The caller only
 * receives a copy through the save callback, after SAVE is confirmed. Closing and resetting also
 * go through the single modal prompt that confirm() manages.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loot filter board. Changes are kept in a draft and only handed back
 * after SAVE is confirmed, while closing asks before discarding.
 */
final class PcLootFilterPage extends FrameLayout {
	/**
	 * Board size passed to PcThinBoard.create for the page background; child views are placed with
	 * absolute pixel margins inside it.
	 */
	static final int WIDTH = 316;
	static final int HEIGHT = 492;
	static final int SETTINGS_SIZE = 92;
	private static final String ART = "pc/ui/community/";
	private final PcThinBoard board;
	private final PcButtonSkin small;
	private final PcButtonSkin medium;
	private final Runnable discard;
	/**
	 * Catalog topics; each entry supplies title, help, category, the toggle offset, optionsOffset
	 * with an options array, and a ranges array whose offsets index into the draft.
	 */
	private final JSONArray topics;
	/**
	 * Cache of decoded backgrounds keyed by the name given to art(), so repeated rows reuse one
	 * bitmap.
	 */
	private final Map<String, Bitmap> textures = new HashMap<>();
	private final Typeface font;
	/**
	 * Working copy that every toggle, checkbox and range field edits in place; its length is fixed
	 * for the page's lifetime.
	 */
	private final byte[] draft;
	private final LinearLayout rows;
	private final ScrollView scroll;
	private final TextView status;
	/**
	 * Non-null only while a confirmation dialog is shown; confirm() refuses to open a second one.
	 */
	private FrameLayout prompt;

	/** Default settings: every flag on, with fixed range values in each of the four topic blocks. */
	static byte[] defaults() {
		// Each block starting at 0, 10, 20 and 30 gets 0 at +1 and +3, 200 at +2 and 120 at +4.
		// Every other byte stays 1. For example, index 12 holds (byte) 200, which number() shows
		// as 200 through the & 0xff mask.
		byte[] values = new byte[SETTINGS_SIZE];
		Arrays.fill(values, (byte) 1);
		for (int topic : new int[] {0, 10, 20, 30}) {
			values[topic + 3] = 0;
			values[topic + 1] = 0;
			values[topic + 2] = (byte) 200;
			values[topic + 4] = 120;
		}
		return values;
	}

	PcLootFilterPage(Context context, Typeface font, PcThinBoard board, PcButtonSkin small, PcButtonSkin medium, byte[] settings, Consumer<byte[]> save, Runnable discard) throws IOException, JSONException {
		super(context);
		this.font = font;
		this.board = board;
		this.small = small;
		this.medium = medium;
		// Cloned so that edits never reach the caller's array before a confirmed save.
		draft = settings.clone();
		try (InputStream input = PcAssets.open(context.getAssets(), "pc/ui/loot-filter/catalog.json")) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] chunk = new byte[2048];
			// Reads the whole asset into memory before parsing it, because JSONObject needs the
			// complete text.
			for (int read; (read = input.read(chunk)) >= 0;) output.write(chunk, 0, read);
			JSONObject catalog = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
			topics = catalog.getJSONArray("topics");
		}
		// Being clickable makes the page consume touches, so they do not reach views behind it.
		// Being focusable in touch mode lets finishInput() move focus onto the page itself.
		setClickable(true);
		setFocusableInTouchMode(true);
		if (board != null) setBackground(board.create(getResources(), WIDTH, HEIGHT));

		Bitmap left = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_left.tga");
		Bitmap center = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_center.tga");
		Bitmap right = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_right.tga");
		View titleBar = new View(context) {
			private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			@Override protected void onDraw(Canvas canvas) {
				PcTitleBar.draw(canvas, paint, left, center, right, 0, 0, getWidth());
			}
		};
		addView(titleBar, layoutParams(300, 23, 8, 7));
		label(this, translate("LOOTING_SYSTEM_TITLE"), 256, 23, 30, 7, Gravity.CENTER).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		// The lambda reads discard when it is clicked, so assigning that field a few lines later
		// is safe.
		Button close = button("", PcButtonSkin.load(context.getAssets(), "pc/ui/inventory/",
				"close_button_01.sub", "close_button_02.sub", "close_button_03.sub"), this::requestDiscard);
		close.setContentDescription(translate("UI_CLOSE"));
		addView(close, layoutParams(15, 15, 290, 10));
		this.discard = discard;

		scroll = new ScrollView(context);
		scroll.setFillViewport(false);
		scroll.setClipToPadding(true);
		scroll.setBackgroundColor(0x40000000);
		addView(scroll, layoutParams(292, 384, 12, 35));
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows, new FrameLayout.LayoutParams(288, ViewGroup.LayoutParams.WRAP_CONTENT));
		renderRows();

		FrameLayout notice = new FrameLayout(context);
		art(notice, "message_bg.sub");
		addView(notice, layoutParams(280, 23, 18, 425));
		status = label(notice, "", 274, 23, 3, 0, Gravity.CENTER);
		addView(button(translate("LOOTING_SYSTEM_INIT"), medium, () -> confirm(
				translate("LOOTING_SYSTEM_INIT_QUESTION_DIALOG_TITLE"), () -> {
					// Overwrites the draft only up to its own length. The draft must therefore not
					// be longer than SETTINGS_SIZE, or the copy throws.
					System.arraycopy(defaults(), 0, draft, 0, draft.length);
					// Rebuilds every row so that toggles, checkboxes and fields show the reset
					// values instead of stale ones.
					renderRows();
				})), layoutParams(90, 24, 57, 456));
		addView(button(translate("LOOTING_SYSTEM_SAVE"), medium,
				() -> confirm(translate("LOOTING_SYSTEM_EXIT_WITH_SAVING"),
						() -> save.accept(draft.clone()))), layoutParams(90, 24, 169, 456));
	}

	void requestDiscard() {
		confirm(translate("LOOTING_SYSTEM_EXIT_WITHOUT_SAVING"), discard);
	}

	void updateStatus(boolean canApplyNow) {
		String next = translate(canApplyNow
				? "LOOTING_SYSTEM_MESSAGE_POSSIBLE_ITEM_PICKUP"
				: "LOOTING_SYSTEM_MESSAGE_ENABLE_VOUCHER");
		// Sets the text only when it differs, so repeated calls with the same state leave the
		// label untouched.
		if (!next.contentEquals(status.getText())) status.setText(next);
	}

	private void renderRows() {
		// Clears the previous rows first; without this, a re-render after reset would append a
		// duplicate board.
		rows.removeAllViews();
		for (int index = 0; index < topics.length(); index++) {
			JSONObject topic = topics.optJSONObject(index);
			String title = translate(topic.optString("title"));
			// The topic's offset is the draft index of its on/off flag.
			int flagOffset = topic.optInt("offset");
			FrameLayout header = row(28);
			FrameLayout headerArt = new FrameLayout(getContext());
			art(headerArt, "main_topic_title_bg.sub");
			header.addView(headerArt, layoutParams(222, 23, 2, 2));
			label(headerArt, title, 188, 23, 8, 0, Gravity.CENTER_VERTICAL);
			Button help = button("?", small, () -> confirm(translate(topic.optString("help")), null));
			help.setContentDescription(title);
			header.addView(help, layoutParams(22, 21, 196, 3));
			Button toggle = button(state(flagOffset), small, null);
			toggle.setSelected(draft[flagOffset] != 0);
			// flip() stores the new flag and returns it. The label is then re-read from the draft
			// so that the text and selection agree.
			toggle.setOnClickListener(view -> {
				toggle.setSelected(flip(flagOffset));
				toggle.setText(state(flagOffset));
			});
			header.addView(toggle, layoutParams(61, 22, 223, 3));
			// Every topic must provide options and ranges arrays, even empty ones, because
			// length() is called on them without a null check.
			JSONArray options = topic.optJSONArray("options");
			if (options.length() > 0) {
				FrameLayout category = row(20);
				FrameLayout categoryArt = new FrameLayout(getContext());
				art(categoryArt, "sub_topic_title_bg.sub");
				category.addView(categoryArt, layoutParams(126, 16, 4, 2));
				label(categoryArt, translate(topic.optString("category")), 118, 16, 4, 0, Gravity.CENTER_VERTICAL);
			}
			// Options are placed two per row, at x = 4 and x = 145. With 5 options the rows start
			// at 0, 2 and 4, and the last row holds only option 4 because the break skips the
			// missing second cell.
			for (int offset = 0; offset < options.length(); offset += 2) {
				FrameLayout columns = row(27);
				for (int column = 0; column < 2; column++) {
					int option = offset + column;
					if (option >= options.length()) break;
					// Options map to consecutive draft bytes starting at the topic's
					// optionsOffset; option 3 with optionsOffset 40 edits index 43.
					int target = topic.optInt("optionsOffset") + option;
					FrameLayout cell = new FrameLayout(getContext());
					art(cell, "select_sub_title_bg.sub");
					columns.addView(cell, layoutParams(139, 24, 4 + column * 141, 1));
					TextView label = label(cell, translate(options.optString(option)), 115, 24, 4, 0, Gravity.CENTER_VERTICAL);
					View check = new View(getContext());
					cell.addView(check, layoutParams(14, 14, 121, 5));
					art(check, draft[target] != 0 ? "check_box.sub" : "uncheck_box.sub");
					cell.setContentDescription(label.getText());
					cell.setSelected(draft[target] != 0);
					// The whole cell is the touch target. Its checkbox art is swapped after each
					// flip so that the picture follows the stored byte.
					cell.setOnClickListener(view -> {
						boolean selected = flip(target);
						cell.setSelected(selected);
						art(check, selected ? "check_box.sub" : "uncheck_box.sub");
					});
				}
			}
			JSONArray ranges = topic.optJSONArray("ranges");
			for (int range = 0; range < ranges.length(); range++) {
				JSONObject value = ranges.optJSONObject(range);
				FrameLayout item = row(31);
				String name = translate(value.optString("label"));
				label(item, name, 125, 27, 6, 0, Gravity.CENTER_VERTICAL);
				range(item, name, value.optInt("offset"), value.optInt("maximum"));
			}
			// Empty spacer row separating one topic from the next.
			row(9);
		}
	}

	/** Two typed boundaries; blur/done normalizes Min and Max together. */
	private void range(FrameLayout row, String name, int minimumOffset, int maximum) {
		// Min is stored at minimumOffset and Max at the byte right after it.
		PcIntroEditText minimum = number(row, 136, name, minimumOffset);
		label(row, "–", 16, 28, 198, 0, Gravity.CENTER);
		PcIntroEditText maximumInput = number(row, 217, name, minimumOffset + 1);
		Runnable commit = () -> {
			// Both values are clamped to 0..maximum. Min is then lowered to Max if it exceeds it,
			// while Max is kept. For example, typed 150 and 100 are stored and shown as 100 and
			// 100.
			int left = read(minimum, minimumOffset, maximum);
			int right = read(maximumInput, minimumOffset + 1, maximum);
			int low = Math.min(left, right);
			draft[minimumOffset] = (byte) low;
			draft[minimumOffset + 1] = (byte) right;
			minimum.setText(Integer.toString(low));
			maximumInput.setText(Integer.toString(right));
		};
		for (PcIntroEditText field : new PcIntroEditText[] {minimum, maximumInput}) {
			field.setOnFocusChangeListener((view, focus) -> {
				// Commits on blur, but skips the commit when PcKeyboardWindows.transferring
				// reports the field.
				if (!focus && !PcKeyboardWindows.transferring(field)) commit.run();
			});
			field.onFloatingEditFinished(commit);
			field.setOnEditorActionListener((view, action, event) -> {
				if (action != EditorInfo.IME_ACTION_DONE) return false;
				// Done does not commit directly. Moving focus to the page blurs the field, and the
				// focus listener then commits.
				finishInput();
				return true;
			});
		}
	}

	private PcIntroEditText number(FrameLayout row, int left, String accessibleName, int offset) {
		PcIntroEditText field = new PcIntroEditText(getContext());
		field.setSingleLine();
		field.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		field.setTypeface(font);
		field.setTextColor(0xffffffff);
		field.setPadding(4, 0, 4, 0);
		field.setIncludeFontPadding(false);
		field.setMinHeight(0);
		field.setMinimumHeight(0);
		field.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		field.setSelectAllOnFocus(true);
		// Three digits at most, so typed values stay within 0..999 before read() clamps them to
		// the range maximum.
		field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
		field.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		PcTextSizes.set(field, 0, 12.0f, 0);
		field.setContentDescription(accessibleName);
		// The & 0xff mask shows stored bytes as 0..255 rather than as negative Java bytes.
		field.setText(Integer.toString(draft[offset] & 0xff));
		art(field, "range_input_bg.sub");
		row.addView(field, layoutParams(62, 25, left, 1));
		return field;
	}

	private int read(PcIntroEditText field, int offset, int maximum) {
		// Empty or unparsable text falls back to the value already stored, so clearing a field and
		// leaving it restores the previous number.
		try { return Math.max(0, Math.min(maximum, Integer.parseInt(field.getText().toString()))); }
		catch (NumberFormatException ignored) { return draft[offset] & 0xff; }
	}

	private void finishInput() {
		// hasFocus() is true when the page or any descendant holds focus, so a field being edited
		// passes this check.
		if (!hasFocus()) return;
		InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
		if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
		// Taking focus onto the page blurs any range field, which runs its commit before the
		// caller continues.
		requestFocus();
	}

	private void confirm(String message, Runnable yes) {
		if (prompt != null) return;
		// Ends any pending edit first, so a range being typed is committed before the prompt acts
		// on the draft.
		finishInput();
		prompt = new FrameLayout(getContext());
		prompt.setClickable(true);
		prompt.setBackgroundColor(0x76000000);
		addView(prompt, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		FrameLayout dialog = new FrameLayout(getContext());
		if (board != null) dialog.setBackground(board.create(getResources(), 292, 118));
		prompt.addView(dialog, new LayoutParams(292, 118, Gravity.CENTER));
		TextView text = label(dialog, message, 270, 68, 11, 8, Gravity.CENTER);
		text.setSingleLine(false);
		text.setMaxLines(4);
		// With no action the dialog shows a single centred OK button. Otherwise YES sits at x = 49
		// and NO at x = 153.
		dialog.addView(button(translate(yes == null ? "UI_OK" : "YES"), medium,
				() -> { dismissPrompt(); if (yes != null) yes.run(); }),
				layoutParams(90, 23, yes == null ? 101 : 49, 84));
		if (yes != null) dialog.addView(button(translate("NO"), medium, this::dismissPrompt),
				layoutParams(90, 23, 153, 84));
	}

	/**
	 * Returns whether a prompt was open, which lets a caller tell if a dismissal happened.
	 */
	boolean dismissPrompt() {
		if (prompt == null) return false;
		removeView(prompt);
		prompt = null;
		return true;
	}

	private boolean flip(int offset) {
		// Stores only 0 or 1, so any non-zero byte from loaded settings becomes 0 on its first
		// flip.
		draft[offset] = (byte) (draft[offset] != 0 ? 0 : 1);
		return draft[offset] != 0;
	}

	private String state(int offset) {
		return translate(draft[offset] != 0 ? "LOOTING_SYSTEM_ON" : "LOOTING_SYSTEM_OFF");
	}

	private String translate(String key) { return PcGameLocale.current().text(key); }
	private FrameLayout row(int height) {
		FrameLayout value = new FrameLayout(getContext());
		rows.addView(value, new LinearLayout.LayoutParams(288, height));
		return value;
	}

	private TextView label(FrameLayout parent, String value, int width, int height, int left, int top, int gravity) {
		TextView view = new TextView(getContext());
		view.setText(value);
		view.setTextColor(0xffe2d7c3);
		view.setTypeface(font);
		PcTextSizes.set(view, 0, 11.0f, 0);
		view.setGravity(gravity);
		view.setIncludeFontPadding(false);
		// Labels are single-line with an ellipsis; confirm() sets its message label back to
		// multi-line afterwards.
		view.setSingleLine();
		view.setEllipsize(TextUtils.TruncateAt.END);
		parent.addView(view, layoutParams(width, height, left, top));
		return view;
	}

	private Button button(String value, PcButtonSkin skin, Runnable click) {
		Button button = new Button(getContext());
		button.setText(value);
		button.setTypeface(font);
		button.setTextColor(0xffffffff);
		button.setAllCaps(false);
		button.setPadding(1, 0, 1, 0);
		// Clears the platform minimum sizes so that the fixed small layout sizes are not enlarged.
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setMinimumWidth(0);
		button.setMinimumHeight(0);
		button.setSingleLine();
		PcTextSizes.set(button, 0, 11.0f, 0);
		if (skin != null) skin.apply(getResources(), button);
		// A null click leaves the button without a listener, so the caller can attach its own, as
		// the topic toggle does.
		if (click != null) button.setOnClickListener(ignored -> click.run());
		return button;
	}

	private void art(View view, String name) {
		Bitmap value = textures.get(name);
		if (value == null) {
			AssetManager assets = getContext().getAssets();
			// A .sub name is looked up as loot_filter_ plus the name under ART, then cut from its
			// atlas sheet. range_input_bg.sub instead uses loot_filter_range_value_bg.sub, cropped
			// to at most 27 pixels wide.
			if (name.endsWith(".sub")) {
				boolean range = name.equals("range_input_bg.sub");
				PcUiSubImage source = PcUiSubImage.load(assets, ART + (range ? "loot_filter_range_value_bg.sub" : "loot_filter_" + name));
				Bitmap sheet = source == null ? null : PcUiTextures.loadAtlas(assets, ART, source.atlasName);
				if (sheet != null) value = Bitmap.createBitmap(sheet, source.source.left, source.source.top,
						range ? Math.min(27, source.source.width()) : source.source.width(), source.source.height());
			} else value = PcUiTextures.load(assets, name.startsWith("pc/") ? name : ART + name);
			// Failed loads are not cached and leave the view's background unchanged, so a later
			// call retries the load.
			if (value != null) textures.put(name, value);
		}
		if (value != null) view.setBackground(new BitmapDrawable(getResources(), value));
	}

	/**
	 * Fixed pixel size, positioned by left and top margins from the parent's top-left corner.
	 */
	private static LayoutParams layoutParams(int width, int height, int left, int top) {
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}
}
