/*
 * Loads and caches item-shop artwork and strings. The constructor parses a key-to-file mapping and
 * a fallback-text table from the asset root. image and skin resolve keys through the mapping and
 * memoise the results. text prefers the live game locale over the fallbacks, and delivery formats
 * server messages with them. release recycles everything cached, and later lookups reload.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcItemShopArt {

    static final String ROOT="pc/ui/itemshop/";
    final AssetManager assets;final JSONObject paths,defaults;
    private final HashMap<String,Bitmap> images=new HashMap<>();
    private final HashMap<String,PcButtonSkin> skins=new HashMap<>();

    PcItemShopArt(AssetManager assets)throws IOException{
        this.assets=assets;
        try(InputStream mapping=PcAssets.open(assets,ROOT+"assets.json");
            InputStream fallback=PcAssets.open(assets,ROOT+"locale-defaults.json")){
            paths=new JSONObject(readText(mapping));
            defaults=new JSONObject(readText(fallback));
        }catch(JSONException exception){throw new IOException("PC itemshop mapping",exception);}
    }

    private static String readText(InputStream input)throws IOException{
        // Reads 8 KiB chunks and fails before the total passes 1,048,576 bytes, so an oversized
        // file is never fully buffered.
        ByteArrayOutputStream output=new ByteArrayOutputStream();byte[] buffer=new byte[8192];for(int read;(read=input.read(buffer))!=-1;){if(output.size()+read>1048576)throw new IOException("Market metadata exceeds limit");output.write(buffer,0,read);}return new String(output.toByteArray(),StandardCharsets.UTF_8);
    }
    // Builds the original client path used as lookup key in the asset mapping.
    String path(int mode,String name){
        return "d:/ykor work/ui/game/"+(mode==1?"ishop_heritage/":"ishop/")+name;
    }
    Bitmap image(int mode,String name){return image(path(mode,name));}
    Bitmap image(String original){
        // Keys are lower-cased. Checking containsKey lets a cached null return without reloading,
        // while an unmapped key returns null without being cached.
        String key=original.toLowerCase(Locale.ROOT);if(images.containsKey(key))return images.get(key);String relative=paths.optString(key);if(relative.isEmpty())return null;
        // A .sub entry copies a rectangle out of an atlas. The atlas is then recycled unless
        // createBitmap returned the atlas itself, which it may do when the rectangle covers the
        // whole image.
        Bitmap result;if(relative.endsWith(".sub")){PcUiSubImage sub=PcUiSubImage.load(assets,ROOT+relative);Bitmap atlas=sub==null?null:PcUiTextures.loadAtlas(assets,ROOT,sub.atlasName);if(atlas==null)return null;result=Bitmap.createBitmap(atlas,sub.source.left,sub.source.top,sub.source.width(),sub.source.height());if(result!=atlas)atlas.recycle();}else result=PcUiTextures.load(assets,ROOT+relative);
        images.put(key,result);return result;
    }
    PcButtonSkin skin(int mode,String name){
        String key=mode+":"+name;if(skins.containsKey(key))return skins.get(key);
        // An unmapped state passes an empty path to loadImages. Unlike image, this cache key is
        // case-sensitive.
        PcButtonSkin result=PcButtonSkin.loadImages(assets,ROOT,paths.optString(path(mode,name+"_0.tga")),
                paths.optString(path(mode,name+"_1.tga")),paths.optString(path(mode,name+"_2.tga")));
        skins.put(key,result);return result;
    }
    String text(String key){
        String live=PcGameLocale.current()==null?"":PcGameLocale.current().text(key);
        // Falls back to defaults and then to the key itself, so the result is never null.
        return live.isEmpty()?defaults.optString(key,key):live;
    }
    // Turns server delivery and coupon codes into display text; other messages pass through unchanged.
    String delivery(String value){
        if(value.startsWith("!EpCoupon|")){
            String[] parts=value.split("\\|",-1);int quantity=0;
            if(parts.length<2||parts.length>3||!parts[1].matches("[0-7]"))return "";
            if(parts.length==3){if(!parts[2].matches("[0-9]{1,7}"))return "";quantity=Integer.parseInt(parts[2]);if(quantity>1000000)return "";}
            // For example, !EpCoupon|0|50 puts 50 into the credit text, while !EpCoupon|3 uses the
            // RESULT_3 string.
            if(parts[1].equals("0")&&quantity>0)return text("ITEMSHOP_COUPON_CREDIT").replace("%s",Integer.toString(quantity));
            return text("ITEMSHOP_COUPON_RESULT_"+parts[1]);
        }
        if(!value.startsWith("!ItemShopDelivered|"))return value;
        // Only items 0 to 26 and 1 to 31,536,000 seconds pass. The language array, or en, holds
        // names at 0, formats at 1 and 2, and units at 3. Items below 9 use format 1, and items
        // from 18 on reuse names 0 to 8. A value of 90061 becomes 1 day, 1 hour, 1 minute, 1
        // second, with zero parts skipped. Bad input gives an empty string.
        try{String[] parts=value.split("\\|",-1);if(parts.length!=3)return "";int item=Integer.parseInt(parts[1]);long remaining=Long.parseLong(parts[2]);if(item<0||item>=27||remaining<1||remaining>31_536_000)return "";JSONObject root=defaults.getJSONObject("_delivery");JSONArray locale=root.optJSONArray(PcGameLocale.language());if(locale==null)locale=root.getJSONArray("en");String[] names=locale.getString(0).split("\\|",-1);JSONArray units=locale.getJSONArray(3);long[] amounts={86_400,3_600,60,1};StringBuilder duration=new StringBuilder();for(int index=0;index<amounts.length;index++){long amount=remaining/amounts[index];remaining%=amounts[index];if(amount>0){if(duration.length()>0)duration.append(' ');duration.append(amount).append(' ').append(units.getString(index));}}return String.format(Locale.ROOT,locale.getString(item<9?1:2),names[item>=18?item-18:item],duration.toString());}
        catch(JSONException|NumberFormatException ignored){return "";}
    }
    void release(){for(Bitmap image:images.values())if(image!=null&&!image.isRecycled())image.recycle();images.clear();for(PcButtonSkin skin:skins.values())if(skin!=null)skin.release();skins.clear();}
}
