/*
 * Builds an in-game trading panel as a FrameLayout over a PcIkarusBusinessState snapshot, drawing
 * item grids and turning taps, long presses and drags into host callbacks or sent actions. The
 * Host interface supplies character data, inventory, item metadata and popups, so the view holds
 * no game data of its own beyond the current state. SharedPreferences keeps three stores: cached
 * unit-and-total price estimates that expire after a week, up to 25 saved filter bodies, and a
 * merged notification log kept separately for each character name. Grids check the state epoch and
 * item bytes before acting, so a drag or tap on an item that changed in the meantime is dropped.
 */
package com.fenlemex.client.mobile;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcIkarusBusinessView extends FrameLayout {
	/**
	 * Callbacks into the surrounding client: identity, inventory, item lookups, drag feedback, the
	 * selection and inspect popups, and whisper and find requests.
	 */
	interface Host {
		String characterName();
		void raise(); boolean use(int kind, int cell); void move(float left, float top);
		void changed();
		int[] inventory();
		List<String> itemNames(); String searchWireName(String prefix);
		Map<Integer,String> attributes();
		default void drag(Bitmap image,int count,float x,float y) { }
		default void endDrag() { }
		default void withdrawHover(int vnum,float x,float y) { }
		default boolean withdrawTarget(int vnum,float x,float y) { return false; }
		PcItemDetail inventoryItem(int vnum,int count,int refines); String itemName(int vnum); long gold();
		int height(int vnum);
		void select(PcItemDetail item,long price,int count,String seller,List<String> actions,List<Runnable> callbacks,Runnable followUp,float x,float y);
		void inspect(PcItemDetail item,String seller,float x,float y); void dismissSelection(); void dismissInspect();
		void find(int vnum,int type,int subtype,int level); void whisper(String name); void sentWhisper(String name,String text);
	}
	interface AcceptText { boolean accept(String value); }
	interface PriceAccept { boolean accept(long gold,int cheques,long count); }
	private interface RowDraw { void draw(FrameLayout row,int index); }
	private interface Pick { void select(int index); }
	private interface Edit { void changed(String value); }
	private static final class Job {
		final int epoch; final int kind; final byte[] body; final byte[] expected;
		Job(int epoch,int kind,byte[] body,byte[] expected) { this.epoch=epoch; this.kind=kind; this.body=body; this.expected=expected; }
	}
	/**
	 * The skin, effect, scroll art, icon and button objects are owned here and freed in release().
	 */
	private final Host host; private final Typeface font; private final PcIkarusUi skin; private final PcSlotSelectionEffect selectionEffect; private final PcListScrollArt scrollArt; private final PcItemIcons icons; private PcIkarusBusinessState state;
	private final PcButtonSkin button;
	private final PcButtonSkin closeButton;
	private FrameLayout popup, keyboardPanel;
	private final List<View> selectionViews = new ArrayList<>(); private TextView averageText;
	private final Map<String,Bitmap> images = new HashMap<>();
	/**
	 * In mode 0 grid items can be dragged and empty cells tapped, and mode 6 shows guest items;
	 * page is the delivery page that a swipe moves between 0 and 2.
	 */
	private int mode,page;
	private final SharedPreferences memories;
	/**
	 * A seenNotifications value of -1 means no revision has been merged yet for notificationOwner,
	 * so the next update always merges and saves.
	 */
	private String notificationOwner = ""; private int seenNotifications=-1; private final List<PcIkarusBusinessState.Notification> notificationHistory=new ArrayList<>();
	/**
	 * These three lists run in parallel, so index i of each describes the same saved filter; keep
	 * them the same length.
	 */
	private final List<byte[]> history=new ArrayList<>(); private final List<String> historyNames=new ArrayList<>(); private final List<Long> historyTimes=new ArrayList<>();
	/**
	 * Tries the exact key first, then the "vnum:" fallback; each entry is
	 * "total,unit,amount,expiry". On an exact amount match the stored pair is returned, otherwise
	 * the combined value total+unit*100000000 is scaled by amount/seen. For example
	 * total=50000000, unit=1 and seen=10 with amount 5 gives 150000000*5/10=75000000, which splits
	 * to total 75000000 and unit 0. BigInteger stops overflow, the upper bound caps the estimate,
	 * and goodPrice must accept the split. Bad numbers skip to the next key, and null means
	 * nothing usable.
	 */
	private long[] cachedPrice(String wanted,int vnum,int amount) { for(String key:new String[]{wanted,"vnum:"+vnum}){String[] data=memories.getString("price:"+key,"").split(","); try{if(data.length==4){long total=Long.parseLong(data[0]),unit=Long.parseLong(data[1]),seen=Long.parseLong(data[2]); if(Long.parseLong(data[3])>=System.currentTimeMillis()/1000&&seen>0&&amount>0&&unit>=0&&unit<=3000){if(amount==seen&&PcIkarusCommands.goodPrice(total,(int)unit)) return new long[]{total,unit}; BigInteger estimate=BigInteger.valueOf(total+unit*100000000L).multiply(BigInteger.valueOf(amount)).divide(BigInteger.valueOf(seen)); if(estimate.signum()>0&&estimate.compareTo(BigInteger.valueOf(301999999999L))<=0){long value=estimate.longValue(); if(PcIkarusCommands.goodPrice(value%100000000,(int)(value/100000000))) return new long[]{value%100000000,value/100000000};}}}}catch(NumberFormatException ignored){} } return null; }
	/**
	 * The same text is stored under both keys so a later lookup by either the name or the vnum
	 * finds it, and it expires 604800 seconds (7 days) from now.
	 */
	private void rememberPrice(String wanted,int vnum,int amount,long total,int unit) { String text=total+","+unit+","+amount+","+(System.currentTimeMillis()/1000+604800); memories.edit().putString("price:"+wanted,text).putString("price:vnum:"+vnum,text).apply(); }
	/**
	 * Only the last 25 entries are read, and any body whose length is not 107 bytes is skipped.
	 * Malformed JSON or Base64 stops loading but keeps the entries already added.
	 */
	private void loadHistory() { try{JSONArray values=new JSONArray(memories.getString("filters","[]")); for(int i=Math.max(0,values.length()-25);i<values.length();i++){JSONObject value=values.getJSONObject(i); byte[] body=Base64.decode(value.getString("body"),Base64.NO_WRAP); if(body.length==107){history.add(body); historyNames.add(value.optString("name","")); historyTimes.add(value.optLong("time",0));}}}catch(JSONException|IllegalArgumentException ignored){} }
	/**
	 * The whole list is rewritten as one JSON array, with each body Base64-encoded without line
	 * wraps to match loadHistory.
	 */
	private void saveHistory() { JSONArray values=new JSONArray(); try{for(int i=0;i<history.size();i++){JSONObject value=new JSONObject(); value.put("body",Base64.encodeToString(history.get(i),Base64.NO_WRAP)); value.put("name",historyNames.get(i)); value.put("time",historyTimes.get(i)); values.put(value);} memories.edit().putString("filters",values.toString()).apply(); }catch(JSONException ignored){} }
	/**
	 * On a change of character it reloads that owner's saved log, keeping only 98-byte bodies and
	 * setting their last byte to 1. It then merges only when the state revision differs from the
	 * last one seen. Entries are keyed by notificationKey, and live state entries come second so
	 * they replace stored duplicates. The result is sorted newest first by time, trimmed to 4096
	 * and written back.
	 */
	private void updateNotifications() { String owner=host.characterName(); if(owner.isEmpty()) return; if(!owner.equals(notificationOwner)){notificationOwner=owner; seenNotifications=-1; notificationHistory.clear(); try{JSONArray values=new JSONArray(memories.getString("notifications:"+owner,"[]")); int limit=Math.min(4096,values.length()); for(int i=0;i<limit;i++){byte[] body=Base64.decode(values.getString(i),Base64.NO_WRAP); if(body.length==98){body[97]=1; notificationHistory.add(new PcIkarusBusinessState.Notification(body));}}}catch(JSONException|IllegalArgumentException ignored){}} if(seenNotifications==state.notificationsRevision) return; seenNotifications=state.notificationsRevision; LinkedHashMap<String,PcIkarusBusinessState.Notification> values=new LinkedHashMap<>(); for(PcIkarusBusinessState.Notification value:notificationHistory)values.put(notificationKey(value),value); for(PcIkarusBusinessState.Notification value:state.notifications)values.put(notificationKey(value),value); notificationHistory.clear(); notificationHistory.addAll(values.values()); notificationHistory.sort(Comparator.comparingLong((PcIkarusBusinessState.Notification value)->value.time).reversed()); if(notificationHistory.size()>4096)notificationHistory.subList(4096,notificationHistory.size()).clear(); JSONArray saved=new JSONArray(); for(PcIkarusBusinessState.Notification value:notificationHistory)saved.put(Base64.encodeToString(value.bytes,Base64.NO_WRAP)); memories.edit().putString("notifications:"+owner,saved.toString()).apply(); }
	/**
	 * Two notifications with the same time, type, what, who and format count as duplicates.
	 */
	private String notificationKey(PcIkarusBusinessState.Notification value) { return value.time+":"+value.type+":"+value.what+":"+value.who+":"+value.format; }
	private static FrameLayout.LayoutParams at(int width,int height,int left,int top) { FrameLayout.LayoutParams value=new FrameLayout.LayoutParams(width,height); value.leftMargin=left; value.topMargin=top; return value; }
	/**
	 * Closes the field editor first and the keyboard when it is this popup, then tells the host so
	 * it can redraw.
	 */
	private void dismissPopup() { dismissFieldEditor(); if(popup!=null){ if(keyboardPanel==popup)closePopupKeyboard(); removeView(popup); popup=null; averageText=null; host.changed(); } }
	/**
	 * This must be the last call on the view, since it recycles the cached bitmaps, and any later
	 * draw of a recycled bitmap fails.
	 */
	void release() { close(); for(Bitmap value:images.values())if(value!=null&&!value.isRecycled())value.recycle(); skin.release(); selectionEffect.release(); scrollArt.release(); button.release(); closeButton.release(); icons.release(); }
	private static native boolean nativeBusiness(int mainId,boolean terminal); private static native void nativeView(int sequence,int window); private static native byte[][] nativeSnapshot(int sequence,int window); private static native boolean nativeAction(int sequence,int type,byte[] body,byte[] extra,int value); private static native int nativeFindShop(int draft,int type,int subtype,int low,int high); private static native boolean nativeWhisper(int sequence,byte[] value);
	private final class Grid extends View {
		/**
		 * The cue fields (cueCell, cueHeight, cueValid) describe the drop highlight; dragEpoch is
		 * the state epoch captured at touch-down so stale gestures can be caught.
		 */
		final List<PcIkarusBusinessState.Item> items; final int cols,rows,page,unlocked; final boolean delivery; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); PcIkarusBusinessState.Item downItem; float dx,dy,rawX,rawY; boolean dragging,cancelled,inspecting,cueValid; int dragEpoch,cueCell=-1,cueHeight=1;
		/**
		 * Registering in selectionViews lets clearSelection reach every grid.
		 */
		Grid(List<PcIkarusBusinessState.Item> values,int width,int height,int index,int freeLimit,boolean mail) { super(PcIkarusBusinessView.this.getContext()); items=values; cols=width; rows=height; page=index; unlocked=freeLimit; delivery=mail; paint.setTypeface(font); selectionViews.add(this); }
		/**
		 * Cells are 32 pixels square and numbered across all pages. With cols=5, rows=9 and page
		 * 1, the point (40,70) gives 1+2*5+45=56, and points outside the grid give -1. atCell
		 * matches tall items at every cell they cover, going down by cols per unit of height.
		 * current() is true only while the epoch is unchanged, the view is shown and the same id
		 * with the same bytes is still in the source list. hold opens the inspect popup after a
		 * long press.
		 */
		int cellAt(float x,float y) { if(x<0||y<0||x>=cols*32||y>=rows*32) return -1; return (int)x/32+(int)y/32*cols+page*cols*rows; } int cellAtScreen(float x,float y) { int[] origin=new int[2]; getLocationOnScreen(origin); return cellAt((x-origin[0])/screenScale(true),(y-origin[1])/screenScale(false)); } PcIkarusBusinessState.Item atCell(int cell) { if(cell<0)return null; for(PcIkarusBusinessState.Item value:items)for(int offset=0;offset<host.height(value.vnum);offset++)if(value.cell+cols*offset==cell)return value; return null; } boolean current(PcIkarusBusinessState.Item value) { if(state==null||state.epoch!=dragEpoch||!isShown())return false; for(PcIkarusBusinessState.Item source:delivery?state.delivery:(mode==6?state.guestItems:state.items)) if(source.id==value.id&&Arrays.equals(source.bytes,value.bytes)) return true; return false; } void cancelDrag() { if(inspecting)host.dismissInspect(); inspecting=false; removeCallbacks(hold); cancelled=true; dragging=false; downItem=null; cueCell=-1; host.endDrag(); invalidate(); } final Runnable hold=()->{ if(downItem==null)return; if(!current(downItem)){cancelDrag(); return;} inspecting=true; clearSelection(); host.inspect(downItem.detail(state.revision),downItem.price(),rawX,rawY); performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); }; @Override protected void onDetachedFromWindow() { cancelDrag(); super.onDetachedFromWindow(); }
		/**
		 * Slot backgrounds come first, then lock overlays (never on delivery grids), then items on
		 * this page only. The count sits at the bottom right of the item's full height.
		 */
		@Override protected void onDraw(Canvas canvas) { for(int cell=0;cell<cols*rows;cell++){int x=cell%cols*32,y=cell/cols*32; paint.setColor(Color.WHITE); canvas.drawBitmap(image("lite/common/slot/default.png"),x,y,paint); if(!delivery&&PcIkarusBusinessState.unlockIndex(cell)>=unlocked) canvas.drawBitmap(image("ultimate/lock_slot.png"),x,y,paint);} for(PcIkarusBusinessState.Item item:items) { if(item.cell/(cols*rows)!=page) continue; int visible=item.cell%(cols*rows); int x=visible%cols*32,y=visible/cols*32; Bitmap value=icons.find(item.vnum); if(value!=null){paint.setColor(Color.WHITE); canvas.drawBitmap(value,x,y,paint);} if(item.count>1){PcTextSizes.paint(paint,10,Typeface.NORMAL);paint.setTextAlign(Paint.Align.RIGHT);paint.setColor(Color.WHITE);
					// While an item is selected, its effect keeps requesting frames so it
					// animates. The cue rectangle is white when the drop fits and red when it does
					// not, clipped to the last row.
					paint.setShadowLayer(1,1,1,Color.BLACK); canvas.drawText(Integer.toUnsignedString(item.count),x+31,y+host.height(item.vnum)*32-2,paint);paint.clearShadowLayer();} if(PcIkarusBusinessView.this.isSelected(item)){ selectionEffect.draw(canvas,x,y,host.height(item.vnum)); postInvalidateOnAnimation(); } } if(cueCell>=page*cols*rows){int visible=cueCell%(cols*rows); paint.setColor(cueValid?0x80FFFFFF:0x80FF0000); canvas.drawRect(visible%cols*32,visible/cols*32,(visible%cols+1)*32,Math.min(rows,visible/cols+cueHeight)*32,paint);} }
		/**
		 * Touch-down records positions and the epoch and schedules the long press only when an
		 * item is under the finger.
		 */
		@Override public boolean onTouchEvent(android.view.MotionEvent event) { if(event.getActionMasked()==MotionEvent.ACTION_DOWN){dx=event.getX(); dy=event.getY();rawX=event.getRawX();rawY=event.getRawY(); dragEpoch=state.epoch; inspecting=false; cancelled=false; dragging=false; downItem=atCell(cellAt(dx,dy)); if(downItem!=null)postDelayed(hold,ViewConfiguration.getLongPressTimeout()); return true;}
			// A second pointer cancels the gesture. Dragging starts only in mode 0 on a
			// non-delivery grid after more than 12 pixels of movement, and it cancels any long
			// press or inspect that is running.
			if(event.getActionMasked()==MotionEvent.ACTION_CANCEL||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){cancelDrag(); return true;} if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&downItem!=null){if(!current(downItem)){cancelDrag();return true;} if(mode==0&&!delivery&&(dragging||Math.hypot(event.getX()-dx,event.getY()-dy)>12)){removeCallbacks(hold); if(!dragging)clearSelection(); if(inspecting)host.dismissInspect(); inspecting=false; dragging=true; host.drag(icons.find(downItem.vnum),downItem.count,event.getRawX(),event.getRawY()); host.withdrawHover(downItem.vnum,event.getRawX(),event.getRawY()); cueCell=cellAt(event.getX(),event.getY()); cueHeight=host.height(downItem.vnum); cueValid=space(downItem.vnum,cueCell,downItem.id); invalidate();} return true;}
			// On a drop, liveness and the withdraw target are read before cancelDrag clears
			// downItem. Action 36 moves the item from its cell to the target cell, and action 7
			// sends its id when it is dropped outside the grid on a withdraw target.
			if(event.getActionMasked()==MotionEvent.ACTION_UP){removeCallbacks(hold); if(cancelled)return true; if(downItem!=null&&!current(downItem)){cancelDrag();return true;} if(dragging&&downItem!=null){PcIkarusBusinessState.Item dropped=downItem; int target=cellAt(event.getX(),event.getY()); boolean live=current(dropped); boolean withdraw=host.withdrawTarget(dropped.vnum,event.getRawX(),event.getRawY()); cancelDrag(); if(live&&target>=0&&target!=dropped.cell&&space(dropped.vnum,target,dropped.id))send(36,PcIkarusCommands.ints(dropped.cell,target),dropped.bytes,0); else if(live&&target<0&&withdraw)send(7,PcIkarusCommands.ints(dropped.id),dropped.bytes,0); return true;} if(inspecting){inspecting=false;downItem=null;return true;} downItem=null; performClick();
				// On delivery grids, a mostly horizontal swipe of more than 30 pixels turns the
				// page. Otherwise a tap must stay within 15 pixels (x plus y) and inside the grid.
				if(delivery&&Math.abs(dx-event.getX())>30&&Math.abs(dx-event.getX())>Math.abs(dy-event.getY())){PcIkarusBusinessView.this.page=Math.max(0,Math.min(2,page+(dx>event.getX()?1:-1))); clearSelection(); rebuild();return true;} if(Math.abs(dx-event.getX())+Math.abs(dy-event.getY())>15||event.getX()<0||event.getY()<0||event.getX()>=cols*32||event.getY()>=rows*32)return true; int cell=(int)event.getX()/32+((int)event.getY()/32)*cols+page*cols*rows; if(cell<page*cols*rows||cell>=(page+1)*cols*rows)return true;
				// A tap on any cell a tall item covers opens its menu, and a tap on an empty cell
				// in mode 0 calls emptyCell.
				for(PcIkarusBusinessState.Item item:items)for(int offset=0;offset<host.height(item.vnum);offset++)if(item.cell+cols*offset==cell){if(delivery)deliveryMenu(item); else saleMenu(item,mode==6,false); return true;} if(!delivery&&mode==0)emptyCell(cell);} return true; }
		/**
		 * The override calls super for accessibility and always reports the click as handled.
		 */
		@Override public boolean performClick() { super.performClick(); return true; }
	}
}
