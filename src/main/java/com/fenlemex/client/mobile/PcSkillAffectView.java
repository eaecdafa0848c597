/*
 * Draws a horizontally scrolling row of active affect icons, loaded from asset tables into a
 * PcAffectShowerState, and shows a description popup for the icon that is tapped or hovered.
 * Callers push new data through update, which clamps the slot limit and the scroll, rebuilds the
 * hit rectangles that onDraw and hit both rely on, and closes or refreshes the popup. Touch and
 * hover input resolve to an affect id through hit. A tap toggles the popup, ids 541 and 542 go to
 * the alchemy callback instead, and the two leading reserved slots open the device activity status
 * screen. The popup, its TextView, selected and lastDescription are shared state that dismiss
 * always resets together.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

final class PcSkillAffectView extends View {

    /**
     * Read on every update and clamped to 0..64; zero switches the view from a single scrolling
     * row to a wrapping grid.
     */
    private static native int nativeVisibleCount();

    private final PcPlayerSkills skills;

    private final Typeface font;

    private final PcThinBoard board;

    private final float density;

    /**
     * Icon edge in pixels, smaller than step so icons keep a gap: at density 2 an icon is 55.44 px
     * inside a 65.34 px slot.
     */
    private final float size;

    private final float step;

    /**
     * Keyed by icon path; a null value records a failed load so the asset is not reopened on every
     * frame.
     */
    private final Map<String, Bitmap> icons = new HashMap<>();

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * One rectangle per visible affect in content coordinates (before scroll), in the same order
     * as state.visible().
     */
    private final List<RectF> hitRects = new ArrayList<>();

    private final PcSlotSelectionEffect alchemyGlow = new PcSlotSelectionEffect(
            getContext().getAssets(), false);

    /**
     * Stays null if the asset tables fail to load; every method then treats the row as empty.
     */
    private PcAffectShowerState state;

    private PcAffectText applyText;

    private IntConsumer alchemy;

    private PcDeviceActivityView activity;

    /**
     * Leading slots given to the device activity status icons; affect icons are laid out after
     * them.
     */
    private int reserved() {
        return activity != null && activity.enabled() ? 2 : 0;
    }

    /**
     * Id of the affect whose popup is open, or -1.
     */
    private int selected = -1;

    /**
     * Result of hit on ACTION_DOWN; a tap only counts if ACTION_UP hits the same value.
     */
    private int pressed = -1;

    /**
     * Maximum slots shown at once in the single row; 0 means no limit and the wrapping layout.
     */
    private int visibleLimit = 10;

    private TextView description;

    private PopupWindow popup;

    private String lastDescription = "";

    /**
     * Compared with PcGameLocale.revision() so the tooltip locale is rebuilt after a language
     * change.
     */
    private int localeRevision = -1;

    private PcTooltipLocale locale;

    /**
     * Horizontal scroll in pixels, kept within 0..maxScroll().
     */
    private float scroll;

    /**
     * startScroll and downX are captured on ACTION_DOWN so a drag sets scroll from the total
     * finger travel instead of adding up per-event deltas.
     */
    private float startScroll;

    private float downX;

    private boolean dragged;

    private boolean touching;

    PcSkillAffectView(Context context, PcPlayerSkills skills, Typeface font,
                      PcThinBoard board) {
        super(context);
        this.skills = skills;
        this.font = font;
        this.board = board;
        density = getResources().getDisplayMetrics().density;
        size = 27.72f * density;
        step = density * 32.67f;
        // A failed load is logged and leaves state or applyText null instead of failing
        // construction.
        try {
            state = PcAffectShowerState.load(
                    PcAssets.open(context.getAssets(), "pc/ui/affects/catalog.tsv"),
                    PcAssets.open(context.getAssets(), "pc/ui/affects/points.tsv"));
            applyText = PcAffectText.load(PcAssets.open(context.getAssets(),
                    "pc/locale/common/tooltip_apply.tsv"));
        } catch (IOException error) {
            Log.e("PcAffectShower", "PC affect resources unavailable", error);
        }
    }

    /**
     * With a limit of 10 and step 65.34 px the visible row is at most 653.4 px wide; the grid
     * layout uses the full width.
     */
    private float viewport() {
        return visibleLimit == 0 ? getWidth() : Math.min(getWidth(), visibleLimit * step);
    }

    /**
     * Overflow of the content row: 12 affects plus 2 reserved slots at 65.34 px on a 653.4 px
     * viewport give 14 * 65.34 - 653.4 = 261.36 px. Always 0 for the grid layout.
     */
    private float maxScroll() {
        if (visibleLimit == 0 || state == null) return 0f;
        return Math.max(0f, (state.visible().size() + reserved()) * step - viewport());
    }

    void update(int[] ids, int[] revisions, boolean stateReady) {
        // The limit is read before clamping scroll because maxScroll depends on it.
        visibleLimit = Math.max(0, Math.min(64, nativeVisibleCount()));
        if (state != null) state.update(ids, revisions, stateReady);
        // Clamped after the state update because the affect list may have shrunk.
        scroll = Math.max(0f, Math.min(scroll, maxScroll()));
        setVisibility(stateReady ? VISIBLE : GONE);
        rebuildRects();
        // Closes the popup when its affect is gone or the data is no longer ready.
        if (stateReady && selected >= 0 && active(selected) == null) dismiss();
        else if (!stateReady) dismiss();
        // Keeps an open popup's text in step with the new affect data.
        if (popup != null && popup.isShowing()) refreshDescription();
        invalidate();
    }

    /**
     * Linear search of the visible affects by definition id; null when absent or when no state is
     * loaded.
     */
    private PcAffectShowerState.Active active(int id) {
        if (state == null) return null;
        for (PcAffectShowerState.Active active : state.visible()) {
            if (active.definition.id == id) return active;
        }
        return null;
    }

    private void rebuildRects() {
        hitRects.clear();
        if (state == null) return;
        // Integer.MAX_VALUE columns keep everything on one row in limited mode. In grid mode the
        // column count is width / step, at least 1: 400 px / 65.34 px gives 6.
        int columns = visibleLimit == 0
                ? Math.max(1, (int) (Math.max(getWidth(), step) / step))
                : Integer.MAX_VALUE;
        int count = state.visible().size() + reserved();
        // Indexes start at reserved() so the status slots take the first positions, while hitRects
        // index 0 still matches state.visible() index 0.
        for (int index = reserved(); index < count; index++) {
            float left = (index % columns) * step;
            float top = (index / columns) * step;
            hitRects.add(new RectF(left, top, left + size, top + size));
        }
        // Limited mode is one icon tall. Grid mode needs ceil(count / columns) rows: 14 slots in 6
        // columns give 3 rows of step height.
        int desired = Math.round(visibleLimit > 0 ? size
                : Math.max(size, ((count + columns - 1) / columns) * step));
        // Layout params are changed only when the height differs, which avoids a layout pass on
        // every update.
        if (getLayoutParams() != null && getLayoutParams().height != desired) {
            getLayoutParams().height = desired;
            requestLayout();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int previousWidth,
                                 int previousHeight) {
        // The grid column count depends on the width, so the rectangles are recomputed after a
        // resize.
        rebuildRects();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Clips to the viewport and shifts by the scroll so the rectangles can stay in content
        // coordinates.
        canvas.clipRect(0, 0, viewport(), getHeight());
        canvas.translate(-scroll, 0f);
        if (activity != null) {
            activity.drawStatusIcons(canvas, size, step);
        }
        PcAffectShowerState current = state;
        if (current == null) {
            canvas.restore();
            return;
        }
        List<PcAffectShowerState.Active> affects = current.visible();
        // Bounded by both sizes so a mismatch between the cached rectangles and the current list
        // cannot index past either.
        for (int index = 0; index < affects.size() && index < hitRects.size(); index++) {
            PcAffectShowerState.Definition definition = affects.get(index).definition;
            Bitmap icon = icons.get(definition.icon);
            // containsKey tells an uncached icon apart from one cached as a failed load.
            if (icon == null && !icons.containsKey(definition.icon)) {
                icon = PcUiTextures.load(getContext().getAssets(), definition.icon);
                icons.put(definition.icon, icon);
            }
            // Falls back to the skill's own icon when the affect has no loadable texture.
            if (icon == null && definition.skill > 0) {
                icon = skills.icon(definition.skill, 2);
            }
            if (icon != null) {
                canvas.drawBitmap(icon, null, hitRects.get(index), paint);
            }
            PcAffectShowerState.Active active = affects.get(index);
            // Ids 541 and 542 get the glow only while their latest entry has a non-negative used
            // value.
            if ((definition.id == 541 || definition.id == 542)
                    && active.latest != null && active.latest.used >= 0) {
                RectF item = hitRects.get(index);
                canvas.save();
                canvas.translate(item.left, item.top);
                // The glow is drawn for a 32-unit slot, so the canvas is scaled to the icon size:
                // 55.44 px gives a scale of 1.7325.
                float scale = size / 32f;
                canvas.scale(scale, scale);
                alchemyGlow.draw(canvas, 0f, 0f, 1);
                canvas.restore();
                // Requests another frame about 67 ms later, so the glow keeps animating while such
                // an affect is drawn.
                postInvalidateDelayed(67L);
            }
        }
        canvas.restore();
        // The arrows are drawn after the restore, in view coordinates, so they stay at the
        // viewport edges whatever the scroll.
        if (maxScroll() > 0f) {
            paint.setColor(0xffe6ce87);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 1.3f * density));
            float center = size / 2f;
            float arrow = 4f * density;
            // Each arrow appears only while more than density pixels remain to scroll in its
            // direction.
            if (scroll > density) {
                Path left = new Path();
                left.moveTo(6f * density, center - arrow);
                left.lineTo(2f * density, center);
                left.lineTo(6f * density, center + arrow);
                canvas.drawPath(left, paint);
            }
            if (scroll < maxScroll() - density) {
                float right = viewport() - 2f * density;
                Path rightPath = new Path();
                rightPath.moveTo(right - 4f * density, center - arrow);
                rightPath.lineTo(right, center);
                rightPath.lineTo(right - 4f * density, center + arrow);
                canvas.drawPath(rightPath, paint);
            }
            // Resets the shared paint to fill for the next frame's bitmap drawing.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Ids at or above this value denote the reserved status slots: this value for column 0 and one
     * more for column 1.
     */
    static final int STATUS_BUTTON_ID = 1000001;

    private int hit(float x, float y) {
        // Points outside the viewport return -1 even when scrolled content lies there.
        if (x < 0 || x >= viewport()) return -1;
        float contentX = x + scroll;
        // Status slots are checked first; a point in the gap beside a status icon falls through to
        // the affect rectangles and then misses.
        if (reserved() > 0 && y >= 0 && y < size && contentX >= 0 && contentX < 2 * step) {
            int column = (int) (contentX / step);
            float left = column * step;
            if (contentX - left < size) return STATUS_BUTTON_ID + column;
        }
        if (state == null) return -1;
        for (int index = 0; index < hitRects.size(); index++) {
            if (hitRects.get(index).contains(contentX, y)) {
                // Returns the affect id, not the index, so callers compare it with selected and
                // with 541 and 542.
                return state.visible().get(index).definition.id;
            }
        }
        return -1;
    }

    void setAlchemyShortcut(IntConsumer alchemy) {
        this.alchemy = alchemy;
    }

    void setDeviceActivity(PcDeviceActivityView activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startScroll = scroll;
                dragged = false;
                pressed = hit(event.getX(), event.getY());
                // The gesture is claimed only when it starts on an icon; returning false otherwise
                // means later events of that gesture are not delivered here.
                touching = pressed >= 0;
                if (!touching) dismiss();
                return touching;
            case MotionEvent.ACTION_MOVE:
                if (!touching) return false;
                // A drag starts only when the row can scroll and the finger passes the system
                // touch slop; after that the popup closes and the tap is cancelled.
                if (maxScroll() > 0 && Math.abs(event.getX() - downX)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragged = true;
                }
                if (dragged) {
                    dismiss();
                    // A start of 100 with the finger moved 30 px left gives 130, clamped to
                    // 0..maxScroll().
                    scroll = Math.max(0, Math.min(maxScroll(),
                            startScroll + downX - event.getX()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!touching) return false;
                touching = false;
                // A tap needs no drag and a release on the same id as the press.
                if (!dragged && pressed == hit(event.getX(), event.getY())) {
                    if (pressed >= STATUS_BUTTON_ID) {
                        dismiss();
                        activity.openStatus();
                    } else if ((pressed == 541 || pressed == 542) && alchemy != null) {
                        dismiss();
                        alchemy.accept(pressed - 541);
                    } else if (selected == pressed && popup != null && popup.isShowing()) dismiss();
                    else show(pressed);
                    performClick();
                }
                pressed = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                pressed = -1;
                return true;
            default:
                return touching;
        }
    }

    /**
     * Converts screen coordinates with the view's current on-screen position, then reuses hit; any
     * icon or status slot counts as a hit.
     */
    boolean hitScreen(float screenX, float screenY) {
        if (getVisibility() != VISIBLE) return false;
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        return hit(screenX - origin[0], screenY - origin[1]) >= 0;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
            dismiss();
            return true;
        }
        int hit = hit(event.getX(), event.getY());
        if (hit < 0) {
            dismiss();
            return false;
        }
        // Hovering a status slot shows nothing but still consumes the event.
        if (hit >= STATUS_BUTTON_ID) return true;
        // Avoids rebuilding the popup while the pointer stays on the same icon.
        if (hit != selected) show(hit);
        return true;
    }

    private void show(int id) {
        // Closing the previous popup first keeps at most one popup alive.
        dismiss();
        PcAffectShowerState.Active active = active(id);
        if (active == null) return;
        selected = id;
        description = new TextView(getContext());
        description.setTypeface(font);
        description.setTextColor(0xffddd9c9);
        PcTextSizes.set(description, TypedValue.COMPLEX_UNIT_SP, 13f, 7);
        int padding = Math.round(12f * density);
        description.setPadding(padding, padding, padding, padding);
        description.setGravity(Gravity.CENTER);
        description.setMovementMethod(ScrollingMovementMethod.getInstance());
        description.setVerticalScrollBarEnabled(true);
        // Follows the view width but stays within 160..340 dp.
        int width = Math.min(Math.round(340f * density),
                Math.max(Math.round(160f * density), getWidth()));
        popup = new PopupWindow(description, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On Android Q and later, touches outside the popup are passed on instead of blocked, so
        // the row beneath still receives them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popup.setTouchModal(false);
        popup.setClippingEnabled(true);
        // Clears the selection when the popup closes on its own, for example after an outside
        // touch, not only through dismiss.
        popup.setOnDismissListener(() -> {
            selected = -1;
            lastDescription = "";
        });
        // Text and height are set before showing so the popup opens at its final size.
        refreshDescription();
        popup.showAsDropDown(this, 0, Math.round(6f * density), Gravity.START);
    }

    private void refreshDescription() {
        PcAffectShowerState.Active active = active(selected);
        // Returns quietly until both an affect and a game locale are available.
        if (active == null || description == null || PcGameLocale.current() == null) return;
        // The tooltip locale and its per-language formatting table are rebuilt only when the
        // locale revision changes.
        if (locale == null || localeRevision != PcGameLocale.revision()) {
            locale = PcTooltipLocale.fromResolver(PcGameLocale.current()::text);
            try {
                locale.readFormatting(PcAssets.open(getContext().getAssets(),
                        "pc/ui/affects/formats_" + PcGameLocale.language() + ".tsv"));
            } catch (IOException error) {
                Log.e("PcAffectShower", "PC locale formatting unavailable", error);
            }
            localeRevision = PcGameLocale.revision();
        }
        String detail = state.describe(active, locale, applyText, skills::name);
        // Skips measuring and a new background when the text is unchanged, since update calls this
        // on every refresh.
        if (detail.equals(lastDescription)) return;
        lastDescription = detail;
        description.setText(detail);
        description.setContentDescription(detail);
        int width = popup.getWidth();
        // Measures at the exact popup width with the height capped at half the screen; longer text
        // scrolls inside the TextView.
        description.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(
                        getResources().getDisplayMetrics().heightPixels / 2,
                        View.MeasureSpec.AT_MOST));
        int height = description.getMeasuredHeight();
        // The board background is built for the measured size, so it is rebuilt on every text
        // change.
        if (board != null) {
            description.setBackground(board.create(getResources(), width, height));
        } else {
            GradientDrawable fallback = new GradientDrawable();
            fallback.setColor(0xf0181714);
            fallback.setStroke(Math.round(density), 0xff827650);
            fallback.setCornerRadius(6f * density);
            description.setBackground(fallback);
        }
        // A showing popup is resized in place; one not yet shown only takes the new height.
        if (popup.isShowing()) {
            popup.update(width, height);
        } else {
            popup.setHeight(height);
        }
    }

    private void dismiss() {
        // With no popup this only resets the fields, so it can be called any number of times.
        if (popup != null) popup.dismiss();
        popup = null;
        description = null;
        selected = -1;
        lastDescription = "";
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes the popup so it does not stay on screen after the view leaves its window.
        dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any window state other than visible closes the popup.
        if (visibility != VISIBLE) dismiss();
    }
}
