/*
 * Builds one of three intro screens from a JSON window description: layoutKind 0 is character
 * selection, 1 is character creation and 2 is empire selection. Each JSON element becomes a nested
 * Node that draws a bitmap, a button, an edit field, a label, a gauge or a board, and each Node
 * registers itself in nodes under its JSON name. The package methods reach elements only by that
 * name. Changing a label's text re-places the nodes, because a label's width is measured from its
 * text. Description text is split into pages that fit the text board, and drags in the open middle
 * of the screen rotate the native preview.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcCharacterSelectView extends FrameLayout {
    /**
     * Indexed by race number 0..8. selected() takes the job as race%4, except race 8, which gives
     * job 4, so the order here must stay in step with JOBS.
     */
    private static final String[] RACES={"warrior_m","assassin_w","sura_m","shaman_w","warrior_w","assassin_m","sura_w","shaman_m","wolfman_m"};
    /**
     * Index order matches the CharacterFace_ and job button indices. Index 4 is the only job whose
     * button can be hidden and the only one without a second gender button.
     */
    private static final String[] JOBS={"warrior","assassin","sura","shaman","wolfman"};
    private final PcIntroAssets assets;
    private final Typeface font;
    private final PcIntroLocale locale;
    private final JSONObject descriptions;
    private final PcThinBoard gold;
    private final PcThinBoard circle;
    /**
     * Filled by the Node constructor for every element in the tree. If two elements share a name,
     * the later one replaces the earlier one here, but both stay in the view tree.
     */
    private final Map<String,Node> nodes=new HashMap<>();
    private final List<Node> roots=new ArrayList<>();
    /**
     * Only filled when layoutKind is 0, so setSlot and selected need that layout.
     */
    private final TextView[] names=new TextView[5];
    private final TextView[] levels=new TextView[5];
    private final TextView description;
    private final int layoutKind;
    private int descriptionPage;
    /**
     * descriptionKey stores the inputs of the last pagination. Setting it to "" forces
     * refreshDescription to paginate again.
     */
    private List<String> descriptionPages=Collections.emptyList();
    private String descriptionSource="";
    private String descriptionKey="";
    /**
     * The per-slot races are kept so that selected() and face() can rebuild face images later;
     * stats and sungma hold the four values that setStatPage shows.
     */
    private final int[] races=new int[5];
    private final boolean[] occupied=new boolean[5];
    private final int[] stats=new int[4];
    private final int[] sungma=new int[4];
    private boolean sungmaEnabled;
    private boolean sungmaPage;
    private int contentSafeLeft;
    private int contentSafeRight;
    /**
     * Target alpha for each empire overlay, keyed by node name; empireAlphaTick eases the real
     * alphas toward these targets.
     */
    private final Map<String,Float> empireAlphas=new HashMap<>();
    /**
     * True while a tick is queued, so that empireChoice never queues a second animation loop.
     */
    private boolean empireAlphaPosted;
    private boolean rotatingPreview;
    private float previewLastX;
    // Eases each empire overlay toward its target alpha, one step per animation frame.
    private final Runnable empireAlphaTick=new Runnable(){public void run(){
        // The flag is cleared first, so an early return while detached or hidden leaves the alphas
        // where they are until the next empireChoice posts the tick again. Each step moves 1/7 of
        // the remaining gap, so going from 0 to 1 gives 0.143, then 0.265, and so on. An overlay
        // snaps to its target once the gap is at most 0.001.
        empireAlphaPosted=false;
        if(!isAttachedToWindow()||getVisibility()!=VISIBLE)return;
        boolean moving=false;
        for(Map.Entry<String,Float>e:empireAlphas.entrySet()){
            Node n=nodes.get(e.getKey());
            float r=e.getValue(),c=n.getAlpha(),d=r-c;
            if(Math.abs(d)/10f>.0001f){n.setAlpha(c+d/7f);moving=true;}
            else n.setAlpha(r);
        }
        if(moving){empireAlphaPosted=true;postOnAnimation(this);}
    }};
    /**
     * Defaults to the character selection layout.
     */
    PcCharacterSelectView(Context context,PcIntroLocale locale,Typeface font)throws Exception{this(context,locale,font,0);}
    /**
     * Falls back to descriptions.json when loading the language-specific description file throws.
     */
    PcCharacterSelectView(Context context,PcIntroLocale locale,Typeface font,int layoutKind)throws Exception{super(context);this.layoutKind=layoutKind;this.locale=locale;this.font=font;assets=new PcIntroAssets(context.getAssets());gold=PcThinBoard.loadIntro(assets,"gold");circle=PcThinBoard.loadIntro(assets,"circle");JSONObject d;try{d=assets.json("descriptions-"+PcGameLocale.language()+".json");}catch(Exception e){d=assets.json("descriptions.json");}descriptions=d;
        setClipChildren(false);setClipToPadding(false);setLayoutDirection(LAYOUT_DIRECTION_LTR);setContentDescription(tr(layoutKind==0?"CHARACTER_SELECT_MODE":layoutKind==1?"CREATE_CREATE":"SELECT_EMPIRE_NAME",""));
        // The JSON file is chosen by layoutKind, and only the children of "window" become root
        // nodes.
        JSONArray c=assets.json(layoutKind==0?"new_selectcharacterwindow.json":layoutKind==1?"new_createcharacterwindow.json":"selectempirewindow.json").getJSONObject("window").getJSONArray("children");
        // Node construction is recursive and fills nodes, so every lookup by name below depends on
        // this loop having finished.
        for(int i=0;i<c.length();i++){Node n=new Node(c.getJSONObject(i));roots.add(n);addView(n);}
        // The 7,7 offset here matches the 14 px that descriptionWidth and descriptionHeight
        // subtract.
        description=label(10);description.setGravity(Gravity.TOP);description.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);description.setLineSpacing(4,1f);description.setIncludeFontPadding(false);PcTextSizes.set(description,0,10f,8);nodes.get("text_board").addView(description,at(166,descriptionHeight(),7,7));
        String prev=layoutKind==2?"prev_text_button":"prev_button",next=layoutKind==2?"next_text_button":"next_button";
        // Prev stops at page 0, and next advances only while a later page exists. Both then redraw
        // the page and the button visibility.
        button(prev).setOnClickListener(v->{descriptionPage=Math.max(0,descriptionPage-1);showDescriptionPage();});button(next).setOnClickListener(v->{if(descriptionPage+1<descriptionPages.size())descriptionPage++;showDescriptionPage();});
        if(layoutKind==0){
        // Names are right-aligned in a 130 px field; the level label sits below and to the right
        // of the name.
        for(int i=0;i<5;i++){Node slot=nodes.get("CharacterSlot_"+i);names[i]=label(10);levels[i]=label(10);names[i].setGravity(Gravity.END|Gravity.CENTER_VERTICAL);levels[i].setTextColor(Color.rgb(250,211,136));slot.addView(names[i],at(130,14,8,3));slot.addView(levels[i],at(42,14,108,20));}
        // Starting state: create and delete are disabled, the stat page shows the origin values,
        // and every slot is cleared with an empty name, which hides it.
        visible("select_thinboard_page",false);visible("prev_button",false);visible("next_button",false);button("create_button").setEnabled(false);button("delete_button").setEnabled(false);
        button("origin_stat_button").setOnClickListener(v->setStatPage(false));button("sungma_stat_button").setOnClickListener(v->setStatPage(true));sungmaEnabled=false;visible("origin_stat_button",false);visible("sungma_stat_button",sungmaEnabled);for(String j:JOBS)visible("name_"+j,false);setStatPage(false);for(int i=0;i<5;i++)setSlot(i,"",0,0,"",0);
        }else if(layoutKind==2)for(int e=0;e<3;e++){String id="_"+(char)('A'+e);for(String p:new String[]{"EmpireArea","EmpireAreaFlag","EmpireFlag"}){nodes.get(p+id).setAlpha(0f);}}
    }
    /**
     * Each accessor returns null when the named element is of a different type.
     */
    Button button(String i){return nodes.get(i).button;}EditText edit(String i){return nodes.get(i).edit;}View element(String i){return nodes.get(i);}
    void setText(String i,String v){text(i,v);}void setImage(String i,String p){image(i,p);}void setVisible(String i,boolean v){visible(i,v);}void setDescription(String d){description.setText(d);}
    void description(String key){
        // Removes [DELAY...] and [WAIT] tags, drops CR and LF, and turns [ENTER] into a line
        // break. For example, "A[WAIT]B\n[ENTER]C" becomes "AB" + newline + "C". The page resets
        // to 0 and the cache key is cleared, so the text is always paginated again.
        JSONObject d=descriptions.optJSONObject(key);String raw=(d==null?"":d.optString("text")).replaceAll("\\[(?:DELAY[^\\]]*|WAIT)\\]","").replace("\r","").replace("\n","").replace("[ENTER]","\n");descriptionSource=raw;descriptionPage=0;descriptionKey="";refreshDescription();
    }
    /**
     * The board width minus 7 px of padding on each side, defaulting to 180 and never below 1.
     */
    private int descriptionWidth(){return Math.max(1,nodes.get("text_board").data.optInt("width",180)-14);}
    /**
     * When the prev and next buttons are direct children of the board, the text stops at the top
     * of the higher one. For example, a board height of 252 with a button at y 230 gives 230 - 14
     * = 216.
     */
    private int descriptionHeight(){Node board=nodes.get("text_board");int h=board.data.optInt("height",252),limit=h;for(String id:layoutKind==2?new String[]{"prev_text_button","next_text_button"}:new String[]{"prev_button","next_button"}){Node n=nodes.get(id);if(n!=null&&n.getParent()==board)limit=Math.min(limit,n.data.optInt("y",h));}return Math.max(1,limit-14);}
    private void refreshDescription(){
        if(description==null)return;int width=descriptionWidth(),height=descriptionHeight();String key=width+":"+height+":"+description.getTextSize()+":"+description.getTypeface()+":"+descriptionSource;if(key.equals(descriptionKey))return;descriptionKey=key;description.setLayoutParams(at(width,height,7,7));StaticLayout lines=StaticLayout.Builder.obtain(descriptionSource,0,descriptionSource.length(),description.getPaint(),width).setIncludePad(false).setLineSpacing(4,1f).build();descriptionPages=new ArrayList<>();int start=0;for(int i=0;i<lines.getLineCount();i++){if(i>start&&lines.getLineBottom(i)-lines.getLineTop(start)>height){addDescriptionPage(descriptionSource,lines.getLineStart(start),lines.getLineStart(i));start=i;}}if(start<lines.getLineCount())addDescriptionPage(descriptionSource,lines.getLineStart(start),descriptionSource.length());descriptionPage=Math.min(descriptionPage,Math.max(0,descriptionPages.size()-1));showDescriptionPage();
    }
    /**
     * A trailing forced break is dropped so that a page does not end with an empty line.
     */
    private void addDescriptionPage(String text,int start,int end){if(end>start&&text.charAt(end-1)=='\n')end--;descriptionPages.add(text.substring(start,end));}
    /**
     * Shows an empty text when there are no pages. Prev is visible only after page 0, and next
     * only while a later page exists.
     */
    private void showDescriptionPage(){description.setText(descriptionPage<descriptionPages.size()?descriptionPages.get(descriptionPage):"");visible(layoutKind==2?"prev_text_button":"prev_button",descriptionPage>0);visible(layoutKind==2?"next_text_button":"next_button",descriptionPage+1<descriptionPages.size());}
    /**
     * Affects only buttons and edit fields; labels and images stay as they are.
     */
    void controlsEnabled(boolean enabled){for(Node n:nodes.values()){if(n.button!=null)n.button.setEnabled(enabled);if(n.edit!=null)n.edit.setEnabled(enabled);}}
    void creation(int job,int[] genders,int shape,boolean wolf){
        // genders[i] picks the race for each job from PcCreateCharacter.RACES. The chosen job's
        // face uses the _01 image and the others use _02. Job 4's button is hidden unless wolf is
        // true.
        for(int i=0;i<JOBS.length;i++){visible("name_"+JOBS[i],i==job);visible(JOBS[i].toUpperCase(Locale.ROOT),i!=4||wolf);button(JOBS[i].toUpperCase(Locale.ROOT)).setSelected(i==job);image("CharacterFace_"+i,"ykor work/ui/intro/public_intro/face/face_"+RACES[PcCreateCharacter.RACES[i][genders[i]]]+(i==job?"_01.sub":"_02.sub"));}
        // The portrait and the job title follow only the chosen job.
        int race=PcCreateCharacter.RACES[job][genders[job]];image("DiscFace","icon/face/"+RACES[race]+".tga");text("raceName_Text",tr("JOB_"+JOBS[job].toUpperCase(Locale.ROOT),""));
        // Both gender and shape buttons are radio-style through setSelected; the second gender is
        // hidden for job 4.
        for(int g=0;g<2;g++){button("gender_button_0"+(g+1)).setSelected(g==genders[job]);button("shape_button_0"+(g+1)).setSelected(g==shape);}visible("gender_button_02",job!=4);
        // Here the gauge fill is the stat divided by 8 with no clamp, so a stat of 4 fills half
        // the gauge. setStatPage instead divides by 90 and clamps.
        String[] prefix={"hth","int","str","dex"};for(int i=0;i<4;i++){int v=PcCreateCharacter.STATS[job][i];text(prefix[i]+"_value",Integer.toString(v));nodes.get(prefix[i]+"_gauge").percentage=v/8f;nodes.get(prefix[i]+"_gauge").invalidate();}description(JOBS[job]);
    }
    /**
     * Expects empire to be 1..3. The chosen empire's three overlays get a target alpha of 1 and
     * the others get 0. The tick is posted only when none is pending, and the description key is
     * "empire_a" to "empire_c".
     */
    void empireChoice(int empire){for(int empireIndex=1;empireIndex<=3;empireIndex++){String id="_"+(char)('A'+empireIndex-1);for(String prefix:new String[]{"EmpireArea","EmpireAreaFlag","EmpireFlag"})empireAlphas.put(prefix+id,empireIndex==empire?1f:0f);}int[] colors={0xFFBE0000,0xFFDD9D2F,0xFF3941BF};text("EmpireName",tr("EMPIRE_"+(char)('A'+empire-1),""));nodes.get("EmpireName").label.setTextColor(colors[empire-1]);description("empire_"+(char)('a'+empire-1));if(!empireAlphaPosted){empireAlphaPosted=true;postOnAnimation(empireAlphaTick);}}
    void onFaceClick(int index,View.OnClickListener listener){nodes.get("CharacterFace_"+index).setOnClickListener(listener);}void account(String value){text("my_id",value);}
    /**
     * Returns whatever bitmap BackGround holds at the moment, which image("BackGround", ...) can
     * replace.
     */
    Bitmap backdrop(){return nodes.get("BackGround").bitmap;}
    /**
     * The background is hidden while the native preview is shown, so the two never draw together.
     */
    void nativePreviewVisible(boolean visible){visible("BackGround",!visible);}
    /**
     * Empires outside 1..3 are ignored. The flag and background are swapped immediately, with no
     * fade.
     */
    void empire(int empire){if(empire<1||empire>3)return;String[] backgrounds={"sinsu","chunjo","jinno"};int[] colors={0xFFBE0000,0xFFDD9D2F,0xFF3941BF};String[] tags={"A","B","C"};text("EmpireName",tr("EMPIRE_"+tags[empire-1],""));nodes.get("EmpireName").label.setTextColor(colors[empire-1]);image("EmpireFlag","ykor work/ui/intro/empire/empireflag_"+(char)('a'+empire-1)+".sub");image("BackGround","ykor work/ui/intro/empire/background/empire_"+backgrounds[empire-1]+".sub");}
    /**
     * A slot counts as occupied only when its name is non-empty. Play time is split into days,
     * hours and minutes: 1565 minutes gives d=1, h=2, m=5. Days and hours are left out when they
     * are zero; minutes always appear. The face image is loaded only for occupied slots.
     */
    void setSlot(int index,String name,int level,int race,String guild,int playMinutes){occupied[index]=name!=null&&!name.isEmpty();races[index]=race;visible("CharacterSlot_"+index,occupied[index]);visible("CharacterFace_"+index,occupied[index]);names[index].setText(name);levels[index].setText("Lv."+level);Button slot=button("CharacterSlot_"+index);slot.setContentDescription(name+" Lv."+level);String tip=tr("GUILD_NAME","Lonca adı")+" : "+(guild==null||guild.isEmpty()?tr("SELECT_NOT_JOIN_GUILD","Lonca yok"):guild)+"\n"+tr("SELECT_PLAYTIME","Oyun Süresi")+" :";int d=playMinutes/1440,h=(playMinutes/60)%24,m=playMinutes%60;if(d>0)tip+=" "+d+tr("DAY","Gün");if(h>0)tip+=" "+h+tr("HOUR","Saat");tip+=" "+m+tr("MINUTE","Dakika");slot.setTooltipText(tip);nodes.get("CharacterFace_"+index).setTooltipText(tip);if(occupied[index])face(index,false);}
    /**
     * The race is clamped to 0..8 and then mapped to a job. For example, race 5 gives 5%4 = 1, the
     * assassin, which agrees with RACES[5].
     */
    void selected(int index,int[] codes){for(int i=0;i<5;i++){button("CharacterSlot_"+i).setSelected(i==index);names[i].setTextColor(i==index?Color.rgb(197,134,101):Color.rgb(184,184,184));if(occupied[i])face(i,i==index);}int race=Math.max(0,Math.min(8,races[index]));int job=race==8?4:race%4;for(int i=0;i<JOBS.length;i++)visible("name_"+JOBS[i],i==job);image("DiscFace","icon/face/"+RACES[race]+".tga");text("raceName_Text",tr("JOB_"+JOBS[job].toUpperCase(Locale.ROOT),""));description(JOBS[job]);
    // Only arrays of at least 15 codes update the stats: hth=codes[2], int=codes[4], str=codes[1],
    // dex=codes[3], and codes[11..14] go to sungma. Shorter arrays keep the previous values. The
    // origin stat page is always shown afterwards.
    if(codes!=null&&codes.length>=15){stats[0]=codes[2];stats[1]=codes[4];stats[2]=codes[1];stats[3]=codes[3];System.arraycopy(codes,11,sungma,0,4);}setStatPage(false);relayout();}
    /**
     * Uses the _01 face for the selected slot and _02 otherwise, with the stored race clamped to
     * 0..8.
     */
    private void face(int index,boolean selected){int race=Math.max(0,Math.min(8,races[index]));image("CharacterFace_"+index,"ykor work/ui/intro/public_intro/face/face_"+RACES[race]+(selected?"_01.sub":"_02.sub"));}
    /**
     * The sungma page is shown only when sungmaEnabled is true. The fill is the value divided by
     * 90, clamped to 0..1, so 45 fills half and 120 fills all of it. The same value and gauge
     * nodes serve both pages; only the icons switch.
     */
    private void setStatPage(boolean showSungma){sungmaPage=showSungma&&sungmaEnabled;String[] prefix={"hth","int","str","dex"},spx={"sungma_str","sungma_hp","sungma_move","sungma_immune"};for(int i=0;i<4;i++){visible(prefix[i]+"_img",!sungmaPage);visible(spx[i]+"_img",sungmaPage);int v=sungmaPage?sungma[i]:stats[i];text(prefix[i]+"_value",Integer.toString(v));nodes.get(prefix[i]+"_gauge").percentage=Math.max(0f,Math.min(1f,v/90f));nodes.get(prefix[i]+"_gauge").invalidate();}}
    /**
     * The bit with value 2 turns the feature on. Work is done only on a change, and turning it off
     * forces the origin stat page.
     */
    void setServerFeatures(int flags){boolean enabled=(flags&2)!=0;if(sungmaEnabled!=enabled){sungmaEnabled=enabled;visible("origin_stat_button",enabled);visible("sungma_stat_button",enabled);if(!enabled)setStatPage(false);}}
    /**
     * Without a locale, the fallback text is used directly.
     */
    private String tr(String key,String fallback){return locale==null?fallback:locale.text(key,fallback);}
    /**
     * Re-places the nodes because a label's width is measured from its current text.
     */
    private void text(String id,String value){nodes.get(id).label.setText(value);relayout();}
    /**
     * The new bitmap takes effect at the next draw. A button's background drawable is not changed,
     * and a new bitmap size only counts at the next place.
     */
    private void image(String id,String path){Node node=nodes.get(id);node.bitmap=assets.image(path);node.invalidate();}
    /**
     * INVISIBLE rather than GONE, so hidden nodes still get placed. previewPoint ignores them.
     */
    private void visible(String id,boolean value){nodes.get(id).setVisibility(value?VISIBLE:INVISIBLE);}
    /**
     * Every label shares the font, a light grey colour, zero padding and a 1 px black shadow.
     */
    private TextView label(int size){TextView text=new TextView(getContext());text.setTypeface(font);PcTextSizes.set(text,0,size,0);text.setTextColor(Color.rgb(200,200,200));text.setIncludeFontPadding(false);text.setPadding(0,0,0,0);text.setGravity(Gravity.CENTER_VERTICAL);text.setShadowLayer(1,1,1,0xFF000000);return text;}
    /**
     * Positions a child at its top-left margins inside a FrameLayout.
     */
    private static LayoutParams at(int width,int height,int x,int y){LayoutParams p=new LayoutParams(width,height);p.leftMargin=x;p.topMargin=y;return p;}
    /**
     * Places the nodes using the spec sizes before super measures the children, so they are
     * measured with fresh params. Pagination is then refreshed in case the board size changed.
     */
    @Override protected void onMeasure(int widthSpec,int heightSpec){for(Node root:roots)root.place(MeasureSpec.getSize(widthSpec),MeasureSpec.getSize(heightSpec),true);refreshDescription();super.onMeasure(widthSpec,heightSpec);}
    boolean fullBleedViewport(){return true;}
    /**
     * Only stores the insets; they take effect at the next place.
     */
    void contentInsets(int left,int right){contentSafeLeft=left;contentSafeRight=right;}
    // Only touches on the open middle of the screen, outside any panel, rotate the preview.
    private boolean previewPoint(float x,float y){if(layoutKind==2||y<getHeight()*.12f||y>getHeight()*.9f)return false;for(Node n:roots)if(n.getVisibility()==VISIBLE&&!n.data.optString("name").equals("BackGround")&&x>=n.getLeft()&&x<n.getRight()&&y>=n.getTop()&&y<n.getBottom())return false;return x>=getWidth()*.22f&&x<=getWidth()*.76f;}
    /**
     * The decision is made on ACTION_DOWN and held for the whole gesture. Once it is true,
     * children stop getting the events and onTouchEvent handles them.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN){rotatingPreview=previewPoint(event.getX(),event.getY());previewLastX=event.getX();}return rotatingPreview||super.onInterceptTouchEvent(event);}
    /**
     * A drag across 54% of the width maps to 360000 units. With a width of 1000, a 54 px move
     * sends 36000. Nothing is sent while nativeGetIntroReady is negative, but previewLastX still
     * follows the finger.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(!rotatingPreview)return super.onTouchEvent(event);if(event.getActionMasked()==MotionEvent.ACTION_MOVE){float x=event.getX();int preview=MainActivity.nativeGetIntroReady();if(preview>=0)MainActivity.nativeRotateIntroPreview(preview,Math.round((x-previewLastX)*360000f/Math.max(1f,getWidth()*.54f)));previewLastX=x;}if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL)rotatingPreview=false;return true;}
    /**
     * Runs only after the view has a size; before that, onMeasure does the placing.
     */
    private void relayout(){if(getWidth()>0&&getHeight()>0)for(Node root:roots)root.place(getWidth(),getHeight(),true);}
    /**
     * A single UI element from the JSON, which places its children inside its own size.
     */
    private final class Node extends FrameLayout{
        /**
         * The gauge bitmaps and paints are only set for the "gauge" type. boardWidth and
         * boardHeight remember the last board size so the background is rebuilt only when the size
         * changes.
         */
        final JSONObject data;final String name,type;final List<Node> children=new ArrayList<>();Bitmap bitmap;Bitmap gaugeLeft,gaugeRight,gaugeCenter,gaugeFill;final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);final Rect bounds=new Rect();final Paint gaugeCenterPaint=new Paint(),gaugeFillPaint=new Paint();float percentage;EditText edit;TextView label;Button button;int boardWidth,boardHeight;
        Node(JSONObject value)throws Exception{super(PcCharacterSelectView.this.getContext());data=value;name=value.getString("name");type=value.getString("type");nodes.put(name,this);setClipChildren(false);setClipToPadding(false);setWillNotDraw(false);if(value.has("image"))bitmap=assets.image(value.getString("image"));if(type.equals("gauge")){gaugeLeft=assets.image("ykor work/ui/pattern/gauge_slot_left.tga");gaugeRight=assets.image("ykor work/ui/pattern/gauge_slot_right.tga");gaugeCenter=assets.image("ykor work/ui/pattern/gauge_slot_center.tga");gaugeFill=assets.image("ykor work/ui/pattern/gauge_"+value.getString("color")+".tga");gaugeCenterPaint.setShader(new BitmapShader(gaugeCenter,Shader.TileMode.REPEAT,Shader.TileMode.CLAMP));gaugeFillPaint.setShader(new BitmapShader(gaugeFill,Shader.TileMode.REPEAT,Shader.TileMode.CLAMP));}if(type.equals("button")||type.equals("radio_button")){button=new Button(getContext());button.setText("");button.setPadding(0,0,0,0);button.setMinWidth(0);button.setMinimumWidth(0);button.setMinHeight(0);button.setMinimumHeight(0);button.setStateListAnimator(null);button.setBackgroundTintList(null);button.setSoundEffectsEnabled(false);StateListDrawable state=new StateListDrawable();state.addState(new int[]{android.R.attr.state_pressed},drawable(value.getString("down_image")));state.addState(new int[]{android.R.attr.state_selected},drawable(value.getString("down_image")));state.addState(new int[]{android.R.attr.state_hovered},drawable(value.getString("over_image")));state.addState(new int[]{},drawable(value.getString("default_image")));button.setBackground(state);bitmap=assets.image(value.getString("default_image"));addView(button,new LayoutParams(-1,-1));}else if(type.equals("editline")){edit=new PcIntroEditText(getContext());edit.setTypeface(font);PcTextSizes.set(edit,0,10f,0);edit.setTextColor(-1);edit.setPadding(0,0,0,0);edit.setSingleLine(true);edit.setBackgroundColor(Color.TRANSPARENT);edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);edit.setContentDescription(tr("CREATE_NAME",""));addView(edit,new LayoutParams(-1,-1));}else if(type.equals("text")){label=label("LARGE".equals(value.optString("fontsize"))?12:10);String text=value.optString("text");label.setText(text.startsWith("@locale:")?tr(text.substring(8),""):text);addView(label,new LayoutParams(-1,-1));}JSONArray arr=value.optJSONArray("children");if(arr!=null)for(int i=0;i<arr.length();i++){Node child=new Node(arr.getJSONObject(i));children.add(child);addView(child);}}
        /**
         * Wraps an asset image so it can serve as one state of a button background.
         */
        BitmapDrawable drawable(String path){return new BitmapDrawable(getResources(),assets.image(path));}
        void place(int parentW,int parentH,boolean root){
            // Root positions come from PcCharacterSelectGeometry, and for layoutKind 1 and 2 they
            // are replaced by PcIntroFormGeometry. Left panels stay 8 px inside the left inset.
            // Right panels stay inside the right inset using fixed widths of 202, or 71 for
            // exit_button; the layoutKind 2 test applies to exit_button only. Title scales halfway
            // toward the 800x600 ratio, so a width of 1600 gives sx 1.5. BackGround is stretched
            // to fill the parent.
            int x=data.optInt("x"),y=data.optInt("y");double sx=data.optDouble("x_scale",1),sy=data.optDouble("y_scale",1);if(root){int[]p=PcCharacterSelectGeometry.position(name,parentW,parentH,x,y);if(PcCharacterSelectView.this.layoutKind!=0)p=PcIntroFormGeometry.position(PcCharacterSelectView.this.layoutKind,name,parentW,parentH,x,y);x=p[0];y=p[1];if(name.equals("character_board")||name.equals("select_thinboard2")||name.equals("select_thinboard_page")||name.startsWith("name_"))x=Math.max(x,contentSafeLeft+8);if(name.equals("character_discriptionboard")||name.equals("empire_board")||name.equals("select_button")||name.equals("exit_button")&&PcCharacterSelectView.this.layoutKind==2)x=Math.min(x,parentW-contentSafeRight-(name.equals("exit_button")?71:202)-8);if(PcCharacterSelectView.this.layoutKind==2&&name.equals("Title")){sx=1+(parentW/800.0-1)*.5;sy=1+(parentH/600.0-1)*.5;}if(name.equals("BackGround")){sx=parentW/(double)Math.max(1,bitmap.getWidth());sy=parentH/(double)Math.max(1,bitmap.getHeight());}if(name.equals("Shadow")){sx=parentW*3.0/800.0;sy=parentH*2.0/600.0;}}
            // Sizes come from the JSON first, then from the bitmap times its scale, otherwise 1.
            // Labels ignore both and use their text width plus 2, at 14 or 16 px high. Gauges are
            // always 7 px high.
            int width=data.optInt("width",bitmap==null?1:(int)(bitmap.getWidth()*sx)),height=data.optInt("height",bitmap==null?1:(int)(bitmap.getHeight()*sy));if(label!=null){width=Math.max(1,(int)Math.ceil(label.getPaint().measureText(label.getText().toString()))+2);height="LARGE".equals(data.optString("fontsize"))?16:14;}if(type.equals("gauge"))height=7;
            // Centering adds half the parent size. Non-labels then subtract half their own width;
            // labels do so only with a centered text alignment. For example, a parent width of
            // 800, a width of 100 and x 0 give 350.
            boolean all="center".equals(data.optString("all_align"));if(all||"center".equals(data.optString("horizontal_align")))x+=parentW/2-(label==null?width/2:0);if(all||"center".equals(data.optString("vertical_align")))y+=parentH/2-height/2;if(label!=null&&(all||"center".equals(data.optString("text_horizontal_align"))))x-=width/2;
            // Params are reset only when they change, which avoids repeated layout requests.
            // Boards are rebuilt only on a size change.
            LayoutParams p=(LayoutParams)getLayoutParams();if(p==null||p.width!=width||p.height!=height||p.leftMargin!=x||p.topMargin!=y)setLayoutParams(at(width,height,x,y));if((type.equals("thinboard_gold")||type.equals("thinboard_circle"))&&(boardWidth!=width||boardHeight!=height)){setBackground((type.equals("thinboard_gold")?gold:circle).create(getResources(),width,height));boardWidth=width;boardHeight=height;}
            // Child coordinates are relative to this node's freshly computed size.
            for(Node child:children)child.place(width,height,false);
        }
        /**
         * The bitmap is stretched over the node except on buttons, whose background draws instead.
         * A gauge has 16 px end caps and a tiled middle, and its fill starts at 12 px. For
         * example, a width of 100 at percentage 0.5 gives a 38 px fill.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);bounds.set(0,0,getWidth(),getHeight());if(bitmap!=null&&button==null)canvas.drawBitmap(bitmap,null,bounds,paint);if(type.equals("slotbar")){paint.setColor(0xFF000000);canvas.drawRect(0,0,getWidth(),getHeight(),paint);paint.setColor(0xFF808080);canvas.drawLine(0,0,getWidth(),0,paint);canvas.drawLine(0,0,0,getHeight(),paint);}else if(type.equals("gauge")){canvas.drawBitmap(gaugeLeft,0,0,paint);tile(canvas,gaugeCenterPaint,16,getWidth()-32,gaugeCenter.getHeight());canvas.drawBitmap(gaugeRight,getWidth()-16,0,paint);tile(canvas,gaugeFillPaint,12,(getWidth()-24)*percentage,gaugeFill.getHeight());}}
        /**
         * Translating first makes the shader's repeat start at x rather than at the node's left
         * edge.
         */
        void tile(Canvas canvas,Paint p,float x,float w,float h){canvas.save();canvas.translate(x,0);canvas.drawRect(0,0,w,h,p);canvas.restore();}
    }
}
