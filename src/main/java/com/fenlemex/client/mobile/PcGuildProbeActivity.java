/*
 * Runs an offline fixture that shows the community panel and the guild panel side by side with
 * canned data, so the guild view can be exercised without a server. onCreate loads the native
 * libraries and shared assets, then builds the community view and injects its state through
 * reflection. It then builds the guild view with a host that only counts or records callbacks, and
 * applies a parsed PcGuildState snapshot. After the first layout pass it positions both panels.
 * page() switches the guild tab afterwards, and onDestroy releases both views.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Predicate;

public final class PcGuildProbeActivity extends Activity {
    PcGuildView guild; PcCommunityView community; FrameLayout root;
    /**
     * Counters and last-seen values are written only by the guild host callbacks, so they show
     * which host calls a test interaction triggered.
     */
    PcGuildState data; String lastNotice = ""; int questions,actions,lastKind,lastValue,builds,landRequests;
    /**
     * Returned unchanged by landState(), so the guild view reads this same array on every call and
     * later writes to it are visible to the view.
     */
    final int[] land = new int[43];
    // Reflection helpers reach the views' private fields and methods for the offline fixture.
    static Object get(Object o,String n) throws Exception { Field f=o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
    /**
     * getDeclaredField and getDeclaredMethod search only the runtime class itself, not its
     * superclasses, so each named member must be declared directly on the view class passed in.
     */
    static void set(Object o,String n,Object v) throws Exception { Field f=o.getClass().getDeclaredField(n); f.setAccessible(true); f.set(o,v); }
    static void call(Object o,String n) throws Exception { Method m=o.getClass().getDeclaredMethod(n); m.setAccessible(true); m.invoke(o); }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN);
        setShowWhenLocked(true); setTurnScreenOn(true);
        try {
            System.loadLibrary("EOSSDK"); System.loadLibrary("fenlemex-mobile");
            PcAssets.initialize(this); PcGameLocale.initialize(this);
            Typeface face=PcAssets.font(getAssets(),"pc/ui/intro-controls/tahoma.ttf");
            PcThinBoard board=PcThinBoard.load(getAssets(),"pc/ui/intro-controls/","board");
            PcThinBoard button=PcThinBoard.load(getAssets(),"pc/ui/intro-controls/");
            PcPlayerSkills skillData=new PcPlayerSkills(getAssets());
            root=new FrameLayout(this); root.setBackgroundColor(0xff254434); setContentView(root);
            // The community host ignores every callback; only the guild host records anything.
            community=new PcCommunityView(this,face,board,button,null,new PcCommunityView.Host(){
                public void inspect(PcItemDetail item,float x,float y){}
                public void notice(String text){}
                public void changed(){}
            });
            // The community view's private state field is replaced wholesale, so every field its
            // drawing code reads must be filled in here first.
            PcCommunityState communityState=new PcCommunityState(); communityState.game=true; communityState.self="Arden"; communityState.guild="MOKOKO"; communityState.status="";
            communityState.connection=0; set(community,"state",communityState);
            set(community,"mainTab",1); root.addView(community,new FrameLayout.LayoutParams(-1,-1)); community.toggle();
            // Only the listed indexes are nonzero; the rest of the 43 entries stay 0.
            land[0]=1; land[1]=1; land[6]=1; land[8]=1; land[9]=5; land[10]=1; land[17]=1; land[18]=3; land[25]=10; land[26]=14013; land[31]=11; land[32]=14043; land[37]=12; land[38]=14100;
            guild=new PcGuildView(this,face,board,button,new PcGuildView.Host(){
                public void question(String text,String title,Runnable yes){questions++;}
                public void input(String title,String value,int max,Predicate<String> ok){}
                public boolean action(int epoch,int guildId,int kind,int a,int b,byte[] text){
                    actions++; lastKind=kind; lastValue=a; return true; }
                public void build(){builds++;}
                public int[] landState(){return land;}
                public void requestLand(){landRequests++;}
                public Bitmap skillIcon(int id){return skillData.icon(id,0);}
                public String skillName(int id){return skillData.name(id);}
                public List<String> skillDescription(int id,int rank){return skillData.guildDescription(id,rank);}
                public void invite(String text,Runnable yes,Runnable no){}
                public void notice(String s){lastNotice=s;} public void land(){}
            });
            root.addView(guild,new FrameLayout.LayoutParams(-1,-1));
            // PcGuildState.parse needs at least three lines and exactly one H record with 14
            // tab-separated fields. Any malformed line makes it return null, which would reach
            // guild.apply.
            data=PcGuildState.parse(new String[]{
                "H\t1\t1\t1\t3\t77\t0\t1000000\t2\t32\t1\t1\t10000\t3000",
                "N\tMOKOKO","S\tArden","B\t0","G\t1\t63\tLider","G\t2\t1\tÜye",
                "M\t77\t1\t0\t0\t75\t100\t1\t2\t1\tArden","M\t99\t2\t0\t1\t40\t200\t0\t0\t0\tFriend",
                "C\t10\tArden\t!Lonca duyurusu"});
            // apply loads the snapshot and rebuild regenerates the contents. bringToFront is
            // needed because the guild view was added after the community view but must stay on
            // top of it.
            guild.apply(data); guild.setVisibility(View.VISIBLE); call(guild,"rebuild"); guild.bringToFront();
            // Posted so it runs after root has been laid out and getWidth() is real. With a width
            // of 1000 the guild panel gets savedX 320, while the community panel sits at 40,40.
            root.post(()->{ try{ set(community,"savedX",40f); set(community,"savedY",40f); call(community,"position");
                set(guild,"savedX",root.getWidth()*.32f); set(guild,"savedY",40f); call(guild,"position"); }catch(Exception cause){throw new IllegalStateException(cause);} });
        } catch(Exception cause){ throw new IllegalStateException("Offline guild fixture",cause); }
    }
    /**
     * Uses the same pairing as onCreate: the private tab field is written, then rebuild is invoked
     * so the contents follow the new tab.
     */
    void page(int value) throws Exception { set(guild,"tab",value); call(guild,"rebuild"); }
    /**
     * The null checks cover an onCreate that threw before a view was assigned.
     */
    @Override protected void onDestroy(){ if(guild!=null) guild.release(); if(community!=null) community.release(); super.onDestroy(); }
}
