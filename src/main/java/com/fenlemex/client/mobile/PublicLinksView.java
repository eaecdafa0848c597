/*
 * Shows a row, or a vertical rail, of up to five public link buttons built from JSON returned by
 * the native publicLinks call. Attaching to a window starts a background fetch. The result is
 * posted back to the UI thread, rendered, and the fetch is scheduled again every 60 seconds until
 * the view detaches. A generation counter drops results that arrive after a detach or from an
 * older request. Rendering is skipped when the saved language and the row JSON match the last
 * build, so the periodic refresh usually costs no view churn.
 */
package com.fenlemex.client.mobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicLinksView extends LinearLayout {
    private final boolean rail;
    /**
     * 0 keeps every accepted link, 1 keeps only "register" and 2 drops "register". Any nonzero
     * value also removes the vertical margins and hides the whole view when no button survives.
     */
    private final int filter;

    PublicLinksView(Context context, boolean rail) {
        this(context, rail, 0);
    }

    PublicLinksView(Context context, boolean rail, int filter) {
        super(context);
        this.filter = filter;
        this.rail = rail;
        setOrientation(rail ? VERTICAL : HORIZONTAL);
        setGravity(Gravity.CENTER);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Holds the saved language plus the row JSON of the last build; it starts empty, so the first
     * render always builds views.
     */
    private String rendered = "";
    private JSONArray lastRows = new JSONArray();

    /**
     * The render key includes the saved language, so rendering the same rows again still rebuilds
     * them with new labels after a language switch.
     */
    void languageChanged() {
        render(lastRows);
    }

    private boolean attached;
    private boolean loading;
    /**
     * Bumped by every fetch and every detach; a posted result is applied only if this still equals
     * the id its request took.
     */
    private int generation;

    private final Runnable refresh = this::fetch;

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        fetch();
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Invalidates any thread still running, and clearing loading lets a later reattach fetch
        // at once instead of waiting on a result that will be discarded.
        generation++;
        loading = false;
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    private void fetch() {
        // Prevents two overlapping requests while attached, whether the call comes from the
        // 60-second timer or from a reattach.
        if (!attached || loading) {
            return;
        }
        loading = true;
        int requestId = ++generation;
        new Thread(() -> {
            JSONArray verified = new JSONArray();
            try {
                // Any failure, whether a parse error, "ok" being false, or missing "data"/"links",
                // leaves an empty array; rendering it clears the buttons.
                JSONObject response = new JSONObject(SecureBootstrap.publicLinks(SecureBootstrap.config == null
                        ? "" : SecureBootstrap.config));
                if (response.optBoolean("ok")) {
                    verified = response.getJSONObject("data").getJSONArray("links");
                }
            } catch (Exception ignored) {
                // A failed lookup leaves the link list empty.
            }
            JSONArray rows = verified;
            post(() -> {
                // A stale result leaves loading untouched, because the detach that made it stale
                // already cleared it.
                if (!attached || generation != requestId) {
                    return;
                }
                loading = false;
                render(rows);
                // Removing first keeps at most one pending refresh queued.
                removeCallbacks(refresh);
                postDelayed(refresh, 60_000L);
            });
        }, "public-links").start();
    }

    /**
     * "register" reads its text from the language asset for the saved language (default "tr"),
     * falling back to the "en" block and then to the literal "Register". Other ids only get their
     * first letter capitalized, e.g. "discord" becomes "Discord"; render only passes ids from its
     * five-name list.
     */
    private String label(String id) {
        if ("register".equals(id)) {
            try {
                JSONObject labels = new JSONObject(PatchDownloadService.asset(getContext(),
                        "launcher-languages.json"));
                String language = getContext().getSharedPreferences("pc_locale", Context.MODE_PRIVATE)
                        .getString("language", "tr");
                return labels.getJSONObject(labels.has(language) ? language : "en")
                        .optString("register", "Register");
            } catch (Exception ignored) {
                return "Register";
            }
        }
        if ("whatsapp".equals(id)) {
            return "WhatsApp";
        }
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    private void render(JSONArray rows) {
        lastRows = rows;
        String key = getContext().getSharedPreferences("pc_locale", Context.MODE_PRIVATE)
                .getString("language", "tr") + rows.toString();
        if (key.equals(rendered)) {
            return;
        }
        rendered = key;
        removeAllViews();
        // The cap counts rows, not buttons. With seven rows where row 2 is rejected, at most four
        // buttons appear, because rows 6 and 7 are never read.
        int allowed = Math.min(rows.length(), 5);
        for (int index = 0; index < allowed; index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                continue;
            }
            String id = row.optString("id");
            String target = row.optString("url");
            if (!Arrays.asList("register", "whatsapp", "facebook", "discord", "telegram").contains(id)) {
                continue;
            }
            if (filter == 1 && !"register".equals(id)) {
                continue;
            }
            if (filter == 2 && "register".equals(id)) {
                continue;
            }
            Uri uri = Uri.parse(target);
            boolean httpTarget = "https".equals(uri.getScheme()) || "http".equals(uri.getScheme());
            if (!httpTarget || uri.getHost() == null || uri.getUserInfo() != null) {
                continue;
            }
            // Icons are 44dp squares; the register button is 100dp wide and the same 44dp tall.
            int size = PatcherStyle.dp(getContext(), 44f);
            View item;
            if ("register".equals(id)) {
                Button register = new Button(getContext());
                item = register;
                PatcherStyle.button(register, false);
                register.setTextSize(12f);
                register.setPadding(PatcherStyle.dp(getContext(), 8f), 0,
                        PatcherStyle.dp(getContext(), 8f), 0);
                register.setText(label(id));
                // Text shrinks from 12sp down to 9sp in 1sp steps (unit 2 is
                // TypedValue.COMPLEX_UNIT_SP) to fit the fixed 100dp width.
                register.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
            } else {
                ImageButton image = new ImageButton(getContext());
                item = image;
                image.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(0x44E9D9B5),
                        PatcherStyle.surface(getContext(), false), null));
                int padding = PatcherStyle.dp(getContext(), 9f);
                image.setPadding(padding, padding, padding, padding);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // If the asset is missing or cannot be decoded, the resulting exception, including
                // the null drawable failing on setFilterBitmap, falls back to the tinted system
                // share icon.
                try (InputStream picture =
                        getContext().getAssets().open("public-links/" + id + ".png")) {
                    Drawable drawable =
                            Drawable.createFromStream(picture, id);
                    drawable.setFilterBitmap(true);
                    image.setImageDrawable(drawable);
                } catch (Exception exception) {
                    image.setImageResource(android.R.drawable.ic_menu_share);
                    image.setColorFilter(0xFFF2E6CB);
                }
            }
            item.setContentDescription(label(id));
            item.setTooltipText(label(id));
            LayoutParams layout = new LayoutParams("register".equals(id)
                    ? PatcherStyle.dp(getContext(), 100f) : size, size);
            layout.setMargins(PatcherStyle.dp(getContext(), 3f), filter == 0
                    ? PatcherStyle.dp(getContext(), 3f) : 0,
                    PatcherStyle.dp(getContext(), 3f), filter == 0
                    ? PatcherStyle.dp(getContext(), 3f) : 0);
            layout.gravity = Gravity.CENTER;
            addView(item, layout);
            item.setOnClickListener(ignored -> {
                try {
                    // The BROWSABLE category limits the handlers to activities that accept links
                    // opened from a browser.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException | SecurityException ignoredError) {
                    // Nothing can open the link; the tap is ignored.
                }
            });
        }
        // With filter 0 the visibility is never changed here.
        if (filter != 0) {
            setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
        }
    }
}
