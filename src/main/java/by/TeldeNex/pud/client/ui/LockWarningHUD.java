/*
 * Draws client HUD warnings around the crosshair from the warning cache. For each warning that is
 * still active, it draws an arrow on a ring around the screen centre pointing toward the warning's
 * world position, with the name and whole-metre distance below it. The direction is the target
 * vector projected onto the player's camera right and up axes, so depth is dropped. Level 1
 * warnings are red with a pulsing alpha and also show a pulsing translated banner near the bottom,
 * while other levels are yellow.
 */
package by.TeldeNex.pud.client.ui;

import by.TeldeNex.pud.client.LockWarningClientCache;
import by.TeldeNex.pud.config.ModConfigClient;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

/**
 * Стрелки к источникам предупреждений вокруг прицела: жёлтые и пульсирующие красные (уровень 1),
 * при красных — баннер внизу экрана. Позиции берутся из кэша, без поиска entity на клиенте.
 */
public class LockWarningHUD {
    /**
     * Age limit passed to the cache, so warnings older than 2.5 seconds are not drawn.
     */
    private static final long TTL_MS = 2500L;

    private LockWarningHUD() {}

    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        if (!ModConfigClient.effectsMasterEnabled) return;

        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player or level, with the GUI hidden, or while any screen is
        // open.
        if (mc.player == null || mc.level == null) return;
        if (mc.options.hideGui) return;
        if (mc.screen != null) return;

        List<LockWarningClientCache.Warning> warnings = LockWarningClientCache.getActive(TTL_MS);
        if (warnings.isEmpty()) return;

        int width = gui.guiWidth();
        int height = gui.guiHeight();

        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getLookAngle().normalize();
        // Right axis is look × world up; when looking straight up or down that cross product is
        // near zero, so world X is used instead of normalizing a zero vector.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0E-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        // Up is perpendicular to both right and look, completing the camera basis.
        Vec3 up = right.cross(look).normalize();

        float cx = width / 2f;
        float cy = height / 2f;
        // Ring radius is a fifth of the shorter GUI side but at least 46; e.g. a 480×270 GUI gives
        // 270 × 0.2 = 54.
        float radius = Math.max(46f, Math.min(width, height) * 0.20f);
        // Seconds wrapped every 1000 s, so the float keeps enough precision for the sine pulses.
        float time = (System.currentTimeMillis() % 1_000_000L) / 1000f;
        boolean anyRed = false;
        int index = 0;

        for (LockWarningClientCache.Warning w : warnings) {
            if (w.level == 1) anyRed = true;

            Vec3 to = new Vec3(w.x - eye.x, w.y - eye.y, w.z - eye.z);
            double dist = to.length();
            // A source at the eye has no usable direction and is skipped.
            if (dist < 0.01) continue;
            Vec3 toN = to.scale(1.0 / dist);

            float dirX = (float) toN.dot(right);
            // Y is negated because GUI Y grows downward; a source straight ahead or behind
            // projects to almost nothing and is pointed straight down instead.
            float dirY = (float) -toN.dot(up);
            double len = Math.hypot(dirX, dirY);
            if (len < 1.0E-4) {
                dirX = 0f;
                dirY = 1f;
                len = 1.0;
            }
            dirX /= len;
            dirY /= len;

            float ax = cx + dirX * radius;
            // Every second arrow is shifted 14 px down so labels of sources in similar directions
            // overlap less.
            float ay = cy + dirY * radius + ((index % 2) * 14f);
            float angle = (float) Math.atan2(dirY, dirX);

            boolean red = w.level == 1;
            int rgb = red ? 0xFFFF4030 : 0xFFFFD24A;
            // Red alpha swings between 0.4 and 1.0 of 230, about 1.1 pulses per second at 7 rad/s.
            float pulse = red ? (0.70f + 0.30f * (float) Math.sin(time * 7.0)) : 1.0f;
            int color = (((int) (230f * pulse)) << 24) | rgb;

            drawArrow(gui, ax, ay, angle, color);

            // Подпись под стрелкой — имя и расстояние.
            String distText = w.name + " " + (int) dist + "m";
            int tw = mc.font.width(distText);
            int textColor = red ? 0xFFFF6E5E : 0xFFFFD24A;
            gui.text(mc.font, distText, (int) (ax - tw / 2f), (int) (ay + 11f), textColor, true);
            index++;
        }

        if (anyRed) {
            String banner = Component.translatable("hud.pud.lock_warning").getString();
            int bw = mc.font.width(banner);
            float pulse = 0.65f + 0.35f * (float) Math.sin(time * 6.0);
            int bg = (((int) (120f * pulse)) << 24) | 0x300000;
            int fg = (((int) (235f * pulse)) << 24) | 0xFF4030;
            // Backing box 16 px high, padded 4 px either side of the text, sitting 30 to 46 px
            // above the bottom edge.
            gui.fill(width / 2 - bw / 2 - 4, height - 46, width / 2 + bw / 2 + 4, height - 30, bg);
            gui.text(mc.font, banner, width / 2 - bw / 2, height - 42, fg, true);
        }
    }

    /**
     * Builds a rightward arrow at the origin and lets the translate and rotate place it: a 2 px
     * shaft from x = -11 to 0 and a nine-column head whose half-height shrinks from 6 at i = 0 to
     * 1 at i = 8, tip at x = 9. Push and pop keep the transform from leaking into later draws.
     */
    private static void drawArrow(GuiGraphicsExtractor gui, float px, float py, float angleRad, int color) {
        Matrix3x2fStack pose = gui.pose();
        pose.pushMatrix();
        pose.translate(px, py);
        pose.rotate(angleRad);
        gui.fill(-11, -1, 0, 1, color);
        for (int i = 0; i < 9; i++) {
            int half = Math.max(1, Math.round(5.5f * (1f - i / 9f)));
            gui.fill(i, -half, i + 1, half, color);
        }
        pose.popMatrix();
    }
}
