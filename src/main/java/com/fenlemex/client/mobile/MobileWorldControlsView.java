/*
 * Draws and drives a touch overlay for a game world: a movement joystick with an auto-run arrow,
 * an attack button and a target-attack button. Touches arrive through routeTouch, which feeds
 * MobileControlGestures and MobileTouchForwarder and then publishes the movement vector and attack
 * mode to the Listener. A 100 ms heartbeat republishes while fingers are down or auto-run is on,
 * and a separate neutralStop callback re-publishes after the delay the gestures object asks for.
 * onDraw reads the same gestures state, so every state change ends with publish() followed by
 * invalidate().
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

final class MobileWorldControlsView extends View
{
    interface Listener
    {
        boolean uiAt(float x, float y);
        boolean forwardTouch(MotionEvent event);
        void controls(float moveX, float moveY, int attack);
        void camera(float yaw, float pitch, float zoom);
        boolean worldReady();
        boolean attackReady();
        void attackUnavailable();
    }

    private final Listener listener;
    private final MobileControlGestures gestures;
    private final MobileTouchForwarder forwarder;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Held as one Runnable instance so removeCallbacks can cancel exactly what postDelayed
     * scheduled.
     */
    private final Runnable neutralStop = this::finishNeutralStop;
    private final Runnable heartbeat = new Runnable()
    {
        @Override
        public void run()
        {
            if (!heartbeatRunning)
                return;
            // If the world stops being ready mid-gesture, release() also clears auto-run and stops
            // this loop, so no stale movement keeps being sent.
            if (!listener.worldReady())
            {
                release();
                return;
            }
            publish();
            invalidate();
            postDelayed(this, 100L);
        }
    };
    private final MobilePressGlow pressGlow = new MobilePressGlow();
    private boolean heartbeatRunning;
    private long lastHint;
    private long hintUntil;
    private float hintX;
    private float hintY;
    private boolean editing;

    MobileWorldControlsView(Context context, Typeface font, Listener listener)
    {
        super(context);
        this.listener = listener;
        paint.setTypeface(font);
        forwarder = new MobileTouchForwarder(listener::forwardTouch);
        gestures = new MobileControlGestures(new MobileControlGestures.Listener()
        {
            @Override
            public void camera(float yaw, float pitch, float zoom)
            {
                listener.camera(yaw, pitch, zoom);
            }

            @Override
            public void lockChanged(boolean locked)
            {
                // Only writes the lock state; the constructor below does not read it back.
                getContext().getSharedPreferences("mobile-controls", 0).edit().putBoolean("camera-locked", locked).apply();
                announceForAccessibility(locked ? "Kamera kilitli" : "Kamera serbest");
            }

            @Override
            public void blocked(float x, float y)
            {
                long now = SystemClock.uptimeMillis();
                // Rate-limits blocked-touch hints: after a hint at t=1000, calls before t=1800 are
                // ignored, and the hint lasts until t=1600.
                if (now - lastHint < 800L)
                    return;
                lastHint = now;
                hintUntil = now + 600L;
                hintX = x;
                hintY = y;
                invalidate();
            }
        });
        // The camera always starts unlocked for a new view.
        gestures.cameraLocked = false;
        setContentDescription("Sürükleyerek hareket, yukarı bırakınca sürekli koşu, kamera ve saldırı");
        // Starts hidden; nothing here makes it visible.
        setVisibility(GONE);
    }

    void setButtonGeometry(float attackX, float attackY, float attackRadius, float targetX, float targetY, float targetRadius, boolean editing)
    {
        // Switching into or out of editing drops all held fingers and auto-run, so no gesture
        // spans a layout change.
        if (this.editing!=editing) release();
        this.editing=editing;
        gestures.attackX = attackX;
        gestures.attackY = attackY;
        // Stored radii are divided by twice the scale to match onDraw, which scales the canvas by
        // attackRadius/60: radius 120 at scale 1 stores 60, giving a canvas factor of 1.
        gestures.attackRadius = attackRadius/(gestures.scale*2f);
        gestures.targetAttackX = targetX;
        gestures.targetAttackY = targetY;
        gestures.targetAttackRadius = targetRadius/(gestures.scale*2f);
        invalidate();
    }

    private void finishNeutralStop()
    {
        long now=MobileControlGestures.clockMillis();
        // Advances the neutral state, then re-arms itself while a further delay is pending; a zero
        // or negative delay ends the chain.
        gestures.advanceNeutral(now);
        long next=gestures.neutralDelayMillis(now);
        if (next>0L) postDelayed(neutralStop, next);
        publish();
        invalidate();
    }

    void configure(int width, int height, int attackX, int attackY, float scale)
    {
        // Auto-run and its movement vector are saved before releasePointers and gestures.configure
        // reset them, then restored, so continuous running survives a relayout.
        boolean wasAuto=gestures.autoRun;
        float wasMoveX=gestures.controlX();
        float wasMoveY=gestures.controlY();
        releasePointers();
        gestures.configure(width,height,attackX,attackY,scale);
        gestures.restoreAutoRun(wasAuto,wasMoveX,wasMoveY);
        publish();
        invalidate();
    }

    boolean hit(float x, float y)
    {
        // While editing, no touch counts as hitting a control.
        return !editing && gestures.buttonAt(x, y);
    }

    private void publish()
    {
        listener.controls(gestures.controlX(), gestures.controlY(), gestures.attackMode());
    }

    /**
     * Full stop: unlike releasePointers, gestures.reset() is not followed by restoreAutoRun, so
     * auto-run ends, and both scheduled callbacks are removed before the final neutral publish.
     */
    void release()
    {
        gestures.reset();
        heartbeatRunning = false;
        removeCallbacks(heartbeat);
        removeCallbacks(neutralStop);
        forwarder.cancel();
        publish();
        invalidate();
    }

    void releasePointers()
    {
        boolean wasAuto=gestures.autoRun;
        float wasMoveX=gestures.controlX();
        float wasMoveY=gestures.controlY();
        gestures.reset();
        gestures.restoreAutoRun(wasAuto,wasMoveX,wasMoveY);
        forwarder.cancel();
        removeCallbacks(neutralStop);
        publish();
        invalidate();
    }

    /**
     * Always consumes the event. The order matters: down registers the finger with its UI and
     * attack-ready flags, every pointer's position is refreshed before move(), and the forwarder
     * sees the state after move but before up() removes the lifted finger.
     */
    boolean routeTouch(MotionEvent event)
    {
        int action=event.getActionMasked();
        int index=event.getActionIndex();
        if (action==MotionEvent.ACTION_CANCEL)
        {
            // A cancelled gesture keeps auto-run, since releasePointers restores it.
            releasePointers();
            return true;
        }
        if (action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN)
        {
            float x=event.getX(index);
            float y=event.getY(index);
            boolean ownedUi=listener.uiAt(x,y);
            boolean attackReady=listener.attackReady();
            gestures.down(event.getPointerId(index),x,y,ownedUi,attackReady);
            // Saldırı hazır değilken saldırı düğmesine dokunulursa dinleyiciye bildirilir.
            if(!ownedUi&&(gestures.attackAt(x,y)||gestures.targetAttackAt(x,y))&&!attackReady)
                listener.attackUnavailable();
        }
        for (int i=0;i<event.getPointerCount();i++)
            gestures.position(event.getPointerId(i),event.getX(i),event.getY(i));
        if (action==MotionEvent.ACTION_MOVE) gestures.move();
        forwarder.forward(event, gestures);
        if (action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP)
        {
            gestures.up(event.getPointerId(index));
            if (action==MotionEvent.ACTION_UP) performClick();
        }
        // The heartbeat runs while any finger is down or auto-run is on; the flag keeps a second
        // loop from being posted when one is already running.
        boolean needHeartbeat=gestures.autoRun||!gestures.fingers.isEmpty();
        if (needHeartbeat&&!heartbeatRunning)
        {
            heartbeatRunning=true;
            post(heartbeat);
        }
        if (!needHeartbeat)
        {
            heartbeatRunning=false;
            removeCallbacks(heartbeat);
        }
        // The neutral-stop timer is rescheduled from the current clock on every event, so each
        // touch pushes it back.
        removeCallbacks(neutralStop);
        long next=gestures.neutralDelayMillis(MobileControlGestures.clockMillis());
        if (next>0L) postDelayed(neutralStop, next);
        publish();
        invalidate();
        return true;
    }

    @Override
    public boolean performClick()
    {
        // Calls the base class so click accessibility events still fire, then reports the click as
        // handled.
        super.performClick();
        return true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancels the heartbeat and neutral-stop callbacks and publishes neutral controls before
        // the view leaves the window.
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Fills at half the given alpha, then strokes the outline at full alpha; style and alpha are
     * reset to FILL and 255 afterwards because later drawing assumes them.
     */
    private void ring(Canvas canvas, float x, float y, float radius, boolean active, int alpha)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(active?0xff635239:0xff211f1a);
        paint.setAlpha(alpha/2);
        canvas.drawCircle(x,y,radius*gestures.scale,paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2*gestures.scale);
        paint.setColor(0xffd7bd89);
        paint.setAlpha(alpha);
        canvas.drawCircle(x,y,radius*gestures.scale,paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        if(active)
        {
            pressGlow.draw(canvas,x,y,radius*gestures.scale,gestures.scale);
            // An active ring asks for another frame, so the press glow keeps animating for as long
            // as the ring stays active.
            postInvalidateOnAnimation();
        }
    }

    private boolean attackContact(boolean target)
    {
        // target selects the target-attack button; otherwise the regular attack button is checked.
        if((target?gestures.has(9):gestures.attacking()))
            return true;
        // Role-8 fingers count for the zone in which they started.
        for(MobileControlGestures.Finger finger:gestures.fingers.values())
            if(finger.role==8&&(target?gestures.targetAttackAt(finger.startX,finger.startY):gestures.attackAt(finger.startX,finger.startY)))
                return true;
        return false;
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2)
    {
        canvas.drawLine(x1,y1,x2,y2,paint);
    }

    /**
     * The chevron is brighter when active, and an extra underline marks the active state.
     */
    private void runGlyph(Canvas canvas, float x, float y, boolean active, int alpha)
    {
        float scale=gestures.scale;
        ring(canvas,x,y,20f,active,alpha);
        paint.setColor(active?0xffffd57a:0xffe1d5bc);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(3f*scale);
        line(canvas,x-9f*scale,y+4f*scale,x,y-5f*scale);
        line(canvas,x,y-5f*scale,x+9f*scale,y+4f*scale);
        if(active) line(canvas,x-8f*scale,y+10f*scale,x+8f*scale,y+10f*scale);
        paint.setAlpha(255);
    }

    /**
     * A slash across the camera shape marks the locked state.
     */
    private void cameraGlyph(Canvas canvas, float x, float y, boolean locked, int alpha)
    {
        float scale=gestures.scale;
        ring(canvas,x,y,26f,locked,alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f*scale);
        paint.setColor(0xffefe0be);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(x-14f*scale,y-9f*scale,x+14f*scale,y+9f*scale,4f*scale,4f*scale,paint);
        canvas.drawCircle(x,y,5f*scale,paint);
        if(locked) line(canvas,x-16f*scale,y+15f*scale,x+16f*scale,y-15f*scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // While editing, nothing is drawn.
        if(editing) return;
        float scale=gestures.scale;
        if(gestures.steering()||gestures.autoRun)
        {
            float cx=gestures.centerX,cy=gestures.centerY;
            // When only auto-run holds the joystick, the base ring is dimmer (alpha 115 instead of
            // 220).
            ring(canvas,cx,cy,62.5f,true,gestures.autoRun?115:220);
            if(gestures.steering())
            {
                // The knob sits at the joystick axis times the base radius, so an axis of (0,-1)
                // places it 62.5 scaled units above the centre.
                ring(canvas,cx+gestures.axisX*62.5f*scale,cy+gestures.axisY*62.5f*scale,32.5f,true,235);
                // Joystiğin üstünde yukarı kayan oklar.
                for(int i=0;i<3;i++)
                {
                    // Three arrows a third of a 900 ms cycle apart: at uptime%900=450 and i=1,
                    // phase is about 0.833, so y = cy-(90+51.7)*scale and alpha = 255*(1-|0.667|),
                    // about 85.
                    float phase=(SystemClock.uptimeMillis()%900L)/900f+i/3f;
                    phase-=(float)Math.floor(phase);
                    float y=cy-(90f+phase*62f)*scale;
                    paint.setColor(0xffe9cf93);
                    // Once the lock is armed, the arrows stop fading and stay at full alpha.
                    paint.setAlpha(gestures.lockArmed?255:(int)(255*(1f-Math.abs(phase*2f-1f))));
                    paint.setStrokeWidth(3f*scale);
                    line(canvas,cx-8f*scale,y+4f*scale,cx,y-4f*scale);
                    line(canvas,cx,y-4f*scale,cx+8f*scale,y+4f*scale);
                }
                paint.setAlpha(255);
            }
            // Clamped so the run glyph stays at least 22 scaled units below the top edge.
            runGlyph(canvas,cx,Math.max(gestures.top+22f*scale,cy-172f*scale),gestures.autoRun||gestures.lockArmed,230);
        }
        canvas.save();
        // Scaling about the button centre lets the glyph be drawn at its base radius of 60 while
        // matching the configured size; save and restore keep this from affecting the target
        // button.
        canvas.scale(gestures.attackRadius/60f,gestures.attackRadius/60f,gestures.attackX,gestures.attackY);
        ring(canvas,gestures.attackX,gestures.attackY,60f,attackContact(false),230);
        paint.setColor(0xfff2dfb3);
        paint.setStrokeWidth(5f*scale);
        line(canvas,gestures.attackX-20f*scale,gestures.attackY+22f*scale,gestures.attackX+22f*scale,gestures.attackY-22f*scale);
        line(canvas,gestures.attackX+20f*scale,gestures.attackY+22f*scale,gestures.attackX-22f*scale,gestures.attackY-22f*scale);
        paint.setStrokeWidth(3f*scale);
        line(canvas,gestures.attackX-22f*scale,gestures.attackY+8f*scale,gestures.attackX-8f*scale,gestures.attackY+22f*scale);
        line(canvas,gestures.attackX+22f*scale,gestures.attackY+8f*scale,gestures.attackX+8f*scale,gestures.attackY+22f*scale);
        canvas.restore();
        float targetX=gestures.targetAttackX;
        float targetY=gestures.targetAttackY;
        canvas.save();
        // Uses the same scaling as the attack button, with a base radius of 25.
        canvas.scale(gestures.targetAttackRadius/25f,gestures.targetAttackRadius/25f,targetX,targetY);
        ring(canvas,targetX,targetY,25f,attackContact(true),230);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f*scale);
        canvas.drawCircle(targetX,targetY,10f*scale,paint);
        line(canvas,targetX-16f*scale,targetY,targetX-6f*scale,targetY);
        line(canvas,targetX+6f*scale,targetY,targetX+16f*scale,targetY);
        line(canvas,targetX,targetY-16f*scale,targetX,targetY-6f*scale);
        line(canvas,targetX,targetY+6f*scale,targetX,targetY+16f*scale);
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }
}
