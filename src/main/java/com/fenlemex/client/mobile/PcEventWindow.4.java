/*
 * Draws a minigame event window described by a JSON layout tree and works out where its touchable
 * controls sit. render walks the tree recursively: it sizes each element from its JSON, its bitmap
 * or button skin, or its parent, then aligns it inside the parent and records the absolute rect in
 * nodes. Along the way it paints boards, images, text, bars and slots, registers tap regions for
 * enabled buttons, and queues animation frames in overlayFrames. The hidden, enabled and value
 * helpers read the shared PcEventState and the game index to decide visibility, clickability and
 * live text. eventIds merges calendar events with per-index event flags so that events covered by
 * an active calendar package are not listed twice.
 */
package com.fenlemex.client.mobile;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * Every draw call shares this paint, so each branch sets the colour, shader or stroke it needs
     * before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PcEventCalendar activeSchedule = new PcEventCalendar(true);
    private PcEventState state = new PcEventState();
    /**
     * Holds the last absolute rect for each element name, overwritten on every render; later
     * lookups such as the confirm-check label read from it.
     */
    private final Map<String, RectF> nodes = new HashMap<>();
    /**
     * Animation frames are queued here during render instead of being drawn in place.
     */
    private final ArrayList<FrameImage> overlayFrames = new ArrayList<>();
    /**
     * Selects the game layout: 0, 1 and 2 pick different visibility, text, enable and animation
     * rules; -1 matches none of them.
     */
    private int game = -1;
    private int challenge = 1;
    /**
     * These are SystemClock.uptimeMillis deadlines and start times for the timed animations
     * checked in animationVisible and render.
     */
    private long scoreUntil;
    private long yutEffectUntil;
    private long effectUntil;
    private long kingEffectAt;
    private boolean yutGoal;
    private int snowPage;
    private boolean discardConfirm = true;
    private boolean resultConfirm = true;
    /**
     * Spin is only enabled while this is 0.
     */
    private int spinSteps;
    /**
     * The hit whose id matches a drawn button makes that button draw in its down state.
     */
    private Hit pressed;
    private final JSONObject touch;

    private static final class Hit {
        String id;
        RectF visual;
        RectF bounds;
        Runnable tap;
        Runnable hold;

        /**
         * Touch bounds grow to at least 30 by 30 around the visual rect: a 20-wide rect is inset
         * by -5 on each side to give 30, while a 40-wide rect keeps its width because the max
         * clamps the inset to 0.
         */
        Hit(String id, RectF rect, Runnable tap, Runnable hold) {
            this.id = id;
            visual = new RectF(rect);
            bounds = new RectF(rect);
            bounds.inset(-Math.max(0f, (30f - rect.width()) / 2f), -Math.max(0f, (30f - rect.height()) / 2f));
            this.tap = tap;
            this.hold = hold;
        }
    }

    private static final class FrameImage {
        String path;
        float x;
        float y;

        FrameImage(String path, float x, float y) {
            this.path = path;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Elements are processed parent first, so a child's x and y are offsets inside the parent's
     * resolved rect; root always starts at 0,0 relative to parentX and parentY.
     */
    private void render(Canvas canvas, JSONObject json, float parentX, float parentY,
                        float parentWidth, float parentHeight, boolean root) {
        String id = json.optString("name");
        String type = json.optString("type");
        // Returning here skips the whole subtree, so hidden elements record no rect and register
        // no hit region.
        if (hidden(id)) {
            return;
        }
        float x = root ? 0f : json.optInt("x");
        float y = root ? 0f : json.optInt("y");
        float width = json.optInt("width");
        float height = json.optInt("height");
        String text = value(id, loc(json.optString("text")));
        String image = json.optString("image");
        if (game == 0 && id.equals("BG") && state.normalOkey) {
            image = "d:/ykor work/ui/minigame/rumi_nor/rumi_nor_bg.tga";
        }
        Bitmap asset = null;
        if (type.equals("image") || type.equals("expanded_image")) {
            asset = bitmap(image);
            if (asset != null) {
                JSONArray rect = json.optJSONArray("rect");
                // A zero width is derived from the bitmap scaled by one plus the rect's right
                // value; for example, a 32-pixel asset with rect_right 2 becomes 96 wide.
                if (width == 0f) {
                    width = asset.getWidth() * (1f + (float) (rect == null ? json.optDouble("rect_right", 0.0) : rect.optDouble(2)));
                }
                if (height == 0f) {
                    height = asset.getHeight() * (1f + (float) (rect == null ? json.optDouble("rect_bottom", 0.0) : rect.optDouble(3)));
                }
            }
        }
        PcButtonSkin skin = null;
        if (type.equals("button") || type.equals("radio_button")) {
            skin = skin(json.optString("default_image"), json.optString("over_image"), json.optString("down_image"));
            if (skin != null) {
                if (width == 0f) {
                    width = skin.width();
                }
                if (height == 0f) {
                    height = skin.height();
                }
            }
        }
        if (type.equals("text")) {
            // The paint must be set to the text size before measureText, or the measured width
            // would follow whatever size the paint last had.
            PcTextSizes.paint(paint, 10f, 0);
            if (json.optString("all_align").equals("center")) {
                width = parentWidth;
                height = parentHeight;
            } else {
                if (width == 0f) {
                    width = Math.max(1f, paint.measureText(text));
                }
                if (height == 0f) {
                    height = 14f;
                }
            }
        }
        if (type.equals("titlebar")) {
            height = 23f;
        }
        if (!root) {
            String horizontal = json.optString("horizontal_align");
            String vertical = json.optString("vertical_align");
            String all = json.optString("all_align");
            if (horizontal.equals("center") || all.equals("center")) {
                // Text that is not fully centred only moves to the parent's midpoint and relies on
                // text_horizontal_align to shift by its own width. With parent 200, width 60 and x
                // 0, an image lands at 70, while text lands at 100 and then at 70 if its text
                // alignment is centre.
                x += (parentWidth - (type.equals("text") && !all.equals("center") ? 0f : width)) / 2f;
            } else if (horizontal.equals("right")) {
                // With right alignment, x counts from the parent's right edge: parent width 300
                // and x 50 give 250.
                x = parentWidth - x;
            }
            if (vertical.equals("center") || all.equals("center")) {
                y += (parentHeight - (type.equals("text") && !all.equals("center") ? 0f : height)) / 2f;
            } else if (vertical.equals("bottom")) {
                y = parentHeight - y;
            }
            if (json.optString("text_horizontal_align").equals("center") && !all.equals("center")) {
                x -= width / 2f;
            }
            if (json.optString("text_horizontal_align").equals("right") && !all.equals("center")) {
                x -= width;
            }
            if (json.optString("text_vertical_align").equals("center") && !all.equals("center")) {
                y -= height / 2f;
            }
        }
        x += parentX;
        y += parentY;
        // A zero size is replaced by the parent's size, so sizeless containers take up the whole
        // parent area, both here and for their children.
        nodes.put(id, new RectF(x, y, x + (width == 0f ? parentWidth : width), y + (height == 0f ? parentHeight : height)));
        if (type.equals("board") || type.equals("board_with_titlebar")) {
            bg(canvas, x, y, (int) width, (int) height, false);
            if (type.endsWith("with_titlebar")) {
                title(canvas, loc(json.optString("title")), (int) width);
            }
        } else if (type.equals("titlebar")) {
            JSONArray children = json.optJSONArray("children");
            // A titlebar draws only the first child's text as its title and returns, so its
            // children are never rendered or recorded.
            title(canvas, children == null ? "" : loc(children.optJSONObject(0).optString("text")), (int) width);
            return;
        } else if (asset != null) {
            paint.setColor(Color.WHITE);
            if (type.equals("expanded_image") && json.has("rect")) {
                // The repeating shader is translated to x and y so the tiling starts at the
                // element's own corner rather than the canvas origin. It is cleared afterwards, or
                // later fills with this paint would also be tiled.
                BitmapShader shader = new BitmapShader(asset, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix matrix = new Matrix();
                matrix.setTranslate(x, y);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawRect(x, y, x + width, y + height, paint);
                paint.setShader(null);
            } else {
                canvas.drawBitmap(asset, null, new RectF(x, y, x + width, y + height), paint);
            }
        } else if (skin != null) {
            // Disabled buttons still draw, with grey text, but no hit region is registered for
            // them, so they ignore taps.
            skin.draw(canvas, (int) x, (int) y, pressed != null && pressed.id.equals(id));
            text(canvas, text, x, y, width, height, enabled(id) ? 0xffdedbd0 : 0xff777777, true);
            if (enabled(id)) {
                hit(id, x, y, width, height, () -> activate(id), null);
            }
        } else if (type.equals("text")) {
            // The total score colour steps with the value: below 300 it is grey, from 300 to 399
            // yellow (350 falls here), and 400 or more red.
            int color = id.equals("total_score") ? state.total < 300 ? 0xffc7c7c7 : state.total < 400 ? 0xffffd963 : 0xffff0000
                    : (int) json.optLong("color", 0xffdedbd0L);
            text(canvas, text, x, y, width, height, color, json.optString("all_align").equals("center"));
        } else if (type.equals("slotbar") || type.equals("bar")) {
            paint.setColor((int) json.optLong("color", 0xff000000L));
            canvas.drawRect(x, y, x + width, y + height, paint);
        } else if (type.equals("line")) {
            paint.setColor((int) json.optLong("color", 0xffaaa18bL));
            paint.setStrokeWidth(1);
            canvas.drawLine(x, y, x + width, y + height, paint);
        } else if (type.equals("outline_window")) {
            pattern(canvas, x, y, width, height);
        } else if (type.equals("ani_image") && animationVisible(id)) {
            JSONArray frames = json.optJSONArray("images");
            if (frames != null && frames.length() > 0) {
                // The frame index is the time elapsed since the start divided by 100 ms, clamped
                // to the last frame. In game 0 the start is 900 ms before scoreUntil, so 350 ms
                // after that point selects frame 3.
                long start = game == 0 ? scoreUntil - 900L : game == 1 ? yutEffectUntil - 800L : kingEffectAt;
                int frame = Math.min(frames.length() - 1, (int) Math.max(0L, (SystemClock.uptimeMillis() - start) / 100L));
                overlayFrames.add(new FrameImage(frames.optString(frame), x, y));
            }
        }
        if (id.equals("confirm_check_button")) {
            // The label rect comes from nodes, so the enlarged hit area depends on the label
            // having been recorded before this point. An empty rect leaves the hit starting at the
            // button's own x, and the height is at least 24.
            RectF label = node(game == 0 ? "confirm_check_button_text" : "confirm_check_text_window");
            float left = label.isEmpty() ? x : Math.min(x, label.left);
            hit(id, left, y, x + width - left, Math.max(24f, height), () -> activate(id), null);
        }
        if (type.equals("slot")) {
            slot(canvas, id, json, x, y);
        }
        JSONArray children = json.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                render(canvas, children.optJSONObject(i), x, y, width == 0f ? parentWidth : width,
                        height == 0f ? parentHeight : height, false);
            }
        }
    }

    private boolean hidden(String id) {
        // snowPage 0 shows the exchange-reward page and hides the description page; any other
        // value does the opposite.
        if (id.equals("page_exchange_reward_window")) return snowPage == 0;
        if (id.equals("page_desc_window")) return snowPage != 0;
        if (id.equals("check_image")) return game == 0 ? !discardConfirm : !resultConfirm;
        // Hiding checks run in order and the first match wins; any id not matched here is visible
        // unless it is one of the two names that are always hidden.
        if (game == 1 && state.playing[1] && id.equals("end_img")) return state.yutState != 5;
        if (game == 1 && id.equals("mouse_over_image")) return true;
        if (game == 1 && id.equals("player_text_cover_over_img")) return !state.pcTurn;
        if (game == 1 && id.equals("enemy_text_cover_over_img")) return state.pcTurn;
        if (game == 0 && id.startsWith("mouse_")) return true;
        return id.equals("slot_edge_effect") || id.equals("Event_Calendar_Button");
    }

    private boolean animationVisible(String id) {
        long now = SystemClock.uptimeMillis();
        // Each animation shows only for its own game, prefix and deadline; game 2 additionally
        // needs both the played hand and the selection to equal 6.
        return (game == 0 && id.startsWith("score_completion_effect") && now < scoreUntil)
                || (game == 1 && yutGoal && id.startsWith("goal_") && now < yutEffectUntil)
                || (game == 2 && state.kingPlayedHand == 6 && state.kingSelected == 6
                && id.startsWith("success_") && now < effectUntil);
    }

    private boolean enabled(String id) {
        if (id.equals("yut_throw_button")) {
            // The throw button needs ready(), the player's turn and a yut state of 0, 1 or 3.
            return ready() && state.pcTurn
                    && (state.yutState == 0 || state.yutState == 1 || state.yutState == 3);
        }
        if (id.equals("reward_button")) {
            // Outside game 1, && binds tighter than ||: the reward is enabled when kingReward is
            // at least 0, or when kingHand is 0 and nextKing() returns 0.
            return ready() && (game == 1 ? state.yutState == 5
                    : state.kingReward >= 0 || state.kingHand == 0 && state.nextKing() == 0);
        }
        if (id.equals("spin_button")) return ready() && spinSteps == 0;
        return true;
    }

    private String value(String id, String fallback) {
        switch (id) {
            case "high_score_text": return state.kingHigh + "";
            case "score_text": return (game == 1 ? state.yutScore : state.kingScore) + "";
            case "challenge_count_text": return challenge + "";
            case "total_score": return state.total + "";
            case "remain_count_text": return state.yutRemain + "";
            // On the player's turn in yut state 2 the text comes from touch; otherwise it picks a
            // notice key. State 5 gives 13, state 3 gives 1 on the player's turn and 3 otherwise,
            // then state 1 on the player's turn gives 12, any other player turn gives 2, and a
            // non-player turn gives 9.
            case "notice_text": return state.yutState == 2 && state.pcTurn
                    ? touch("yutMove")
                    : t("MINI_GAME_NOTICE_" + (state.yutState == 5 ? 13
                    : state.yutState == 3 ? (state.pcTurn ? 1 : 3) : state.pcTurn ? state.yutState == 1 ? 12 : 2 : 9));
            case "main_shoot_count_text": return state.flowers[0] + "";
            case "probability_text": return yutName(state.yutProb);
            case "card_cnt_text": return state.deck + "";
            case "score_number_text": return state.score == 0 ? "" : state.score + "";
            // Exchange counters show the remaining uses, clamped at 0: a used count of 1 out of 3
            // displays "2 / 3".
            case "reward_pet_exchange_count_text": return Math.max(0, 3 - state.snow[4]) + " / 3";
            case "reward_mount_exchange_count_text": return Math.max(0, 3 - state.snow[5]) + " / 3";
            case "snowflake_stick_exchange_count_text": return Math.max(0, 5 - state.snow[2]) + " / 5";
            case "yut_piece_count_text": return state.flags[1][0] + " / 28";
            case "yut_board_count_text": return state.flags[1][1] + " / 999";
            // For any other game, or a negative kingReward, this breaks out so the JSON text is
            // used as the fallback.
            case "reward_button": if (game == 2 && state.kingReward >= 0) return t("MINI_GAME_CATCHKING_RETRY");
                break;
            case "rumi_card_piece_count_text": return state.flags[0][0] + " / 24";
            case "rumi_card_count_text": return state.flags[0][1] + " / 999";
            case "challenge_piece_item_count_text": return state.flags[2][0] + " / 25";
            case "challenge_pack_item_count_text": return state.flags[2][1] + " / 999";
            case "tree_branch_count_text": return state.snow[1] + "";
            case "snow_ball_count_text": return state.snow[0] + "";
        }
        if (id.startsWith("shoot_count_text_")) {
            // The last character of the id selects the flower slot: "shoot_count_text_3" reads
            // flowers[3], while a digit outside 1 to 5 falls back to the JSON text.
            int slot = id.charAt(id.length() - 1) - '0';
            if (slot >= 1 && slot <= 5) return state.flowers[slot] + "";
        }
        return fallback;
    }

    /**
     * Slot ids map to fixed item numbers with an amount of 1, except the two stick slots, which
     * draw 15. Unknown ids leave item at 0 and draw nothing. The item is offset by the first entry
     * of the JSON "slot" array.
     */
    private void slot(Canvas canvas, String id, JSONObject json, float frameX, float frameY) {
        int item = 0;
        int amount = 1;
        switch (id) {
            case "rumi_card_slot": item = 79506; break;
            case "rumi_card_piece_slot": item = 79505; break;
            case "yut_piece_count_slot": item = 79507; break;
            case "yut_board_count_slot": item = 79508; break;
            case "reward_pet_stick_slot":
            case "reward_mount_stick_slot": item = 70612; amount = 15; break;
            case "reward_pet_slot": item = 70615; break;
            case "reward_mount_slot": item = 70614; break;
            case "snowflake_stick_slot": item = 70612; break;
            case "challenge_piece_item_count_slot": item = 79603; break;
            case "challenge_pack_item_count_slot":
            case "ChallengeItemSlot": item = 79604; break;
        }
        JSONArray array = json.optJSONArray("slot");
        JSONObject offset = array == null ? null : array.optJSONObject(0);
        if (item != 0) {
            item(canvas, item, amount, frameX + (offset == null ? 0 : offset.optInt("x")),
                    frameY + (offset == null ? 0 : offset.optInt("y")));
        }
    }

    private PcEventCalendar.Event packageEvent(int value) {
        // This reverses the id encoding used by eventIds: -1 maps to index 0 and -3 to index 2.
        return activeSchedule.activeEvents().get(-value - 1);
    }

    private ArrayList<Integer> packageMembers(PcEventCalendar.Event event) {
        ArrayList<Integer> result = new ArrayList<>();
        // The window is half-open, running from startsAt inclusive to endsAt exclusive. Outside it
        // the event absorbs no members, so its flagged indices stay listed on their own.
        if (serverNow() < event.startsAt || serverNow() >= event.endsAt) {
            return result;
        }
        for (String group : event.rewardGroups) {
            // Index 0 can be added only through drop_moon, because the NAMES loop below starts at
            // 1.
            if (group.equals("drop_moon") && state.ends[0] != 0) {
                result.add(0);
            }
            if (group.equals("icecream_drop")) {
                // Some group names are renamed before matching so they line up with the entries in
                // NAMES.
                group = "e_summer_event";
            } else if (group.equals("halloween_drop")) {
                group = "halloween_box";
            }
            for (int i = 1; i < NAMES.length; i++) {
                // The contains check keeps an index from appearing twice when several groups map
                // to the same name.
                if (NAMES[i].equals(group) && state.ends[i] != 0 && !result.contains(i)) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    // Calendar events get negative ids (-index - 1); the rest are indices into state.ends.
    private ArrayList<Integer> eventIds() {
        // consumed collects every index claimed by an active calendar event, so the second loop
        // lists only flagged indices that no package covers.
        ArrayList<Integer> ids = new ArrayList<>();
        Set<Integer> consumed = new HashSet<>();
        // While the schedule is still loading, nothing is listed at all, not even the per-index
        // flags.
        if (activeSchedule.loading()) {
            return ids;
        }
        List<PcEventCalendar.Event> active = activeSchedule.activeEvents();
        for (int i = 0; i < active.size(); i++) {
            ArrayList<Integer> members = packageMembers(active.get(i));
            ids.add(-i - 1);
            consumed.addAll(members);
        }
        for (int i = 0; i < state.ends.length; i++) {
            if (state.ends[i] != 0 && !consumed.contains(i)) {
                ids.add(i);
            }
        }
        return ids;
    }

    private void artButton(Canvas canvas, String id, String label, String normal, String over,
                           String down, int x, int y, Runnable tap) {
        // Without a skin the button is neither drawn nor registered, so it cannot be tapped.
        // Otherwise the label is centred on the skin and the hit area matches the skin size.
        PcButtonSkin skin = skin(normal, over, down);
        if (skin == null) {
            return;
        }
        skin.draw(canvas, x, y, pressed != null && pressed.id.equals(id));
        text(canvas, label, x, y, skin.width(), skin.height(), 0xffdedbd0, true);
        hit(id, x, y, skin.width(), skin.height(), tap, null);
    }
}
