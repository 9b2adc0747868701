/*
 * Shows the client side of a projectile lock session held in the lock cache, in two passes. In the
 * world pass, onSubmitCustomGeometry draws rotating corner brackets around each target marked on
 * screen; yellow brackets shrink, spin faster and brighten as lock progress rises, while red ones
 * pulse at a fixed size. In the GUI pass, renderLayer places an arrow on the screen border toward
 * each red target that is off screen, plus a status line at the top. Both passes first clear a
 * session the cache reports as stale after 4.5 seconds and draw nothing that frame.
 */
package by.TeldeNex.pud.client.ui;

import by.TeldeNex.pud.client.ProjectileLockClientCache;
import by.TeldeNex.pud.client.renderer.ModRenderTypes;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.util.Lang;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix3x2fStack;

/**
 * Subscribed on the client event bus, so the world geometry handler runs without manual
 * registration.
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public class ProjectileLockHUD {

    private ProjectileLockHUD() {}

    /**
     * Both passes need the master effects switch and the lock HUD switch on.
     */
    private static boolean renderEnabled() {
        return ModConfigClient.effectsMasterEnabled && ModConfigClient.effectProjectileLockHud;
    }

    /**
     * Clears the cache and returns true once it reports staleness for 4500 ms; callers then skip
     * the frame, so whichever pass runs first does the clearing.
     */
    private static boolean clearStaleSession() {
        if (ProjectileLockClientCache.isStale(4500L)) {
            ProjectileLockClientCache.clear();
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        if (!renderEnabled()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.options.hideGui) return;
        if (mc.screen != null) return;
        if (clearStaleSession()) return;
        if (!ProjectileLockClientCache.isSessionActive()) return;
        List<ProjectileLockClientCache.Entry> entries = ProjectileLockClientCache.getEntries();
        if (entries.isEmpty()) return;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        pose.pushPose();
        // Shifts the pose by minus the camera position, so vertices below can be given in world
        // coordinates.
        pose.translate(-cam.x(), -cam.y(), -cam.z());

        float time = (System.currentTimeMillis() % 1_000_000L) / 1000f;
        // addLine adds vertices in pairs, one pair per line segment in this buffer.
        collector.submitCustomGeometry(pose, ModRenderTypes.FX_ALPHA_NODEPTH_LINES, (p, buf) -> {
            for (ProjectileLockClientCache.Entry e : entries) {
                if (!e.onScreen) continue;
                double px = e.x;
                double py = e.y;
                double pz = e.z;
                // Prefers the live entity's centre at half its box height when the client still
                // has it, otherwise the cached position.
                Entity ent = mc.level.getEntity(e.entityId);
                if (ent != null) {
                    px = ent.getX();
                    py = ent.getY() + ent.getBbHeight() * 0.5;
                    pz = ent.getZ();
                }
                if (e.red) {
                    // Adding entityId offsets the phase so several red targets do not pulse in
                    // step; this alpha ranges from 0.44 to 0.92.
                    float alpha = 0.68f + 0.24f * (float) Math.sin(time * 5.0 + e.entityId);
                    float rot = time * 0.5f + e.entityId * 0.3f;
                    addLockCorners(buf, p, px, py, pz, 1.45f, rot, 1f, 0.24f, 0.18f, Math.max(0.25f, alpha));
                } else {
                    // At progress 0 the bracket half-size is 1.75 blocks, spinning at 1.5 rad/s
                    // with alpha 0.26; at progress 1 it is 1.2, spinning at 4.1 rad/s with alpha
                    // 0.9.
                    float half = 1.75f - 0.55f * e.progress;
                    float rot = time * (1.5f + 2.6f * e.progress) + e.entityId * 0.5f;
                    float alpha = 0.26f + 0.64f * e.progress;
                    addLockCorners(buf, p, px, py, pz, half, rot, 1f, 0.85f, 0.22f, alpha);
                }
            }
        });

        pose.popPose();
    }

    /**
     * Draws four corner marks of a square with half-size half, centred on the point and lying flat
     * at its height, rotated by rot about the vertical axis. Each arm runs inward from the corner
     * by d = 0.45 × half; e.g. half 1.2 gives arms 0.54 long.
     */
    private static void addLockCorners(VertexConsumer buf, PoseStack.Pose pose, double cx, double cy, double cz,
                                       float half, float rot, float r, float g, float b, float a) {
        float cos = (float) Math.cos(rot);
        float sin = (float) Math.sin(rot);
        float d = half * 0.45f;
        float[][] signs = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (float[] s : signs) {
            float sx = s[0];
            float sz = s[1];
            // Локальная Г-скоба угла прямоугольника в плоскости XZ, повёрнутая по Y.
            float ax = sx * half * cos - sz * half * sin;
            float az = sx * half * sin + sz * half * cos;
            // b keeps the z edge and pulls x inward, g keeps the x edge and pulls z inward, both
            // rotated the same way as corner a.
            float bx = sx * (half - d) * cos - sz * half * sin;
            float bz = sx * (half - d) * sin + sz * half * cos;
            float gx = sx * half * cos - sz * (half - d) * sin;
            float gz = sx * half * sin + sz * (half - d) * cos;
            addLine(buf, pose, cx + ax, cy, cz + az, cx + bx, cy, cz + bz, r, g, b, a);
            addLine(buf, pose, cx + ax, cy, cz + az, cx + gx, cy, cz + gz, r, g, b, a);
        }
    }

    /**
     * Adds one segment as two vertices of the same colour, transformed by the given pose.
     */
    private static void addLine(VertexConsumer buf, PoseStack.Pose pose,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buf.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(r, g, b, a);
        buf.addVertex(pose, (float) x2, (float) y2, (float) z2).setColor(r, g, b, a);
    }

    /** Стрелки к красным целям за границами кадра и строка состояния захвата. */
    public static void renderLayer(GuiGraphicsExtractor gui, DeltaTracker delta) {
        if (!renderEnabled()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.options.hideGui) return;
        if (mc.screen != null) return;
        if (clearStaleSession()) return;
        if (!ProjectileLockClientCache.isSessionActive()) return;

        int width = gui.guiWidth();
        int height = gui.guiHeight();
        List<ProjectileLockClientCache.Entry> entries = ProjectileLockClientCache.getEntries();
        if (!entries.isEmpty()) {
            Vec3 eye = mc.player.getEyePosition();
            Vec3 look = mc.player.getLookAngle().normalize();
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            if (right.lengthSqr() < 1.0E-6) right = new Vec3(1, 0, 0);
            right = right.normalize();
            Vec3 up = right.cross(look).normalize();
            float cx = width / 2f;
            float cy = height / 2f;
            // Arrows sit on a border 26 px in from each edge, but never closer than 48 px to the
            // centre.
            float halfW = Math.max(48f, width / 2f - 26f);
            float halfH = Math.max(48f, height / 2f - 26f);

            for (ProjectileLockClientCache.Entry e : entries) {
                // Targets already on screen get brackets in the world pass instead.
                if (e.onScreen) continue;
                // Стрелкой с края экрана отмечаем только красные цели.
                if (!e.red) continue;
                double px = e.x;
                double py = e.y;
                double pz = e.z;
                Entity ent = mc.level.getEntity(e.entityId);
                if (ent != null) {
                    px = ent.getX();
                    py = ent.getY() + ent.getBbHeight() * 0.5;
                    pz = ent.getZ();
                }

                Vec3 to = new Vec3(px - eye.x, py - eye.y, pz - eye.z);
                double dist = to.length();
                if (dist < 0.01) continue;
                Vec3 toN = to.scale(1.0 / dist);
                float dirX = (float) toN.dot(right);
                // Same camera-plane projection as the world pass markers, with Y negated for GUI
                // coordinates and a straight-down fallback for targets dead ahead or behind.
                float dirY = (float) -toN.dot(up);
                double len = Math.hypot(dirX, dirY);
                if (len < 1.0E-4) {
                    dirX = 0;
                    dirY = 1;
                    len = 1.0;
                }
                dirX /= len;
                dirY /= len;

                // Scale to the nearest border along the direction, the smaller of the side and
                // top/bottom distances. E.g. on a 480×270 GUI halfW = 214 and halfH = 109;
                // direction (0.6, 0.8) gives min(356.7, 136.25), so the arrow lands on the bottom
                // border.
                float tEdge = Float.MAX_VALUE;
                if (Math.abs(dirX) > 1.0E-4) tEdge = Math.min(tEdge, halfW / Math.abs(dirX));
                if (Math.abs(dirY) > 1.0E-4) tEdge = Math.min(tEdge, halfH / Math.abs(dirY));
                // Fallback for when neither component passes the threshold.
                if (tEdge == Float.MAX_VALUE) tEdge = halfH;

                float ax = cx + dirX * tEdge;
                float ay = cy + dirY * tEdge;
                float angle = (float) Math.atan2(dirY, dirX);

                drawArrow(gui, ax, ay, angle);

                String distText = (int) dist + "m";
                int tw = mc.font.width(distText);
                gui.text(mc.font, distText, (int) (ax - tw / 2f), (int) (ay + 9f), 0xFFFF9C8C, true);
            }
        }

        // Status line priority: salvo done first, then red out of total locked, then the scanning
        // text.
        boolean fired = ProjectileLockClientCache.isFired();
        int total = entries.size();
        int reds = ProjectileLockClientCache.countRed();
        if (fired) {
            String info = Lang.tr("pud.hud.lock.salvo_done");
            gui.text(mc.font, info, width / 2 - mc.font.width(info) / 2, 10, 0xFFB9C4CC, true);
        } else if (total > 0) {
            // reds and total are passed as arguments for the translated line.
            String info = Lang.tr("pud.hud.lock.locked", reds, total);
            gui.text(mc.font, info, width / 2 - mc.font.width(info) / 2, 10, 0xFFFFD24A, true);
        } else if (ProjectileLockClientCache.isSessionActive()) {
            String info = Lang.tr("pud.hud.lock.scanning");
            gui.text(mc.font, info, width / 2 - mc.font.width(info) / 2, 10, 0xAAFFD24A, true);
        }
    }

    /**
     * Same arrow shape as the warning HUD arrow, always in one fixed red.
     */
    private static void drawArrow(GuiGraphicsExtractor gui, float px, float py, float angleRad) {
        Matrix3x2fStack pose = gui.pose();
        pose.pushMatrix();
        pose.translate(px, py);
        pose.rotate(angleRad);
        int color = 0xE8FF4030;
        gui.fill(-11, -1, 0, 1, color);
        for (int i = 0; i < 9; i++) {
            int half = Math.max(1, Math.round(5.5f * (1f - i / 9f)));
            gui.fill(i, -half, i + 1, half, color);
        }
        pose.popMatrix();
    }
}
