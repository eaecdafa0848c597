/*
 * Shows a draggable, scalable crafting window whose recipe list is filtered by the NPC and session
 * reported by nativeState, and sends craft or close requests through nativeAction. update polls
 * native state: a new main/session pair resets the selection, checks the table checksum and opens
 * the window, while result and revision changes trigger refresh. refresh redraws the material
 * slots and cost text from the current recipe, the typed quantity and a cached inventory snapshot
 * that inventoryChanged keeps current. make checks materials, gold, gem and catalyst against a
 * fresh inventory, may ask for confirmation, and then sends one guarded request.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cube Renewal crafting window: recipe tree, material slots, quantity and
 * catalyst slot. Crafting requests go through the native layer.
 */
final class PcCubeView extends FrameLayout {
	/**
	 * Callbacks into the owning screen; category filters recipe groups, and inspect receives the
	 * item and set to show plus raw screen coordinates for a tooltip.
	 */
	interface Host {
		boolean category(String category);
		String name(int vnum);
		PcItemProto.Entry proto(int vnum);
		List<PcItemDetail> inventory();
		void inspect(int vnum, int set, float x, float y);
		boolean gaya();
		int gem();
		long gold();
		void notice(String text);
		void question(String title, String body, Runnable accept);
		void opened();
		void dismiss();
	}

	private final Host host;
	private final PcThinBoard skin;
	private final PcItemIcons icons;
	private final PcCubeTable table;
    private final PcButtonSkin buttons;
    private final PcButtonSkin closeSkin;
	private final Typeface font;
	private final FrameLayout panel;
	/**
	 * Keyed by asset name; null results are cached too, so a missing asset is looked up only once.
	 */
	private final HashMap<String, Bitmap> art=new HashMap<>();
	/**
	 * Holds category names and "category:sub" paths whose tree rows are open; it is cleared
	 * whenever a new session starts.
	 */
	private final Set<String> expanded=new HashSet<>();

	/**
	 * main and session identify the open crafting session, result and revision are the last seen
	 * counters from nativeState, and locale is the last applied locale revision so update can
	 * rebuild the views.
	 */
	private int session=-1,main=0,npc,result=-1,revision=-1,startX,startY,locale=-1;
	private PcCubeTable.Recipe selected;
	private PcItemDetail catalyst;
	private EditText quantity;
	private TextView costs;
	private LinearLayout list;
	private ScrollView scroll;
	private View slots,improveSlot;
	/**
	 * pending blocks a second request until a result arrives or 1500 ms pass; rangeReady means
	 * startX/startY hold the position recorded when the window opened.
	 */
	private boolean pending,rangeReady;
	private float scale=1f;
	/**
	 * Snapshot used only for drawing the have/required counts; make reads host.inventory() fresh
	 * instead.
	 */
	private List<PcItemDetail> inventoryCache=Collections.emptyList();
	private int inventoryRevision=-1;

	PcCubeView(Context context,Typeface font,PcThinBoard skin,Host host) throws IOException {
		super(context);
		this.host=host;this.font=font;this.skin=skin;
		icons=new PcItemIcons(context.getAssets());
		try (InputStream source=PcAssets.open(context.getAssets(),"pc/ui/cube/common/cube.txt")) {
			table=new PcCubeTable(source);
		}
		buttons=PcButtonSkin.load(context.getAssets(),"pc/ui/target-info/","middle_button_01.sub","middle_button_02.sub","middle_button_03.sub");
		closeSkin=PcButtonSkin.load(context.getAssets(),"pc/ui/taskbar/","close_button_01.sub","close_button_02.sub","close_button_03.sub");
		panel=new FrameLayout(context);
		panel.setClickable(true);
		panel.setBackground(skin.create(getResources(),336,488));
		addView(panel,new LayoutParams(336,488));
		setVisibility(GONE);
		build();
	}

	private String translate(String key) {
		return PcGameLocale.current().text(key);
	}

