/*
 * A full-screen overlay that holds a centred text-entry board for deleting, creating or renaming a
 * character, chosen by Mode. The constructor builds every view once and leaves the overlay hidden.
 * open() then sizes the board for the mode, resets it and shows it, and close() clears the text
 * and hides it. The OK button and the IME Done action run the caller's submit runnable. Cancel,
 * the close button and the keyboard back action run the close runnable. The dialog does no
 * checking of its own; callers read the package-visible input field.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

final class PcInputDialog extends FrameLayout {
    /**
     * width is the board width in pixels. max is the character limit and also sets the slot width
     * as max*6+10: DELETE gives 52 px and CREATE or RENAME gives 154 px. secret switches the field
     * to password input. title and description are locale keys; accessible is the content
     * description text.
     */
    enum Mode { DELETE(300,7,true,"INPUT_PRIVATE_CODE_DIALOG_TITLE","INPUT_PRIVATE_CODE_DIALOG_DESCRIPTION","Karakter silme kodu"),CREATE(250,24,false,"CREATE_INPUT_NAME","CREATE_INPUT_NAME","Karakter adi"),RENAME(250,24,false,"SELECT_CHANGE_NAME_TITLE","SELECT_INPUT_CHANGING_NAME","Yeni karakter ad\u0131");
        final int width,max;final boolean secret;final String title,description,accessible;
        Mode(int width,int max,boolean secret,String title,String description,String accessible){this.width=width;this.max=max;this.secret=secret;this.title=title;this.description=description;this.accessible=accessible;}
    }
    /**
     * width is assigned only in open().
     */
    private final Mode mode;private final PcThinBoard skin;private final FrameLayout board,slot;private final TextView title,description;private final Button accept,cancel,close;final EditText input;private final View titlebar;private int width;
    /**
     * Defaults to DELETE mode.
     */
    PcInputDialog(Context c,Typeface font,PcIntroLocale locale,Runnable submit,Runnable close)throws Exception{this(c,font,locale,Mode.DELETE,submit,close);}
    /**
     * The clickable overlay takes touches so views underneath get none while it is shown. A
     * missing board skin throws, so callers must handle the exception. The slot background is a
     * black fill with grey top and left edges. Keyboard back hides the soft keyboard before
     * running close. The close parameter shadows the close-button field: listeners run the
     * runnable, while this.close is the button. The title-bar drag adds the raw finger movement to
     * the translation the board had at touch-down.
     */
    PcInputDialog(Context c,Typeface font,PcIntroLocale locale,Mode mode,Runnable submit,Runnable close)throws Exception{super(c);this.mode=mode;setClickable(true);setVisibility(GONE);setContentDescription(mode.accessible+" penceresi");PcIntroAssets assets=new PcIntroAssets(c.getAssets());skin=PcThinBoard.load(c.getAssets(),"pc/ui/inventory/","board");if(skin==null)throw new IllegalStateException("PC board assets missing");board=new FrameLayout(c);board.setClickable(true);addView(board);Bitmap left=assets.image("ykor work/ui/pattern/titlebar_left.tga"),center=assets.image("ykor work/ui/pattern/titlebar_center.tga"),right=assets.image("ykor work/ui/pattern/titlebar_right.tga");titlebar=new View(c){final Paint paint=new Paint();@Override protected void onDraw(Canvas canvas){PcTitleBar.draw(canvas,paint,left,center,right,0,0,getWidth());}};board.addView(titlebar);title=text(c,font);description=text(c,font);board.addView(title);board.addView(description);slot=new FrameLayout(c);slot.setBackground(new Drawable(){final Paint paint=new Paint();@Override public void draw(Canvas canvas){paint.setColor(0xFF000000);canvas.drawRect(getBounds(),paint);paint.setColor(0xFF808080);canvas.drawLine(0,0,getBounds().width(),0,paint);canvas.drawLine(0,0,0,getBounds().height(),paint);}@Override public void setAlpha(int alpha){}@Override public void setColorFilter(ColorFilter filter){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}});board.addView(slot);PcIntroEditText field=new PcIntroEditText(c);field.onKeyboardBack(()->{InputMethodManager manager=(InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);if(manager!=null)manager.hideSoftInputFromWindow(field.getWindowToken(),0);close.run();});field.standalone(board,locale.text(mode.description,""),submit,close);input=field;input.setTypeface(font);input.setSingleLine();PcTextSizes.set(input,0,10,Typeface.NORMAL);input.setTextColor(Color.WHITE);input.setPadding(0,0,0,0);input.setBackgroundColor(Color.TRANSPARENT);input.setInputType((mode.secret?InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)|InputType.TYPE_CLASS_TEXT);input.setTypeface(font);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mode.max)});input.setContentDescription(mode.accessible);input.setImeOptions(EditorInfo.IME_ACTION_DONE);input.setOnEditorActionListener((v,action,event)->{submit.run();return true;});slot.addView(input,at(mode.max*6+10,18,3,3));accept=button(c,assets,"middle_button",locale.text("OK","Tamam"),font);cancel=button(c,assets,"middle_button",locale.text("CANCEL","iptal"),font);this.close=button(c,assets,"close_button","",font);this.close.setContentDescription(locale.text("UI_CLOSE","Kapat"));accept.setOnClickListener(v->submit.run());cancel.setOnClickListener(v->close.run());this.close.setOnClickListener(v->close.run());board.addView(accept);board.addView(cancel);board.addView(this.close);
        // Dragging the title bar moves the dialog board.
        titlebar.setOnTouchListener(new OnTouchListener(){float sx,sy,x,y;@Override public boolean onTouch(View view,MotionEvent event){if(event.getAction()==MotionEvent.ACTION_DOWN){sx=event.getRawX();sy=event.getRawY();x=board.getTranslationX();y=board.getTranslationY();}if(event.getAction()==MotionEvent.ACTION_MOVE){board.setTranslationX(x+event.getRawX()-sx);board.setTranslationY(y+event.getRawY()-sy);}return true;}});
    }
    /**
     * Layout is recomputed on every open, and the translation reset undoes any earlier drag. With
     * DELETE (width 300), the slot is 52 px wide at x=124, OK sits at x=84 and Cancel at x=155,
     * leaving a 10-px gap, and the close button sits at x=274. The text is cleared before showing,
     * and focus is requested only after the overlay becomes visible.
     */
    void open(PcIntroLocale locale){width=mode.width;board.setLayoutParams(new LayoutParams(width,106,Gravity.CENTER));board.setTranslationX(0);board.setTranslationY(0);board.setBackground(skin.create(getResources(),width,106));titlebar.setLayoutParams(at(width-15,23,8,7));title.setLayoutParams(at(width-15,16,8,11));title.setText(locale.text(mode.title,""));description.setLayoutParams(at(width,14,0,34));description.setText(locale.text(mode.description,""));int field=mode.max*6+10;slot.setLayoutParams(at(field,18,(width-field)/2,51));accept.setLayoutParams(at(61,21,width/2-66,74));cancel.setLayoutParams(at(61,21,width/2+5,74));close.setLayoutParams(at(16,16,width-26,10));input.setText("");setVisibility(VISIBLE);bringToFront();input.requestFocus();}
    /**
     * Scales only the board, about its own pivot; the overlay still covers the whole screen.
     */
    void setTouchUiScale(float scale){board.setScaleX(scale);board.setScaleY(scale);}
    /**
     * Clears the text on every close, so a typed code does not remain in the hidden field.
     */
    void close(){input.getText().clear();input.clearFocus();setVisibility(GONE);}
    private static TextView text(Context context,Typeface font){TextView text=new TextView(context);text.setTypeface(font);PcTextSizes.set(text,0,10,Typeface.NORMAL);text.setTextColor(0xFFC8C8C8);text.setGravity(Gravity.CENTER);text.setIncludeFontPadding(false);return text;}
    /**
     * The images _01, _02 and _03 are the normal, hover and pressed states. Pressed is added
     * before hovered so it takes priority.
     */
    private static Button button(Context context,PcIntroAssets assets,String name,String label,Typeface font){Button button=new Button(context);button.setText(label);button.setContentDescription(label);button.setTypeface(font);PcTextSizes.set(button,0,10,Typeface.NORMAL);button.setTextColor(0xFFC8C8C8);button.setAllCaps(false);button.setPadding(0,0,0,0);button.setMinWidth(0);button.setMinHeight(0);button.setMinimumWidth(0);button.setMinimumHeight(0);button.setStateListAnimator(null);button.setBackgroundTintList(null);StateListDrawable states=new StateListDrawable();states.addState(new int[]{android.R.attr.state_pressed},new BitmapDrawable(context.getResources(),assets.image("ykor work/ui/public/"+name+"_03.sub")));states.addState(new int[]{android.R.attr.state_hovered},new BitmapDrawable(context.getResources(),assets.image("ykor work/ui/public/"+name+"_02.sub")));states.addState(new int[0],new BitmapDrawable(context.getResources(),assets.image("ykor work/ui/public/"+name+"_01.sub")));button.setBackground(states);return button;}
    private static FrameLayout.LayoutParams at(int width,int height,int x,int y){FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(width,height);p.leftMargin=x;p.topMargin=y;return p;}
}
