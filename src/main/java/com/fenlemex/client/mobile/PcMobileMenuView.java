/*
 * Builds a horizontal strip of icon buttons, one per Action. Each button is 40 by 40 px and sits
 * at its ordinal × 43 px, so a button's slot follows its enum position rather than the order it is
 * added. Buttons are kept in an array indexed by ordinal: setAction attaches the Runnable that a
 * click runs, and setWindowOpen or setInventoryOpen toggle a selected underline. Long-press and
 * hover ask the CaptionListener to show the button label at screen coordinates. Lifting,
 * cancelling, hover exit, detaching or hiding the strip ask it to hide. The strip starts GONE with
 * the battle pass button hidden, and release frees the loaded bitmaps and skins.
 */
package com.fenlemex.client.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

final class PcMobileMenuView extends FrameLayout {
    enum Action { SETTINGS, COMMUNITY, INVENTORY, CHARACTER, AUTO_HUNT, RADIO, BATTLE_PASS }

    interface CaptionListener {
        void show(float centerX, float top, String label);
        void hide();
    }

    /**
     * Indexed by Action ordinal, and the constructor fills every slot, so setAction and the
     * setters always find a button.
     */
    private final MenuButton[] buttons = new MenuButton[Action.values().length];
    private final Bitmap atlas;
    private final Bitmap radioIcon;
    private final Bitmap radioHover;
    private final Bitmap radioPressed;
    /**
     * Skins drawn for the AUTO_HUNT and BATTLE_PASS buttons, which are added with no image of
     * their own.
     */
    private final PcButtonSkin autoSkin;
    private final PcButtonSkin passSkin;
    private CaptionListener captionListener;

    @SuppressLint("ClickableViewAccessibility")
    PcMobileMenuView(Context context, Typeface typeface) {
        super(context);
        atlas = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/TaskBar.tga");
        radioIcon = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/radio_01.tga");
        radioHover = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/radio_02.tga");
        radioPressed = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/radio_03.tga");
        autoSkin = PcButtonSkin.loadImages(context.getAssets(), "pc/ui/expanded-taskbar/",
                "TaskBar_Auto_Button_01.tga", "TaskBar_Auto_Button_02.tga", "TaskBar_Auto_Button_03.tga");
        addButton(context, typeface, Action.SETTINGS, "Ayarlar", atlas, new Rect(320, 127, 352, 159));
        addButton(context, typeface, Action.COMMUNITY, "Topluluk", atlas, new Rect(359, 0, 391, 32));
        addButton(context, typeface, Action.INVENTORY, "Envanter", atlas, new Rect(455, 0, 487, 32));
        addButton(context, typeface, Action.CHARACTER, "Karakter", atlas, new Rect(263, 0, 295, 32));
        // The radio button uses the whole bitmap as its source; if the bitmap failed to load, an
        // empty Rect gives a zero-size destination in MenuButton.
        addButton(context, typeface, Action.RADIO, "Radyo", radioIcon,
                radioIcon == null ? new Rect() : new Rect(0, 0, radioIcon.getWidth(), radioIcon.getHeight()));
        addButton(context, typeface, Action.AUTO_HUNT, "Otomatik Av", null, new Rect(0, 0, 32, 32));
        passSkin = PcButtonSkin.loadImages(context.getAssets(), "pc/ui/battlepass/",
                        "taskbar_button_default.png", "taskbar_button_hover.png", "taskbar_button_down.png");
        addButton(context, typeface, Action.BATTLE_PASS, "Battle Pass", null, new Rect(0, 0, 32, 32));
        // The battle pass button stays hidden until setBattlePassEnabled(true), and until then
        // hitButton ignores its slot.
        setBattlePassEnabled(false);
        setVisibility(View.GONE);
    }

    void setCaptionListener(CaptionListener listener) { captionListener = listener; }

    private void hideCaption() {
        if (captionListener != null) captionListener.hide();
    }

    /**
     * Converts the icon rectangle to screen coordinates. getLocationOnScreen gives the button's
     * origin, and destination, which is in the button's own unscaled coordinates, is multiplied by
     * the product of scaleX over the button and all its ancestors. For example, with one ancestor
     * at scale 1.5 and an icon center at 20, the caption X is origin + 30. Only scaleX is used,
     * for the vertical offset as well.
     */
    private void showCaption(MenuButton button) {
        if (captionListener == null) return;
        int[] local = new int[2];
        button.getLocationOnScreen(local);
        float spanScale = 1f;
        View spanView = button;
        while (spanView != null) {
            spanScale *= spanView.getScaleX();
            if (spanView.getParent() instanceof View parent) spanView = parent;
            else spanView = null;
        }
        // Caption is centered over the icon, at its top edge, in screen coordinates.
        captionListener.show(local[0] + button.destination.exactCenterX() * spanScale,
                local[1] + button.destination.top * spanScale, button.label);
    }

    /**
     * Creates the button for an action and places it at ordinal × 43 px from the left, so SETTINGS
     * sits at 0 and BATTLE_PASS at 258. The given label is only a fallback: the locale text for
     * the action's key replaces it when that text is non-empty and differs from the key itself.
     */
    private void addButton(Context context, Typeface typeface, Action action, String label,
                           Bitmap image, Rect source) {
        // Keys are read by Action ordinal, so this array must stay in the enum's declaration
        // order.
        String[] keys = {"TASKBAR_SYSTEM", "COMMUNITY_MAIN_TITLE", "INVENTORY_TITLE",
                "CHARACTER_MAIN", "AUTO_HUNTER_TASKBAR", "RADIO_TOOLTIP_RADIO",
                "EXTENDET_BATTLE_PASS_TITLE"};
        String key = keys[action.ordinal()];
        String localized = key.isEmpty() ? "" : PcGameLocale.current().text(key);
        if (!localized.isEmpty() && !localized.equals(key)) {
            // Removes every bracketed segment together with the whitespace before it; for example
            // "Envanter [I]" becomes "Envanter".
            label = localized.replaceAll("\\s*\\[[^\\]]*\\]", "").trim();
        }
        MenuButton button = new MenuButton(context, typeface, label, image, source);
        buttons[action.ordinal()] = button;
        LayoutParams params = new LayoutParams(40, 40);
        params.leftMargin = action.ordinal() * 43;
        addView(button, params);
    }

