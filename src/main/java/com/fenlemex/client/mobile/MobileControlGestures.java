/*
 * Sorts touch pointers on a control area into roles (a movable stick, camera drags, a two-finger
 * pinch and two round buttons) and turns their motion into a direction in axisX and axisY plus
 * camera deltas sent to a Listener. Callers report each pointer with down and update its
 * coordinates with position. move then promotes pending fingers once they pass a slop distance and
 * emits deltas, and up handles release. configure must run after layout: it places the buttons and
 * clears all fingers. Releasing the stick while it is pushed far upward leaves autoRun on with the
 * last direction.
 */
package com.fenlemex.client.mobile;

import java.util.LinkedHashMap;

final class MobileControlGestures {
	interface Listener {
		void camera(float horizontalPixels, float verticalPixels, float pinchPixels);
		void lockChanged(boolean magneticSnap);
		void blocked(float x, float y);
	}

	/**
	 * Order matters: owns treats every role from STICK upward as claimed by the controls.
	 */
	static final int WORLD = 0;
	static final int STICK_PENDING = 1;
	static final int CAMERA_PENDING = 2;
	static final int STICK = 3;
	static final int CAMERA = 4;
	static final int PINCH = 5;
	static final int ATTACK = 6;
	static final int LOCK = 7;
	static final int CONSUMED = 8;
	static final int TARGET_ATTACK = 9;

	/**
	 * The start point stays fixed for the slop test; last holds the coordinates seen by the
	 * previous move, so camera deltas cover one move each.
	 */
	static final class Finger {
		final int id;
		int role;
		final float startX, startY;
		float x, y, lastX, lastY;
		Finger(int id, int role, float x, float y) {
			this.id = id; this.role = role;
			startX = lastX = this.x = x; startY = lastY = this.y = y;
		}
	}

	/**
	 * Insertion order means a pinch always pairs the earliest-pressed eligible fingers.
	 */
	final LinkedHashMap<Integer, Finger> fingers = new LinkedHashMap<>();
	final Listener listener;
	/**
	 * Radii are in unscaled units; circle multiplies them by scale.
	 */
	float scale = 1f, attackRadius = 60f, targetAttackRadius = 25f;
	float left, top, width, height, centerX, centerY, attackX, attackY, targetAttackX, targetAttackY, lockX, lockY;
	float axisX, axisY;
	private float pinchDistance;
	boolean lockArmed, autoRun, cameraLocked;
	/**
	 * The time the stick entered the dead zone with a nonzero axis, or -1 when no centring is
	 * pending.
	 */
	private long neutralSince = -1L;
	MobileControlGestures(Listener listener) { this.listener = listener; }

	static long clockMillis() { return System.nanoTime() / 1_000_000L; }
	/**
	 * Time left before advanceNeutral zeroes the axis, never below 1 while pending, so 0 only
	 * means nothing is pending; for example, neutralSince 100 and now 130 give 15.
	 */
	long neutralDelayMillis(long now) {
		if (neutralSince < 0L) return 0L;
		return Math.max(1L, 45L - (now - neutralSince));
	}
	void advanceNeutral(long now) { if (neutralSince >= 0L && now - neutralSince >= 45L) { axisX = axisY = 0f; neutralSince = -1L; } }
	void configure(float left, float top, float width, float height, float scale) {
		reset();this.left=left;this.top=top;this.width=width;this.height=height;this.scale=scale;
		// The attack button sits 70 units in from the bottom-right corner, and the target button
		// 29 units right of it and 100 above; for example, left 0, width 1000 and scale 2 give
		// attackX 860.
		attackX=left+width-70f*scale; attackY=top+height-70f*scale;
		targetAttackX=attackX+29f*scale; targetAttackY=attackY-100f*scale;
		attackRadius=60f; targetAttackRadius=25f;
		lockX=left+34f*scale; lockY=top+height-166f*scale;
	}
	boolean circle(float x, float y, float cx, float cy, float r) { return Math.hypot(x-cx,y-cy)<=r*scale; }
	boolean attackAt(float x, float y) { return circle(x, y, attackX, attackY, attackRadius); }
	boolean targetAttackAt(float x, float y) { return circle(x, y, targetAttackX, targetAttackY, targetAttackRadius); }
	boolean buttonAt(float x, float y) { return attackAt(x, y) || targetAttackAt(x, y); }
	boolean steering() { return has(STICK); }
	boolean attacking() { return has(ATTACK); }
	void restoreAutoRun(boolean active, float directionX, float directionY) { autoRun=active; if (active) { axisX=directionX; axisY=directionY; } }
	float controlX() { return steering() || autoRun ? axisX : 0f; }
	float controlY() { return steering() || autoRun ? axisY : 0f; }
	int attackMode() { return attacking() ? 1 : has(TARGET_ATTACK) ? 2 : 0; }
	boolean has(int role) { for(Finger f:fingers.values()) if(f.role==role) return true; return false; }
	boolean owns(int id) { Finger f=fingers.get(id); return f!=null&&f.role>=STICK; }

