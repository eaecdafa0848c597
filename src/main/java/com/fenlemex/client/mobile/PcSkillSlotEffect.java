/*
 * Draws two overlays on a skill slot: a dark pie over the remaining cooldown fraction, then a
 * selection glow while the skill's affect is active. The result is true when either overlay was
 * drawn, and release frees the glow.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

final class PcSkillSlotEffect {
    private final PcSlotSelectionEffect glow;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF sweep = new RectF();

    PcSkillSlotEffect(AssetManager assets) {
        glow = new PcSlotSelectionEffect(assets, false);
    }

    boolean draw(Canvas canvas, PcPlayerSkills skills, int skill, RectF rect, boolean circular) {
        float cooldown = skills.cooldownFraction(skill);
        if (cooldown > 0f) {
            canvas.save();
            canvas.clipRect(rect);
            paint.setColor(0xb0000000);
            // For square slots the sweep radius reaches the corners.
            float radius = Math.max(rect.width(), rect.height()) * (circular ? 0.5f : 0.708f);
            sweep.set(rect.centerX() - radius, rect.centerY() - radius,
                    rect.centerX() + radius, rect.centerY() + radius);
            // The pie ends at the top: with cooldown 0.25 it starts at 180 degrees and sweeps 90
            // clockwise, covering the last quarter before 12 o'clock.
            canvas.drawArc(sweep, -90f + 360f * (1f - cooldown), 360f * cooldown, true, paint);
            canvas.restore();
        }
        boolean affectActive = skills.activeAffect(skill);
        if (affectActive) {
            canvas.save();
            if (circular) {
                glow.drawRound(canvas, rect);
            } else {
                canvas.translate(rect.left, rect.top);
                // Square slots scale the 32-unit glow to the rectangle; circular slots use its
                // round variant instead.
                canvas.scale(rect.width() / 32f, rect.height() / 32f);
                glow.draw(canvas, 0f, 0f, 1);
            }
            canvas.restore();
        }
        return cooldown > 0f || affectActive;
    }

    void release() {
        glow.release();
    }
}