    /**
     * Horizontal center of the radio slot in this view: RADIO has ordinal 5, so 5 × 43 + 20 = 235.
     */
    int radioCenter() {
        return Action.RADIO.ordinal() * 43 + 20;
    }
    void setAction(Action action, Runnable runnable) { buttons[action.ordinal()].action = runnable; }

    void setInventoryOpen(boolean open) {
        buttons[Action.INVENTORY.ordinal()].setSelected(open);
    }

    /**
     * Selection only changes the drawable state; MenuButton redraws on that change and draws its
     * underline while selected.
     */
    void setWindowOpen(Action action, boolean open) {
        buttons[action.ordinal()].setSelected(open);
    }

    /**
     * A hit counts only when menuButtonAt maps the point to a button that is currently visible, so
     * the hidden battle pass slot is ignored.
     */
    boolean hitButton(float px, float py) {
        int index = MobileHudLayout.menuButtonAt(px, py);
        return index >= 0 && buttons[index].getVisibility() == View.VISIBLE;
    }

    void setBattlePassEnabled(boolean enabled) {
        buttons[Action.BATTLE_PASS.ordinal()].setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides any open caption before recycling the bitmaps and releasing both skins.
     */
    void release() {
        hideCaption();
        if (atlas != null) atlas.recycle();
        if (radioIcon != null) radioIcon.recycle();
        if (radioHover != null) radioHover.recycle();
        if (radioPressed != null) radioPressed.recycle();
        if (autoSkin != null) autoSkin.release();
        if (passSkin != null) passSkin.release();
    }

    @Override
    protected void onDetachedFromWindow() {
        hideCaption();
        super.onDetachedFromWindow();
    }

    /**
     * Runs when this view or any ancestor changes visibility; any state other than VISIBLE clears
     * a caption left open by hover or long-press.
     */
    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility != VISIBLE) hideCaption();
    }

    @SuppressLint("ClickableViewAccessibility")
    private final class MenuButton extends View {
        private final Bitmap image;
        private final Rect source;
        private final String label;
        private final Rect destination;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Runnable action;

        MenuButton(Context context, Typeface typeface, String label, Bitmap image, Rect source) {
            super(context);
            this.source = source;
            this.image = image;
            this.label = label;
            // Scales the longer source side to 32 px and keeps the aspect ratio. A 64×48 source
            // gets scale 0.5, so it becomes 32×24 with left = (40 − 32) / 2 = 4 and top = 40 − 24
            // = 16. Math.max(1, …) keeps an empty source from dividing by zero.
            float scale = 32f / Math.max(1, Math.max(source.width(), source.height()));
            int width = Math.round(source.width() * scale);
            int height = Math.round(source.height() * scale);
            int left = (40 - width) / 2;
            int top = 40 - height;
            destination = new Rect(left, top, left + width, top + height);
            paint.setTypeface(typeface);
            setContentDescription(label);
            setFocusable(true);
            setOnClickListener(v -> { if (action != null) action.run(); });
            setOnLongClickListener(v -> { showCaption(this); return true; });
            // Returns false so the default press, click and long-click handling still runs; this
            // listener only hides the caption when the finger lifts or the gesture is cancelled.
            setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    hideCaption();
                }
                return false;
            });
            setOnHoverListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) showCaption(this);
                else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) hideCaption();
                return false;
            });
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            destination.offsetTo((width - destination.width()) / 2, destination.top);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0xFFDEC58B);
            // Pressed icons are drawn at alpha 145, which dims them.
            paint.setAlpha(isPressed() ? 145 : 255);
            Bitmap drawImage = image;
            // Only AUTO_HUNT and BATTLE_PASS have a skin, matched by identity against the buttons
            // array. The skin is scaled to 32×32 at the icon's top-left, and the pressed and
            // hovered flags are passed so it can choose its image.
            PcButtonSkin skin = this == buttons[Action.AUTO_HUNT.ordinal()] ? autoSkin
                    : this == buttons[Action.BATTLE_PASS.ordinal()] ? passSkin : null;
            if (skin != null) {
                canvas.save();
                canvas.translate(destination.left, destination.top);
                canvas.scale(32f / skin.width(), 32f / skin.height());
                skin.draw(canvas, 0, 0, isPressed(), isHovered());
                canvas.restore();
            }
            // When loaded, the radio draws its pressed or hover bitmap instead and stays fully
            // opaque.
            if (this == buttons[Action.RADIO.ordinal()]) {
                if (isPressed() && radioPressed != null) drawImage = radioPressed;
                else if (isHovered() && radioHover != null) drawImage = radioHover;
                paint.setAlpha(255);
            }
            if (drawImage != null) canvas.drawBitmap(drawImage, source, destination, paint);

            paint.setAlpha(255);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(isSelected() ? 0xFFFFD880 : 0xFFEEEEEE);
            // A selected button gets a 2-px bar along the bottom edge of its icon.
            if (isSelected()) {
                canvas.drawRect(destination.left, destination.bottom - 2, destination.right,
                        destination.bottom, paint);
            }
        }
    }
}