	void down(int id, float x, float y, boolean dialogOpen, boolean inWorld) {
		int role=WORLD;
		if(!dialogOpen) {
			if(attackAt(x,y)) role=inWorld?ATTACK:CONSUMED;
			else if(targetAttackAt(x,y)) role=inWorld?TARGET_ATTACK:CONSUMED;
			else role=x>=left&&x<left+width/3f&&y>=top+height/2f&&!steering()?STICK_PENDING:CAMERA_PENDING;
		}
		fingers.put(id,new Finger(id,role,x,y));
		// A button press cancels auto-run and the lock, and zeroes the direction unless a stick is
		// still steering.
		if(role==ATTACK||role==TARGET_ATTACK) { autoRun=false; lockArmed=false; if(!steering()){axisX=axisY=0f; neutralSince=-1L;} }
		// The first two fingers that are not yet a stick or button turn into a pinch.
		Finger a=null,b=null;
		for(Finger f:fingers.values()) if(f.role==STICK_PENDING||f.role==CAMERA_PENDING||f.role==CAMERA){ if(a==null)a=f;else{b=f;break; } }
		if(b!=null){a.role=PINCH;b.role=PINCH;pinchDistance=distance(a,b);}
	}
	void position(int id,float x,float y){Finger f=fingers.get(id);if(f!=null){f.x=x;f.y=y;}}

	void move() {
		move(clockMillis());
	}

	void move(long now) {
		Finger a=null,b=null;
		for(Finger f:fingers.values()) {
			// Slop is 12 scaled units from where the finger went down.
			if((f.role==STICK_PENDING||f.role==CAMERA_PENDING)&&Math.hypot(f.x-f.startX,f.y-f.startY)>scale*12f) {
				if(f.role==STICK_PENDING&&!steering()) {
					// The stick centre is the touch start, kept 62.5 units inside every edge.
					f.role=STICK;autoRun=false;centerX=clamp(f.startX,left+62.5f*scale,left+width-62.5f*scale);centerY=clamp(f.startY,top+62.5f*scale,top+height-62.5f*scale);
				} else f.role=CAMERA;
			}
			if(f.role==STICK) {
				// Lock arms when the finger is at least 110 units from centre, above it and within
				// about 22 degrees of straight up (|dx| at most 0.4 times -dy); this is checked
				// again on every move.
				float dx=(f.x-centerX)/scale,dy=(f.y-centerY)/scale,mag=(float)Math.hypot(dx,dy); lockArmed=false;if(mag>=110f&&dy<0&&Math.abs(dx)<=-dy*.4f){lockArmed=true;}
				// Outside the 9.375 dead zone, the axis is the offset divided by max(62.5, mag),
				// so it grows to length 1 at the 62.5 ring and stays at 1 beyond it; dx 31.25
				// gives 0.5. Inside the dead zone, the old axis is kept until 45 ms have passed.
				float outer=Math.max(62.5f,mag);if(mag<9.375f){if(neutralSince<0L&&(axisX!=0f||axisY!=0f))neutralSince=now;advanceNeutral(now);}else{neutralSince=-1L;axisX=dx/outer;axisY=dy/outer;}
			} else if(f.role==CAMERA) camera((f.x-f.lastX)/scale,(f.y-f.lastY)/scale,0f,f.x,f.y);
			else if(f.role==PINCH){if(a==null)a=f;else b=f;}
			f.lastX=f.x;f.lastY=f.y;
		}
		// The pinch reports the change in spacing since the last move, then stores the current
		// spacing as the new baseline.
		if(a!=null&&b!=null){float current=distance(a,b);camera(0f,0f,(current-pinchDistance)/scale,(a.x+b.x)/2f,(a.y+b.y)/2f);pinchDistance=current;}
	}

	void up(int id) {
		Finger f=fingers.remove(id);
		if(f==null)return;
		// On releasing the stick, autoRun takes the lock state, and the direction is kept only
		// when auto-running.
		if(f.role==STICK){neutralSince=-1L;autoRun=lockArmed;lockArmed=false;if(!autoRun)axisX=axisY=0f;}
		else if(f.role==PINCH) for(Finger other:fingers.values()) if(other.role==PINCH)other.role=CONSUMED;
	}

	void reset(){fingers.clear();lockArmed=autoRun=false;axisX=axisY=0f;neutralSince=-1L;}

	/**
	 * Deltas that are all zero are not reported.
	 */
	private void camera(float horizontal,float vertical,float pinch,float x,float y){if(horizontal!=0f||vertical!=0f||pinch!=0f)listener.camera(horizontal,vertical,pinch);}
	private static float distance(Finger a,Finger b){return (float)Math.hypot(a.x-b.x,a.y-b.y);}
	private static float clamp(float value,float min,float max){return Math.max(min,Math.min(max,value));}
}
