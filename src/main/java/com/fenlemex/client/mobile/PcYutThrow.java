/*
 * Plays a pre-baked throw animation for one of six results, drawn as a textured triangle mesh.
 * clip() lazily parses a little-endian binary asset per result and caches it, loading the shared
 * texture and a 312×312 offscreen bitmap on the first success. draw() renders the current frame
 * into that bitmap only when the frame or result changes, then copies it onto the caller's canvas
 * over a dark backdrop, and release() frees the bitmaps.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class PcYutThrow {
    private static final String ROOT="pc/ui/events/yut-throw/";
    private final AssetManager assets;
    private final Paint meshPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final Paint displayPaint=new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * One slot per result 0..5. A slot stays null after a failed parse, so that asset is read
     * again on each call.
     */
    private final Clip[] clips=new Clip[6];
    /**
     * lastResult and lastFrame let draw() reuse the offscreen bitmap when nothing has changed.
     */
    private Bitmap texture,surface;private Canvas target;private int lastResult=-1,lastFrame=-1;
    PcYutThrow(AssetManager manager){assets=manager;}
    private Clip clip(int result){
        if(clips[result]!=null)return clips[result];
        try(InputStream input=PcAssets.open(assets,ROOT+result+".bin")){
            ByteBuffer buffer=ByteBuffer.wrap(PcJavaCompat.readFully(input)).order(ByteOrder.LITTLE_ENDIAN);
            // Rejects the asset unless it starts with the 8-byte magic and format version 1.
            byte[] magic=new byte[8];buffer.get(magic);if(!new String(magic,StandardCharsets.US_ASCII).equals("M2YUTUI1")||buffer.getInt()!=1)return null;
            // The header totals 32 bytes: the magic, then version, counts, fps and duration at 4
            // bytes each. With 100 vertices, 300 indices and 10 frames, the file must be exactly
            // 32+800+10*(1200+600)=18,832 bytes.
            Clip parsed=new Clip();parsed.vertices=buffer.getInt();parsed.indices=buffer.getInt();parsed.frames=buffer.getInt();parsed.fps=buffer.getFloat();parsed.duration=buffer.getFloat();
            // The bounds cap allocation sizes and keep fps positive, so the frame index in draw()
            // stays finite.
            if(parsed.vertices<1||parsed.vertices>4096||parsed.indices<3||parsed.indices>24576||parsed.frames<1||parsed.frames>600||parsed.fps<=0||parsed.fps>120||!Float.isFinite(parsed.duration))return null;
            // header, uv table, then per frame: positions, colors and indices
            long expected=32+(long)parsed.vertices*8+(long)parsed.frames*((long)parsed.vertices*12+(long)parsed.indices*2);if(expected!=buffer.capacity())return null;
            // The texture, shader and offscreen surface are created once, with the first valid
            // clip. A texture that fails to decode fails the clip.
            if(texture==null){try(InputStream textureInput=PcAssets.open(assets,ROOT+"texture.png")){texture=BitmapFactory.decodeStream(textureInput);}if(texture==null)return null;
                meshPaint.setShader(new BitmapShader(texture,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP));surface=Bitmap.createBitmap(312,312,Bitmap.Config.ARGB_8888);target=new Canvas(surface);}
            // UVs are stored normalized and are scaled to texture pixels, since BitmapShader
            // samples in pixel coordinates.
            parsed.uv=new float[parsed.vertices*2];for(int i=0;i<parsed.uv.length;i++)parsed.uv[i]=buffer.getFloat()*(i%2==0?texture.getWidth():texture.getHeight());
            parsed.xy=new float[parsed.frames][parsed.vertices*2];parsed.colors=new int[parsed.frames][parsed.vertices];parsed.order=new short[parsed.frames][parsed.indices];
            // Every index is checked against the vertex count, so drawVertices never reads past
            // the per-frame arrays.
            for(int frame=0;frame<parsed.frames;frame++){for(int i=0;i<parsed.vertices*2;i++)parsed.xy[frame][i]=buffer.getFloat();for(int i=0;i<parsed.vertices;i++)parsed.colors[frame][i]=buffer.getInt();for(int i=0;i<parsed.indices;i++){short vertex=buffer.getShort();if(vertex<0||vertex>=parsed.vertices)return null;parsed.order[frame][i]=vertex;}}
            clips[result]=parsed;return parsed;
        }catch(IOException|RuntimeException error){Log.e("Korhan2Mobile","PC Yut animation unavailable",error);return null;}
    }
    /**
     * Clamps the result into range and falls back to 1000 ms when the clip cannot be loaded.
     */
    long duration(int result){Clip value=clip(Math.max(0,Math.min(5,result)));return value==null?1000:(long)(value.duration*1000f);}
    boolean draw(Canvas canvas,int result,long elapsed){
        // Returns false once the animation is over or cannot be drawn, which includes an
        // out-of-range result or a negative time.
        if(result<0||result>5||elapsed<0)return false;Clip value=clip(result);if(value==null)return false;
        // after the clip ends the last frame fades out over 1667 ms
        long duration=(long)(value.duration*1000f);if(elapsed>=duration+1667L)return false;
        // The frame index comes from elapsed time and holds on the last frame after the clip ends;
        // at 30 fps, 500 ms gives frame 15.
        int frame=Math.min(value.frames-1,(int)(elapsed*value.fps/1000f));
        // drawVertices counts floats, so vertices*2 position values are passed.
        if(frame!=lastFrame||result!=lastResult){surface.eraseColor(Color.TRANSPARENT);target.drawVertices(Canvas.VertexMode.TRIANGLES,value.vertices*2,value.xy[frame],0,value.uv,0,value.colors[frame],0,value.order[frame],0,value.indices,meshPaint);lastFrame=frame;lastResult=result;}
        // For example, a duration of 2000 ms and an elapsed time of 2833 ms give an alpha of about
        // 0.5.
        float alpha=elapsed<=duration?1f:1f-(float)(elapsed-duration)/1667L;
        // The backdrop spans 10..322 by 32..344, the same 312×312 area as the surface, at up to
        // 178/255 opacity.
        displayPaint.setColor(Color.BLACK);displayPaint.setAlpha((int)(178*alpha));canvas.drawRect(10,32,310+12,344,displayPaint);
        displayPaint.setColor(Color.WHITE);displayPaint.setAlpha((int)(255*alpha));canvas.drawBitmap(surface,10,32,displayPaint);displayPaint.setAlpha(255);return true;
    }
    void release(){if(texture!=null)texture.recycle();if(surface!=null)surface.recycle();surface=null;texture=null;}
    private static final class Clip{int vertices,indices,frames;float fps,duration;float[] uv;float[][] xy;int[][] colors;short[][] order;}
}
