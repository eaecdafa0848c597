/*
 * Builds shop-style panels inside a FrameLayout, placing every view by absolute pixel position and
 * loading every texture through one bitmap cache keyed by path. Each placement goes through at(),
 * which turns x and y into left and top margins, so callers use coordinates relative to the root.
 * Button backgrounds are StateListDrawables built from per-state images. Sub-images are cut out of
 * atlases described by .sub assets and cached under their combined key. The cache, including null
 * entries for missing assets, lasts until release() recycles every bitmap in it, so release should
 * only run once the views built from it are gone.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PcIkarusUi {
    private final Context context;
    private final Typeface font;
    /**
     * Keys are asset paths or atlas-plus-sub paths. A key may map to null, which records a failed
     * load so it is not retried.
     */
    private final Map<String,Bitmap> cache=new HashMap<>();
    PcIkarusUi(Context context,Typeface font){this.context=context;this.font=font;}
    /**
     * containsKey is used instead of a null check, so a missing asset is looked up once and then
     * keeps returning the cached null.
     */
    Bitmap bitmap(String path){if(!cache.containsKey(path))cache.put(path,PcUiTextures.load(context.getAssets(),path));return cache.get(path);}
    /**
     * Paths are relative to pc/ikashop/.
     */
    Bitmap ika(String path){return bitmap("pc/ikashop/"+path);}
    /**
     * The target density is the bitmap's own density, so the drawable is not rescaled by the
     * screen density. Filtering smooths the image when the view size differs from it.
     */
    Drawable drawable(Bitmap bitmap){BitmapDrawable d=new BitmapDrawable(context.getResources(),bitmap);d.setTargetDensity(bitmap.getDensity());d.setFilterBitmap(true);return d;}
    /**
     * Folders under legacy_action_button/ keep their states as flat files: a folder ending in
     * "buy" gives "buy_default.png" instead of "buy/default.png". Only folders ending in
     * select_page look for a disabled image. Without a default image the button gets a transparent
     * background.
     */
    Drawable states(String folder){String separator=folder.contains("legacy_action_button/")?"_":"/";StateListDrawable out=new StateListDrawable();Bitmap base=ika(folder+separator+"default.png");Bitmap hover=ika(folder+separator+"hover.png");Bitmap disabled=folder.endsWith("select_page")?ika(folder+"/disabled.png"):null;if(base==null)return new ColorDrawable(Color.TRANSPARENT);
        // StateListDrawable uses the first entry that matches, so the disabled entry comes first
        // and wins over pressed.
        if(disabled!=null)out.addState(new int[]{-android.R.attr.state_enabled},drawable(disabled));
        // A pressed button shows the default image, because this scheme has no separate pressed
        // texture.
        out.addState(new int[]{android.R.attr.state_pressed},drawable(base));
        // Selected reuses the hover image, so a selected page button stays highlighted.
        if(hover!=null){out.addState(new int[]{android.R.attr.state_hovered},drawable(hover));out.addState(new int[]{android.R.attr.state_selected},drawable(hover));}
        // The empty state set matches any state, so it must be added last as the fallback.
        out.addState(new int[0],drawable(base));
        return out;}
    /**
     * Adds nothing when the image is missing. FIT_XY stretches the image to w by h.
     */
    void image(FrameLayout root,String resource,int x,int y,int w,int h){Bitmap bitmap=ika(resource);if(bitmap==null)return;ImageView image=new ImageView(context);image.setImageBitmap(bitmap);image.setScaleType(ImageView.ScaleType.FIT_XY);root.addView(image,at(w,h,x,y));}
    /**
     * The size comes from the folder's default.png. Without that image the size falls back to 65
     * by 22.
     */
    Button button(FrameLayout root,String folder,String label,int x,int y,Runnable click){Bitmap normal=ika(folder+(folder.contains("legacy_action_button/")?"_":"/")+"default.png");int width=normal==null?65:normal.getWidth();int height=normal==null?22:normal.getHeight();return button(root,folder,label,x,y,width,height,click);}
    /**
     * Minimum sizes, padding, the state animator and the background tint are all cleared, so the
     * platform Button defaults neither enlarge the button past its texture nor tint or lift it. A
     * listener is set only when click is non-null.
     */
    Button button(FrameLayout root,String folder,String label,int x,int y,int width,int height,Runnable click){Button button=new Button(context);button.setTypeface(font);button.setAllCaps(false);button.setText(label);button.setTextColor(Color.WHITE);PcTextSizes.set(button,0,11,Typeface.NORMAL);button.setGravity(Gravity.CENTER);button.setPadding(1,0,1,0);button.setIncludeFontPadding(false);button.setMinWidth(0);button.setMinimumWidth(0);button.setMinHeight(0);button.setMinimumHeight(0);button.setStateListAnimator(null);button.setBackgroundTintList(null);button.setBackground(states(folder));root.addView(button,at(width,height,x,y));if(click!=null)button.setOnClickListener(v->click.run());return button;}
    /**
     * The bar is inset 8 px on each side and drawn 23 px high at the view's width. For example,
     * width 300 gives a 284-px bar at (8,7). Nothing is added when any of the three pieces is
     * missing.
     */
    void title(FrameLayout root,int width){Bitmap left=bitmap("pc/ui/inventory/titlebar_left.tga");Bitmap center=bitmap("pc/ui/inventory/titlebar_center.tga");Bitmap right=bitmap("pc/ui/inventory/titlebar_right.tga");if(left==null||center==null||right==null)return;root.addView(new View(context){final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);@Override protected void onDraw(Canvas canvas){PcTitleBar.draw(canvas,paint,left,center,right,0,0,getWidth());}},at(width-16,23,8,7));}
    /**
     * The descriptor is read from atlasPath+subPath, but the atlas image is looked up under
     * fallbackAtlasPath, first with the atlas name lower-cased and then as written. The cropped
     * region is cached under the combined key, while the atlas stays cached under its own path. A
     * width of 0 or less uses the natural width; the height is always the natural height.
     */
    void subImage(FrameLayout root,String atlasPath,String subPath,String fallbackAtlasPath,int x,int y,int width){String key=atlasPath+subPath;if(!cache.containsKey(key)){PcUiSubImage entry=PcUiSubImage.load(context.getAssets(),key);Bitmap atlas=entry==null?null:bitmap(fallbackAtlasPath+entry.atlasName.toLowerCase(Locale.ROOT));if(atlas==null&&entry!=null)atlas=bitmap(fallbackAtlasPath+entry.atlasName);cache.put(key,atlas==null?null:Bitmap.createBitmap(atlas,entry.source.left,entry.source.top,entry.source.width(),entry.source.height()));}Bitmap bitmap=cache.get(key);if(bitmap==null)return;ImageView image=new ImageView(context);image.setImageBitmap(bitmap);image.setScaleType(ImageView.ScaleType.FIT_XY);root.addView(image,at(width>0?width:bitmap.getWidth(),bitmap.getHeight(),x,y));
        // Only the two currency icons get a hint binding, each with its unit key.
        if(subPath.equals("cheque_icon.sub")||subPath.equals("money_icon.sub"))PcCurrencyHint.bind(image,subPath.equals("cheque_icon.sub")?"CHEQUE_SYSTEM_UNIT_WON":"CHEQUE_SYSTEM_UNIT_YANG");}
    /**
     * The icon sits 3 px lower than the slot, and the slot starts 18 px to the right. For example,
     * x=10 and width=100 put the icon at (10,y+3), the slot at x=28, and a 95-px right-aligned
     * label inside the slot. The label is returned so the caller can update the amount.
     */
    TextView currency(FrameLayout root,boolean cheque,long value,int x,int y,int width){subImage(root,"pc/ui/inventory/",cheque?"cheque_icon.sub":"money_icon.sub","pc/ui/inventory/",x,y+3,0);int slotX=x+18;subImage(root,cheque?"pc/ui/moneybar/":"pc/ui/inventory/",cheque?"parameter_slot_01.sub":"gold_slot.sub","pc/ui/taskbar/",slotX,y,width);TextView text=new TextView(context);text.setTypeface(font);text.setTextColor(Color.WHITE);PcTextSizes.set(text,0,11,Typeface.NORMAL);text.setIncludeFontPadding(false);text.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);text.setText(PcMoneyFormat.format(value));root.addView(text,at(width-5,18,slotX,y));return text;}
    /**
     * Works like subImage but returns the bitmap, resolves everything under pc/ui/privatesearch/,
     * and tries only the lower-cased atlas name.
     */
    Bitmap sub(String name){String key="pc/ui/privatesearch/"+name;if(!cache.containsKey(key)){PcUiSubImage entry=PcUiSubImage.load(context.getAssets(),key);Bitmap atlas=entry==null?null:bitmap("pc/ui/privatesearch/"+entry.atlasName.toLowerCase(Locale.ROOT));cache.put(key,atlas==null?null:Bitmap.createBitmap(atlas,entry.source.left,entry.source.top,entry.source.width(),entry.source.height()));}return cache.get(key);}
    /**
     * Names ending in .sub are cut from an atlas; any other name is loaded as a plain file. A w or
     * h of 0 or less uses the natural size.
     */
    void glassImage(FrameLayout root,String resource,int x,int y,int w,int h){Bitmap bitmap=resource.endsWith(".sub")?sub(resource):bitmap("pc/ui/privatesearch/"+resource);if(bitmap==null)return;ImageView image=new ImageView(context);image.setImageBitmap(bitmap);image.setScaleType(ImageView.ScaleType.FIT_XY);root.addView(image,at(w>0?w:bitmap.getWidth(),h>0?h:bitmap.getHeight(),x,y));}
    /**
     * A regular button is built first for its font, sizing and click handling, then its background
     * is replaced. The size comes from w and h, else from the normal image, else 60 by 22. Pressed
     * is added before hovered, so pressing while hovering shows the click image. There is no
     * disabled entry.
     */
    Button glassButton(FrameLayout root,String normal,String hover,String click,String label,int x,int y,int w,int h,Runnable action){Bitmap base=normal.endsWith(".sub")?sub(normal):bitmap("pc/ui/privatesearch/"+normal);Button button=button(root,"lite/search_shop/buy_button",label,x,y,w>0?w:base==null?60:base.getWidth(),h>0?h:base==null?22:base.getHeight(),action);StateListDrawable states=new StateListDrawable();Bitmap hover0=hover.endsWith(".sub")?sub(hover):bitmap("pc/ui/privatesearch/"+hover);Bitmap click0=click.endsWith(".sub")?sub(click):bitmap("pc/ui/privatesearch/"+click);if(click0!=null){states.addState(new int[]{android.R.attr.state_pressed},drawable(click0));states.addState(new int[]{android.R.attr.state_selected},drawable(click0));}if(hover0!=null)states.addState(new int[]{android.R.attr.state_hovered},drawable(hover0));if(base!=null)states.addState(new int[0],drawable(base));button.setBackground(states);return button;}
    /**
     * The width and height are exact pixels. The left and top margins act as the x and y position
     * inside the FrameLayout.
     */
    static FrameLayout.LayoutParams at(int w,int h,int x,int y){FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(w,h);p.leftMargin=x;p.topMargin=y;return p;}
    /**
     * Recycles both the atlases and the cropped bitmaps. Because the cache is cleared, later
     * lookups load the assets again instead of returning recycled bitmaps.
     */
    void release(){for(Bitmap bitmap:cache.values())if(bitmap!=null&&!bitmap.isRecycled())bitmap.recycle();cache.clear();}
}
