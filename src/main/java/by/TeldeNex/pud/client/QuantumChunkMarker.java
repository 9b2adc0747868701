/*
 * Draws the radiation-chunk columns on the client. updateData swaps in a new list and stamps the
 * time. The render hook runs each frame and checks the toggle, the Quantumized state (shared with
 * QuantumHighlightHandler) and the staleness window before it submits any lines. The boxes are
 * built with QuantumHighlightHandler.addBox. The fields are volatile, so a write on one thread is
 * seen by the rendering thread.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.client.renderer.ModRenderTypes;
import by.TeldeNex.pud.network.RadiationChunkHighlightPayload;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Client store of the radiation-chunk markers the server sends while Quantumized (the nearest
 * chunks, every second). While the marker is on (F6), each chunk is outlined as a column around
 * the camera height, coloured from yellow (weak) to red (radiation 100).
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class QuantumChunkMarker {
    private QuantumChunkMarker() {}

    /**
     * With one update a second, this allows about three missed updates before the columns vanish.
     */
    private static final long STALE_MS = 3000L;
    /** Half the height of the drawn column, in blocks above and below the camera. */
    private static final double HALF_HEIGHT = 24.0;

    /**
     * Replaced whole by updateData and never changed in place, so a reader always sees a complete
     * list.
     */
    private static volatile List<RadiationChunkHighlightPayload.ChunkEntry> entries = List.of();
    private static volatile long updatedAtMs = 0L;
    private static volatile boolean markerEnabled = true;

    public static void updateData(List<RadiationChunkHighlightPayload.ChunkEntry> list) {
        // Stores the caller's list reference as given; no copy is made here.
        entries = list;
        updatedAtMs = System.currentTimeMillis();
    }

    public static void toggleMarker() {
        markerEnabled = !markerEnabled;
    }

    public static boolean isMarkerEnabled() {
        return markerEnabled;
    }

    @SubscribeEvent
    public static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        if (!markerEnabled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.options.hideGui || !QuantumHighlightHandler.quantumized(mc)) return;
        // updatedAtMs starts at 0, so nothing is drawn before the first update arrives.
        if (System.currentTimeMillis() - updatedAtMs > STALE_MS) return;
        // A local copy, so the lambda draws one list even if updateData swaps the field meanwhile.
        List<RadiationChunkHighlightPayload.ChunkEntry> list = entries;
        if (list.isEmpty()) return;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Shifting by the negative camera position lets the boxes be given in world coordinates.
        pose.translate(-cam.x(), -cam.y(), -cam.z());
        // The column spans 48 blocks centred on the camera, so it follows the player up and down.
        double y0 = cam.y() - HALF_HEIGHT;
        double y1 = cam.y() + HALF_HEIGHT;
        event.getSubmitNodeCollector().submitCustomGeometry(pose, ModRenderTypes.FX_ALPHA_NODEPTH_LINES, (p, buf) -> {
            for (RadiationChunkHighlightPayload.ChunkEntry e : list) {
                // t is clamped to 0..1. At radiation 0 the colour is (1, 0.9, 0.2) at alpha 0.55,
                // at 50 it is (1, 0.55, 0.15) at 0.75, and at 100 or more it is (1, 0.2, 0.1) at
                // 0.95.
                float t = Math.max(0f, Math.min(1f, e.radiationValue() / 100f));
                // A chunk coordinate times 16 is its minimum block corner; chunkX -2 gives x from
                // -32 to -16.
                double x0 = e.chunkX() * 16.0;
                double z0 = e.chunkZ() * 16.0;
                QuantumHighlightHandler.addBox(buf, p, x0, y0, z0, x0 + 16, y1, z0 + 16,
                        1f, 0.9f - 0.7f * t, 0.2f - 0.1f * t, 0.55f + 0.4f * t);
            }
        });
        pose.popPose();
    }
}
