/*
 * Builds an in-game player report form from absolutely positioned labels, three category buttons,
 * a target field and a details field, with all text taken from a per-language JSON catalog in the
 * assets. Submitting checks the input, packs kind, language, target and details into a UTF-8
 * payload, and queues a begin command, hex-encoded part commands and a commit command, all tagged
 * with a random identity. A self-reposting tick runnable then hands the queued commands to the
 * Host one at a time and polls Host.reply for a line carrying that identity; finish ends the
 * exchange. The tick loop runs only while the view is shown and attached, and it closes the form
 * when the Host's owner changes or is 0.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONObject;

final class PcPlayerReportForm extends FrameLayout {
    /**
     * reply is read as three space-separated tokens (identity, status, reference); a false return
     * from send ends the submission as an error.
     */
    interface Host {
        int owner();

        boolean send(String command);

        String reply();
    }

    /**
     * The value at kinds[i]'s index, not the index itself, becomes kind and the first payload
     * line.
     */
    private static final int[] CATEGORY_IDS = {0, 1, 3};
    private final Host host;
    private final int owner;
    private final Typeface font;
    private final JSONObject words;
    private final Runnable close;
    private final EditText target;
    private final EditText details;
    private final TextView counter;
    private final TextView status;
    private final Button send;
    private final Button[] kinds = new Button[CATEGORY_IDS.length];
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    /**
     * True from a successful submit until finish, a hide, a detach or a change of owner; while it
     * is set, choose and submit do nothing and tick does its work.
     */
    private boolean pending;
    private int kind;
    private String identity = "";
    /**
     * deadline is 15 seconds after submit; next is the earliest time the next queued command may
     * go out.
     */
    private long deadline;
    private long next;
    // Polls for the server reply and sends queued commands while the form is shown.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; onVisibilityChanged and
            // onAttachedToWindow start it again.
            if (!isShown()) {
                return;
            }
            if (host.owner() != owner || owner == 0) {
                pending = false;
                queue.clear();
                close.run();
                return;
            }
            if (pending) {
                // Replies with another token count or another identity are ignored, such as a line
                // left over from an earlier submission.
                String[] parts = host.reply().split(" ");
                if (parts.length == 3 && parts[0].equals(identity)) {
                    finish(parts[1], parts[2]);
                }
                long now = SystemClock.elapsedRealtime();
                // finish clears pending, so each later step checks it again before acting.
                if (pending && now > deadline) {
                    finish("error", "-");
                }
                // Sends at most one command per 200 ms on a 100 ms tick, so five queued commands
                // need about a second.
                if (pending && !queue.isEmpty() && now >= next) {
                    if (!host.send(queue.removeFirst())) {
                        finish("error", "-");
                    }
                    next = now + 200L;
                }
            }
            postDelayed(this, 100L);
        }
    };

    PcPlayerReportForm(Context context, Typeface font, PcThinBoard board, Host host, Runnable close) {
        super(context);
        this.host = host;
        this.owner = host.owner();
        this.font = font;
        this.close = close;
        JSONObject catalog = catalog(context);
        String language = PcGameLocale.language();
        // Falls back to the "en" entry when the catalog has no object for the current language.
        if (catalog.optJSONObject(language) == null) {
            language = "en";
        }
        this.words = catalog.optJSONObject(language);
        setClickable(true);
        setBackground(board.create(getResources(), 520, 400));
        TextView title = label(t("title"), 20, 9, 480, 22, 14);
        title.setGravity(Gravity.CENTER);
        label(t("intro"), 20, 36, 480, 60, 12);
        label(t("kind"), 20, 100, 480, 18, 11);
        String[] keys = {"bug", "cheat", "other"};
        for (int i = 0; i < kinds.length; i++) {
            int value = CATEGORY_IDS[i];
            kinds[i] = button(t(keys[i]), 42 + i * 160, 120, 116, 26, () -> choose(value));
        }
        label(t("target"), 20, 152, 480, 18, 11);
        target = edit(20, 172, 480, 22, 24, false);
        label(t("details"), 20, 198, 480, 18, 11);
        details = edit(20, 220, 480, 100, 500, true);
        counter = label("0 / 500", 425, 324, 75, 20, 11);
        status = label("", 20, 324, 400, 39, 11);
        send = button(t("send"), 130, 365, 116, 24, this::submit);
        button(t("cancel"), 274, 365, 116, 24, close);
        details.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Counts code points, so a character outside the Basic Multilingual Plane counts
                // once, as it does in the filter and in submit.
                int length = value.toString().codePointCount(0, value.length());
                counter.setText(length + " / 500");
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        choose(0);
    }

    static String text(Context context, String key) {
        JSONObject catalog = catalog(context);
        String language = PcGameLocale.language();
        if (catalog.optJSONObject(language) == null) {
            language = "en";
        }
        // A missing key comes back as the key itself, as with t.
        return catalog.optJSONObject(language).optString(key, key);
    }

    private static JSONObject catalog(Context context) {
        try (InputStream input = PcAssets.open(context.getAssets(), "pc/ui/player-report/locales.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Player report locale unavailable", e);
        }
    }

    private String t(String key) {
        return words.optString(key, key);
    }

    private void put(View view, int x, int y, int width, int height) {
        LayoutParams p = new LayoutParams(width, height);
        p.leftMargin = x;
        p.topMargin = y;
        addView(view, p);
    }

    private TextView label(String value, int x, int y, int width, int height, int pcSize) {
        TextView view = new TextView(getContext());
        view.setTypeface(font);
        PcTextSizes.set(view, 0, pcSize, 0);
        view.setTextColor(0xffdddddd);
        view.setText(value);
        view.setIncludeFontPadding(false);
        put(view, x, y, width, height);
        return view;
    }

    private Button button(String value, int x, int y, int width, int height, Runnable action) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(value);
        button.setTypeface(font);
        PcTextSizes.set(button, 0, 11f, 0);
        button.setTextColor(0xffdddddd);
        button.setPadding(2, 0, 2, 0);
        PcButtonSkin.load(getContext().getAssets(), "pc/ui/system/",
                "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub").apply(getResources(), button);
        button.setOnClickListener(v -> action.run());
        put(button, x, y, width, height);
        return button;
    }

    private EditText edit(int x, int y, int width, int height, int limit, boolean multiline) {
        EditText edit = new PcIntroEditText(getContext());
        edit.setTextColor(0xffeeeeee);
        edit.setBackgroundColor(0xdd080808);
        edit.setTypeface(font);
        PcTextSizes.set(edit, 0, 12f, 0);
        edit.setPadding(4, 1, 4, 1);
        edit.setGravity(Gravity.TOP);
        edit.setSingleLine(!multiline);
        edit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        // Rejects edits that would exceed the code point limit.
        edit.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            // Rebuilds the text as it would be after the edit; returning "" drops the whole
            // insertion and null keeps it, so with 498 code points present a 3-code-point paste
            // (501) is dropped, not cut short.
            String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            return result.codePointCount(0, result.length()) > limit ? "" : null;
        }});
        put(edit, x, y, width, height);
        return edit;
    }

    private void choose(int value) {
        if (pending) {
            return;
        }
        kind = value;
        for (int i = 0; i < kinds.length; i++) {
            kinds[i].setAlpha(CATEGORY_IDS[i] == value ? 1f : 0.65f);
        }
    }

    private void submit() {
        // Ignored while a submission is running or once the Host's owner no longer matches.
        if (pending || host.owner() != owner || owner == 0) {
            return;
        }
        String detailText = details.getText().toString().trim();
        String targetText = target.getText().toString().trim();
        int length = detailText.codePointCount(0, detailText.length());
        // Uses trimmed text: details must be 20 to 500 code points and the target at most 24.
        if (length < 20 || length > 500 || targetText.codePointCount(0, targetText.length()) > 24) {
            status.setText(t("invalid"));
            return;
        }
        // The payload is newline-separated, with the details last.
        byte[] payload = (kind + "\n" + PcGameLocale.language() + "\n" + targetText + "\n" + detailText)
                .getBytes(StandardCharsets.UTF_8);
        // The byte cap is checked apart from the code point limits, since multi-byte characters
        // can push the byte count over it.
        if (payload.length > 2200) {
            status.setText(t("invalid"));
            return;
        }
        // The identity is the first eight hex characters of a random UUID; it ties every command
        // and the awaited reply to this submission.
        identity = UUID.randomUUID().toString().substring(0, 8);
        queue.clear();
        queue.add("/player_report begin " + identity + " " + payload.length);
        // The payload is sent hex-encoded in parts of 160 bytes.
        char[] hex = "0123456789abcdef".toCharArray();
        // A 350-byte payload gives parts 0, 1 and 2 of 160, 160 and 30 bytes, sent as 320, 320 and
        // 60 hex characters.
        for (int offset = 0; offset < payload.length; offset += 160) {
            StringBuilder part = new StringBuilder();
            for (int i = offset; i < Math.min(offset + 160, payload.length); i++) {
                int value = payload[i] & 255;
                part.append(hex[value >>> 4]).append(hex[value & 15]);
            }
            queue.add("/player_report part " + identity + " " + offset / 160 + " " + part);
        }
        queue.add("/player_report commit " + identity);
        pending = true;
        send.setEnabled(false);
        status.setText(t("pending"));
        deadline = SystemClock.elapsedRealtime() + 15000L;
        // next = 0 lets the begin command go out on the next tick.
        next = 0L;
    }

    private void finish(String value, String reference) {
        pending = false;
        queue.clear();
        send.setEnabled(true);
        // Success needs status "ok" and a 32-character lowercase hex reference; the fields are
        // cleared only then.
        if (value.equals("ok") && reference.matches("[a-f0-9]{32}")) {
            status.setText(t("ok") + "\n" + t("reference") + ": " + reference);
            details.setText("");
            target.setText("");
        } else {
            // "rate" and "invalid" get their own texts; every other status, including the timeout
            // and send-failure cases, shows the error text.
            status.setText(t(value.equals("rate") || value.equals("invalid") ? value : "error"));
        }
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // Removing first keeps a single tick loop when visibility changes more than once.
        removeCallbacks(tick);
        if (isShown()) {
            post(tick);
        } else {
            // Hiding drops the running submission and its unsent commands.
            pending = false;
            queue.clear();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps attach from starting a second loop alongside one posted by
        // a visibility change.
        removeCallbacks(tick);
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        pending = false;
        queue.clear();
        super.onDetachedFromWindow();
    }
}
