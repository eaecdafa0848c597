/*
 * Shows a panel for the item workshop: either an enchant dialog that applies a source item to a
 * target item, or a chest dialog that previews and opens a container item. open sends a numbered
 * /item_workshop command through Host, and the panel stays hidden until update, polled by the
 * caller, finds the reply. update then parses the mode, remaining count and content lines and
 * builds the views with rebuild. token keeps the id of the opening request and marks the dialog as
 * open; later open or change commands carry it. close resets all per-dialog state, and release
 * also frees the loaded bitmaps and skins.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class PcItemWorkshopView extends FrameLayout {
 /**
  * Shared by every instance; ids start at 1, so zero can mean no pending request or no open
  * dialog.
  */
 private static final AtomicInteger SEQUENCE=new AtomicInteger();
 /**
  * Everything the panel reads or changes outside itself goes through Host: inventory details by
  * slot and vnum, item sizes and names, tooltip documents, the highlighted slot pair (close passes
  * -1, -1), sending commands, and fetching the reply text for a request id, which is null until it
  * arrives.
  */
 interface Host{boolean blocked();boolean canEnchant(int sourceSlot,int sourceVnum,int targetSlot,int targetVnum);PcItemDetail detail(int slot,int vnum);int size(int vnum);String name(int vnum);PcAttachTooltipDocument tooltip(PcItemDetail item);void selection(int source,int target);boolean command(String text);String response(int requestId);}
 private final Host host;
 private final Typeface font;
 private final PcItemIcons icons;
 private final PcButtonSkin buttons,closeSkin;
 private final PcThinBoard board,thin;
 private final Bitmap[] titleArt=new Bitmap[3];
 private final PcWindowDragGesture drag=new PcWindowDragGesture();
 private final PcUiSubImage slot;
 private final Bitmap slotTexture;
 private final LinearLayout body;
 private PcItemTooltipView tooltip;
 private TextView countLabel;
 /**
  * requestId is nonzero only while a reply is awaited, and token is nonzero only while a dialog is
  * open. remaining is the count shown beside the source icon. itemMode, taken from the reply's m
  * line, lies in 0..2: 0 gives a single open button that closes the chest after use, and 2 stops
  * the count from following the inventory.
  */
 private int requestId,token,page,sourceSlot,targetSlot,sourceVnum,targetVnum,remaining,itemMode;
 /**
  * Uptime in milliseconds after which update gives up on the awaited reply.
  */
 private long deadline;
 private boolean workshopChest;
 /**
  * Pairs of vnum and count from the reply's i lines, in the order received; buildChest packs them
  * into pages.
  */
 private final List<int[]>contents=new ArrayList<>();
 /**
  * renderedTarget holds the target's words from index 1 on, as last drawn, so update rebuilds only
  * when they differ. positioned and the offsets keep the panel where it was centered or dragged,
  * across rebuilds, until close.
  */
 private int[]renderedTarget;private boolean positioned;private float offsetX,offsetY;
 /**
  * Loads all art once. body starts as a 250-wide centered column, and the view stays gone until a
  * reply arrives. Making body clickable lets it consume touches so they do not reach views beneath
  * the panel.
  */
 PcItemWorkshopView(Context context,Typeface font,PcThinBoard board,PcThinBoard thin,Host host){super(context);this.font=font;this.board=board;this.thin=thin;this.host=host;icons=new PcItemIcons(context.getAssets());buttons=PcButtonSkin.load(context.getAssets(),"pc/ui/intro-controls/","middle_button_01.sub","middle_button_02.sub","middle_button_03.sub");closeSkin=PcButtonSkin.load(context.getAssets(),"pc/ui/taskbar/","close_button_01.sub","close_button_02.sub","close_button_03.sub");String[]side={"left","center","right"};for(int i=0;i<side.length;i++)titleArt[i]=PcUiTextures.load(context.getAssets(),"pc/ui/inventory/titlebar_"+side[i]+".tga");slot=PcUiSubImage.load(context.getAssets(),"pc/ui/inventory/slot_base.sub");slotTexture=slot==null?null:PcUiTextures.loadAtlas(context.getAssets(),"pc/ui/taskbar/",slot.atlasName);body=new LinearLayout(context);body.setOrientation(LinearLayout.VERTICAL);body.setClickable(true);body.setPadding(8,8,8,7);addView(body,new LayoutParams(250,-2,Gravity.CENTER));setVisibility(GONE);}
 static int nextRequest(){return SEQUENCE.incrementAndGet();}
 /**
  * True only for a non-null ITEM_USE entry whose subtype is one of the four attribute change or
  * reset kinds.
  */
 static boolean reroll(PcItemProto.Entry entry){return entry!=null&&"ITEM_USE".equals(entry.type)&&("USE_CHANGE_ATTRIBUTE".equals(entry.subType)||"USE_CHANGE_ATTRIBUTE2".equals(entry.subType)||"USE_CHANGE_COSTUME_ATTR".equals(entry.subType)||"USE_RESET_COSTUME_ATTR".equals(entry.subType));}
 /**
  * A negative targetSlot selects chest mode and skips the canEnchant check. close runs first so an
  * earlier dialog's state and highlight are dropped. If Host refuses the command, requestId keeps
  * the zero that close set, so token stays zero and the dialog never opens.
  */
 void open(int sourceSlot,int sourceVnum,int targetSlot,int targetVnum){if(host.blocked()||targetSlot>=0&&!host.canEnchant(sourceSlot,sourceVnum,targetSlot,targetVnum))return;close();this.sourceSlot=sourceSlot;this.sourceVnum=sourceVnum;this.targetSlot=targetSlot;this.targetVnum=targetVnum;workshopChest=targetSlot<0;itemMode=1;send(workshopChest?"chest":"enchant",sourceSlot+" "+sourceVnum+(workshopChest?"":" "+targetSlot+" "+targetVnum));if((token=requestId)!=0)host.selection(sourceSlot,targetSlot);}
 /**
  * requestId and the 4000 ms deadline are set only when Host accepts the command; the id goes into
  * the command text so the reply can be fetched by it.
  */
 private void send(String kind,String arguments){int id=nextRequest();if(host.command("/item_workshop "+kind+" "+id+" "+arguments)){requestId=id;deadline=SystemClock.uptimeMillis()+4000;}}
 // Applies a pending server response, or keeps the open dialog in sync with the inventory.
 void update(boolean active){if(token==0)return;if(!active||host.blocked()||host.detail(sourceSlot,sourceVnum)==null||(!workshopChest&&host.detail(targetSlot,targetVnum)==null)){close();return;}if(requestId!=0){String response=host.response(requestId);if(response==null){if(SystemClock.uptimeMillis()>=deadline)close();return;}requestId=0;try{for(String line:response.split("\n")){String[]parts=line.split(" ");if(parts.length<2)continue;int value=Integer.parseInt(parts[1]);switch(parts[0]){case "m":if(value<0||value>2){close();return;}itemMode=value;break;case "c":case "e":remaining=value;break;case "i":if(parts.length==3)contents.add(new int[]{value,Integer.parseInt(parts[2])});break;default:close();return;}}}catch(NumberFormatException exception){close();return;}if(remaining<=0){close();return;}host.selection(sourceSlot,targetSlot);rebuild();setVisibility(VISIBLE);bringToFront();return;}PcItemDetail source=host.detail(sourceSlot,sourceVnum);if(source!=null&&itemMode!=2&&source.words[4]!=remaining){remaining=source.words[4];if(countLabel!=null)countLabel.setText(Integer.toString(remaining));}if(!workshopChest){PcItemDetail target=host.detail(targetSlot,targetVnum);if(target!=null&&(renderedTarget==null||!Arrays.equals(renderedTarget,Arrays.copyOfRange(target.words,1,target.words.length))))rebuild();}}
 /**
  * Rebuilds the whole panel from current state and reads the parent's size, so the view must
  * already be attached. The target icon is 32 px tall per size unit, clamped to 1..3. The enchant
  * panel is the tooltip width plus 24 and never narrower than 248, so a 300-wide tooltip gives
  * 324. Body height is capped by maximum: a 720 px screen at base scale 1.5 gives 480 - 115 = 365,
  * and the ScrollView takes any overflow. The chest layout always has a 344 by 214 body.
  */
 private void rebuild(){if(tooltip!=null)tooltip.release();tooltip=null;body.removeAllViews();PcItemDetail target=workshopChest?null:host.detail(targetSlot,targetVnum);renderedTarget=target==null?null:Arrays.copyOfRange(target.words,1,target.words.length);PcAttachTooltipDocument document=target==null?null:host.tooltip(target);int attachments=workshopChest?0:Math.max(1,Math.min(3,host.size(targetVnum)))*32;int width=workshopChest?344:Math.max(248,document==null?248:document.width+24);View parent=(View)getParent();int screenWidth=Math.max(1,parent.getWidth()),screenHeight=Math.max(1,parent.getHeight());float baseScale=MobileHudLayout.scale(screenWidth,screenHeight);int maximum=Math.max(120,(int)(screenHeight/baseScale)-115);int bodyHeight=workshopChest?214:Math.min(maximum,document==null?54:document.height+attachments+6);LayoutParams params=new LayoutParams(width,-2,Gravity.CENTER);body.setLayoutParams(params);if(board!=null)body.setBackground(board.create(getResources(),width,bodyHeight+57+24));addTitle(t(workshopChest?"WORKSHOP_CHEST_TITLE":"WORKSHOP_ENCHANT"));if(workshopChest){buildChest();applyScale(width,297,screenWidth,screenHeight,baseScale);return;}ScrollView scrollView=new ScrollView(getContext());scrollView.setFillViewport(true);body.addView(scrollView,-1,bodyHeight);LinearLayout content=new LinearLayout(getContext());content.setOrientation(LinearLayout.VERTICAL);content.setGravity(Gravity.CENTER_HORIZONTAL);content.addView(icon(targetVnum),new LinearLayout.LayoutParams(32,attachments));content.setPadding(0,3,0,3);scrollView.addView(content,new FrameLayout.LayoutParams(-1,-2));if(document!=null){tooltip=new PcItemTooltipView(getContext(),thin,font);tooltip.showEmbedded(document,1,true);content.addView(tooltip,new LinearLayout.LayoutParams(document.width,document.height));}LinearLayout controls=new LinearLayout(getContext());controls.setGravity(Gravity.CENTER_VERTICAL);controls.addView(icon(sourceVnum),28,32);countLabel=label(Integer.toString(remaining),11);controls.addView(countLabel,30,32);controls.addView(button(t("WORKSHOP_CHANGE"),()->perform(1)),new LinearLayout.LayoutParams(0,26,1));controls.addView(button(t("UI_CANCEL"),this::close),new LinearLayout.LayoutParams(0,26,1));body.addView(controls,-1,38);applyScale(width,bodyHeight+57+23,screenWidth,screenHeight,baseScale);}
 /**
  * The scale is the HUD scale, lowered if needed so the panel plus 10 px fits the screen. For
  * example, a 344 by 297 chest on a 1280 by 720 screen with base 2 gets min(2, 3.62, 2.35) = 2.
  * Placement is posted because body's height is known only after layout. The first pass centers
  * the panel, later passes keep the stored offset, and both clamp it on screen. A pivot of 0 makes
  * setX and setY the scaled top-left corner.
  */
 private void applyScale(int width,int height,int screenWidth,int screenHeight,float baseScale){float scale=Math.min(baseScale,Math.min((float)screenWidth/(width+10),(float)screenHeight/(height+10)));body.setScaleX(scale);body.setScaleY(scale);body.post(()->{if(!positioned){offsetX=(screenWidth-width*scale)/2f;offsetY=(screenHeight-body.getHeight()*scale)/2f;positioned=true;}offsetX=Math.max(0,Math.min(offsetX,screenWidth-width*scale));offsetY=Math.max(0,Math.min(offsetY,screenHeight-body.getHeight()*scale));body.setPivotX(0);body.setPivotY(0);body.setX(offsetX);body.setY(offsetY);});}
 /**
  * Tests a raw screen point against the scaled body rectangle; always false while the panel is not
  * shown.
  */
 boolean hitScreen(float x,float y){if(!isShown())return false;int[]point=new int[2];body.getLocationOnScreen(point);return x>=point[0]&&y>=point[1]&&x<point[0]+body.getWidth()*body.getScaleX()&&y<point[1]+body.getHeight()*body.getScaleY();}
 /**
  * The title text is the drag handle. A down event starts the gesture from body's position, and
  * moves are bounded by the room left beside the scaled body. Each move is stored in the offsets
  * so later rebuilds keep it, and any other action ends the drag. The close button's right margin
  * is 18 minus its width, so the 16 px fallback sits 2 px from the edge.
  */
 private void addTitle(String title){FrameLayout bar=new FrameLayout(getContext());bar.addView(new View(getContext()){@Override protected void onDraw(Canvas canvas){PcTitleBar.draw(canvas,new Paint(Paint.FILTER_BITMAP_FLAG),titleArt[0],titleArt[1],titleArt[2],0,0,getWidth());}},-1,23);TextView text=label(title,11);bar.addView(text,new FrameLayout.LayoutParams(-1,22));text.setOnTouchListener((view,event)->{switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:drag.begin(event.getRawX(),event.getRawY(),body.getX(),body.getY());return true;case MotionEvent.ACTION_MOVE:if(drag.move(event.getRawX(),event.getRawY(),getWidth()-body.getWidth()*body.getScaleX(),getHeight()-body.getHeight()*body.getScaleY())){offsetX=drag.x;offsetY=drag.y;body.setX(drag.x);body.setY(drag.y);}return true;default:drag.end();return true;}});Button close=button("",this::close);if(closeSkin!=null)closeSkin.apply(getResources(),close);close.setContentDescription(t("UI_CLOSE"));FrameLayout.LayoutParams closeLayout=new FrameLayout.LayoutParams(closeSkin==null?16:closeSkin.width(),closeSkin==null?16:closeSkin.height(),Gravity.TOP|Gravity.RIGHT);close.setMinimumWidth(0);close.setMinimumHeight(0);close.setMinWidth(0);close.setMinHeight(0);close.setStateListAnimator(null);close.setPadding(0,0,0,0);closeLayout.setMargins(0,2,Math.max(0,18-closeLayout.width),0);bar.addView(close,closeLayout);body.addView(bar,-1,25);}
 /**
  * The top row has one open button when itemMode is 0, or else four for 1, 10, 50 and 100 in two
  * columns, each capped at remaining. Each label is the localized text with every 1 in it replaced
  * by the amount. Contents are packed in order into a 10 by 5 grid of 32 px cells, each item
  * taking a vertical run of its size clamped to 1..5. An item that finds no run starts a fresh
  * page at cell 0. Only the current page's items get views, and vnums up to 8 get a text label in
  * place of an icon. pages ends as the last page index, so next is enabled while page is below it.
  */
 private void buildChest(){FrameLayout top=new FrameLayout(getContext());place(top,icon(sourceVnum),12,6,32,40);countLabel=label(Integer.toString(remaining),11);place(top,countLabel,12,35,38,18);int[]amounts=itemMode==0?new int[]{1}:new int[]{1,10,50,100};for(int index=0;index<amounts.length;index++){int amount=amounts[index];place(top,button(t("WORKSHOP_OPEN_ONE").replace("1",Integer.toString(amount)),()->perform(Math.min(amount,remaining))),74+index%2*130,index/2*25+3,112,23);}body.addView(top,-1,61);FrameLayout grid=new FrameLayout(getContext()){private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);@Override protected void dispatchDraw(Canvas canvas){if(slotTexture!=null)for(int index=0;index<50;index++){int left=index%10*32,top=index/10*32;canvas.drawBitmap(slotTexture,slot.source,new Rect(left,top,left+32,top+32),paint);}super.dispatchDraw(canvas);}};boolean[]used=new boolean[50];TextView hint=label(contents.isEmpty()?t("WORKSHOP_PREVIEW")+": "+t("UI_UNKNOWN"):"",10);int pages=0;for(int[]item:contents){int height=Math.max(1,Math.min(5,host.size(item[0])));int position=findSpace(used,height);if(position<0){used=new boolean[50];pages++;position=0;}for(int y=0;y<height;y++)used[position+y*10]=true;if(pages!=page)continue;View cell=item[0]>8?icon(item[0]):label(rewardName(item[0]),9);String description=rewardName(item[0])+" \u00d7 "+item[1];cell.setContentDescription(description);cell.setOnClickListener(view->hint.setText(description));int left=position%10*32,cellTop=position/10*32,cellHeight=height*32;place(grid,cell,left,cellTop,32,cellHeight);if(item[1]>1)place(grid,label(Integer.toString(item[1]),9),left,cellTop+cellHeight-13,32,13);}LinearLayout.LayoutParams gridLayout=new LinearLayout.LayoutParams(320,160);gridLayout.gravity=Gravity.CENTER_HORIZONTAL;body.addView(grid,gridLayout);body.addView(hint,-1,13);LinearLayout paging=new LinearLayout(getContext());paging.setGravity(Gravity.CENTER);Button previous=button("<",()->{page--;rebuild();}),next=button(">",()->{page++;rebuild();});previous.setEnabled(page>0);next.setEnabled(page<pages);paging.addView(previous,61,23);paging.addView(label(page+1+" / "+(pages+1),11),60,23);paging.addView(next,61,23);body.addView(paging,-1,25);}
 // First cell of the 10-column grid where a vertical run of height free cells starts, or -1.
 private static int findSpace(boolean[]used,int height){candidates:for(int candidate=0;candidate<(6-height)*10;candidate++){for(int offset=0;offset<height;offset++)if(used[candidate+offset*10])continue candidates;return candidate;}return -1;}
 /**
  * Puts child at pixel offset x, y inside parent with a fixed size.
  */
 private void place(FrameLayout parent,View child,int x,int y,int width,int height){FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width,height);params.leftMargin=x;params.topMargin=y;parent.addView(child,params);}
 /**
  * Ignored while a reply is pending, nothing remains or Host is blocked. Chest mode sends open
  * with the token and amount, and enchant sends change with only the token; the reply comes back
  * through update. In itemMode 0 the chest closes right after sending, without waiting for the
  * reply.
  */
 private void perform(int amount){if(requestId!=0||remaining<=0||host.blocked())return;send(workshopChest?"open":"change",token+(workshopChest?" "+amount:""));if(workshopChest&&itemMode==0)close();}
 /**
  * Returns whether the back press was used, which happens only while a dialog is open.
  */
 boolean back(){if(token==0)return false;close();return true;}
 /**
  * Resets all per-dialog state, clears Host's selection and hides the panel. Clearing positioned
  * makes the next dialog start centered again. With nothing open it only repeats the reset.
  */
 void close(){remaining=requestId=token=page=0;positioned=false;drag.end();contents.clear();countLabel=null;renderedTarget=null;host.selection(-1,-1);if(tooltip!=null)tooltip.release();tooltip=null;body.removeAllViews();setVisibility(GONE);}
 /**
  * Closes, then recycles the bitmaps and releases the skins; nothing here loads them again.
  */
 void release(){close();icons.release();for(Bitmap art:titleArt)if(art!=null)art.recycle();if(slotTexture!=null)slotTexture.recycle();if(closeSkin!=null)closeSkin.release();if(buttons!=null)buttons.release();}
 /**
  * Vnums 0 to 8 get fixed or localized names, and any other vnum takes Host's item name.
  */
 private String rewardName(int vnum){switch(vnum){case 1:return "Yang";case 2:return "EXP";case 0:return "Gaya";case 5:return "HP";case 6:return t("WORKSHOP_POISON");case 4:return t("WORKSHOP_SLOW");case 3:case 7:return t("WORKSHOP_MONSTER");case 8:return t("WORKSHOP_BLEEDING");default:return host.name(vnum);}}
 private String t(String key){return PcGameLocale.current().text(key);}
 private ImageView icon(int vnum){ImageView image=new ImageView(getContext());image.setImageBitmap(icons.find(vnum));image.setScaleType(ImageView.ScaleType.FIT_CENTER);return image;}
 private TextView label(String value,int size){TextView view=new TextView(getContext());view.setText(value);view.setTextColor(0xffeee6d5);view.setTypeface(font);PcTextSizes.set(view,0,size,0);view.setGravity(Gravity.CENTER);return view;}
 /**
  * Buttons use the middle-button skin when it loaded and run action on each click.
  */
 private Button button(String text,Runnable action){Button button=new Button(getContext());button.setText(text);button.setTextColor(0xffeee6d5);button.setTypeface(font);PcTextSizes.set(button,0,10,0);button.setAllCaps(false);button.setPadding(1,0,1,0);if(buttons!=null)buttons.apply(getResources(),button);button.setOnClickListener(view->action.run());return button;}
}
