/*
 * Shows a floating panel for the currently selected character. The panel is driven by repeated
 * calls to update with a packed int array and a name. update decides visibility from presence,
 * type and flag bits. It rebuilds labels, button visibility and pixel layout only when the data
 * revision, the social flags or the locale revision change, and it sizes a generated board
 * background to match. Each button forwards the current target vid or name to a callback or view
 * injected through a setter, and does nothing while that is null. Element-affinity icons sit under
 * the board, strongest first, and touching or hovering one opens a hint bubble. The whole panel is
 * scaled about its top centre to fit the root view.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * PC target board with action buttons, emotion permission, element affinities
 * and duel request action.
 */
final class PcTargetBoardView extends FrameLayout {
    /**
     * Board height when no action row is shown; update uses 65 instead when buttons are laid out.
     */
    private static final int HEIGHT = 40;
    /**
     * The order matches the affinity slots data[11..16], and each entry also forms the lowercase
     * icon asset name and the locale key suffix.
     */
    private static final String[] ELEMENTS = {"ELECT", "FIRE", "ICE", "WIND", "EARTH", "DARK"};

    /**
     * Receives the target vid, its name, its race and whether flag bit 0x80 was set in the last
     * update.
     */
    interface DuelAction {
        void open(int vid, String targetName, int race, boolean challenger);
    }

    private final PcThinBoard thinBoard;
    private final View boardBackground;
    private final Button closeButton;
    private final Button infoButton;
    private final Button emotionAllow;
    private final Button whisperButton;
    private final Button friendButton;
    private final Button blockButton;
    private final Button voiceButton;
    private final TextView nameView;
    private final TextView hpView;
    private final GaugeView gauge;
    /**
     * Indexed the same as ELEMENTS, not by display slot; update reorders them on screen by
     * affinity strength.
     */
    private final ImageView[] elementIcons = new ImageView[6];
    private final TextView elementHint;
    private final Button tradeButton;
    private final Button duelButton;
    private final Button partyButton;
    private final Button guildButton;
    private final Button dismountButton;
    private final Button observerButton;
    /**
     * elementHintVid is the vid the icons were last laid out for; elementHintIndex is -1 while no
     * hint is open.
     */
    private int elementHintVid, elementHintIndex = -1;
    private PcCommunityView community;
    private DuelAction duelAction;
    private PcGuildView guild;
    private IntConsumer inviteParty;
    private IntConsumer startTrade;
    private IntConsumer allowEmotion;
    private Consumer<String> selfCommand;
    private IntConsumer targetInfo;
    /**
     * dismissedRevision holds the revision the user closed, and update stays silent while data[0]
     * still equals it. dismountPendingVid holds the vid an unmount was sent for, and the board
     * stays hidden while later data still matches it.
     */
    private int targetVid, targetRace, dismissedRevision = -1, socialFlags = -1, dismountPendingVid;
    /**
     * Revision last rendered; -1 forces a full rebuild on the next update even if nothing else
     * changed.
     */
    private int shownRevision = -1;
    private int localeRevision = -1;
    /**
     * Copy of data[10] kept so the party click can choose between the text command and the invite
     * callback.
     */
    private int partyActionFlags;
    private boolean incomingDuel;
    /**
     * Unscaled board width in pixels, used by updateScale and to clamp the hint bubble; 250 until
     * the first rebuild.
     */
    private int logicalWidth = 250;
    /**
     * Raw name as received, used for community calls; the decorated label with level and rank only
     * goes to nameView.
     */
    private String wireName = "";

