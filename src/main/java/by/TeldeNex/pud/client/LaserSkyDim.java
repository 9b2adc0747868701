/*
 * Darkens the whole GUI with a translucent near-black fill for a window measured in level game
 * ticks. trigger stores the start tick, length and peak opacity in static state; renderLayer reads
 * them each frame, ramps opacity in and out, and calls reset once the window ends or the level is
 * gone.
 */
package by.TeldeNex.pud.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class LaserSkyDim {
    private LaserSkyDim() {}

    private static long startTick = -1L;
    private static int  totalTicks = 0;
    private static float maxAlpha = 0.75f;

    private static final int FADE_IN  = 60;
    private static final int FADE_OUT = 80;

    public static void trigger(int durationTicks, float maxAlphaArg) {
        Minecraft mc = Minecraft.getInstance();
        long now = (mc.level != null) ? mc.level.getGameTime() : 0L;
        startTick = now;
        // Lengths under 20 ticks are raised to 20, and the peak opacity is clamped to 0 to 0.92.
        totalTicks = Math.max(20, durationTicks);
        maxAlpha = Math.max(0f, Math.min(0.92f, maxAlphaArg));
    }

    public static void reset() { startTick = -1L; totalTicks = 0; }

    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        if (startTick < 0L || totalTicks <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { reset(); return; }
        if (mc.options.hideGui) return;

        long t = mc.level.getGameTime() - startTick;
        if (t < 0L || t >= totalTicks) {
            reset();
            return;
        }

        float a;
        // With length 200 and peak 0.75, tick 30 gives 0.375 (alpha 95), and ticks 121 to 199 fade
        // out.
        if (t < FADE_IN) {
            a = maxAlpha * (t / (float) FADE_IN);
        } else if (t > totalTicks - FADE_OUT) {
            a = maxAlpha * ((totalTicks - t) / (float) FADE_OUT);
        } else {
            a = maxAlpha;
        }

        int alpha = (int) (Math.max(0f, Math.min(1f, a)) * 0xFF);
        if (alpha <= 1) return;

        int color = (alpha << 24) | 0x05070E;
        gui.fill(0, 0, gui.guiWidth(), gui.guiHeight(), color);
    }
}
