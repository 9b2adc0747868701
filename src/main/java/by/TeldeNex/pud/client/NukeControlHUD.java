/*
 * Draws a fixed-size flight panel while a nuke entity is active or telemetry mode is on, but not
 * while a screen is open or the GUI is hidden. HudLayoutManager supplies the position under the
 * key "nuke_panel". All flight values come from NukeViewHandler, except heading, which is the
 * player's yaw, and throttle, which is read from the forward and back keys. Labels go through a
 * small translation cache.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.entity.TacticalNukeArrowEntity;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Flight telemetry HUD shown while a tactical nuke is active or telemetry mode is on.
 * All values are read from {@link NukeViewHandler}.
 */
public final class NukeControlHUD {

    /**
     * Inner panel width and height in pixels; the background extends 4 pixels beyond the left and
     * top edges.
     */
    private static final int W = 184;
    private static final int H = 116;

    private NukeControlHUD() {}

    /* ---------- translation cache, cleared every 40 game ticks ---------- */
    private static final HashMap<String, String> LBL = new HashMap<>();
    private static long lblRefreshTick = Long.MIN_VALUE;
    /**
     * Returns the translated string for a key, keeping it until 40 game ticks pass or game time
     * moves backwards, at which point the whole cache is cleared. Without a level, time reads as
     * 0, so the cache is not refreshed until a level appears.
     */
    private static String tr(String key) {
        long now = 0L;
        Minecraft m = Minecraft.getInstance();
        if (m.level != null) now = m.level.getGameTime();
        if (lblRefreshTick == Long.MIN_VALUE
                || now - lblRefreshTick >= 40
                || now < lblRefreshTick) {
            LBL.clear();
            lblRefreshTick = now;
        }
        String cached = LBL.get(key);
        if (cached != null) return cached;
        String value = Component.translatable(key).getString();
        LBL.put(key, value);
        return value;
    }

    /**
     * Formats ticks as mm:ss at 20 ticks per second and clamps negatives to zero; 1234 ticks is 61
     * seconds, shown as 01:01.
     */
    private static String mmss(int ticks) {
        int sec = Math.max(0, ticks) / 20;
        return String.format("%02d:%02d", sec / 60, sec % 60);
    }

    public static void renderLayer(GuiGraphicsExtractor g, Object delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        if (mc.screen != null) return;

        TacticalNukeArrowEntity nuke = NukeViewHandler.getActive(mc);
        if (nuke == null && !NukeViewHandler.isTelemetryMode()) return;

        // Requests a slot of W + 4 by H + 4 anchored near (4, 4); a null result skips drawing.
        int[] hud = HudLayoutManager.place("nuke_panel", 4, 4, W + 4, H + 4, HudLayoutManager.OffsetDir.DOWN_RIGHT);
        if (hud == null) return;

        // The content origin sits 4 pixels inside the slot, so the background fill at x - 4, y - 4
        // starts at the slot corner.
        int x = hud[0] + 4;
        int y = hud[1] + 4;

        // Background + header
        g.fill(x - 4, y - 4, x + W, y + H, 0xB4000000);
        g.fill(x - 4, y - 4, x + W, y - 2, 0xFF00E5A0);
        g.text(mc.font, tr("hud.pud.nuke.title"), x, y, 0xFF66FFE0, true);

        // HP + fuel bar
        int hpNow = (int) Math.ceil(NukeViewHandler.viewHp());
        String vid = tr("hud.pud.nuke.hp") + " " + hpNow + "/10";
        int vidW = mc.font.width(vid);
        g.text(mc.font, vid, x + W - vidW, y, hpNow <= 3 ? 0xFFFF7A6C : 0xFF9CFFD8, true);

        int fuel = NukeViewHandler.viewFuel();
        // The floor of 1 keeps the ratio finite when max fuel is 0. The ratio is clamped to 0..1,
        // and below 0.2 both the label and the bar switch to the low colours.
        int cap = Math.max(1, NukeViewHandler.viewMaxFuel());
        float ratio = Math.max(0f, Math.min(1f, fuel / (float) cap));
        boolean low = ratio < 0.2f;

        String fuelLbl = tr("hud.pud.nuke.fuel") + " " + mmss(fuel);
        int fLblW = mc.font.width(fuelLbl);
        g.text(mc.font, fuelLbl, x + (W - fLblW) / 2, y + 14, low ? 0xFFFF7A6C : 0xFF9CFFD8, true);
        int barX = x + 24;
        // The bar is 136 pixels wide, inset 24 on each side; a ratio of 0.25 fills 34 pixels.
        int barW = W - 48;
        g.fill(barX, y + 26, barX + barW, y + 29, 0x6620FFC0);
        g.fill(barX, y + 26, barX + (int) (barW * ratio), y + 29, low ? 0xFFFF5A48 : 0xFF00E5A0);

        // Telemetry rows
        double speed = NukeViewHandler.viewSpeed();
        double dist = NukeViewHandler.viewDistance(mc);

        String throttle;
        // Forward takes precedence when both movement keys are held.
        if (mc.options.keyUp.isDown()) throttle = tr("hud.pud.nuke.throttle.fast");
        else if (mc.options.keyDown.isDown()) throttle = tr("hud.pud.nuke.throttle.slow");
        else throttle = tr("hud.pud.nuke.throttle.normal");

        int ty = y + 34;
        // Speed is shown multiplied by 20, so 0.5 displays as 10.0; each row sits 11 pixels below
        // the previous one.
        g.text(mc.font, String.format("%s %.1f", tr("hud.pud.nuke.speed"), speed * 20.0), x, ty, 0xFFE8FFF8, true);
        ty += 11;
        g.text(mc.font, String.format("%s %.1f°", tr("hud.pud.nuke.heading"), mc.player.getYRot()), x, ty, 0xFFE8FFF8, true);
        ty += 11;
        g.text(mc.font, String.format("%s %.1f", tr("hud.pud.nuke.altitude"), NukeViewHandler.viewY()), x, ty, 0xFFE8FFF8, true);
        ty += 11;
        g.text(mc.font, String.format("%s %.0f", tr("hud.pud.nuke.distance"), dist), x, ty, 0xFFE8FFF8, true);
        ty += 11;
        g.text(mc.font, tr("hud.pud.nuke.throttle") + " " + throttle, x, ty, 0xFFFFC845, true);
        ty += 11;
        g.text(mc.font, String.format("%s %+.0f°", tr("hud.pud.nuke.roll"), NukeViewHandler.getRoll()), x, ty, 0xFFFFC845, true);

        ty += 12;
        g.text(mc.font, tr("hud.pud.nuke.hint"), x, ty, 0xFF7FA098, false);
    }

}
