/*
 * Builds the modal popups that sit over a shop screen: option menus, confirmation dialogs, text
 * input, Yang/Won price entry with an optional offer duration, and a scrolling help page. Every
 * main popup goes through popup(), which first closes any combo, popup, selection and inspect
 * view, so only one main popup exists at a time and the popup field points to it. Price and row
 * fields do not take focus themselves; tapping one opens a second-layer editor (fieldEditor) whose
 * OK writes the text back. keyboardPanel and keyboardField record which popup owns the soft
 * keyboard, so outside touches, window hiding or dismissal can close it. Callbacks compare
 * state.epoch captured at creation, so a confirm from stale state is dropped.
 */
package com.fenlemex.client.mobile;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;

/**
 * All children are placed with at() in logical units, and raw touch deltas are converted back
 * through screenScale.
 */
final class PcIkarusBusinessView extends FrameLayout {
    /**
     * Returning true closes the input popup; false keeps it open and puts focus and the keyboard
     * back on the field.
     */
    interface AcceptText {
        boolean accept(String text);
    }

    /**
     * won is passed as an int after range checking, and duration is in seconds; returning true
     * dismisses the price popup.
     */
    interface PriceAccept {
        boolean accept(long yang, int won, long duration);
    }

    private final Host host;
    private final Typeface font;
    private final PcIkarusUi skin;
    private final PcThinBoard board;
    private final PcButtonSkin button;
    private final PcButtonSkin closeButton;
    /**
     * Searched by tag when a field editor commits, so text lands in the current field even if the
     * panel was rebuilt while editing.
     */
    private FrameLayout panel;
    /**
     * Second-layer editor popup, separate from popup, so the popup under it stays open while a
     * field is edited.
     */
    private FrameLayout fieldEditor;
    /**
     * Supplies epoch and game, which deferred actions check before running.
     */
    private PcIkarusBusinessState state;
    private FrameLayout popup;
    /**
     * Popup whose field last gained focus; null means no keyboard is tracked.
     */
    private FrameLayout keyboardPanel;
    private boolean averageRequested;
    /**
     * Kept so the average price line can be updated after the dialog is built.
     */
    private TextView averageText;
    /**
     * Field that gets its focus cleared when the tracked keyboard is closed.
     */
    private EditText keyboardField;

    /**
     * The payload is exactly five bytes, the item as an int followed by 1 when equipping and 0
     * otherwise; the non-equipping question shows a fee of 10,000,000 Yang.
     */
    private void decoration(int item, boolean equipping) {
        ownerQuestion(35, PcIkarusCommands.bytes(5).putInt(item).put((byte) (equipping ? 1 : 0)).array(),
                equipping
                        ? text("IKASHOP_ULTIMATE_SHOP_SKIN_ITEM_QUESTION")
                        : format("IKASHOP_ULTIMATE_SHOP_SKIN_PAID_QUESTION",
                        money(10000000L) + " Yang"));
    }

    /**
     * The order matters: everything that could overlap is torn down before the new popup is added
     * and stored, then host.changed() is called once the new state is in place.
     */
    private FrameLayout popup(int targetWidth, int targetHeight, String title) {
        dismissCombo();
        dismissPopup();
        clearSelection();
        host.dismissInspect();
        popup = addPopup(targetWidth, targetHeight, title, this::dismissPopup);
        host.changed();
        return popup;
    }

