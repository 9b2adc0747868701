/*
 * Draws a marker over the nuke view's current target once a world is loaded, the HUD is visible
 * with no screen open, the master effects switch is on and NukeViewHandler reports an active view
 * with a target. renderLayer projects the target to GUI pixels through project, clamps the point
 * inside the screen, and draws corner brackets, a centre dot, a distance label and block
 * coordinates. project builds its own camera basis from the player's yaw, pitch and FOV setting,
 * and flags targets behind the camera so they are drawn at the screen edge with smaller brackets.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.config.ModConfigClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class NukeTargetHud
{
    private NukeTargetHud()
    {}

    private static final int COL_COORD = 0xFF4FE0FF;
    private static final int COL_ENTITY = 0xFF57FFC8;


    public static void renderLayer(GuiGraphicsExtractor g, Object deltaTracker)
    {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null)
            return;
        if (mc.options.hideGui || mc.screen != null)
            return;
        if (!ModConfigClient.effectsMasterEnabled)
            return;
        if (!NukeViewHandler.isActive() || !NukeViewHandler.hasTarget())
            return;

        int w = g.guiWidth();
        int h = g.guiHeight();


        int color = NukeViewHandler.targetKind() == 2 ? COL_ENTITY : COL_COORD;


        float[] p = project(
                mc,
                NukeViewHandler.targetX(),
                NukeViewHandler.targetY(),
                NukeViewHandler.targetZ(),
                w,
                h
        );
        if (p == null)
            return;

        int cx = Math.round(p[0]);
        int cy = Math.round(p[1]);
        // p[2] is set when the target lies behind the view and was pushed to the screen edge
        boolean off = p[2] > 0.5f;


        // A 14-pixel margin keeps the 11-pixel bracket fully on screen; on a 480-wide GUI an x of
        // 500 becomes 466.
        cx = Math.max(14, Math.min(w - 14, cx));
        cy = Math.max(14, Math.min(h - 14, cy));


        double dist = mc.player.position().distanceTo(new net.minecraft.world.phys.Vec3(
                NukeViewHandler.targetX(),
                NukeViewHandler.targetY(),
                NukeViewHandler.targetZ()
        ));


        // Each corner is two one-pixel strips, each arm pixels long; with half 11 and centre (100,
        // 50) the top-left pair spans x 89 to 94 along y 39, and y 39 to 44 along x 89.
        int arm = 5;
        int half = off ? 8 : 11;
        fill(g, cx - half, cy - half, cx - half + arm, cy - half + 1, color);
        fill(g, cx - half, cy - half, cx - half + 1, cy - half + arm, color);
        fill(g, cx + half - arm, cy - half, cx + half, cy - half + 1, color);
        fill(g, cx + half - 1, cy - half, cx + half, cy - half + arm, color);
        fill(g, cx - half, cy + half - 1, cx - half + arm, cy + half, color);
        fill(g, cx - half, cy + half - arm, cx - half + 1, cy + half, color);
        fill(g, cx + half - arm, cy + half - 1, cx + half, cy + half, color);
        fill(g, cx + half - 1, cy + half - arm, cx + half, cy + half, color);

        fill(g, cx - 1, cy - 1, cx + 1, cy + 1, color);


        String head = Component.translatable(
                NukeViewHandler.targetKind() == 2
                        ? "hud.pud.nuke.target.entity"
                        : "hud.pud.nuke.target.coord"
        ).getString();
        // Coordinates use floor so negative positions name the containing block, e.g. -0.5 becomes
        // -1, while the distance is simply truncated.
        String line1 = head + " " + (int) dist + "m";
        String line2 = (int) Math.floor(NukeViewHandler.targetX()) + " "
                + (int) Math.floor(NukeViewHandler.targetY()) + " "
                + (int) Math.floor(NukeViewHandler.targetZ());
        int tw1 = mc.font.width(line1);
        int tw2 = mc.font.width(line2);
        g.text(mc.font, line1, cx - tw1 / 2, cy + half + 3, color, true);
        g.text(mc.font, line2, cx - tw2 / 2, cy + half + 13, 0xFFB8FFF0, false);
    }

    private static void fill(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color)
    {

        g.fill(x1, y1, x2, y2, color);
    }



    // Projects a world point to screen coordinates using the player's view angles;
    // the third element is 1 when the point is behind the camera.
    private static float[] project(Minecraft mc, double tx, double ty, double tz, int w, int h)
    {
        // The origin is the camera entity's eyes, so during nuke view the projection is relative
        // to the nuke or its telemetry ghost rather than the player.
        Entity camEnt = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        if (camEnt == null)
            return null;

        Vec3 eye = camEnt.getEyePosition(1.0f);

        float vYaw = mc.player != null ? mc.player.getYRot() : camEnt.getYRot();
        float vPitch = mc.player != null ? mc.player.getXRot() : camEnt.getXRot();

        double yaw = Math.toRadians(vYaw);
        double pitch = Math.toRadians(vPitch);

        // Minecraft angles: yaw 0 faces +Z, yaw 90 faces -X, and positive pitch looks down, hence
        // the negated sines.
        Vec3 look = new Vec3(
                -Math.sin(yaw) * Math.cos(pitch),
                -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch)
        ).normalize();
        Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0));


        // At pitch ±90 the look vector is parallel to world up and the cross product is zero, so a
        // fixed +X axis avoids normalising a zero vector.
        if (right.lengthSqr() < 1.0e-6)
            right = new Vec3(1.0, 0.0, 0.0);

        right = right.normalize();
        Vec3 up = right.cross(look).normalize();

        Vec3 to = new Vec3(tx - eye.x, ty - eye.y, tz - eye.z);
        double depth = to.dot(look);

        // A point at or behind this depth cannot be divided by depth, so its in-plane direction is
        // pushed onto an ellipse 24 pixels inside the edges; on a 400x300 GUI a target straight to
        // the right lands at (376, 150).
        if (depth <= 0.05)
        {

            double sx0 = to.dot(right);
            double sy0 = to.dot(up);
            double len = Math.hypot(sx0, sy0);


            if (len < 1.0e-4)
                return new float[]{w * 0.5f, h * 0.5f, 1.0f};

            float ex = (float) (w * 0.5 + (sx0 / len) * (w * 0.5 - 24.0));
            float ey = (float) (h * 0.5 - (sy0 / len) * (h * 0.5 - 24.0));
            return new float[]{ex, ey, 1.0f};
        }

        double fov = Math.toRadians(Math.max(30.0, Math.min(120.0, (int) mc.options.fov().get())));
        double tanHalf = Math.tan(fov * 0.5);
        double aspect = (double) w / (double) h;

        // Perspective divide: the FOV is applied vertically, so the horizontal extent is widened
        // by the aspect ratio; an upward offset of depth times tanHalf gives ndcY 1, the top edge.
        double ndcX = (to.dot(right) / depth) / (tanHalf * aspect);
        double ndcY = (to.dot(up) / depth) / tanHalf;

        // Y is flipped because GUI y grows downward; targets outside the view fall beyond 0..w or
        // 0..h and are clamped by the caller.
        float sx = (float) ((ndcX * 0.5 + 0.5) * w);
        float sy = (float) ((0.5 - ndcY * 0.5) * h);
        return new float[]{sx, sy, 0.0f};
    }
}