    /**
     * Builds every child once and hides it, leaving update to decide what to show. Children added
     * later draw above earlier ones, so the close button ends on top.
     */
    PcTargetBoardView(Context context, PcThinBoard thinBoard, Typeface fontFace,
                      Runnable closeAction) {
        super(context);
        this.thinBoard = thinBoard;
        // Children are not clipped, so scaled or offset children still draw if they reach past
        // this view's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        boardBackground = new View(context);
        addView(boardBackground);
        elementHint = text(context, fontFace);
        PcTextSizes.set(elementHint, 0, 12, 7);
        elementHint.setPadding(0, 0, 0, 0);
        elementHint.setGravity(Gravity.CENTER);
        elementHint.setHorizontallyScrolling(false);
        elementHint.setVisibility(GONE);
        addView(elementHint);
        // A missing asset makes elementBitmap return null, which leaves that icon blank rather
        // than failing.
        for (int index = 0; index < elementIcons.length; index++) {
            ImageView icon = new ImageView(context);
            elementIcons[index] = icon;
            icon.setImageBitmap(elementBitmap(context.getAssets(), ELEMENTS[index].toLowerCase(Locale.ROOT)));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setVisibility(GONE);
            addView(icon);
            int elementIndex = index;
            icon.setOnClickListener(v -> showElementHint(elementIndex));
            // Every touch action is consumed. Down opens the hint at once and up calls
            // performClick, which runs the same idempotent showElementHint again.
            icon.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        showElementHint(elementIndex);
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                        v.performClick();
                        return true;
                    default:
                        return true;
                }
            });
            // Hover exit only hides the bubble and keeps elementHintIndex, so positionElementHint
            // skips it until a later hover or tap reopens it.
            icon.setOnHoverListener((v, event) -> {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_HOVER_ENTER) {
                    showElementHint(elementIndex);
                } else if (event.getActionMasked() == android.view.MotionEvent.ACTION_HOVER_EXIT) {
                    elementHint.setVisibility(GONE);
                }
                return true;
            });
        }
        nameView = text(context, fontFace);
        hpView = text(context, fontFace);
        gauge = new GaugeView(context, context.getAssets());
        closeButton = new Button(context);
        infoButton = new Button(context);
        infoButton.setPadding(0, 0, 0, 0);
        infoButton.setMinimumWidth(0);
        infoButton.setMinimumHeight(0);
        infoButton.setMinWidth(0);
        infoButton.setMinHeight(0);
        Bitmap infoIcon = PcUiTextures.load(context.getAssets(), "pc/ui/target-info/q_mark_01.tga");
        // Falls back to a plain question-mark label when the texture cannot be loaded.
        if (infoIcon == null) {
            infoButton.setText("?");
        } else {
            infoButton.setBackground(new android.graphics.drawable.BitmapDrawable(getResources(),
                    infoIcon));
        }
        infoButton.setOnClickListener(v -> {
            if (targetInfo != null) {
                targetInfo.accept(targetVid);
            }
        });
        addView(infoButton);
        infoButton.setVisibility(GONE);
        emotionAllow = new Button(context);
        whisperButton = new Button(context);
        friendButton = new Button(context);
        blockButton = new Button(context);
        voiceButton = new Button(context);
        tradeButton = new Button(context);
        duelButton = new Button(context);
        partyButton = new Button(context);
        guildButton = new Button(context);
        dismountButton = new Button(context);
        observerButton = new Button(context);
        // One skin is shared by all thin buttons; if it fails to load they keep the platform
        // default background.
        PcButtonSkin thinButtonSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/system/",
                "small_thin_button_01.sub", "small_thin_button_02.sub", "small_thin_button_03.sub");
        if (thinButtonSkin != null) {
            thinButtonSkin.apply(getResources(), emotionAllow);
        }
        // All action buttons get the same font, colour and zero minimum size so the fixed 60x20
        // layout from update fits them, and they start hidden.
        for (Button button : new Button[]{whisperButton, friendButton, blockButton, voiceButton,
                tradeButton, duelButton, partyButton, emotionAllow, guildButton, dismountButton,
                observerButton}) {
            if (thinButtonSkin != null) {
                thinButtonSkin.apply(getResources(), button);
            }
            button.setAllCaps(false);
            button.setTypeface(fontFace);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            PcTextSizes.set(button, 0, 10, 0);
            button.setTextColor(0xFFEEE6D5);
            button.setPadding(0, 0, 0, 0);
            addView(button);
            button.setVisibility(GONE);
        }
        whisperButton.setOnClickListener(v -> {
            if (community != null) {
                community.whisper(wireName);
            }
        });
        dismountButton.setOnClickListener(v -> {
            // The vid guard makes repeated taps on the same target send the unmount command only
            // once. Hiding immediately and recording the vid lets update keep the board hidden
            // while the server still reports that state.
            if (selfCommand != null && dismountPendingVid != targetVid) {
                dismountPendingVid = targetVid;
                setVisibility(GONE);
                selfCommand.accept("/unmount");
            }
        });
        observerButton.setOnClickListener(v -> {
            if (selfCommand != null) {
                selfCommand.accept("/observer_exit");
            }
        });
        guildButton.setOnClickListener(v -> {
            if (guild != null) {
                guild.invitePlayer(targetVid);
            }
        });
        friendButton.setOnClickListener(v -> {
            if (community != null) {
                community.addFriend(targetVid);
            }
        });
        blockButton.setOnClickListener(v -> {
            if (community != null) {
                community.block(targetVid, wireName);
            }
        });
        voiceButton.setOnClickListener(v -> {
            if (community != null) {
                community.requestVoiceCall(wireName);
            }
        });
        tradeButton.setOnClickListener(v -> {
            if (startTrade != null) {
                startTrade.accept(targetVid);
            }
        });
        partyButton.setOnClickListener(v -> {
            // Only bit 0x200 changes what the click does. The 0x400 and 0x800 bits change the
            // label chosen in update, but the click then still goes to inviteParty.
            if ((partyActionFlags & 0x200) != 0) {
                if (selfCommand != null) {
                    selfCommand.accept("/party_request " + targetVid);
                }
            } else if (inviteParty != null) {
                inviteParty.accept(targetVid);
            }
        });
        duelButton.setOnClickListener(v -> {
            // The incomingDuel bit is passed as the challenger argument.
            if (duelAction != null && targetVid != 0) {
                duelAction.open(targetVid, wireName, targetRace, incomingDuel);
            }
        });
        PcTextSizes.set(emotionAllow, 0, 10, 0);
        emotionAllow.setTextColor(0xFFEEE6D5);
        emotionAllow.setPadding(0, 0, 0, 0);
        emotionAllow.setOnClickListener(v -> {
            if (allowEmotion != null && targetVid != 0) {
                allowEmotion.accept(targetVid);
            }
        });
        emotionAllow.setVisibility(GONE);
        PcButtonSkin closeSkin = PcButtonSkin.load(context.getAssets(),
                "pc/ui/inventory/", "close_button_01.sub", "close_button_02.sub",
                "close_button_03.sub", "pc/ui/taskbar/");
        if (closeSkin != null) {
            closeSkin.apply(getResources(), closeButton);
        } else {
            closeButton.setText("×");
        }
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setContentDescription("Kapat");
        closeButton.setOnClickListener(v -> {
            // Recording the shown revision makes update ignore further data with the same
            // revision. The board returns when the revision changes or the target disappears and
            // comes back.
            dismissedRevision = shownRevision;
            setVisibility(GONE);
            closeAction.run();
        });
        addView(nameView);
        addView(hpView);
        addView(gauge);
        addView(closeButton);
        setVisibility(GONE);
    }

    void setTargetInfo(IntConsumer action) {
        targetInfo = action;
    }

    void setDuel(DuelAction action) {
        duelAction = action;
    }

    void setGuild(PcGuildView view) {
        guild = view;
        // Social flags depend on this view, so the next update must rebuild even when the revision
        // is unchanged.
        shownRevision = -1;
    }

    void setPartyInvite(IntConsumer action) {
        inviteParty = action;
    }

    void setTrade(IntConsumer action) {
        startTrade = action;
    }

    void setSelfCommand(Consumer<String> action) {
        selfCommand = action;
    }

    void setCommunity(PcCommunityView community) {
        this.community = community;
        // Resets the rendered revision for the same reason as setGuild.
        shownRevision = -1;
    }

    void setEmotionAllow(IntConsumer action) {
        allowEmotion = action;
    }

    private void updateScale() {
        // Returns silently until the root view has a size. The scale is the smaller of the HUD
        // scale and a fit that leaves 8 px on each side. For example, a 1080 px root and
        // logicalWidth 274 give a fit of 1064/274 ≈ 3.88.
        View root = getRootView();
        int width = root.getWidth();
        int height = root.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float fit = (width - 16f) / logicalWidth;
        float scale = Math.min(MobileHudLayout.scale(width, height), fit);
        // The pivot sits at the top centre of the logical width, so scaling grows the panel
        // downward and symmetrically. It is then pushed 8 scaled pixels down from the top.
        setPivotX(logicalWidth / 2f);
        setPivotY(0);
        setScaleX(scale);
        setScaleY(scale);
        setTranslationY(8f * scale);
        positionElementHint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    /**
     * Shared label style: single line, white, no font padding, with a 1 px black drop shadow.
     */
    private static TextView text(Context context, Typeface fontFace) {
        TextView view = new TextView(context);
        PcTextSizes.set(view, 0, 10, 0);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.START | Gravity.TOP);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        if (fontFace != null) {
            view.setTypeface(fontFace);
        }
        view.setShadowLayer(1f, 1f, 1f, 0xFF000000);
        return view;
    }

    /**
     * data = [revision, vid, hpPercent, currentHp, maxHp, level, type, present,
     * rank + 1, race, flags, elementAffinity[11..16]].
     */
    void update(int[] data, String name) {
        // Scaling is refreshed on every call, even when the data is unchanged, so root size
        // changes are picked up.
        updateScale();
        // A locale switch forces a full rebuild so every label is re-read from the new catalog.
        if (localeRevision != PcGameLocale.revision()) {
            localeRevision = PcGameLocale.revision();
            shownRevision = -1;
        }
        // Missing or short data, a zero presence flag or vid 0 hides the board and clears all
        // per-target state, including a pending dismiss or dismount.
        if (data == null || data.length < 8 || data[7] == 0 || data[1] == 0) {
            setVisibility(GONE);
            shownRevision = -1;
            dismissedRevision = -1;
            dismountPendingVid = 0;
            return;
        }
        // Observer mode is bit 0x10 of data[10], read only when the array is long enough.
        boolean observer = data.length > 10
                && (data[10] & 0x10) != 0;
        // A pending dismount is forgotten once the vid changes, observer mode ends or bit 0x20
        // clears, which lets the board reappear.
        if (dismountPendingVid != data[1] || !observer
                || (data[10] & 0x20) == 0) {
            dismountPendingVid = 0;
        }
        if (dismountPendingVid != 0) {
            setVisibility(GONE);
            return;
        }
        int type = data[6];
        // These types always hide the board. An observer with neither 0x20 nor 0x40 is also
        // hidden, because those bits are the only ones that show observer buttons.
        if (type == 1 || type == 8 || type == 10 || type == 11 || type == 5
                || (observer && (data[10] & 0x60) == 0)) {
            setVisibility(GONE);
            shownRevision = -1;
            return;
        }
        // The user closed this revision; stay as is without rebuilding.
        if (dismissedRevision == data[0]) {
            return;
        }
        wireName = name == null ? "" : name;
        // Local bitmask: 1 friend, 2 blocked, 4 voice available, 8 guild invite allowed. It is
        // compared against socialFlags to detect changes the revision does not carry.
        int flags = 0;
        if (community != null && community.friend(wireName)) {
            flags |= 1;
        }
        if (community != null && community.blocked(wireName)) {
            flags |= 2;
        }
        if (community != null && community.voiceEnabled()) {
            flags |= 4;
        }
        if (guild != null && guild.canInvite()) {
            flags |= 8;
        }
        // Skip the rebuild only when the revision and social flags are unchanged and the board is
        // already visible.
        if (shownRevision == data[0] && socialFlags == flags && getVisibility() == VISIBLE) {
            return;
        }
        socialFlags = flags;
        shownRevision = data[0];
        String actor = name == null ? "" : name;
        PcLocaleCatalog locale = PcGameLocale.current();
        closeButton.setContentDescription(locale.text("UI_CLOSE"));
        if (data.length > 9) {
            actor = locale.actorName(data[6], data[9], actor);
        }
        // Types 0 and 2 with a positive level get a level and rank prefix. data[8] holds rank + 1,
        // so 3 maps to rank 2 and 0 maps to -1. An empty rank name drops the parentheses, giving
        // e.g. "Lv.35 " + actor.
        if (data[5] > 0 && (data[6] == 0 || data[6] == 2)) {
            int rank = data.length > 8 ? data[8] - 1 : -1;
            String rankName = locale.mobRank(rank);
            String rankPrefix = rankName.isEmpty() ? "" : "(" + rankName + ") ";
            actor = "Lv." + data[5] + " " + rankPrefix + actor;
        }
        // Measured with nameView's paint before its text is set, so the width reflects the
        // decorated label.
        int actorWidth = (int) Math.ceil(nameView.getPaint().measureText(actor));
        boolean hasHp = !observer && data[2] >= 0
                && (data[6] == 0 || data[6] == 2 || data[6] == 4 || data[6] == 6
                || data[6] == 7);
        // With HP, the name column gets at least 7 px per character plus 200 px for the HP area;
        // without HP it gets 80 px of margin. For example, 15 characters measuring 90 px give
        // max(90, 105) + 200 = 305, which beats the 250 minimum, and the info button adds 24 to
        // reach 329.
        int fieldWidth = hasHp ? Math.max(actorWidth, actor.length() * 7) + 200 : actorWidth + 80;
        fieldWidth = Math.max(hasHp ? 250 : 160, fieldWidth);
        boolean canInfo = data[6] == 0 || data[6] == 2;
        if (canInfo) {
            fieldWidth += 24;
        }
        infoButton.setVisibility(canInfo ? VISIBLE : GONE);
        infoButton.setContentDescription(locale.text("TARGET_INFO_ATTR_TOOLTIP_TITLE"));
        // The 16x16 info button sits just after the name text, which starts at x 23, leaving a 2
        // px gap.
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(16, 16);
        infoParams.leftMargin = actorWidth + 25;
        infoParams.topMargin = 11;
        infoButton.setLayoutParams(infoParams);
        // Each positive affinity needs a 32 px icon slot, so six active elements force a width of
        // at least 192.
        int activeCount = 0;
        if (data.length >= 17) {
            for (int index = 0; index < 6; index++) if (data[11 + index] > 0) activeCount++;
        }
        fieldWidth = Math.max(fieldWidth, activeCount * 32);
        logicalWidth = fieldWidth;
        targetVid = data[1];
        targetRace = data.length > 9 ? data[9] : 0;
        incomingDuel = data.length > 10 && (data[10] & 0x80) != 0;
        // Player actions require type 6 and bit 1 of data[10]; every social button below depends
        // on this.
        boolean canActOnTarget = data[6] == 6 && data.length > 10
                && (data[10] & 1) != 0;
        String emoteAllow = locale.text("TARGET_BUTTON_EMOTION_ALLOW");
        emotionAllow.setText(emoteAllow.isEmpty() ? "Duyguya izin ver" : emoteAllow);
        emotionAllow.setVisibility(canActOnTarget ? VISIBLE : GONE);
        boolean canVoice = canActOnTarget && community != null
                && (flags & 4) != 0;
        voiceButton.setText(locale.text("VOICE_CHAT_TARGET_BUTTON"));
        voiceButton.setVisibility(canVoice ? VISIBLE : GONE);
        TextView[] buttons = {whisperButton, friendButton, blockButton};
        String[] keys = {"TARGET_BUTTON_WHISPER", "TARGET_BUTTON_FRIEND",
                (flags & 2) == 0 ? "TARGET_BUTTON_BLOCK" : "TARGET_BUTTON_BLOCK_REMOVE"};
        for (int index = 0; index < buttons.length; index++) {
            buttons[index].setText(locale.text(keys[index]));
            // Because && binds tighter than ||, whisper and block only need canActOnTarget and a
            // community view. Friend additionally needs bit 2 and must not already be a friend.
            boolean visible = canActOnTarget
                    && (community != null) && (index != 1
                    || (data[10] & 2) != 0
                    && (flags & 1) == 0);
            buttons[index].setVisibility(visible ? VISIBLE : GONE);
        }
        tradeButton.setText(locale.text("TARGET_BUTTON_EXCHANGE"));
        duelButton.setText(locale.text("TARGET_BUTTON_FIGHT"));
        partyActionFlags = data.length > 10 ? data[10] : 0;
        // Label priority is 0x200 request-to-join, then 0x400 leave, then 0x800 exclude, otherwise
        // invite.
        partyButton.setText(locale.text(
                (partyActionFlags & 0x200) != 0
                        ? "TARGET_BUTTON_REQUEST_ENTER_PARTY"
                        : (partyActionFlags & 0x400) != 0
                        ? "TARGET_BUTTON_LEAVE_PARTY"
                        : (partyActionFlags & 0x800) != 0
                        ? "TARGET_BUTTON_EXCLUDE" : "TARGET_BUTTON_INVITE_PARTY"));
        tradeButton.setVisibility(canActOnTarget && (data[10]
                & 8) != 0 ? VISIBLE : GONE);
        duelButton.setVisibility(canActOnTarget && (data[10]
                & 0x100) == 0 ? VISIBLE : GONE);
        partyButton.setVisibility(canActOnTarget && (data[10]
                & 4) != 0
                ? VISIBLE : GONE);
        guildButton.setText(locale.text("TARGET_BUTTON_INVITE_GUILD"));
        guildButton.setVisibility(canActOnTarget && (flags & 8) != 0 && (data[10]
                & 0x1000) == 0
                ? VISIBLE : GONE);
        dismountButton.setText(locale.text("TARGET_BUTTON_DISMOUNT"));
        dismountButton.setVisibility(observer && (data[10]
                & 0x20) != 0
                ? VISIBLE : GONE);
        observerButton.setText(locale.text("TARGET_BUTTON_EXIT_OBSERVER"));
        observerButton.setVisibility(observer && (data[10]
                & 0x40) != 0
                ? VISIBLE : GONE);
        // Display order, left to right, independent of creation order; hidden entries are skipped.
        Button[] visibleButtons = {whisperButton, tradeButton, duelButton, emotionAllow,
                voiceButton, friendButton, blockButton, partyButton, guildButton, dismountButton,
                observerButton};
        int visibleCount = 0;
        for (Button action : visibleButtons) if (action.getVisibility() == VISIBLE) visibleCount++;
        // Buttons are 60 px wide on a 68 px stride, so the row spans count*68-8 px, centred after
        // widening the board to 75 px per button. For example, four buttons on a 329 px board span
        // 264 px and start at (329-264)/2 = 32.
        if (canActOnTarget || observer) {
            fieldWidth = Math.max(fieldWidth, visibleCount * 75);
            logicalWidth = fieldWidth;
            int left = (fieldWidth - (visibleCount * 68 - 8)) / 2;
            int y = 33;
            for (Button action : visibleButtons) {
                if (action.getVisibility() != VISIBLE) {
                    continue;
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(60, 20);
                params.leftMargin = left;
                params.topMargin = y;
                action.setLayoutParams(params);
                left += 68;
            }
        }
        int fieldHeight = canActOnTarget || observer ? 65 : HEIGHT;
        nameView.setText(actor);
        // US grouping is used and its commas become dots, so 12345 of 20000 shows as
        // "12.345/20.000".
        hpView.setText(String.format(Locale.US, "%,d/%,d", data[3], data[4]).replace(',', '.'));
        gauge.setPercent(data[2]);
        // The HP text hides when the maximum is 0, while the gauge still follows hasHp alone.
        hpView.setVisibility(hasHp && data[4] > 0 ? VISIBLE : GONE);
        gauge.setVisibility(hasHp ? VISIBLE : GONE);
        // The board texture is regenerated at the new size on every rebuild.
        boardBackground.setBackground(thinBoard.create(getResources(), fieldWidth, fieldHeight));
        boardBackground.setLayoutParams(new FrameLayout.LayoutParams(fieldWidth, fieldHeight));
        // An open hint survives only for the same target whose element is still active, and then
        // its text is refreshed for the locale. On a new target it always closes, because
        // elementHintVid is updated only afterwards.
        if (elementHintVid != targetVid
                || elementHintIndex < 0 || data.length < 17
                || data[11 + elementHintIndex] <= 0) {
            elementHint.setVisibility(GONE);
            elementHintIndex = -1;
        } else {
            elementHint.setText(locale.text(
                    "SUNGMAHEE_GATE_MAP_ELEMENT_" + ELEMENTS[elementHintIndex]));
        }
        elementHintVid = targetVid;
        java.util.List<Integer> active = new java.util.ArrayList<>();
        for (int index = 0; index < 6; index++) {
            elementIcons[index].setVisibility(GONE);
            if (data.length >= 17 && data[11 + index] > 0) {
                active.add(index);
            }
        }
        // Strongest affinities first.
        active.sort((a, b) -> Integer.compare(data[11 + b], data[11 + a]));
        // Icons fill slots left to right just under the board, so the slot position differs from
        // the element index.
        for (int slot = 0; slot < active.size(); slot++) {
            int index = active.get(slot);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(31, 31);
            iconParams.leftMargin = slot * 32;
            iconParams.topMargin = fieldHeight;
            elementIcons[index].setLayoutParams(iconParams);
            elementIcons[index].setContentDescription(locale.text(
                    "SUNGMAHEE_GATE_MAP_ELEMENT_" + ELEMENTS[index]));
            elementIcons[index].setVisibility(VISIBLE);
        }
        // The hinted icon may have moved to another slot, so the bubble is re-anchored.
        positionElementHint();
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                fieldWidth - (hasHp ? 205 : 70), 14);
        nameParams.leftMargin = 23;
        nameParams.topMargin = 13;
        nameView.setLayoutParams(nameParams);
        FrameLayout.LayoutParams hpInfoParams = new FrameLayout.LayoutParams(130, 14);
        // The HP text and gauge share a 130 px column ending 45 px from the right edge, where the
        // close button begins.
        hpInfoParams.leftMargin = fieldWidth - 175;
        hpInfoParams.topMargin = 2;
        hpView.setGravity(Gravity.CENTER);
        hpView.setLayoutParams(hpInfoParams);
        FrameLayout.LayoutParams gaugeParams = new FrameLayout.LayoutParams(130, 7);
        gaugeParams.leftMargin = fieldWidth - 175;
        gaugeParams.topMargin = 17;
        gauge.setLayoutParams(gaugeParams);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(15, 16);
        closeParams.leftMargin = fieldWidth - 45;
        closeParams.topMargin = 13;
        closeButton.setLayoutParams(closeParams);
        LayoutParams panelParams = new LayoutParams(fieldWidth,
                fieldHeight + (active.isEmpty() ? 0 : 65), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        panelParams.topMargin = 0;
        setLayoutParams(panelParams);
        // Rescaled again because logicalWidth may have changed during this rebuild.
        updateScale();
        setVisibility(VISIBLE);
    }

    private static Bitmap elementBitmap(AssetManager assets, String name) {
        // Crops the sub-image rectangle named by the metadata out of its atlas; returns null if
        // either file cannot be loaded.
        PcUiSubImage meta = PcUiSubImage.load(assets, "pc/ui/target-info/" + name + ".sub");
        if (meta == null) {
            return null;
        }
        Bitmap atlas = PcUiTextures.loadAtlas(assets, "pc/ui/target-info/", meta.atlasName);
        return atlas == null ? null : Bitmap.createBitmap(atlas, meta.source.left,
                meta.source.top, meta.source.width(), meta.source.height());
    }

    private void positionElementHint() {
        // Does nothing while no hint is open or the icon has never been laid out.
        if (elementHint == null || elementHintIndex < 0 || elementHint.getVisibility() != VISIBLE) {
            return;
        }
        FrameLayout.LayoutParams iconParams =
                (FrameLayout.LayoutParams) elementIcons[elementHintIndex].getLayoutParams();
        if (iconParams == null) {
            return;
        }
        int panelWidth = logicalWidth;
        // The bubble is text width + 24, at least 100 and at most the panel width. It is centred
        // on the icon's midpoint (31/2 = 15.5) and clamped inside the panel. For example, slot 2
        // (margin 64) with a 120 px bubble gives 64 + 15.5 - 60 = 19.5, which rounds to 20.
        int bubbleWidth = Math.min(panelWidth, Math.max(100,
                (int) Math.ceil(elementHint.getPaint()
                        .measureText(elementHint.getText().toString())) + 24));
        float left = iconParams.leftMargin + 15.5f - bubbleWidth / 2f;
        left = Math.max(0f, Math.min(left, panelWidth - bubbleWidth));
        FrameLayout.LayoutParams hintCurrent = elementHint.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) elementHint.getLayoutParams() : null;
        // The background is rebuilt only when the bubble width changes.
        if (hintCurrent == null || hintCurrent.width != bubbleWidth) {
            elementHint.setBackground(thinBoard.create(getResources(), bubbleWidth, 32));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bubbleWidth, 32);
        params.leftMargin = Math.round(left);
        params.topMargin = iconParams.topMargin + 33;
        elementHint.setLayoutParams(params);
    }

    void dismissElementHint() {
        // Clears the index as well, so a later update will not restore the hint.
        elementHintIndex = -1;
        elementHint.setVisibility(GONE);
    }

    private void showElementHint(int index) {
        // Ignores requests while the board is not on screen, before update has recorded this
        // target, or for an icon that is hidden.
        if (!isShown() || elementHintVid != targetVid
                || elementIcons[index].getVisibility() != VISIBLE) {
            return;
        }
        elementHintIndex = index;
        elementHint.setText(PcGameLocale.current().text(
                "SUNGMAHEE_GATE_MAP_ELEMENT_" + ELEMENTS[index]));
        elementHint.setVisibility(VISIBLE);
        positionElementHint();
    }

    /**
     * Draws a fixed slot from left and right caps and a tiled centre, then tiles the red fill over
     * it up to the current percent.
     */
    private static final class GaugeView extends View {
        private final Bitmap left, center, right, red;
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.FILTER_BITMAP_FLAG);
        private int percent;
        private final android.graphics.Rect source = new android.graphics.Rect();
        private final android.graphics.Rect destination = new android.graphics.Rect();

        GaugeView(Context context, AssetManager assets) {
            super(context);
            left = PcUiTextures.load(assets, "pc/ui/target/gauge_slot_left.tga");
            center = PcUiTextures.load(assets, "pc/ui/target/gauge_slot_center.tga");
            right = PcUiTextures.load(assets, "pc/ui/target/gauge_slot_right.tga");
            red = PcUiTextures.load(assets, "pc/ui/target/gauge_red.tga");
        }

        void setPercent(int value) {
            // Clamped to 0..100 so out-of-range input cannot overdraw the slot.
            percent = Math.max(0, Math.min(100, value));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Draws nothing if any texture failed to load.
            if (left == null || center == null || right == null || red == null) {
                return;
            }
            final int slotWidth = 114;
            final int fillX = 12, fillWidth = 106;
            canvas.drawBitmap(left, 0, 0, paint);
            canvas.drawBitmap(right, 114, 0, paint);
            // Centre tiles go in 16 px steps from x 16 to 114, cropping the last one, with the
            // right cap drawn at 114.
            for (int x = 16; x < slotWidth; x += 16) {
                int width = Math.min(16, slotWidth - x);
                source.set(0, 0, width, 7);
                destination.set(x, 0, x + width, 7);
                canvas.drawBitmap(center, source, destination, paint);
            }
            // For example, 50 percent fills round(106 × 0.5) = 53 px from x 12. The red tiles
            // repeat every 16 px and the clip trims the last one.
            int fill = Math.round(fillWidth * percent / 100f);
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(fillX, 0, fillX + fill, 7);
                for (int x = fillX; x < fillX + fill; x += 16) {
                    canvas.drawBitmap(red, x, 0, paint);
                }
                canvas.restore();
            }
        }
    }
}
