/*
 * The fishing mini-game that PcFishingView draws and feeds with touches: a 30 by 30 fish swims in
 * a 278 by 226 field towards points picked at random, and a tap in the field hooks it when the
 * fish is inside the goal circle in the middle of the field (a hit, three of them catch it) and
 * misses otherwise. The round lasts the seconds the server opened it with. Coordinates are field
 * units with the origin at the field's top left; times are uptime milliseconds.
 */
package com.fenlemex.client.mobile;

import java.util.Random;

final class PcFishingGameModel {
    static final float WIDTH = 278, HEIGHT = 226, FISH = 30;
    /**
     * The goal circle is drawn at (68, 42) and is 142 units wide, so its centre is the field's;
     * the fish is in the goal while its centre is within GOAL of that centre.
     */
    static final float GOAL_X = 139, GOAL_Y = 113, GOAL = 56;
    static final int GOALS = 3;
    /**
     * A hit holds the fish on the hook for HANG ms, a miss shows its effect for MISS ms; taps in
     * either time count for nothing. The wave image is 40 units wide.
     */
    private static final long HANG = 500, MISS = 200;
    private static final float SPEED = 50, FLEE_SPEED = 150, WAVE = 40;

    boolean open, inGoal;
    long deadline, hangUntil, missUntil, waveAt;
    float x, y, rotation, waveX, waveY, effectX, effectY;
    int goals;

    private final Random random;
    private long opened, last;
    private float targetX, targetY, speed;

    PcFishingGameModel(Random random) {
        this.random = random;
    }

    /**
     * Starts a round of seconds seconds with the fish at the middle of the goal.
     */
    void open(int seconds, long now) {
        open = true;
        goals = 0;
        opened = last = now;
        deadline = now + seconds * 1000L;
        hangUntil = missUntil = waveAt = 0;
        x = GOAL_X - FISH / 2;
        y = GOAL_Y - FISH / 2;
        rotation = 0;
        wander();
        inGoal = true;
    }

    void close() {
        open = false;
        inGoal = false;
    }

    /**
     * Moves the fish for the time since the last call. A hooked fish stays still; one that reached
     * its point swims on to a new one.
     */
    void advance(long now) {
        long elapsed = Math.max(0, now - last);
        last = now;
        if (!open || now < hangUntil) return;
        float dx = targetX - x, dy = targetY - y;
        float distance = (float) Math.hypot(dx, dy);
        float step = speed * elapsed / 1000f;
        if (distance <= step) {
            x = targetX;
            y = targetY;
            wander();
        } else {
            x += dx / distance * step;
            y += dy / distance * step;
            rotation = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        inGoal = Math.hypot(x + FISH / 2 - GOAL_X, y + FISH / 2 - GOAL_Y) <= GOAL;
    }

    /**
     * The share of the round's time left, 1 at the start and 0 at the deadline.
     */
    float remaining(long now) {
        if (deadline <= opened) return 0;
        return Math.max(0f, Math.min(1f, (deadline - now) / (float) (deadline - opened)));
    }

    /**
     * A tap at x, y in the field: 0 while the hit or miss effect still shows, 1 for a hit, 3 for
     * the hit that makes the third goal, 2 for a miss. A hooked fish breaks free afterwards and
     * flees out of the goal.
     */
    int click(float x, float y, long now) {
        if (!open || now < hangUntil || now < missUntil) return 0;
        advance(now);
        waveAt = now;
        waveX = x - WAVE / 2;
        waveY = y - WAVE / 2;
        if (!inGoal) {
            missUntil = now + MISS;
            effectX = x;
            effectY = y;
            return 2;
        }
        goals++;
        hangUntil = now + HANG;
        effectX = this.x;
        effectY = this.y;
        inGoal = false;
        flee();
        return goals >= GOALS ? 3 : 1;
    }

    private void wander() {
        speed = SPEED;
        targetX = random.nextFloat() * (WIDTH - FISH);
        targetY = random.nextFloat() * (HEIGHT - FISH);
    }

    // A point 80 to 95 units from the goal's centre, inside the field.
    private void flee() {
        double angle = random.nextDouble() * Math.PI * 2;
        float distance = 80 + random.nextFloat() * 15;
        speed = FLEE_SPEED;
        targetX = Math.max(0, Math.min(WIDTH - FISH, GOAL_X - FISH / 2 + (float) Math.cos(angle) * distance));
        targetY = Math.max(0, Math.min(HEIGHT - FISH, GOAL_Y - FISH / 2 + (float) Math.sin(angle) * distance));
    }
}