    /**
     * Horizontally centred; the top is clamped to zero so a popup taller than the screen starts at
     * the top. With an 800x480 logical screen a 330x125 popup lands at left 235, top 177.
     */
    private FrameLayout addPopup(int targetWidth, int targetHeight, String title, Runnable close) {
        FrameLayout target = new FrameLayout(getContext());
        target.setClickable(true);
        target.setBackground(board.create(getResources(), targetWidth, targetHeight));
        addView(target, at(targetWidth, targetHeight, (logicalWidth() - targetWidth) / 2,
                Math.max(0, (logicalHeight() - targetHeight) / 2)));
        // Without a title there is no title bar, drag handle or close button, so a titleless popup
        // like confirm's can only be left through its own buttons.
        if (!title.isEmpty()) {
            skin.title(target, targetWidth);
            final TextView text = label(target, title, 8, 5, targetWidth - 35, 26, 17);
            text.setTextColor(0xffecd391);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // Dragging the title moves the popup, kept inside the logical screen.
            text.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private float startY;
                private int left;
                private int top;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Raw pixel deltas are divided by screenScale to get logical units, and the
                    // margins are clamped so the popup stays fully on screen; for an 800-wide
                    // screen and a 330-wide popup, left stays within 0 to 470.
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) target.getLayoutParams();
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getRawX();
                            startY = event.getRawY();
                            left = params.leftMargin;
                            top = params.topMargin;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            params.leftMargin = Math.max(0, Math.min(logicalWidth() - targetWidth,
                                    left + Math.round((event.getRawX() - startX) / screenScale(true))));
                            params.topMargin = Math.max(0, Math.min(logicalHeight() - targetHeight,
                                    top + Math.round((event.getRawY() - startY) / screenScale(false))));
                            target.setLayoutParams(params);
                            return true;
                        default:
                            // Every other event is also consumed so touches on the title never
                            // reach views underneath.
                            return true;
                    }
                }
            });
            Button closeButtonView = new Button(getContext());
            closeButton.apply(getResources(), closeButtonView);
            closeButtonView.setPadding(0, 0, 0, 0);
            target.addView(closeButtonView,
                    at(16, 16, PcTitleBar.closeX(targetWidth), 10));
            closeButtonView.setOnClickListener(view -> close.run());
        }
        target.bringToFront();
        return target;
    }

    private void menu(String title, List<String> options, List<Runnable> actions) {
        // Height allows 30 per option plus 100 for title and cancel row, capped at the screen
        // height minus 8; three options give 190. actions is read by the same index as options, so
        // it must be at least as long.
        int height = Math.min(logicalHeight() - 8, 100 + options.size() * 30);
        FrameLayout target = popup(330, height, title);
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // The scroll area is the popup height less 84, which leaves room for the title above and
        // the cancel button below.
        target.addView(scroll, at(306, height - 84, 12, 44));
        for (int i = 0; i < options.size(); i++) {
            Runnable action = actions.get(i);
            Button option = new Button(getContext());
            option.setTypeface(font);
            option.setText(options.get(i));
            option.setAllCaps(false);
            option.setTextColor(0xffecd391);
            PcTextSizes.set(option, 0, 11.0F, 0);
            button.apply(getResources(), option);
            content.addView(option, new LinearLayout.LayoutParams(306, 30));
            // The menu is removed before the action runs, so an action that opens its own popup is
            // not closed afterwards.
            option.setOnClickListener(view -> {
                dismissPopup();
                action.run();
            });
        }
        button(target, text("UI_CANCEL"), 110, height - 32, 110, this::dismissPopup);
    }

    private void confirm(String message, Runnable action) {
        // Captured now so that a confirm pressed after the state has moved on, or left the game,
        // does nothing.
        int epoch = state.epoch;
        FrameLayout target = popup(330, 125, "");
        label(target, message, 12, 12, 306, 67, 17);
        button(target, text("IKASHOP_QUESTION_DIALOG_CONTINUE_TEXT"), 40, 92, 110, () -> {
            dismissPopup();
            if (state != null && state.game && state.epoch == epoch) action.run();
        });
        button(target, text("UI_CANCEL"), 180, 92, 110, this::dismissPopup);
    }

    private void input(String title, String initial, int limit, AcceptText callback) {
        FrameLayout target = popup(290, 92, title);
        EditText field = popupField(target, initial, limit, false);
        // The one runnable is shared by the field's standalone handler, the IME Done key and the
        // OK button, so all three accept the same way.
        Runnable[] accept = new Runnable[1];
        accept[0] = () -> {
            // Ignores late presses once this popup has been replaced or closed.
            if (popup != target) return;
            if (callback.accept(field.getText().toString())) {
                dismissPopup();
            } else {
                // Posted so the refocus happens after the current event finishes, and only if the
                // same popup is still showing.
                field.post(() -> {
                    if (popup == target) {
                        field.requestFocus();
                        ((InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        };
        ((PcIntroEditText) field).standalone(target, title, accept[0], this::dismissPopup);
        configurePopupInput(target, field, accept[0]);
        button(target, text("UI_OK"), 72, 62, 61, accept[0]);
        button(target, text("UI_CANCEL"), 157, 62, 61, this::dismissPopup);
    }

    /**
     * The length filter also applies to the initial text set just after it, so an initial value
     * longer than limit is shortened; the cursor is then placed at the end.
     */
    private EditText popupField(FrameLayout target, CharSequence value, int limit,
                                boolean numeric) {
        EditText field = new PcIntroEditText(getContext());
        field.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        field.setTypeface(font);
        field.setSingleLine(true);
        field.setTextColor(0xffffffff);
        PcTextSizes.set(field, 0, 13.0F, 0);
        field.setPadding(4, 0, 4, 0);
        field.setIncludeFontPadding(false);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        field.setText(value);
        field.setSelection(field.length());
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff000000);
        background.setStroke(1, 0xffb5ada0);
        field.setBackground(background);
        target.addView(field, at(252, 22, 19, 35));
        return field;
    }

    /**
     * Done accepts the text, and the extract and fullscreen flags keep the keyboard from covering
     * the popup with its own editing screen.
     */
    private void configurePopupInput(FrameLayout target, EditText field, Runnable accept) {
        field.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            accept.run();
            return true;
        });
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                keyboardPanel = target;
                keyboardField = field;
            }
        });
        // Focus is requested after layout; if the popup was replaced meanwhile, or focus could not
        // be taken, no keyboard is tracked or shown.
        field.post(() -> {
            if (target != popup && target != fieldEditor) return;
            field.requestFocus();
            if (!field.hasFocus()) return;
            keyboardPanel = target;
            keyboardField = field;
            InputMethodManager keyboard = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * The field can never focus or raise the keyboard itself; a click opens an editor popup
     * instead, so only that editor's field ever edits text.
     */
    private void useFieldEditor(EditText field, String title, int limit, boolean numeric) {
        field.setShowSoftInputOnFocus(false);
        field.setFocusable(false);
        field.setCursorVisible(false);
        field.setOnClickListener(v -> openFieldEditor(field, title, limit, numeric));
    }

    /**
     * Returns early when nothing is tracked, so host.changed() is only called when a keyboard was
     * actually released; state is cleared before the keyboard is hidden.
     */
    private void closePopupKeyboard() {
        if (keyboardPanel == null) return;
        keyboardPanel = null;
        EditText field = keyboardField;
        keyboardField = null;
        InputMethodManager keyboard = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
        if (field != null) field.clearFocus();
        host.changed();
    }

    /**
     * Closes the keyboard only when it belongs to the editor, leaving one owned by the popup
     * underneath alone.
     */
    private void dismissFieldEditor() {
        if (fieldEditor == null) return;
        if (keyboardPanel == fieldEditor) closePopupKeyboard();
        removeView(fieldEditor);
        fieldEditor = null;
    }

    /**
     * Uses addPopup rather than popup(), so the main popup stays open under the editor; nothing
     * opens while this view is not visible.
     */
    private void openFieldEditor(EditText source, String title, int limit, boolean numeric) {
        dismissFieldEditor();
        dismissCombo();
        if (getVisibility() != VISIBLE) return;
        FrameLayout target = addPopup(290, 92, title, this::dismissFieldEditor);
        fieldEditor = target;
        EditText field = popupField(target, source.getText(), limit, numeric);
        // Checks that this editor is still current, reads the value, removes the editor, then
        // writes the value only into a field still attached to the window.
        Runnable accept = () -> {
            if (fieldEditor != target) return;
            EditText editable = source;
            // The panel may have been rebuilt; write into the current field with the same tag.
            if (editable.getTag() != null && panel != null) {
                View replacement = panel.findViewWithTag(editable.getTag());
                if (replacement instanceof EditText) editable = (EditText) replacement;
            }
            String value = field.getText().toString();
            dismissFieldEditor();
            if (editable.isAttachedToWindow()) editable.setText(value);
        };
        ((PcIntroEditText) field).standalone(target, title, accept, this::dismissFieldEditor);
        configurePopupInput(target, field, accept);
        button(target, text("UI_OK"), 72, 62, 61, accept);
        button(target, text("UI_CANCEL"), 157, 62, 61, this::dismissFieldEditor);
    }

    /**
     * The owner's width and height are logical and the screen is scaled, so both are multiplied by
     * screenScale before the touch is compared with the on-screen rectangle. A touch inside does
     * nothing; outside, an open editor is closed, otherwise the tracked keyboard.
     */
    void dismissKeyboardOutside(float rawX, float rawY) {
        FrameLayout owner = fieldEditor != null ? fieldEditor : keyboardPanel;
        if (owner == null) return;
        int[] location = new int[2];
        owner.getLocationOnScreen(location);
        if (rawX >= location[0] && rawX < location[0] + owner.getWidth() * screenScale(true)
                && rawY >= location[1]
                && rawY < location[1] + owner.getHeight() * screenScale(false)) return;
        if (fieldEditor != null) dismissFieldEditor();
        else closePopupKeyboard();
    }

    /**
     * When the window is hidden, the editor and the keyboard are both dropped so neither is left
     * over when it returns.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            dismissFieldEditor();
            closePopupKeyboard();
        }
    }

    /**
     * Shows the seven lines whose keys end in 1 to 7, in order, in a scroll area under the title.
     */
    private void shopHelp() {
        FrameLayout target = popup(430, 300, text("IKASHOP_SHOP_HELP_TITLE"));
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        for (int i = 1; i <= 7; i++) {
            TextView line = new TextView(getContext());
            line.setTypeface(font);
            line.setTextColor(0xffe3dcc7);
            PcTextSizes.set(line, 0, 12.0F, 0);
            line.setPadding(4, 5, 4, 5);
            line.setText(text("IKASHOP_SHOP_HELP_LINE_" + i));
            content.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        scroll.addView(content);
        target.addView(scroll, at(402, 219, 14, 38));
        button(target, text("UI_OK"), 180, 266, 70, this::dismissPopup);
    }

    /**
     * A listing starts from the given amounts; an offer starts both fields at zero and adds the
     * duration choice, which is why it is 55 taller. Won allows 4 digits and Yang 10.
     */
    private void price(long initialYang, int initialWon, boolean offer, long average,
                       PriceAccept callback) {
        averageRequested = false;
        int height = offer ? 205 : 150;
        FrameLayout target = popup(200, height,
                text("IKASHOP_MONEY_INPUT_DIALOG_TITLE"));
        skin.subImage(target, "pc/ui/inventory/", "cheque_icon.sub", "pc/ui/inventory/", 17, 36, 0);
        skin.subImage(target, "pc/ui/inventory/", "money_icon.sub", "pc/ui/inventory/", 72, 36, 0);
        EditText wonField = priceField(target, offer ? 0 : initialWon, 35, 34, 34, 4, 0xff00d8ff);
        EditText yangField = priceField(target, offer ? 0 : initialYang, 90, 34, 90, 10, 0xffffd84d);
        this.averageText = label(target, average > 0
                        ? format("IKASHOP_ULTIMATE_PRICE_AVERAGE_VALUE", money(average) + " Yang")
                        : text("IKASHOP_ULTIMATE_PRICE_AVERAGE_NOT_AVAILABLE"),
                8, height - 90, 184, 20, 17);
        TextView wonText = label(target, "", 8, height - 71, 184, 20, 17);
        wonText.setTextColor(0xff00d8ff);
        TextView yangText = label(target, "", 8, height - 53, 184, 20, 17);
        yangText.setTextColor(0xffffd84d);
        // Both live summary lines are redrawn on any edit; input that does not parse leaves the
        // previous text in place.
        Runnable refresh = () -> {
            try {
                wonText.setText(format("CHEQUE_SYSTEM_WON",
                        money(PcIkarusSearchFilters.number(wonField.getText().toString()))));
                yangText.setText(format("CHEQUE_SYSTEM_YANG",
                        money(PcIkarusSearchFilters.number(yangField.getText().toString()))));
            } catch (NumberFormatException ignored) {
                // Unparsable input leaves the labels unchanged.
            }
        };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable value) { }
        };
        wonField.addTextChangedListener(watcher);
        yangField.addTextChangedListener(watcher);
        refresh.run();
        // Index into the duration table, defaulting to the first choice; a single-element array so
        // the click lambdas can change it.
        int[] duration = {0};
        if (offer) {
            label(target, text("IKASHOP_OFFER_DURATION_LABEL"), 8, 66, 184, 20, 17);
            ImageView[] icons = new ImageView[3];
            TextView[] labels = new TextView[3];
            int[] lefts = {33, 85, 139};
            String[] keys = {"IKASHOP_OFFER_DURATION_12H", "IKASHOP_OFFER_DURATION_1D",
                    "IKASHOP_OFFER_DURATION_3D"};
            Runnable refreshSelection = () -> {
                for (int i = 0; i < 3; i++) {
                    icons[i].setImageBitmap(image("lite/common/radio_"
                            + (i == duration[0] ? "on" : "off") + ".png"));
                    labels[i].setTextColor(
                            i == duration[0] ? 0xfff0e6a8 : 0xffd7d0b6);
                }
            };
            for (int i = 0; i < 3; i++) {
                icons[i] = new ImageView(getContext());
                target.addView(icons[i], at(12, 12, lefts[i], 92));
                labels[i] = label(target, text(keys[i]), lefts[i] + 15, 87, 37, 20,
                        8388627);
                // An invisible 51x24 view over icon and label makes the whole row one tap target.
                View row = new View(getContext());
                target.addView(row, at(51, 24, lefts[i] - 4, 86));
                int selected = i;
                row.setOnClickListener(view -> {
                    duration[0] = selected;
                    refreshSelection.run();
                });
            }
            refreshSelection.run();
        }
        int epoch = state.epoch;
        // Won must be 0 to 3000 and the pair must pass goodPrice. For offers, both amounts are
        // converted to Yang at 100,000,000 per Won; the listing must be at least 10,000, and the
        // offer must be below it and at least 30% of it. Against a listing of 1,000,000, an offer
        // of 250,000 fails because 25,000,000 is less than 30,000,000.
        Runnable accept = () -> {
            try {
                long yang = PcIkarusSearchFilters.number(yangField.getText().toString());
                long won = PcIkarusSearchFilters.number(wonField.getText().toString());
                if (won < 0 || won > 3000 || !PcIkarusCommands.goodPrice(yang, (int) won)) {
                    notice(text("IKASHOP_BUSINESS_INVALID_ITEM_PRICE"));
                    return;
                }
                if (offer) {
                    long offerValue = yang + won * 100000000L;
                    long listingValue = initialYang + initialWon * 100000000L;
                    if (listingValue < 10000L) {
                        notice(text("IKASHOP_SHOP_GUEST_MAKE_OFFER_ITEM_PRICE_TOO_LOW"));
                        return;
                    }
                    if (offerValue >= listingValue) {
                        notice(text("IKASHOP_SHOP_GUEST_OFFER_MUST_BE_LOWER_THAN_PRICE"));
                        return;
                    }
                    if (offerValue * 100 < listingValue * 30L) {
                        notice(format("IKASHOP_SHOP_GUEST_OFFER_MUST_BE_HIGHER_THAN_PCT_OF_PRICE",
                                30));
                        return;
                    }
                }
                // Offer durations in seconds: 12 hours, 1 day, 3 days.
                long[] durations = {43200L, 86400L, 259200L};
                // The popup closes only if the state is the same game epoch and the callback
                // accepts the price.
                if (state != null && state.game && state.epoch == epoch
                        && callback.accept(yang, (int) won, durations[duration[0]])) {
                    dismissPopup();
                }
            } catch (NumberFormatException ignored) {
                notice(text("IKASHOP_BUSINESS_INVALID_ITEM_PRICE"));
            }
        };
        button(target, text("UI_OK"), 34, height - 32, 61, accept);
        button(target, text("UI_CANCEL"), 105, height - 32, 61, this::dismissPopup);
        yangField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        yangField.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            accept.run();
            return true;
        });
    }

    /**
     * The initial amount is written with Locale.ROOT so its digits are plain ASCII and parse back
     * with the number parser; tapping the field opens a numeric editor with the same length limit.
     */
    private EditText priceField(FrameLayout target, long initialValue, int x,
                                int y, int width, int limit, int color) {
        EditText field = new PcIntroEditText(getContext());
        field.setTypeface(font);
        field.setTextColor(color);
        field.setSingleLine(true);
        PcTextSizes.set(field, 0, 11.0F, 0);
        field.setPadding(3, 0, 3, 0);
        field.setIncludeFontPadding(false);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(String.format(Locale.ROOT, "%d", initialValue));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        GradientDrawable fieldBackground = new GradientDrawable();
        fieldBackground.setColor(0xff000000);
        fieldBackground.setStroke(1, 0xff555555);
        field.setBackground(fieldBackground);
        target.addView(field, at(width, 18, x, y));
        useFieldEditor(field, text("IKASHOP_MONEY_INPUT_DIALOG_TITLE"), limit, true);
        return field;
    }

    /**
     * Trims and lowercases, then turns each k into three zeros, so "5k" is 5000 and "2kk" is
     * 2000000; any other text, or a result past the long range, throws NumberFormatException.
     */
    private long number(String text) { return Long.parseLong(text.trim().toLowerCase(Locale.ROOT)
            .replace("k", "000")); }

    /**
     * Adds a label and field side by side to parent and returns the field. A text row whose label
     * equals the localized item name gets completion from host.itemNames() after two typed
     * characters; the editor limit is fixed at 64, and the row field has no length filter of its
     * own.
     */
    private EditText inputRow(LinearLayout parent, String label, String initial, boolean numeric) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView key = new TextView(getContext());
        key.setText(label);
        key.setTypeface(font);
        key.setTextColor(0xffecd391);
        PcTextSizes.set(key, 0, 11.0F, 0);
        row.addView(key, new LinearLayout.LayoutParams(150, 30));
        EditText field;
        if (label.equals(text("ITEM_NAME")) && !numeric) {
            AutoCompleteTextView completion = new AutoCompleteTextView(getContext());
            field = completion;
            completion.setThreshold(2);
            completion.setAdapter(new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_dropdown_item_1line, host.itemNames()));
        } else {
            field = new PcIntroEditText(getContext());
        }
        field.setTypeface(font);
        field.setSingleLine(true);
        field.setTextColor(0xffffffff);
        PcTextSizes.set(field, 0, 13.0F, 0);
        field.setPadding(3, 0, 3, 0);
        field.setText(initial);
        field.setInputType(numeric
                ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        row.addView(field, new LinearLayout.LayoutParams(140, 30));
        parent.addView(row);
        useFieldEditor(field, label, 64, numeric);
        return field;
    }

}
