/*
 * Keeps the client's away-from-keyboard settings in step with native state and asks the player
 * whether to leave the AFK state. Each profile stores a wait index (0..2) and a logout index
 * (0..4) in private preferences. `update` is polled with the game flag and reads a six-int
 * snapshot: epoch, ready, AFK, revision, wait and logout. A new epoch or profile resets all
 * tracking.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

final class PcAfkController{
interface Wire{int[] state();
boolean configure(int epoch,int wait,int logout,boolean release);}
static final Wire NATIVE=new Wire(){public int[] state(){return nativeState();}
public boolean configure(int epoch,int wait,int logout,boolean release){return nativeConfigure(epoch,wait,logout,release);}};
private final SharedPreferences prefs;
private final Consumer<String> notice;
private final PcItemUseDialog dialog;
private final Wire wire;
private String profile="";
private int wait;
private int logout=3;
private int epoch=-1;
private int revision=-1;
private boolean afk;
private boolean shown;
/**
 * The dialog generation this controller opened, or -1; the dialog is only closed while that
 * generation is still current, so a dialog opened by someone else stays open.
 */
private int dialogGeneration=-1;
PcAfkController(Context context,PcItemUseDialog dialog,Consumer<String> notice){this(context,dialog,notice,NATIVE);}
PcAfkController(Context context,PcItemUseDialog dialog,Consumer<String> notice,Wire wire){
prefs=context.getSharedPreferences("pc_afk",Context.MODE_PRIVATE);
this.dialog=dialog;
this.notice=notice;
this.wire=wire;}
void setProfile(String value){
String next=value==null?"":value;
if(profile.equals(next))return;
closeOwned();profile=next;
revision=-1;epoch=-1;shown=false;afk=false;
wait=clamp(prefs.getInt(profile+".wait",0),2);
logout=clamp(prefs.getInt(profile+".logout",3),4);
}
int waitIndex(){return wait;}
int logoutIndex(){return logout;}
boolean hasProfile(){return !profile.isEmpty();}
void configure(int waitIndex,int logoutIndex){
if(!hasProfile())return;
wait=clamp(waitIndex,2);logout=clamp(logoutIndex,4);
prefs.edit().putInt(profile+".wait",wait).putInt(profile+".logout",logout).apply();
// Settings made before any epoch has been seen are only saved; `update` pushes them once the
// snapshot differs.
if(epoch>=0)wire.configure(epoch,wait,logout,false);}
void update(boolean game){
if(!game||!hasProfile()){closeOwned();revision=-1;epoch=-1;shown=false;afk=false;return;}
int[] state=wire.state();
// A snapshot with the wrong length or a zero ready slot is ignored, and all tracked state stays as
// it was.
if(state==null||state.length!=6||state[1]==0)return;
if(epoch!=state[0]){closeOwned();epoch=state[0];revision=-1;shown=false;afk=false;}
if(state[4]!=wait||state[5]!=logout)wire.configure(epoch,wait,logout,false);
// A new revision re-arms the prompt, while a notice is shown only when the AFK flag actually
// flips.
if(revision!=state[3]){
boolean old=afk;
revision=state[3];
afk=state[2]!=0;
shown=false;
if(!afk)closeOwned();
if(afk!=old)notice.accept(text(afk?"LEFT_SEAT_STATE_ON":"LEFT_SEAT_STATE_OFF"));
}
if(!afk||shown||dialog.getVisibility()==android.view.View.VISIBLE)return;
int current=epoch;
// The epoch is captured here, so a release pressed after a session change sends nothing.
dialog.openAcknowledge(text("LEFT_SEAT_RELEASE_ASK"),()->{if(epoch==current)wire.configure(epoch,wait,logout,true);});
dialogGeneration=dialog.generation();shown=true;
}
private void closeOwned(){
if(dialogGeneration>=0&&dialog.generation()==dialogGeneration)dialog.close();
dialogGeneration=-1;
}
private static int clamp(int value,int max){return Math.max(0,Math.min(max,value));}
private static String text(String key){
PcLocaleCatalog catalog=PcGameLocale.current();
return catalog==null?key:catalog.text(key);}
private static native int[] nativeState();
private static native boolean nativeConfigure(int epoch,int wait,int logout,boolean release);
}
