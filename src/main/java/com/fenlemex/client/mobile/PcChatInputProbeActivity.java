/*
 * An activity that builds a PcChatInputView offline, wires its submit to a counting stub, then
 * drives it with synthetic key events, edits and direct calls. The result appears in a TextView
 * and in the log. Each check depends on the state left by earlier ones (send count, selected mode,
 * draft, recall), so the order of runChecks cannot be rearranged freely. Any failed check or
 * runtime exception aborts the run and reports FAIL with the check's message.
 */
package com.fenlemex.client.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Arrays;

/** Offline integration probe for PcChatInputView. */
public final class PcChatInputProbeActivity extends AppCompatActivity
{
    private PcChatInputView chat;
    private EditText edit;
    /**
     * Number of check calls made so far, shown in the PASS message.
     */
    private int checks;
    /**
     * Count of packets the stub accepted. Later checks assert exact totals.
     */
    private int sends;
    private int lastType;
    /**
     * Cleared to make the stub reject sends, simulating a full send queue.
     */
    private boolean accepts = true;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF202020);
        setContentView(root);
        TextView status = new TextView(this);
        root.addView(status);
        // The native library, assets and locale are set up before the view is built. An
        // IOException from either initializer aborts the activity as an IllegalStateException.
        System.loadLibrary("fenlemex-mobile");
        try
        {
            PcAssets.initialize(this);
            PcGameLocale.initialize(this);
        }
        catch (IOException error)
        {
            throw new IllegalStateException(error);
        }
        Typeface font = PcAssets.font(getAssets(), "pc/ui/intro-controls/tahoma.ttf");
        chat = new PcChatInputView(this, font, new PcChatLocale(this));
        FrameLayout.LayoutParams chatLayout = new FrameLayout.LayoutParams(600, 36);
        chatLayout.topMargin = 150;
        root.addView(chat, chatLayout);
        chat.configure(600, 1f);
        // The first EditText found depth-first inside the widget. The tests type into it directly.
        edit = find(chat, EditText.class);
        // A false return from the stub stands for a rejected send, which the checks expect to
        // leave the draft in place.
        chat.setOnSubmit(() -> chat.submitTo(packet ->
        {
            if (!accepts) return false;
            ++sends;
            lastType = packet.type;
            return true;
        }));
        // Runs the checks after onCreate has returned and the hierarchy has been attached to the
        // window.
        root.post(() ->
        {
            try
            {
                runChecks();
                status.setText("PASS PcChatInput " + checks + " checks; offline only");
                Log.i("PcChatInputProbe", status.getText().toString());
            }
            catch (RuntimeException | AssertionError error)
            {
                status.setText("FAIL PcChatInput: " + error.getMessage());
                Log.e("PcChatInputProbe", "FAIL", error);
            }
        });
    }

    private void runChecks()
    {
        check(!chat.isOpen(), "Starts closed");
        key(KeyEvent.KEYCODE_ENTER);
        check(chat.isOpen() && edit.hasFocus(), "Enter opens and focuses");
        edit.setText("Merhaba"); key(KeyEvent.KEYCODE_TAB);
        check(chat.text().equals("Merhaba") && edit.hasFocus(), "Tab preserves draft and focus");
        key(KeyEvent.KEYCODE_ENTER);
        // Plain text is sent as type 0, and the input is cleared but stays open.
        check(chat.isOpen() && chat.text().isEmpty() && sends == 1 && lastType == 0, "Enter sends once and stays open");
        chat.nextMode(); edit.append("grup");
        find(chat, Button.class).performClick();
        // After nextMode the draft reads "#grup", sent as type 3. The field then resets to the
        // selected channel prefix "#".
        check(chat.isOpen() && chat.text().equals("#") && sends == 2 && lastType == 3, "Send button restores selected channel");
        edit.setText("!duyuru"); edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A typed "!" prefix sends as type 6, but afterwards the field shows the selected mode
        // "#", not the typed one.
        check(chat.isOpen() && chat.text().equals("#") && sends == 3 && lastType == 6, "IME send uses typed prefix but resets selected mode");
        accepts = false; edit.setText("%taslak"); key(KeyEvent.KEYCODE_ENTER);
        check(chat.isOpen() && chat.text().equals("%taslak") && sends == 3, "Queue rejection retains draft");
        accepts = true; edit.setText("\uD83D\uDE00"); key(KeyEvent.KEYCODE_ENTER);
        // The emoji is not sent and remains in the field, so sends stays at 3.
        check(chat.isOpen() && chat.text().equals("\uD83D\uDE00") && sends == 3, "Invalid encoding does not erase draft");
        edit.setText("#   "); key(KeyEvent.KEYCODE_ENTER);
        // "#   " is not a close case under PcChatInputPolicy.closesOnReturn, so it is submitted as
        // the fourth send.
        check(chat.isOpen() && sends == 4, "Channel spaces are submitted");
        key(KeyEvent.KEYCODE_ENTER);
        // Submitting clears the field back to "#", and a second Enter on that bare prefix closes
        // the widget.
        check(!chat.isOpen() && chat.text().isEmpty() && sends == 4, "Lone prefix closes");
        key(KeyEvent.KEYCODE_ENTER);
        check(chat.text().equals("#"), "Reopen retains selected mode");
        edit.setText("   "); key(KeyEvent.KEYCODE_ENTER);
        check(!chat.isOpen() && sends == 4, "Spaces close without send");
        key(KeyEvent.KEYCODE_ENTER); edit.setText("draft");
        key(KeyEvent.KEYCODE_ESCAPE);
        check(!chat.isOpen() && chat.text().equals("draft"), "Closing preserves unsent draft");
        key(KeyEvent.KEYCODE_ENTER); check(chat.text().equals("draft"), "Reopening restores unsent draft");

        chat.clearDraft(); chat.nextMode(); check(chat.text().equals("%"), "Guild mode");
        chat.nextMode(); check(chat.text().equals("!"), "Shout mode");
        chat.nextMode(); check(chat.text().equals("!!"), "Global mode");
        chat.nextMode(); check(chat.text().isEmpty(), "Normal mode");

        // Each ğ encodes to one windows-1254 byte, so 76 of them fill USER_MAX exactly.
        String exactly76Bytes = repeat('\u011f', 76);
        edit.setText(exactly76Bytes);
        check(chat.text().equals(exactly76Bytes), "76 Turkish characters accepted");
        edit.append("\u0130");
        check(chat.text().equals(exactly76Bytes), "77th character rejected");
        // Replacing one character with two would make 77 bytes, so the whole replacement is
        // refused.
        edit.getText().replace(0, 1, "ab");
        check(chat.text().equals(exactly76Bytes), "Rejected replacement keeps selected text");
        edit.getText().replace(0, 1, "\u0130");
        check(chat.text().startsWith("\u0130") && chat.text().length() == 76, "Same-length replacement allowed");
        edit.getText().delete(0, 1);
        check(chat.text().length() == 75, "Deletion allowed at limit");
        // Two more bytes on 75 would give 77; the paste is rejected whole rather than cut to fit.
        edit.append("ab");
        check(chat.text().length() == 75, "Oversized paste rejected whole");
        // 69 x's plus the visible "[Kılıç]" (7 one-byte characters) equals 76 visible bytes, while
        // the raw length is far larger.
        edit.setText(repeat('x', 69) + "|cffffffff|Hitem:10000:0:0:0:0|h[Kılıç]|h|r");
        check(chat.text().endsWith("|cffffffff|Hitem:10000:0:0:0:0|h[Kılıç]|h|r") && chat.text().length() > 76,
                "Hidden link metadata not counted as visible text");
        edit.append("x");
        check(chat.text().endsWith("|cffffffff|Hitem:10000:0:0:0:0|h[Kılıç]|h|r"), "Visible link boundary enforced");

        edit.setText("test");
        // A down event with repeat count 1 stands for a held Enter key; sends must stay at 4.
        chat.handleKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1));
        check(sends == 4 && chat.text().equals("test"), "Key repeat cannot double-send");
        key(KeyEvent.KEYCODE_BACK); check(!chat.isOpen(), "Back closes");
        // A closed widget must return false so Tab stays available to other handlers.
        check(!chat.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB)), "Closed widget does not capture Tab");
        check((edit.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0
                        && (edit.getImeOptions() & EditorInfo.IME_FLAG_NO_FULLSCREEN) != 0,
                "Landscape keyboard keeps the in-game draft visible");
        chat.open(); edit.setText("mesaj"); chat.nextMode();
        check(chat.text().equals("#mesaj"), "Channel change preserves draft");
        // Sending "#mesaj" records it as the last successful message, and clearDraft empties the
        // field before recall.
        chat.submitTo(packet -> true); chat.close(); chat.clearDraft();
        chat.recallLast();
        check(chat.text().equals("#mesaj") && !chat.isOpen() && !edit.hasFocus(),
                "Recall fills docked draft without keyboard");
        int[] recalledSends = {0};
        // The recalled text keeps its "#" channel, so the stub accepts only type 3.
        chat.submitTo(packet -> { ++recalledSends[0]; return packet.type == 3; });
        check(recalledSends[0] == 1 && !chat.isOpen(), "Recalled message sends once without keyboard");
        edit.setText("rejected");
        chat.submitTo(packet -> false); chat.recallLast();
        check(chat.text().equals("#mesaj"), "Rejected send does not replace last successful message");
        // Showing and then hiding the game stands for a logout, which must clear the recall
        // buffer.
        chat.setGameVisible(true); chat.setGameVisible(false); chat.clearDraft();
        chat.recallLast(); check(chat.text().isEmpty(), "Logout clears recall across accounts");
    }

    /**
     * Sends a matching down and up pair, as a physical key press would.
     */
    private void key(int keyCode)
    {
        chat.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        chat.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void check(boolean condition, String message)
    {
        ++checks;
        if (!condition) throw new AssertionError(message);
    }

    private static String repeat(char value, int count)
    {
        char[] chars = new char[count];
        Arrays.fill(chars, value);
        return new String(chars);
    }

    /**
     * Depth-first search that returns root itself when it matches, the first matching descendant
     * otherwise, and null if none exists.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type)
    {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); ++index)
            {
                T found = find(((ViewGroup) root).getChildAt(index), type);
                if (found != null) return found;
            }
        return null;
    }
}
