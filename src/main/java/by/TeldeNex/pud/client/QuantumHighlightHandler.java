/*
 * updateData receives the server's highlight list, tallies a count per type into a fresh array and
 * resolves the locked-target entry to a nearby client entity. The count and UUID getters check
 * fresh(), so the HUD reads zero and no target once updates stop for over 3000 ms. The render hook
 * draws one outline per entry while the player is Quantumized. addBox and quantumized are
 * package-visible and are also used by QuantumChunkMarker.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.client.renderer.ModRenderTypes;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.network.HighlightPayload;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Client store of the Quantumized x-ray highlights: counts per type for the Quantum HUD, the
 * locked target, and see-through outlines drawn while the player is Quantumized. The server
 * resends the list every second; data older than STALE_MS counts as gone.
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class QuantumHighlightHandler {
    private QuantumHighlightHandler() {}

    /**
     * Three seconds covers about two missed one-second resends before the data counts as gone.
     */
    private static final long STALE_MS = 3000L;
    /** Outline colours per type id, the same as the Quantum HUD's line colours. */
    private static final int[] TYPE_COLORS = {0xFFFF4444, 0xFFFFAA00, 0xFF00FFFF, 0xFFFFFFFF, 0xFF66FF33};

    private static volatile List<HighlightPayload.HighlightEntry> entries = List.of();
    /**
     * Sized to the enum and indexed by HighlightType ordinal.
     */
    private static volatile int[] counts = new int[HighlightPayload.HighlightType.values().length];
    private static volatile long updatedAtMs = 0L;
    /**
     * Name, colour and UUID of the locked target; clearLockedTarget restores these defaults.
     */
    private static volatile String lockedName = "";
    private static volatile int lockedColor = 0xFFFF4444;
    private static volatile UUID lockedUUID = null;

    public static void updateData(List<HighlightPayload.HighlightEntry> list) {
        // Counts are built into a new array and then published, so readers never see a
        // half-counted array.
        int[] c = new int[HighlightPayload.HighlightType.values().length];
        HighlightPayload.HighlightEntry locked = null;
        for (HighlightPayload.HighlightEntry e : list) {
            // fromId maps the wire id to its enum slot. Locked-target entries are counted in their
            // own slot as well.
            c[HighlightPayload.HighlightType.fromId(e.typeId()).ordinal()]++;
            // If several entries are locked targets, the last one in the list wins.
            if (e.typeId() == HighlightPayload.HighlightType.LOCKED_TARGET.id) locked = e;
        }
        entries = list;
        counts = c;
        // The timestamp is set after entries and counts, so a reader that sees it fresh also finds
        // the new data.
        updatedAtMs = System.currentTimeMillis();
        if (locked == null) {
            clearLockedTarget();
        } else {
            lockedName = locked.displayName();
            lockedColor = locked.overlayColor();
            // May be null when no matching entity is loaded; the name and colour are still stored.
            lockedUUID = resolveEntity(locked.x(), locked.y(), locked.z());
        }
    }

    /**
     * The payload carries a position, not an id: the locked target is the nearest living entity
     * the client knows within 3 blocks of it, or null if none is loaded.
     */
    private static UUID resolveEntity(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The search box is 6 blocks on each axis, so a corner candidate can be up to about 5.2
        // blocks away; the nearest one wins.
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class, new AABB(x - 3, y - 3, z - 3, x + 3, y + 3, z + 3))) {
            // Skipping the local player keeps their own body from becoming the target.
            if (e == mc.player) continue;
            // Squared distance is enough to pick the minimum without a square root.
            double d = e.distanceToSqr(x, y, z);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best != null ? best.getUUID() : null;
    }

    private static boolean fresh() {
        // Inclusive, so data exactly 3000 ms old still counts.
        return System.currentTimeMillis() - updatedAtMs <= STALE_MS;
    }

    private static int count(HighlightPayload.HighlightType type) {
        return fresh() ? counts[type.ordinal()] : 0;
    }

    /**
     * The total includes the locked-target entries.
     */
    public static int getHighlightCount() { return fresh() ? entries.size() : 0; }
    public static int getEntityCount() { return count(HighlightPayload.HighlightType.ENTITY); }
    public static int getChestCount() { return count(HighlightPayload.HighlightType.CHEST); }
    public static int getOreCount() { return count(HighlightPayload.HighlightType.ORE); }
    public static int getPlayerCount() { return count(HighlightPayload.HighlightType.PLAYER); }
    public static int getRadBlockCount() { return count(HighlightPayload.HighlightType.RADIATION_BLOCK); }

    public static UUID getLockedTargetUUID() { return fresh() ? lockedUUID : null; }
    /**
     * Name and colour are returned regardless of freshness; they change only through updateData or
     * clearLockedTarget.
     */
    public static String getLockedTargetName() { return lockedName; }
    public static int getLockedTargetColor() { return lockedColor; }

    public static void clearLockedTarget() {
        lockedName = "";
        lockedColor = 0xFFFF4444;
        lockedUUID = null;
    }

    /** True while the local player is Quantumized, by the server's phase message or the effect. */
    static boolean quantumized(Minecraft mc) {
        // Either source is enough; a null player always means false.
        return mc.player != null && (QuantumPhaseClient.isActive() || mc.player.hasEffect(ModEffects.quantumizedHolder()));
    }

    @SubscribeEvent
    public static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Stale data is not drawn even though entries still holds it.
        if (mc.level == null || mc.options.hideGui || !quantumized(mc) || !fresh()) return;
        List<HighlightPayload.HighlightEntry> list = entries;
        if (list.isEmpty()) return;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(-cam.x(), -cam.y(), -cam.z());
        // No-depth lines, so the outlines show through blocks.
        event.getSubmitNodeCollector().submitCustomGeometry(pose, ModRenderTypes.FX_ALPHA_NODEPTH_LINES, (p, buf) -> {
            for (HighlightPayload.HighlightEntry e : list) {
                int type = e.typeId();
                // Chest, ore and radiation-block entries are drawn as block cubes; all other
                // types, locked target included, get the entity box.
                boolean block = type == HighlightPayload.HighlightType.CHEST.id
                        || type == HighlightPayload.HighlightType.ORE.id
                        || type == HighlightPayload.HighlightType.RADIATION_BLOCK.id;
                // The locked target uses the colour its payload carries; the other types use the
                // palette by ordinal. The palette's alpha byte is ignored, because alpha is fixed
                // per shape below.
                int argb = type == HighlightPayload.HighlightType.LOCKED_TARGET.id ? e.overlayColor()
                        : TYPE_COLORS[HighlightPayload.HighlightType.fromId(type).ordinal()];
                // Unpacks the channels of the ARGB int; 0xFFFFAA00 gives r 1.0, g about 0.667 and
                // b 0.
                float r = (argb >> 16 & 0xFF) / 255f, g = (argb >> 8 & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
                if (block) {
                    // Block entries carry the block's corner coordinates.
                    addBox(buf, p, e.x(), e.y(), e.z(), e.x() + 1, e.y() + 1, e.z() + 1, r, g, b, 0.8f);
                } else {
                    // Entity entries carry the feet position; a player-sized box is drawn around it.
                    addBox(buf, p, e.x() - 0.4, e.y(), e.z() - 0.4, e.x() + 0.4, e.y() + 1.8, e.z() + 0.4, r, g, b, 0.9f);
                }
            }
        });
        pose.popPose();
    }

    /** The 12 edges of an axis-aligned box as line vertex pairs. */
    static void addBox(VertexConsumer buf, PoseStack.Pose pose, double x0, double y0, double z0,
                       double x1, double y1, double z1, float r, float g, float b, float a) {
        // The four XZ corners go around the rectangle in order, so entries i and (i+1)%4 are
        // always adjacent.
        double[][] corners = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        for (int i = 0; i < 4; i++) {
            double[] c = corners[i];
            double[] n = corners[(i + 1) % 4];
            // Each pass adds a bottom edge, a top edge and one vertical edge. Four passes give the
            // 12 edges as 24 vertices.
            addLine(buf, pose, c[0], y0, c[1], n[0], y0, n[1], r, g, b, a);
            addLine(buf, pose, c[0], y1, c[1], n[0], y1, n[1], r, g, b, a);
            addLine(buf, pose, c[0], y0, c[1], c[0], y1, c[1], r, g, b, a);
        }
    }

    private static void addLine(VertexConsumer buf, PoseStack.Pose pose, double x1, double y1, double z1,
                                double x2, double y2, double z2, float r, float g, float b, float a) {
        // The two vertices make one segment under the lines render type. Coordinates are narrowed
        // to float here.
        buf.addVertex(pose, (float) x1, (float) y1, (float) z1).setColor(r, g, b, a);
        buf.addVertex(pose, (float) x2, (float) y2, (float) z2).setColor(r, g, b, a);
    }
}
