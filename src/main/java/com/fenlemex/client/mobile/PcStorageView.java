/*
 * Shows a draggable safebox or item-mall panel and a password dialog, both driven by int snapshots
 * from nativeState. applyState decodes each snapshot into a header and two blocks, mode 0 for the
 * safebox and mode 1 for the mall, each holding 58-int item rows. It caches the rows per mode and
 * rebuilds the views only when a revision or the locale changes. The inner Grid draws one 5×9 page
 * and turns press, hold, drag and tap into nativeMove calls or Host callbacks. Player position
 * samples close the panel once the player has walked out of range.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

// Safebox and item-mall panels with their password dialog.
final class PcStorageView extends FrameLayout {
	/**
	 * Snapshot read by applyState: it needs at least 15 ints. Index 0 is nonzero while a session
	 * is active, 1 resets everything when it changes, 2 and 3 are a command revision and code, 4
	 * is an error revision, and the two mode blocks start at 5.
	 */
	private static native int[] nativeState();
	/**
	 * Callers pass location 0 for a deposit, 1 for a safebox checkout, 2 for a mall checkout and 3
	 * for a move inside the safebox. The result is never read.
	 */
	private static native boolean nativeMove(int session,int location,int rev,int item,int cover,int cell,int vnum,int count);

	/**
	 * Callbacks into the owning HUD. A negative checkoutCell or checkoutDefaultCell means no
	 * target. height is clamped here to 1..3 cells, and the password dialog closes only when
	 * command returns true.
	 */
	interface Host{
		int inventoryCell(float x,float y);
		default int checkoutCell(int vnum,float x,float y){return inventoryCell(x,y);}
		void inspect(PcItemDetail detail,float x,float y);
		default void select(PcItemDetail detail,float x,float y,Runnable ask,Runnable hidden){inspect(detail,x,y);}
		default int checkoutDefaultCell(int vnum){return 0;}
		default int checkoutWindow(int vnum){return 1;}
		default void drag(Bitmap icon,int vnum,int count,float x,float y){}
		default void endDrag(){}
		int height(int vnum);
		void opened();
		void dismiss();
		boolean command(String command);
		void message(String text);
	}

	private final Typeface font;
	private final PcThinBoard skin;
	private final PcButtonSkin buttonSkin,closeSkin,tabSkin,middleSkin;
	private final Bitmap titleLeft,titleMiddle,titleRight;
	private final Host host;
	/**
	 * Password fields in focus order; askPassword refills this list and hidePassword wipes the
	 * fields' text.
	 */
	private final ArrayList<EditText> secrets=new ArrayList<>();
	private final FrameLayout board,password;
	private final Grid grid;
	/**
	 * sessionId is the last nonzero snapshot[1], and 0 means no session. kind selects the shown panel
	 * (0 safebox, 1 mall). dialogKind picks the password command.
	 */
	private int sessionId=0,kind=0,page=0,dialogKind=0;
	private int playerX=0,playerY=0,startX=0,startY=0;
	/**
	 * These hold the last seen snapshot[2] and snapshot[4], so each change is handled once; -1
	 * means nothing has been seen since the last reset.
	 */
	private int command=-1,errorRev=-1;
	private long lastTap=0;
	private boolean dialogChange=false,positionReady=false,rangeReady=false;
	/**
	 * revision is the item-list revision per mode, openRevision the open-action revision, and rows
	 * the unlocked row count.
	 */
	private final int []revision=new int[2],openRevision=new int[]{-1,-1},rows=new int[2];
	private final boolean []opened=new boolean[2];
	/**
	 * One copied 58-int row per item. Field 0 is passed as the revision to nativeMove, 2 is the
	 * slot/item argument, 3 is the value given to host.height and the icon lookup, and 4 is the
	 * stack count.
	 */
	private final List<int[]>[]items=new List[]{new ArrayList<>(),new ArrayList<>()};
	/**
	 * Five mall pages of 45 cells. Each entry holds field 2 of the item whose top cell is there,
	 * or -1.
	 */
	private final int []mall=new int[45*5];
	private float scale=1f;
	/**
	 * Board size is in unscaled pixels. selected is the field-2 value being highlighted. hoverCell
	 * is a cell index across all pages, or -1.
	 */
	private int width=176,height=418,selected=-1,locale=-1,lastCell=-1,hoverCell=-1,hoverHeight=1;
	private boolean hoverAllowed;

	/**
	 * Sample layout is [valid, x, y]. An invalid sample clears positionReady, so the next opening
	 * does not start a range check from stale coordinates. The long casts keep the subtraction
	 * from overflowing. Example: start 500, now 1600 gives 1100 > 1000, so the panel closes and
	 * notifies the server.
	 */
	void playerPosition(int[] position){
		if(position==null||position.length<3||position[0]==0){
			positionReady=false;
			return;
		}
		playerX=position[1];
		playerY=position[2];
		positionReady=true;
		if(board.getVisibility()==VISIBLE){
			// The first sample after opening becomes the range origin.
			if(!rangeReady){startX=playerX;startY=playerY;rangeReady=true;}
			// Close once the player walks too far from where the panel opened.
			else if(Math.abs((long)playerX-startX)>1000||Math.abs((long)playerY-startY)>1000)close(true);
		}
	}
	private String tr(String key){return PcGameLocale.current().text(key);}

	/**
	 * Both containers start hidden. mall is filled with -1 so that no cell maps to an item before
	 * the first rebuild.
	 */
	PcStorageView(Context context,Typeface typeface,PcThinBoard background,Host owner){
		super(context);
		font=typeface;
		skin=background;
		host=owner;
		buttonSkin=PcButtonSkin.load(context.getAssets(),"pc/ui/system/","large_button_01.sub","large_button_02.sub","large_button_03.sub");
		closeSkin=PcButtonSkin.load(context.getAssets(),"pc/ui/inventory/","close_button_01.sub","close_button_02.sub","close_button_03.sub","pc/ui/taskbar/");
		tabSkin=PcButtonSkin.load(context.getAssets(),"pc/ui/target-info/","tab_button_middle_01.sub","tab_button_middle_02.sub","tab_button_middle_03.sub");
		middleSkin=PcButtonSkin.load(context.getAssets(),"pc/ui/target-info/","middle_button_01.sub","middle_button_02.sub","middle_button_03.sub");
		titleLeft=PcUiTextures.load(context.getAssets(),"pc/ui/inventory/titlebar_left.tga");
		titleMiddle=PcUiTextures.load(context.getAssets(),"pc/ui/inventory/titlebar_center.tga");
		titleRight=PcUiTextures.load(context.getAssets(),"pc/ui/inventory/titlebar_right.tga");
		board=new FrameLayout(context);
		board.setClickable(true);
		addView(board);
		board.setVisibility(GONE);
		password=new FrameLayout(context);
		password.setClickable(true);
		addView(password);
		password.setVisibility(GONE);
		grid=new Grid(context);
		setVisibility(GONE);
		Arrays.fill(mall,-1);
	}
	/**
	 * Absolute placement through FrameLayout margins, in unscaled board pixels.
	 */
	private void place(FrameLayout parent,View view,int w,int h,int x,int y){LayoutParams p=new LayoutParams(w,h);p.leftMargin=x;p.topMargin=y;parent.addView(view,p);}
	private void label(FrameLayout parent,String text,int w,int x,int y){TextView v=new TextView(getContext());v.setText(text);v.setTypeface(font);v.setTextColor(0xffeee6d5);v.setGravity(Gravity.CENTER);PcTextSizes.set(v,0,10f,Typeface.NORMAL);v.setIncludeFontPadding(false);place(parent,v,w,18,x,y);}
	private Button button(FrameLayout parent,String text,int w,int x,int y,Runnable click,PcButtonSkin painter){
		Button b=new Button(getContext());b.setText(text);b.setTypeface(font);PcTextSizes.set(b,0,10f,Typeface.NORMAL);b.setTextColor(0xffeee6d5);
		b.setAllCaps(false);b.setPadding(0,0,0,0);b.setMinimumWidth(0);b.setMinWidth(0);b.setMinimumHeight(0);b.setMinHeight(0);b.setStateListAnimator(null);
		if(painter!=null)painter.apply(getResources(),b);
		b.setOnClickListener(v->click.run());
		// The close skin keeps its own bitmap size; every other button is 21 pixels high at the
		// requested width.
		place(parent,b,painter==closeSkin?painter.width():w,painter==closeSkin?painter.height():21,x,y);
		return b;
	}
	private void title(FrameLayout parent,String text,int w,Runnable close){
		// Draggable title bar with a close button.
		View bar=new View(getContext()){@Override protected void onDraw(Canvas canvas){PcTitleBar.draw(canvas,new Paint(Paint.FILTER_BITMAP_FLAG),titleLeft,titleMiddle,titleRight,0f,0f,w-16);}};
		place(parent,bar,w-16,23,8,7);
		label(parent,text,w-45,15,9);
		button(parent,"",16,PcTitleBar.closeX(w),10,close,closeSkin);
		// The offset is taken from the raw touch-down point and added to the parent's starting
		// position. It is clamped so that the scaled panel stays inside this view; for example, a
		// 176-wide panel at scale 2 in a 1000-wide view can move to x at most 648.
		bar.setOnTouchListener(new OnTouchListener(){
			float dx,dy,x,y;
			public boolean onTouch(View view,MotionEvent event){
				if(event.getActionMasked()==MotionEvent.ACTION_DOWN){dx=event.getRawX();dy=event.getRawY();x=parent.getX();y=parent.getY();return true;}
				if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
					parent.setX(Math.max(0,Math.min(getWidth()-parent.getWidth()*scale,x+event.getRawX()-dx)));
					parent.setY(Math.max(0,Math.min(getHeight()-parent.getHeight()*scale,y+event.getRawY()-dy)));
				}
				return true;
			}
		});
	}
	/**
	 * Hides everything without sending a close command to the server.
	 */
	private void closeLocal(){
		hidePassword();
		board.setVisibility(GONE);setVisibility(GONE);
		host.dismiss();
	}
	/**
	 * Setting the revisions to -1 forces the next snapshot to refill both item lists and treat any
	 * action revision as new.
	 */
	private void resetSession(){
		closeLocal();
		errorRev=command=-1;
		Arrays.fill(openRevision,-1);Arrays.fill(revision,-1);Arrays.fill(rows,0);Arrays.fill(opened,false);
		for(List<int[]>row:items)row.clear();
		Arrays.fill(mall,-1);
		lastCell=-1;
	}
	void update(){applyState(nativeState());}
	/**
	 * Malformed or short data returns early. An abort partway through leaves the remaining steps
	 * for the next snapshot.
	 */
	void applyState(int[]snapshot){
		if(snapshot==null||snapshot.length<15)return;
		if(snapshot[0]==0){
			if(sessionId!=0)resetSession();
			sessionId=0;
			return;
		}
		// A new snapshot[1] value discards all cached rows before the blocks are read.
		if(sessionId!=snapshot[1]){
			resetSession();
			sessionId=snapshot[1];
		}
		boolean dirty=false;
		// Each block has a 5-int header and then size rows of 58 ints. Example: mode 0 reads its
		// header from 5..9, so with size 2 its rows are [10,68) and [68,126), and mode 1 starts at
		// 126.
		for(int mode=0,position=5;mode<2;mode++){
			if(position+5>snapshot.length)return;
			int rev=snapshot[position++];
			int actionRev=snapshot[position++];
			int itemRows=snapshot[position++];
			final boolean isOpen=snapshot[position++]!=0;
			int size=snapshot[position++];
			// At most 255 rows, and all of them must fit in the array, or the whole snapshot is
			// dropped.
			if(size<0||size>255||position+size*PcItemDetail.WORDS>snapshot.length)return;
			// Rows are copied only when the revision moved, so repeated snapshots cost nothing.
			if(revision[mode]!=rev){
				items[mode].clear();
				for(int p=0;p<size;p++)items[mode].add(java.util.Arrays.copyOfRange(snapshot,position+p*PcItemDetail.WORDS,position+(p+1)*PcItemDetail.WORDS));
				dirty=true;
			}
			revision[mode]=rev;rows[mode]=itemRows;opened[mode]=isOpen;
			// The panel opens only on a new action revision that reports open. It then resets to
			// page 0, clears the selection and restarts the range origin.
			if(openRevision[mode]!=actionRev){
				openRevision[mode]=actionRev;
				if(isOpen){
					kind=mode;page=0;selected=-1;
					// Range checking starts only once a position sample exists.
					startX=playerX;startY=playerY;rangeReady=positionReady;
					hidePassword();
					board.setVisibility(VISIBLE);setVisibility(VISIBLE);bringToFront();
					host.opened();
					dirty=true;
				}
			}
			position+=size*PcItemDetail.WORDS;
		}
		// When the server reports the shown panel closed, it is hidden locally without sending a
		// command back.
		if(board.getVisibility()==VISIBLE&&!opened[kind]){board.setVisibility(GONE);host.dismiss();}
		if(command!=snapshot[2]){
			command=snapshot[2];
			// Code 1 or 2 asks for the safebox or mall password unless that box is already open.
			// Code 3 or 4 hides the board when it matches the shown kind and always closes the
			// dialog.
			if(snapshot[3]==1||snapshot[3]==2){int action=snapshot[3]-1;if(!opened[action])askPassword(action,false);}
			else if(snapshot[3]>=3&&snapshot[3]<=4){if(kind==snapshot[3]-3)board.setVisibility(GONE);hidePassword();}
		}
		if(errorRev!=snapshot[4]){
			// The first error revision after a reset is only recorded, so no stale error is shown.
			if(errorRev>=0)host.message(tr("SAFEBOX_ERROR"));
			errorRev=snapshot[4];
		}
		// Rebuild the panel when the game locale changes.
		if(locale!=PcGameLocale.revision()){
			locale=PcGameLocale.revision();
			dirty=true;
		}
		// The host popup is dismissed first because rebuild replaces every view it might point at.
		if(dirty&&board.getVisibility()==VISIBLE){host.dismiss();rebuild();}
		// The outer view stays visible while either the board or the dialog is shown.
		if(board.getVisibility()!=VISIBLE&&password.getVisibility()!=VISIBLE)setVisibility(GONE);
	}
	private void rebuild(){
		board.removeAllViews();height=kind==0?418:393;
		board.setLayoutParams(new LayoutParams(width,height));
		board.setBackground(skin.create(getResources(),width,height));
		title(board,tr(kind==0?"SAFE_TITLE":"MALL_TITLE"),width,()->close(true));
		place(board,grid,160,288,8,40);
		// Nine rows per page, at most three safebox or five mall pages.
		int pages=Math.max(1,Math.min(kind==0?3:5,(rows[kind]+8)/9));page=Math.max(0,Math.min(page,pages-1));
		if(pages>1)for(int i=0;i<pages;i++){
			// Tabs share a 156-pixel-wide row.
			int index=i;
			// Example with 3 pages: each tab is min(52,156/3)=52 wide, the first starts at
			// (176−156)/2=10, and the tabs sit at 10, 62 and 114.
			Button tab=button(board,new String[]{"I","II","III","IV","V"}[i],Math.min(52,156/pages),(width-Math.min(52,156/pages)*pages)/2+Math.min(52,156/pages)*i,333,() -> { page=index;selected=-1;host.dismiss();rebuild(); },tabSkin);
			tab.setSelected(i==page);
		}
		if(kind==0)button(board,tr("SAFE_CHANGE_PASSWORD"),150,13,360,()->askPassword(0,true),buttonSkin);
		button(board,tr("UI_CLOSE"),150,13,height-36,()->close(true),buttonSkin);
		// The mall table is recomputed from scratch on every rebuild. Sorting by field 2 keeps the
		// placement stable between rebuilds.
		Arrays.fill(mall,-1);boolean occupied[]=new boolean[45*5];
		items[1].sort(Comparator.comparingInt(c->c[2]));
		// Unlocked mall cells are 5 per row, capped at five full pages.
		int capacity=Math.min(45*5,rows[1]*5);
		for(int []item:items[1]){
			int logicalCells=Math.max(1,Math.min(3,host.height(item[3])));
			// Lay mall items out first-fit; tall items span rows within one page.
			for(int c=0;c<capacity;c++){
				// This skips cells where a tall item would cross a page or pass the unlocked rows.
				// Example: cell 40 is row 8 of its page, so a 2-cell item gives 8+2>9 and is
				// skipped.
				if(c%45/5+logicalCells>9||(logicalCells-1)*5+c>=capacity)continue;boolean free=true;
				for(int hold=0;hold<logicalCells;hold++)free&=!occupied[hold*5+c];
				// Only the top cell is written to mall; the lower cells are just marked occupied,
				// and itemAt reaches them by adding multiples of 5.
				if(free){for(int hold=0;hold<logicalCells;hold++)occupied[hold*5+c]=true;mall[c]=item[2];break;}
			}
		}
		layoutBoard(false);
		grid.invalidate();
	}
	private void layoutBoard(boolean reset){
		// Does nothing until the view has been measured; onSizeChanged calls it again later.
		if(getWidth()==0)return;
		// The scale is capped so that the 418-pixel board fits the height with 20 pixels to spare.
		// Both containers scale from their top-left corner.
		scale=Math.min(MobileHudLayout.scale(getWidth(),getHeight()),(getHeight()-20f)/418f);for(FrameLayout view:new FrameLayout[]{board,password}){view.setPivotX(0);view.setPivotY(0);view.setScaleX(scale);view.setScaleY(scale);}
		// Place the board left of centre unless the player has already moved it.
		if(reset||board.getX()==0&&board.getY()==0){board.setX(Math.max(0,getWidth()/2f-width*scale-20f));board.setY(Math.max(0,(getHeight()-height*scale)/2f));}
		// The password dialog is always re-centred on the screen.
		password.setX((getWidth()-password.getLayoutParams().width*scale)/2f);password.setY((getHeight()-password.getLayoutParams().height*scale)/2f);
	}
	/**
	 * A size change also resets the board position, discarding any drag.
	 */
	@Override protected void onSizeChanged(int w,int h,int ow,int oh){layoutBoard(true);}
	/**
	 * Change mode builds three fields (old, new, confirm); otherwise one field is built for the
	 * safebox or mall password.
	 */
	private void askPassword(int which,boolean change){
		dialogKind=which;dialogChange=change;password.removeAllViews();secrets.clear();
		int h=change?137:90,w=change?220:170;password.setLayoutParams(new LayoutParams(w,h));password.setBackground(skin.create(getResources(),w,h));
		title(password,tr(change?"CHANGE_PASSWORD_TITLE":"MALL_PASSWORD_TITLE"),w,()->hidePassword());
		String []labels={"CHANGE_PASSWORD_OLD","CHANGE_PASSWORD_NEW","CHANGE_PASSWORD_CONFIRM"};
		for(int i=0;i<(change?3:1);i++){
			if(change)label(password,tr(labels[i]),110,20,34+i*25);
			// Masked password field of at most six characters.
			EditText edit=new PcIntroEditText(getContext());edit.setTypeface(font);PcTextSizes.set(edit,0,12f,Typeface.NORMAL);edit.setTextColor(0xffffffff);edit.setBackgroundColor(0xff000000);edit.setPadding(4,0,4,0);edit.setSingleLine(true);edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
			// The keyboard action moves focus to the next field, and on the last field it submits.
			place(password,edit,64,20,change?135:53,34+i*25);secrets.add(edit);int index=i;edit.setOnEditorActionListener((v,action,event)->{if(index+1<secrets.size())secrets.get(index+1).requestFocus();else submitPassword();return true;});
		}
		button(password,tr("UI_OK"),61,w/2-66,h-30,this::submitPassword,middleSkin);button(password,tr("UI_CANCEL"),61,w/2+5,h-30,this::hidePassword,middleSkin);
		// The dialog is brought above the board and the soft keyboard is requested for the first
		// field.
		password.setVisibility(VISIBLE);setVisibility(VISIBLE);password.bringToFront();bringToFront();layoutBoard(false);secrets.get(0).requestFocus();((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(secrets.get(0),InputMethodManager.SHOW_IMPLICIT);
	}
	/**
	 * Each field must hold 1–6 characters with no whitespace or control characters, which keeps
	 * the space-separated command well formed. Failing input is ignored silently.
	 */
	private void submitPassword(){
		for(EditText edit:secrets)if(!edit.getText().toString().matches("[^\\s\\p{Cntrl}]{1,6}"))return;
		// The new password and its confirmation must match before anything is sent.
		if(dialogChange&&!secrets.get(1).getText().toString().equals(secrets.get(2).getText().toString())){host.message(tr("SAFEBOX_WRONG_PASSWORD"));return;}
		String value=dialogChange?"/safebox_change_password "+secrets.get(0).getText()+" "+secrets.get(1).getText():(dialogKind==0?"/safebox_password ":"/mall_password ")+secrets.get(0).getText();
		// If the host rejects the command, the dialog stays open with its text.
		if(host.command(value))hidePassword();
	}
	/**
	 * Clears the typed secrets so that a reopened dialog starts empty.
	 */
	private void hidePassword(){
		((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(),0);
		for(EditText edit:secrets){edit.setText("");edit.clearFocus();}
		password.setVisibility(GONE);
	}
	/**
	 * The server is told only when the board was actually showing.
	 */
	void close(boolean notify){if(notify&&board.getVisibility()==VISIBLE)host.command(kind==0?"/safebox_close":"/mall_close");closeLocal();}
	/**
	 * Returns whether the back press was consumed. The dialog closes first, and the board closes
	 * on a second press.
	 */
	boolean back(){if(!isShown())return false;if(password.isShown())hidePassword();else close(true);return true;}
	/**
	 * A hit test in screen space; the width and height are unscaled, so they are multiplied by the
	 * view's scale.
	 */
	private boolean inside(View view,float x,float y){
		if(!view.isShown())return false;
		int []p=new int[2];view.getLocationOnScreen(p);
		return x>=p[0]&&y>=p[1]&&x<p[0]+view.getWidth()*view.getScaleX()&&y<p[1]+view.getHeight()*view.getScaleY();
	}
	boolean hitScreen(float x,float y){return isShown()&&(inside(board,x,y)||inside(password,x,y));}
	boolean canDeposit(){return sessionId!=0&&kind==0&&opened[0]&&board.getVisibility()==VISIBLE;}
	/**
	 * virtualCell counts across pages (page*45 + row*5 + column), and the item covers it and the
	 * cells 5 and 10 after it. Example: cell 40 with height 2 reaches 45, which is on another
	 * page, so it is rejected. ignoredItem lets an item's own cells count as free while it moves.
	 */
	private boolean vacant(int virtualCell,int vnum,int ignoredItem){
		int cells=Math.max(1,Math.min(3,host.height(vnum)));
		if(virtualCell<0||virtualCell/45!=(virtualCell+(cells-1)*5)/45||virtualCell+(cells-1)*5>=Math.min(45*3,rows[0]*5))return false;
		for(int i=0;i<cells;i++){int []entry=itemAt(virtualCell+i*5);if(entry!=null&&entry[2]!=ignoredItem)return false;}
		return true;
	}
	/**
	 * Only details whose words[1] is 1 are deposited. The scan is first-fit over the unlocked
	 * safebox cells, capped at three pages.
	 */
	void deposit(PcItemDetail detail){
		if(!canDeposit()||detail==null||detail.words[1]!=1)return;
		for(int cell=0;cell<Math.min(45*3,rows[0]*5);cell++)if(vacant(cell,detail.words[3],-1)){
			// Move into the first free safebox slot.
			nativeMove(sessionId,0,revision[0],detail.words[2],1,cell,detail.words[3],detail.words[4]);
			return;
		}
		host.message(tr("STORAGE_NO_SPACE"));
	}
	void hoverInventory(int vnum,float x,float y){hover(vnum,-1,x,y);}
	/**
	 * Screen coordinates are converted to grid pixels by subtracting the board origin, dividing by
	 * the scale and removing the grid offset (8,40). Mall hovers are never allowed.
	 */
	private void hover(int vnum,int item,float x,float y){
		hoverCell=-1;
		if(vnum>0&&isShown()&&inside(board,x,y)){
			int []p=new int[2];board.getLocationOnScreen(p);
			hoverCell=gridCell((x-p[0])/scale-8f,(y-p[1])/scale-40f);
			hoverHeight=Math.max(1,Math.min(3,host.height(vnum)));
			hoverAllowed=kind==0&&vacant(hoverCell,vnum,item);
		}
		grid.invalidate();
	}
	void clearHover(){hoverCell=-1;grid.invalidate();}
	/**
	 * Returns true whenever the drop landed on the board, even if it was refused, so that the
	 * caller does not handle it again.
	 */
	boolean dropInventory(int crc,int cell,int vnum,int count,float x,float y){
		if(!isShown()||!inside(board,x,y))return false;
		if(kind!=0){host.message(tr("MALL_CANNOT_INSERT"));return true;}
		int []p=new int[2];
		board.getLocationOnScreen(p);
		int localCell=gridCell((x-p[0])/scale-8f,(y-p[1])/scale-40f);
		// Drop only onto a free slot or onto a stack of the same item.
		if(localCell>=0&&(vacant(localCell,vnum,-1)||itemAt(localCell)!=null&&itemAt(localCell)[3]==vnum))nativeMove(sessionId,0,revision[0],cell,crc,localCell,vnum,count);
		return true;
	}
	/**
	 * Example: page 1 with x=70 and y=100 gives 45 + 3*5 + 2 = 62.
	 */
	private int gridCell(float x,float y){return x<0||x>=160||y<0||y>=288?-1:page*45+(int)y/32*5+(int)x/32;}
	/**
	 * A linear scan. For the mall, an item's top cell comes from the mall table, and -1 means it
	 * was not placed.
	 */
	private int[] itemAt(int localCell){
		for(int []item:items[kind]){
			int cell=kind==0?item[2]:-1;
			if(kind==1)for(int i=0;i<mall.length;i++)if(mall[i]==item[2]){cell=i;break;}
			int cells=Math.max(1,host.height(item[3]));
			// An item covers its own cell and the cells below it.
			for(int c=0;c<cells;c++)if(cell>=0&&localCell==c*5+cell)return item;
		}
		return null;
	}
	private final class Grid extends View{
		final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		final PcItemIcons icons=new PcItemIcons(getContext().getAssets());
		final PcSlotSelectionEffect selection=new PcSlotSelectionEffect(getContext().getAssets());
		final Bitmap slot;
		/**
		 * pressed is the row under the finger at touch-down, and dx/dy are the raw screen
		 * coordinates of that touch-down.
		 */
		int []pressed;float dx,dy;boolean moved,inspecting;
		/**
		 * Runs 500 ms after touch-down. It opens the item detail only if the finger has not moved
		 * and the same row is still under it.
		 */
		private final Runnable hold=()->{
			if(pressed==null||moved||!isShown())return;int []now=itemAt(gridCell((dx-screenX())/scale,(dy-screenY())/scale));
			if(now!=null&&java.util.Arrays.equals(now,pressed)){inspecting=true;host.inspect(PcItemDetail.parse(pressed,kind==0?3:4,pressed[2],pressed[3]),dx,dy);}
		};
		private int screenX(){int []p=new int[2];getLocationOnScreen(p);return p[0];}
		private int screenY(){int []p=new int[2];getLocationOnScreen(p);return p[1];}
		Grid(Context context){
			super(context);
			// Slot background cut from the taskbar atlas.
			PcUiSubImage source=PcUiSubImage.load(context.getAssets(),"pc/ui/inventory/slot_base.sub");
			Bitmap atlas=source==null?null:PcUiTextures.loadAtlas(context.getAssets(),"pc/ui/taskbar/",source.atlasName);
			slot=atlas==null?null:Bitmap.createBitmap(atlas,source.source.left,source.source.top,source.source.width(),source.source.height());
			paint.setTypeface(font);
		}
		@Override protected void onDraw(Canvas canvas){
			for(int i=0;i<45;i++)
				// Slot background behind every cell.
				if(slot!=null)canvas.drawBitmap(slot,i%5*32,i/5*32,paint);
			for(int i=0;i<45;i++){
				int x=i%5*32,y=i/5*32;int []item=itemAt(page*45+i);
				// Lower cells of a tall item are skipped, so each icon is drawn once at its top
				// cell.
				if(item==null||(kind==0?item[2]:mall[page*45+i]>=0?page*45+i:-1)!=page*45+i)continue;
				Bitmap icon=icons.find(item[3]);if(icon!=null)canvas.drawBitmap(icon,x,y,paint);
				// The stack count is drawn only for stacks larger than one.
				if(item[4]>1){PcTextSizes.paint(paint,9f,Typeface.NORMAL);paint.setColor(0xffffffff);paint.setShadowLayer(1f,1f,1f,0xff000000);canvas.drawText(Integer.toString(item[4]),x+18,y+30,paint);paint.clearShadowLayer();}
				if(selected==item[2]){
					selection.draw(canvas,x,y,host.height(item[3]));
					// Redraws about every 33 ms while a selection is showing, to animate the
					// effect.
					postInvalidateDelayed(33);
				}
			}
			// The hover box spans the item's height but is clipped to the 288-pixel grid bottom.
			if(hoverCell>=page*45&&hoverCell<(page+1)*45){
				int local=hoverCell-page*45;paint.setColor(hoverAllowed?0x80ffffff:-com.fenlemex.client.mobile.debug.R.anim.abc_fade_in);int x=local%5*32,y=local/5*32;canvas.drawRect(x,y,x+32,Math.min(288,y+hoverHeight*32),paint);paint.setColor(0xffffffff);
			}
		}
		@Override public boolean onTouchEvent(MotionEvent event){
			// Touch-down records the press and schedules the long-press check; an empty cell
			// schedules nothing.
			if(event.getActionMasked()==MotionEvent.ACTION_DOWN){pressed=itemAt(gridCell(event.getX(),event.getY()));dx=event.getRawX();dy=event.getRawY();moved=inspecting=false;removeCallbacks(hold);if(pressed!=null) postDelayed(hold,500);return true;}
			// Moving more than 10 pixels turns the press into a drag: the inspect popup is
			// cancelled and the host and grid hover follow the finger.
			if(event.getActionMasked()==MotionEvent.ACTION_MOVE){if((moved|=Math.hypot(dx-event.getRawX(),dy-event.getRawY())>10)&&pressed!=null){removeCallbacks(hold);inspecting=false;host.dismiss();host.drag(icons.find(pressed[3]),pressed[3],pressed[4],event.getRawX(),event.getRawY());hover(pressed[3],pressed[2],event.getRawX(),event.getRawY());}return true;}
			if(event.getActionMasked()==MotionEvent.ACTION_UP){
				// On release, an open inspect popup is simply dismissed. A dragged item is checked
				// out to the inventory cell the host reports, or else (safebox only) moved to the
				// grid cell under the finger. A tap selects the item and opens the host menu.
				// Cancel or a second pointer abandons the press and ends any drag.
				removeCallbacks(hold);if(inspecting){host.dismiss();pressed=null;inspecting=false;return true;}if(pressed!=null){if(moved){int local=host.checkoutCell(pressed[3],event.getRawX(),event.getRawY());if(local>=0)nativeMove(sessionId,kind==0?1:2,pressed[0],pressed[2],host.checkoutWindow(pressed[3]),local,pressed[3],pressed[4]);else if(kind==0){int p=gridCell(event.getX(),event.getY());if(p>=0)nativeMove(sessionId,3,pressed[0],pressed[2],1,p,pressed[3],pressed[4]);}}else{
				// The menu acts later; keep a copy of the pressed row and the session it came from.
				int []source=pressed.clone();int box=kind;int session=sessionId;
				host.dismiss();
				selected=source[2];selection.restart();
				invalidate();
				int []panel=new int[2];board.getLocationOnScreen(panel);host.select(PcItemDetail.parse(source,box==0?3:4,source[2],source[3]),panel[0],panel[1],()-> {
					// The checkout runs later from the menu, so it does nothing if the session,
					// panel kind or board visibility has changed since the tap.
					if(sessionId!=session||kind!=box||board.getVisibility()!=VISIBLE)return;
					int cell=host.checkoutDefaultCell(source[3]);if(cell>=0)nativeMove(session,box==0?1:2,source[0],source[2],host.checkoutWindow(source[3]),cell,source[3],source[4]);else host.message(tr("STORAGE_NO_SPACE"));
				},()-> {selected=-1;invalidate();});
				}}pressed=null;clearHover();host.endDrag();performClick();return true;} if(event.getActionMasked()==MotionEvent.ACTION_CANCEL||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){removeCallbacks(hold);if(inspecting)host.dismiss();inspecting=false;pressed=null;clearHover();host.endDrag();}return true;}
		/**
		 * Removes a pending long press so that it cannot fire after the view has left the window.
		 */
		@Override protected void onDetachedFromWindow(){removeCallbacks(hold);super.onDetachedFromWindow();}
		@Override public boolean performClick(){super.performClick();return true;}
	}
}