	/**
	 * Names ending in ".sub" are cropped from their atlas bitmap by the sub-image's source
	 * rectangle; other names load as whole textures.
	 */
	private Bitmap art(String name) {
		if (!art.containsKey(name)) {
			String path="pc/ui/cube/"+name;
			Bitmap bitmap;
			if (name.endsWith(".sub")) {
				PcUiSubImage sub=PcUiSubImage.load(getContext().getAssets(),path);
				Bitmap atlas=sub==null?null:PcUiTextures.loadAtlas(getContext().getAssets(),"pc/ui/cube/",sub.atlasName);
				bitmap=atlas==null?null:Bitmap.createBitmap(atlas,sub.source.left,sub.source.top,sub.source.width(),sub.source.height());
			} else {
				bitmap=PcUiTextures.load(getContext().getAssets(),path);
			}
			art.put(name,bitmap);
		}
		return art.get(name);
	}
	private void put(View view,int width,int height,int x,int y) {
		LayoutParams params=new LayoutParams(width,height);params.leftMargin=x;params.topMargin=y;panel.addView(view,params);
	}
	private TextView text(String value) {
		TextView view=new TextView(getContext());view.setTypeface(font);view.setText(value);view.setTextColor(0xffc8c8c8);
		PcTextSizes.set(view,0,10f,0);view.setGravity(Gravity.CENTER);view.setIncludeFontPadding(false);return view;
	}
	private Button button(String value,Runnable action) {
		Button button=new Button(getContext());button.setText(value);button.setTypeface(font);PcTextSizes.set(button,0,10f,0);button.setTextColor(0xffeee6d5);
		button.setAllCaps(false);button.setPadding(0,0,0,0);button.setMinimumWidth(0);button.setMinWidth(0);
		button.setMinimumHeight(0);button.setMinHeight(0);button.setStateListAnimator(null);
        if(buttons!=null)buttons.apply(getResources(),button);
		button.setOnClickListener(v->action.run());return button;
	}
	/**
	 * Recreates every child of the panel and is rerun when the locale changes, so field views such
	 * as quantity, list and slots are replaced and quantity goes back to "1".
	 */
	private void build() {
		panel.removeAllViews();
		Bitmap left=PcUiTextures.load(getContext().getAssets(),"pc/ui/inventory/titlebar_left.tga");
		Bitmap center=PcUiTextures.load(getContext().getAssets(),"pc/ui/inventory/titlebar_center.tga");
		Bitmap right=PcUiTextures.load(getContext().getAssets(),"pc/ui/inventory/titlebar_right.tga");
		put(new View(getContext()){@Override protected void onDraw(Canvas canvas){PcTitleBar.draw(canvas,new Paint(Paint.FILTER_BITMAP_FLAG),left,center,right,0,0,320);}},320,23,8,8);
		TextView title=text(translate("CUBE_RENEWAL_TITLE"));put(title,285,23,15,8);
		PcWindowDragGesture drag=new PcWindowDragGesture();
		// Dragging is clamped so the scaled 336x488 panel stays within this view; any action other
		// than down or move ends the drag.
		title.setOnTouchListener((view,event)->{if(event.getActionMasked()==MotionEvent.ACTION_DOWN)drag.begin(event.getRawX(),event.getRawY(),panel.getX(),panel.getY());else if(event.getActionMasked()==MotionEvent.ACTION_MOVE){if(drag.move(event.getRawX(),event.getRawY(),getWidth()-336f*scale,getHeight()-488f*scale)){panel.setX(drag.x);panel.setY(drag.y);}}else drag.end();return true;});
		
		Button close=button("",this::close);
		if(closeSkin!=null)closeSkin.apply(getResources(),close);
		put(close,16,16,PcTitleBar.closeX(336),10);
		put(new View(getContext()){@Override protected void onDraw(Canvas c){Paint p=new Paint(Paint.FILTER_BITMAP_FLAG);String[] cells={"left_top","right_top","left_bottom","right_bottom","top","bottom","left","right"};RectF[] cellRects={new RectF(0,0,16,16),new RectF(300,0,316,16),new RectF(0,236,16,252),new RectF(300,236,316,252),new RectF(16,0,300,16),new RectF(16,236,300,252),new RectF(0,16,16,236),new RectF(300,16,316,236)};for(int i=0;i<8;i++){Bitmap b=art("border_a_"+cells[i]+".tga");if(b!=null)c.drawBitmap(b,null,cellRects[i],p);}}},316,252,10,32);
		scroll=new ScrollView(getContext());list=new LinearLayout(getContext());list.setOrientation(LinearLayout.VERTICAL);scroll.addView(list);put(scroll,301,240,15,38);
		ImageView slotBand=new ImageView(getContext());slotBand.setImageBitmap(art("cube_slot_bg.sub"));put(slotBand,316,138,10,283);
		// Slot 0 shows the reward and slots 1 to 5 show materials 46 px apart from x=87, with
		// counts scaled by the multiplier and drawn red when the inventory has fewer than needed.
		slots=new View(getContext()){@Override protected void onDraw(Canvas canvas){if(selected==null)return;Paint text=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);text.setTypeface(font);PcTextSizes.paint(text,9f,0);int multiplier=multiplier();List<PcItemDetail> inventory=inventoryCache;for(int i=0;i<=selected.materials.size()&&i<6;i++){int vnum=i==0?selected.reward:selected.materials.get(i-1)[0];int required=(i==0?selected.count:selected.materials.get(i-1)[1])*multiplier;int x=i==0?25:87+(i-1)*46;Bitmap icon=icons.find(vnum);if(icon!=null)canvas.drawBitmap(icon,x,13,text);text.setColor(0xff89b88d);text.setTextAlign(Paint.Align.CENTER);if(i>0){int have=count(inventory,vnum);text.setColor(have<required?0xffdf7777:0xff89b88d);canvas.drawText(have+"/"+required,x+16,128,text);}}}};
		// Touch x below 80 maps to the reward slot, otherwise to (x-87)/46+1; for example x=140
		// gives (53/46)+1 = slot 2, the second material, and only the reward passes the recipe's
		// set value.
		put(slots,316,138,10,283);slots.setOnTouchListener((view,event)->{if(event.getActionMasked()==MotionEvent.ACTION_DOWN&&selected!=null){int slot=event.getX()<80?0:(int)(event.getX()-87)/46+1;if(slot>=0&&slot<=selected.materials.size())host.inspect(slot==0?selected.reward:selected.materials.get(slot-1)[0],slot==0?selected.set:0,event.getRawX(),event.getRawY());}return true;});
		quantity=new PcIntroEditText(getContext());quantity.setSingleLine(true);quantity.setInputType(InputType.TYPE_CLASS_NUMBER);PcTextSizes.set(quantity,0,10f,0);quantity.setTextColor(Color.WHITE);quantity.setPadding(0,0,0,0);quantity.setGravity(Gravity.CENTER);quantity.setBackgroundColor(0xff000000);quantity.setText("1");put(quantity,36,18,34,398);
		// Every edit to the quantity redraws slots and costs, so typed values take effect at once.
		quantity.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}@Override public void onTextChanged(CharSequence s,int a,int b,int c){refresh();}@Override public void afterTextChanged(Editable s){}});
		put(button("−",()->changeQuantity(-1)),15,17,17,400);put(button("+",()->changeQuantity(1)),15,17,72,400);
		put(improveSlot=new View(getContext()){@Override protected void onDraw(Canvas canvas){Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);Bitmap bg=art("cube_improve_slot.sub");if(bg!=null)canvas.drawBitmap(bg,0,0,paint);if(catalyst!=null){Bitmap icon=icons.find(catalyst.words[3]);if(icon!=null)canvas.drawBitmap(icon,6,5,paint);}}},44,42,29,421);
		// Tapping the catalyst slot removes the catalyst.
		improveSlot.setOnClickListener(view->{catalyst=null;refresh();});
		put(text(translate("CUBE_RENEWAL_BELT_IMPROVE")),65,13,18,465);put(costs=text(""),224,22,90,426);
		put(button(translate("OK"),this::make),80,21,141,453);put(button(translate("CANCEL"),this::close),80,21,229,453);
		populate();
	}
	private int multiplier() {
		if(selected==null)return 1;
		// The typed total is divided by the recipe's count, then capped so the reward total stays
		// within 9999 and each material total within 999; set recipes always use 1. Example: count
		// 1, one material needing 5, typed "12" gives caps 9999 and 199, so 12. Empty or
		// non-numeric text gives 1.
		try{int typed=Integer.parseInt(quantity.getText().toString());int maximum=9999/Math.max(1,selected.count);for(int[] material:selected.materials)maximum=Math.min(maximum,999/material[1]);return Math.max(1,Math.min(selected.set!=0?1:maximum,typed/Math.max(1,selected.count)));}catch(NumberFormatException e){return 1;}
	}
	/**
	 * Steps in whole crafts and writes back a total; with count 3 and "6" typed, the multiplier is
	 * 2, so "+" writes 9. Results below one craft stay at 1.
	 */
	private void changeQuantity(int delta) {if(selected==null)return;quantity.setText(Integer.toString(Math.max(1,multiplier()+delta)*selected.count));refresh();}
	private int count(List<PcItemDetail> items,int vnum) {
		// Sums stack sizes of items with the vnum whose word 7 is zero; for set recipes items with
		// a non-zero word 10 are also left out.
		int total=0;for(PcItemDetail item:items)if(item.words[3]==vnum&&item.words[7]==0&&(selected==null||selected.set==0||item.words[10]==0))total+=item.words[4];
		return total;
	}
	private void refresh() {
		// Costs are multiplied as long so large gold or gem totals cannot overflow int, e.g.
		// 500000 times 9999.
		if(slots!=null)slots.invalidate();if(improveSlot!=null)improveSlot.invalidate();if(costs!=null)costs.setText(selected==null?"":(long)selected.gold*multiplier()+" Yang"+(selected.gem>0?"  /  "+(long)selected.gem*multiplier()+" Gaya":""));
	}
	private void row(String text,String bg,int indent,Runnable action) {
		TextView row=text(text);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(5,0,0,0);Bitmap image=art(bg);if(image!=null)row.setBackground(new BitmapDrawable(getResources(),image));
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(293-indent,20);params.leftMargin=indent;params.topMargin=2;list.addView(row,params);row.setOnClickListener(view->action.run());
	}
	private void populate() {
		if(list==null)return;list.removeAllViews();Map<String,List<PcCubeTable.Recipe>> categories=new LinkedHashMap<>();
		// Only recipes for the current npc in categories the host allows are grouped, and
		// LinkedHashMap keeps their table order.
		for(PcCubeTable.Recipe recipe:table.recipes)if(recipe.npc==npc&&host.category(recipe.category))categories.computeIfAbsent(recipe.category,k->new ArrayList<>()).add(recipe);
		for(String category:categories.keySet()){
			// Three categories use translation keys that differ from the CUBE_CATEGORY_ prefix
			// pattern.
			String key="CUBE_CATEGORY_"+category;if(category.equals("SKILL_BOOK"))key="CUBE_CATEGOR_SKILL_BOOK";else if(category.equals("SETADD_ARMOR_BODY"))key="CUBE_CATEGORY_SETADD_ARMOR";else if(category.equals("SETADD_ARMOR_HELMET"))key="CUBE_CATEGORY_SETADD_HELMET";final String categoryKey=category;
			// expanded.add returns false when the key is already present, so the same tap closes
			// an open category.
			row((expanded.contains(category)?"− ":"+ ")+translate(key),"cube_menu_tab1.sub",0,()->{if(!expanded.add(categoryKey))expanded.remove(categoryKey);populate();});
			if(!expanded.contains(category))continue;
			Map<Integer,List<PcCubeTable.Recipe>> subgroups=new LinkedHashMap<>();for(PcCubeTable.Recipe recipe:categories.get(category))subgroups.computeIfAbsent(recipe.sub,k->new ArrayList<>()).add(recipe);
			// Subgroups are titled by the first recipe's reward; choosing a recipe resets the
			// catalyst, sets quantity to one craft and rebuilds the list so the selected row gets
			// its highlight.
			for(Integer subKey:subgroups.keySet()){String path=category+":"+subKey;List<PcCubeTable.Recipe> rewards=subgroups.get(subKey);row((expanded.contains(path)?"− ":"+ ")+host.name(rewards.get(0).reward),"cube_menu_tab2.sub",15,()->{if(!expanded.add(path))expanded.remove(path);populate();});if(!expanded.contains(path))continue;for(PcCubeTable.Recipe recipe:rewards){row(host.name(recipe.reward)+" ( "+recipe.percent+"% )",selected==recipe?"cube_menu_tab3_select.sub":"cube_menu_tab3_default.sub",35,()->{selected=recipe;catalyst=null;quantity.setText(Integer.toString(recipe.count));host.dismiss();populate();refresh();});}
		}}
	}
	private void make() {
		// The field is copied so the later send check can detect a selection change while a
		// confirmation is open.
		if(selected==null){host.notice(translate("CUBE_PLEASE_SELECT"));return;}final PcCubeTable.Recipe selected=this.selected;if(pending)return;
		final int multiplier=multiplier();List<PcItemDetail> items=host.inventory();
		// Materials are checked against multiplier times the per-craft amount as long, so the
		// product cannot overflow.
		for(int[] material:selected.materials)if(count(items,material[0])<(long)material[1]*multiplier){host.notice(translate("CUBE_NOT_ENOUGH_MATERIAL"));return;}
		if(host.gold()<selected.gold*(long)multiplier){host.notice(translate("CUBE_NOT_ENOUGH_GOLD"));return;}
		if(selected.gem>0&&(!host.gaya()||host.gem()<selected.gem*(long)multiplier)){host.notice(translate("CUBE_NOT_ENOUGH_GEM"));return;}
		int catalystCell=catalyst==null?-1:catalyst.words[2];
		// The catalyst must still be present with the same words 2 and 3, and its stack must hold
		// at least one per craft.
		if(catalyst!=null){PcItemDetail stack=null;for(PcItemDetail item:items)if(item.words[2]==catalystCell&&item.words[3]==catalyst.words[3])stack=item;if(stack==null||stack.words[4]<multiplier){host.notice(translate("CUBE_NOT_ENOUGHT_ALCHEMY_COUNT").replace("%s",host.name(catalyst.words[3])));return;}}
		// risky asks for confirmation before crafting from stacks whose words 17, 20 and so on up
		// to 35 hold more than one non-zero value.
		boolean risky=false;
		// A material stack with more than one filled attribute needs confirmation.
		for(int[] material:selected.materials){int required=material[1]*multiplier;for(PcItemDetail item:items)if(required>0&&item.words[3]==material[0]&&item.words[7]==0){int attributes=0;for(int word=PcItemDetail.ATTR_START;word<PcItemDetail.RANDOM_ATTR_START;word+=3)if(item.words[word]!=0)attributes++;risky|=attributes>1;required-=item.words[4];}}
		// The request runs later if a confirmation is shown, so it rechecks that the window,
		// session, recipe and catalyst cell are unchanged and nothing is pending; pending also
		// clears itself after 1500 ms if no result changes it.
		int sessionAtRequest=session,mainAtRequest=main;Runnable send=()->{if(!isShown()||main!=mainAtRequest||session!=sessionAtRequest||this.selected!=selected||pending||(catalyst==null?-1:catalyst.words[2])!=catalystCell)return;pending=nativeAction(main,session,table.crc,selected.index,multiplier,catalystCell,false);postDelayed(()->pending=false,1500);};
		// Set recipes never ask for confirmation.
		if(risky&&selected.set==0)host.question(translate("CUBE_MAKE_CONFIRM_QUESTION_1").replace("%d","1"),translate("CUBE_MAKE_CONFIRM_QUESTION_2"),send);else send.run();
	}
	void update() {
		// Any reply that is not exactly eight values is ignored.
		int[] state=nativeState();if(state==null||state.length!=8)return;
		// A zero first value means no session is open, so the window hides and session is reset.
		if(state[0]==0){if(isShown())host.dismiss();setVisibility(GONE);session=-1;return;}
		// A new main/session pair resets all per-session state; a checksum that differs from the
		// loaded table closes the session natively and shows a failure rather than offering
		// recipes.
		if(main!=state[1]||session!=state[2]){main=state[1];session=state[2];npc=state[3];result=state[6];selected=null;catalyst=null;expanded.clear();pending=false;rangeReady=false;inventoryRevision=-1;inventoryCache=host.inventory();if(table.crc!=state[4]){nativeAction(main,session,table.crc,0,0,-1,true);host.notice(translate("CUBE_FAIL"));setVisibility(GONE);return;}populate();refresh();setVisibility(VISIBLE);bringToFront();host.opened();layoutWindow(true);}
		// A changed result counter ends the pending request and drops the catalyst; a zero eighth
		// value shows the failure notice.
		if(result!=state[6]){result=state[6];pending=false;catalyst=null;if(state[7]==0)host.notice(translate("CUBE_FAIL"));refresh();}
		if(locale!=PcGameLocale.revision()){locale=PcGameLocale.revision();build();refresh();}
		if(revision!=state[5]){revision=state[5];refresh();}
	}
	/**
	 * nextRevision acts as a change token, so repeated calls with the same value skip the inventory
	 * reload.
	 */
	void inventoryChanged(int nextRevision) {if(isShown()&&inventoryRevision!=nextRevision){inventoryRevision=nextRevision;inventoryCache=host.inventory();refresh();}}
	boolean dropItem(PcItemDetail item,float rawX,float rawY) {
		if(!hitScreen(rawX,rawY))return false;if(selected==null){host.notice(translate("CUBE_SELECT_ITEM_FIRST"));return true;}
		// Returning true for any drop inside the panel consumes it even when it lands outside the
		// catalyst slot.
		int[] slot=new int[2];improveSlot.getLocationOnScreen(slot);if(rawX<slot[0]||rawX>=slot[0]+44f*scale||rawY<slot[1]||rawY>=slot[1]+42f*scale)return true;
		// Only recipes below 100% accept a catalyst, which must have word 1 equal to 1 and be an
		// ITEM_ALCHEMY whose subtype matches the category, with ARMOR_GLOVE matched as GLOVE.
		if(selected.percent<100&&item!=null){
			PcItemProto.Entry proto=host.proto(item.words[3]);String targetSubType=selected.category.equals("ARMOR_GLOVE")?"GLOVE":selected.category;
			if(item.words[1]==1&&proto!=null&&proto.type.equals("ITEM_ALCHEMY")&&proto.subType.equals(targetSubType))
            {
                catalyst=item;refresh();
            }
			else host.notice(translate("CUBE_DO_NOT_SAME_ALCHEMY_KINDS"));
		}
		return true;
	}
	void playerPosition(int[] position) {
		// The first valid position after opening is recorded as the start instead of being tested.
		if(!isShown()||position==null||position.length<3||position[0]==0)return;if(!rangeReady){startX=position[1];startY=position[2];rangeReady=true;return;}
		// Moving more than 1000 units on either axis from the start closes the window; long
		// arithmetic keeps the difference from overflowing.
		if(Math.abs((long)position[1]-startX)>1000||Math.abs((long)position[2]-startY)>1000)close();
	}
	/**
	 * Tells the native side to close with no recipe, zero multiplier and no catalyst cell before
	 * hiding.
	 */
	private void close() {nativeAction(main,session,table.crc,0,0,-1,true);host.dismiss();setVisibility(GONE);selected=null;}
	boolean back() {if(!isShown())return false;close();return true;}
	boolean hitScreen(float rawX,float rawY) {
		// The panel is scaled from its top-left, so its screen bounds are its location plus 336
		// and 488 times scale.
		if(!isShown())return false;int[] p=new int[2];panel.getLocationOnScreen(p);return rawX>=p[0]&&rawY>=p[1]&&rawX<p[0]+336f*scale&&rawY<p[1]+488f*scale;
	}
	/**
	 * Scale is the smaller of the HUD scale and the size that fits the panel; a 1008x976 view
	 * allows at most 2.0. A zero width skips layout until onSizeChanged runs.
	 */
	private void layoutWindow(boolean center) {if(getWidth()==0)return;scale=Math.min(MobileHudLayout.scale(getWidth(),getHeight()),Math.min(getWidth()/336f,getHeight()/488f));panel.setPivotX(0);panel.setPivotY(0);panel.setScaleX(scale);panel.setScaleY(scale);if(center){panel.setX((getWidth()-336f*scale)/2);panel.setY((getHeight()-488f*scale)/2);}}
	@Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){layoutWindow(true);}
	private static native int[] nativeState();
	private static native boolean nativeAction(int main,int session,int fileCrc,int recipe,int multiplier,int cell,boolean close);
}
