/*
 * Activity that shows the item-shop view offline with fixture data. onCreate loads native
 * libraries, assets, the locale, a font, the item prototype table, a board and a button skin. It
 * then stacks the market view and the question dialog in a full-screen layout and fills the market
 * from the intent's catalog bytes. The show methods switch the screen by writing private fields of
 * the market view and invoking its private methods through reflection.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PcItemShopProbeActivity extends Activity{
    PcItemShopView market;
    PcQuestionDialog2 question;private PcThinBoard board;private PcButtonSkin buttons;

    @Override public void onCreate(Bundle state){
        super.onCreate(state);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        // PcAssets and PcGameLocale are initialized before any asset is opened. The dialog is
        // created before the market because the host's confirm opens it, and it is added second so
        // it draws above the market. The host stub gives a fixed name for vnum 71084 and another
        // name for every other vnum. Its confirm opens the dialog with no-op callbacks, so the
        // accept and cancel it receives are never run. Any failure becomes an
        // IllegalStateException that aborts creation.
        getWindow().getDecorView().
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);try{System.loadLibrary("EOSSDK");System.loadLibrary("fenlemex-mobile");PcAssets.initialize(this);PcGameLocale.initialize(this);Typeface font=PcAssets.font(getAssets(),"pc/ui/intro-controls/tahoma.ttf");PcItemProto proto;try(InputStream stream=PcAssets.open(getAssets(),"pc/locale/tr/item_proto.txt")){proto=PcItemProto.load(stream);}board=PcThinBoard.load(getAssets(),"pc/ui/intro-controls/","board");buttons=PcButtonSkin.load(getAssets(),"pc/ui/intro-controls/","middle_button_01.sub","middle_button_02.sub","middle_button_03.sub");FrameLayout root=new FrameLayout(this);root.setBackgroundColor(0xff254434);setContentView(root);question=new PcQuestionDialog2(this,font,board,buttons);market=new PcItemShopView(this,font,proto,new PcItemShopView.Host(){@Override public String name(int vnum){return vnum==71084?"Efsun Nesnesi":"Hançer +0";}@Override public void inspect(int vnum,float x,float y,String player){}@Override public void confirm(String title,String price,Runnable accept,Runnable cancel){question.openItemShop(title,price,market.uiScale(),()->{},()->{});}@Override public void notice(String message){}@Override public void hideTooltip(){}});root.addView(market,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));root.addView(question,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));showCatalog(getIntent().getByteArrayExtra("catalog"));}catch(Exception exception){throw new IllegalStateException("Offline market fixture",exception);}
    }
    // Fixture setup writes and calls private members of the market view directly.
    private static void setField(Object target,String name,Object value)throws Exception{Field field=target.getClass().getDeclaredField(name);field.setAccessible(true);field.set(target,value);}
    private void callMethod(String name)throws Exception{Method method=PcItemShopView.class.getDeclaredMethod(name);method.setAccessible(true);method.invoke(market);}
    /**
     * A catalog that fails to parse throws. The dialog is closed and the session fields are set
     * before applyCatalog runs. rebuild comes last, once the view is visible.
     */
    void showCatalog(byte[] data)throws Exception{PcItemShopState state=PcItemShopState.parse(data);if(state==null)throw new IllegalArgumentException("Fixture catalog");question.close();setField(market,"game",true);setField(market,"epoch",77);setField(market,"catalogRevision",1);setField(market,"balance",state.balance);setField(market,"view","home");Method applyCatalog=PcItemShopView.class.getDeclaredMethod("applyCatalog",PcItemShopState.class);applyCatalog.setAccessible(true);applyCatalog.invoke(market,state);market.setVisibility(View.VISIBLE);callMethod("rebuild");}
    /**
     * Builds four rows, ordered 1 to 4, with times from 100 down to 97; only the first row has
     * status 1.
     */
    void showHistory()throws Exception{question.close();PcItemShopState state=new PcItemShopState();state.kind=2;for(int index=0;index<4;index++){PcItemShopState.History row=new PcItemShopState.History();row.order=index+1;row.time=100-index;row.date="2026-10-13 17:08:15";row.player="Tester";row.vnum=71084;row.count=200;row.price=1234567;row.status=index==0?1:2;state.history.add(row);}setField(market,"history",state);setField(market,"view","history");callMethod("renderItems");}
    void showConfirmation(){question.openItemShop("Kesici Diş Bıçağı 200x satın alınsın mı? (Nesne Süresi: 1 gün — Gerçek zaman)","30 EP",market.uiScale(),()->{},()->{});}
    /**
     * The null checks cover an onCreate that failed before these fields were assigned.
     */
    @Override protected void onDestroy(){if(market!=null)market.release();if(buttons!=null)buttons.release();super.onDestroy();}
}
