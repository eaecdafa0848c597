/*
 * Stores the mobile display quality level (0 to 3) in private preferences and pushes it to native
 * code through MainActivity. It also builds a small popup picker that drops upward from an anchor
 * button. Labels come from a JSON asset keyed by the language saved in the "pc_locale"
 * preferences. Picking an option saves the value, applies it natively, rewrites the anchor's label
 * and closes the popup. showPatcher expects the anchor to be laid out already, since it reads the
 * anchor's size and window position.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class MobileDisplaySettings {
    static int quality(Context context) {
        // A missing or out-of-range stored value reads as 2, so callers can safely index a
        // four-entry array with the result.
        int value=prefs(context).getInt("display_quality",2); return value<0||value>3?2:value;
    }
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("world_graphics",Context.MODE_PRIVATE);
    }
    static void setQuality(Context context,int value) {
        // The value is clamped the same way as in quality(), then applied at once. Calling
        // setQuality therefore both persists the choice and updates native rendering.
        prefs(context).edit().putInt("display_quality",value<0||value>3?2:value).apply(); apply(context);
    }
    static void apply(Context context) {
        SharedPreferences p=prefs(context);
        // If a "display_fps" entry is present it is deleted, so that key never survives an apply.
        if(p.contains("display_fps")) p.edit().remove("display_fps").apply();
        // The native side always receives the clamped quality; the second argument is always 0.
        MainActivity.nativeSetMobileDisplay(quality(context),0);
    }
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buffer=new byte[4096]; int count;
        while((count=input.read(buffer)) != -1) {
            // The size check runs before each write, so the buffer never grows past 262144 bytes.
            // An oversized asset fails with IOException, and text() then returns the key.
            if(out.size()+count > 262144) throw new IOException("Display translations too large");
            out.write(buffer,0,count);
        }
        return out.toByteArray();
    }
    /**
     * The whole JSON asset is reopened and parsed on every call, with no caching.
     */
    static String text(Context context,String key) {
        try(InputStream input=context.getAssets().open("launcher-languages.json")) {
            JSONObject root=new JSONObject(new String(read(input),StandardCharsets.UTF_8));
            String language=context.getSharedPreferences("pc_locale",Context.MODE_PRIVATE)
                    .getString("language","tr");
            JSONObject table=root.optJSONObject(language);
            // An unknown saved language falls back to the "tr" table.
            if(table==null) table=root.getJSONObject("tr");
            // The fallback chain is: the language table, then the "en" table, then the key itself.
            // The "en" lookup runs before optString does, so an asset without an "en" object
            // throws. The catch then makes every lookup return the raw key.
            return table.optString(key, root.getJSONObject("en").optString(key,key));
        } catch(Exception ignored) { return key; }
    }
    static String[] qualities(Context context) {
        // Indices match the native quality ids (0..3). The labels follow the active PC localization.
        return new String[]{
                text(context,"display_low"),
                text(context,"display_medium"),
                text(context,"display_high"),
                text(context,"display_ultra")
        };
    }
    /**
     * The button shows two lines: the localized title, then the current quality name. A ▾ marker
     * is used while the picker is open and ▴ while it is closed.
     */
    static void updatePatcherLabel(Button button,boolean expanded) {
        button.setText(text(button.getContext(),"display_quality")+
                "\n"+qualities(button.getContext())[quality(button.getContext())]+(expanded?"   ▾":"   ▴"));
        button.setContentDescription(text(button.getContext(),"display_quality")+": "+
                qualities(button.getContext())[quality(button.getContext())]);
        // Text auto-sizes from 9 to 11 in steps of 1.
        PatcherStyle.button(button,expanded); button.setTextSize(11); button.setAutoSizeTextTypeUniformWithConfiguration(9,11,1,TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * The popup has the anchor's width and opens above it, with a gap of 8 dp between them.
     */
    static PopupWindow showPatcher(Activity activity,Button anchor) {
        ScrollView scroll=new ScrollView(activity); scroll.setBackground(PatcherStyle.surface(activity,false));
        LinearLayout panel=new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        int pad=PatcherStyle.dp(activity,6); panel.setPadding(pad,pad,pad,pad); scroll.addView(panel);
        int[] location=new int[2]; anchor.getLocationInWindow(location);
        int gap=PatcherStyle.dp(activity,8);
        int panelWidth=anchor.getWidth();
        // This is the space between the top of the window and the anchor, minus the gap. It is at
        // least 1, so PopupWindow never gets a zero or negative height.
        int availableHeight=Math.max(1,location[1]-gap);
        // Four rows fit; scrolling is only a fallback for very tight screens.
        int panelHeight=Math.min(PatcherStyle.dp(activity,204),availableHeight);
        PopupWindow popup=new PopupWindow(scroll,panelWidth,panelHeight,true);
        // The popup is created focusable. It gets a transparent background, and touches outside it
        // are allowed so they close it.
        popup.setBackgroundDrawable(new ColorDrawable(0)); popup.setOutsideTouchable(true);
        popup.setElevation(PatcherStyle.dp(activity,12));
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        String[] modes=qualities(activity); int selected=quality(activity);
        for(int i=0;i<modes.length;i++) {
            Button option=new Button(activity);
            option.setText((i==selected?"✓   ":"     ")+modes[i]);
            option.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
            PatcherStyle.button(option,i==selected); option.setContentDescription(modes[i]);
            option.setSelected(i==selected);
            LinearLayout.LayoutParams optionLayout=new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,PatcherStyle.dp(activity,44));
            optionLayout.bottomMargin=PatcherStyle.dp(activity,4);
            // The loop index is copied into a final local so the click lambda can capture the
            // index for that row.
            panel.addView(option,optionLayout); final int id=i;
            // The label is reset to its closed state before the popup is dismissed.
            option.setOnClickListener(v->{ setQuality(activity,id); updatePatcherLabel(anchor,false); popup.dismiss(); });
        }
        // The anchor shows its open marker before the popup appears. The y position puts the
        // popup's bottom edge one gap above the anchor's top.
        updatePatcherLabel(anchor,true); popup.showAtLocation(anchor,Gravity.TOP|Gravity.LEFT,location[0],location[1]-panelHeight-gap);
        return popup;
    }
}
