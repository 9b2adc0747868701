/*
 * Builds a missile model in code rather than from a model file: an octagonal textured body with a
 * pointed nose and four fins. An untextured glow layer of two rings and a crossed star near the
 * nose pulses with time. Extraction stores the glide yaw and pitch plus the time in ticks. Submit
 * rotates the pose so the model's +z nose axis follows those angles, then queues the body and glow
 * under separate render types. All geometry goes out in four-vertex groups, and triangles repeat
 * one vertex to fill the fourth slot.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.TacticalNukeArrowEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Quaternionf;

public class TacticalNukeArrowRenderer extends EntityRenderer<TacticalNukeArrowEntity, PudEffectRenderState> {
    private static final int SIDES = 8;
    /**
     * Model units along the missile axis: the body runs from z -0.78 at the back to 0.46 at the
     * front, and the nose tip reaches 0.98. The fins extend 0.40 from the axis.
     */
    private static final float BODY_R = 0.13f;
    private static final float BODY_BACK = -0.78f;
    private static final float BODY_FRONT = 0.46f;
    private static final float NOSE_TIP = 0.98f;
    private static final float FIN_SPAN = 0.40f;

    /**
     * Texture v coordinates for the nose, the body ends and the fin edges. zForV depends on
     * V_FRONT and V_BACK lining up with BODY_FRONT and BODY_BACK.
     */
    private static final float V_NOSE = 0.02f;
    private static final float V_FRONT = 0.14f;
    private static final float V_BACK = 0.62f;
    private static final float V_FIN_A = 0.74f;
    private static final float V_FIN_B = 0.94f;

    /**
     * These texture v positions place the two glow rings. Through zForV they land at about z 0.305
     * and z -0.754.
     */
    private static final float[] BAND_V = {0.20f, 0.61f};

    public TacticalNukeArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected boolean affectedByCulling(TacticalNukeArrowEntity entity) {
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(TacticalNukeArrowEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yawDeg = entity.getGlideYaw();
        state.pitchDeg = entity.getGlidePitch();
        // Unlike the base effect renderer, this time stays in ticks and is not divided by 20.
        state.time = entity.tickCount + partialTick;
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!ModConfigClient.effectsMasterEnabled) return;

        // Push and pop keep these rotations from carrying over into anything else drawn with the
        // same stack.
        poseStack.pushPose();
        // Yaw turns the model about Y and pitch then tilts it about X in the yawed frame. Swapping
        // the two would tilt it about the wrong axis.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(-state.yawDeg)));
        poseStack.mulPose(new Quaternionf().rotationX((float) Math.toRadians(state.pitchDeg)));

        float t = state.time;
        // The pulse is computed once per frame and shared by every glow vertex.
        float k = pulseOf(t);

        // Body vertices carry UVs for the textured type, while glow vertices carry only colour for
        // SOLID_COLOR.
        collector.submitCustomGeometry(poseStack, ModRenderTypes.NUKE_BODY,
                (pose, vc) -> buildMissile(vc, pose));

        collector.submitCustomGeometry(poseStack, ModRenderTypes.SOLID_COLOR,
                (pose, vc) -> buildGlow(vc, pose, k, t));

        poseStack.popPose();
    }

    private static float pulseOf(float t) {
        // Each sine is remapped to the range 0 to 1. They are blended 70/30 and mapped into 0.25
        // to 1.0, so the glow never goes fully dark: both at 1 gives 1.0, and both at 0 gives
        // 0.25.
        float slow = 0.5f + 0.5f * (float) Math.sin(t * 0.35f);
        float fast = 0.5f + 0.5f * (float) Math.sin(t * 1.9f);
        return 0.25f + 0.75f * (0.7f * slow + 0.3f * fast);
    }

    // Maps a texture v coordinate on the body to its z position along the missile
    private static float zForV(float v) {
        // This is a linear map sending V_FRONT to BODY_FRONT and V_BACK to BODY_BACK. For example,
        // v 0.20 gives 0.46 − 0.06 × 1.24 / 0.48 ≈ 0.305.
        return BODY_FRONT + (v - V_FRONT) * (BODY_BACK - BODY_FRONT) / (V_BACK - V_FRONT);
    }

    private static void buildMissile(VertexConsumer vc, PoseStack.Pose pose) {
        // For each of the 8 sides, a body quad runs from back to front, then a nose facet meets at
        // the tip on the axis. The facet repeats its tip vertex so it fills a quad slot.
        for (int i = 0; i < SIDES; i++) {
            // The angles step by 45 degrees around a circle of radius 0.13, and each side covers
            // one eighth of the texture's u range.
            double a0 = Math.PI * 2.0 * i / SIDES;
            double a1 = Math.PI * 2.0 * (i + 1) / SIDES;
            float x0 = (float) Math.cos(a0) * BODY_R;
            float y0 = (float) Math.sin(a0) * BODY_R;
            float x1 = (float) Math.cos(a1) * BODY_R;
            float y1 = (float) Math.sin(a1) * BODY_R;
            float u0 = i / (float) SIDES;
            float u1 = (i + 1) / (float) SIDES;

            vtx(vc, pose, x0, y0, BODY_BACK, u0, V_BACK);
            vtx(vc, pose, x1, y1, BODY_BACK, u1, V_BACK);
            vtx(vc, pose, x1, y1, BODY_FRONT, u1, V_FRONT);
            vtx(vc, pose, x0, y0, BODY_FRONT, u0, V_FRONT);

            vtx(vc, pose, x0, y0, BODY_FRONT, u0, V_FRONT);
            vtx(vc, pose, x1, y1, BODY_FRONT, u1, V_FRONT);
            vtx(vc, pose, 0f, 0f, NOSE_TIP, (u0 + u1) * 0.5f, V_NOSE);
            vtx(vc, pose, 0f, 0f, NOSE_TIP, (u0 + u1) * 0.5f, V_NOSE);
        }

        // The four fins point along +x, −x, +y and −y.
        float[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (float[] d : dirs) {
            // Each fin's root edge sits at 60% of the body radius, inside the hull, so no gap
            // shows. The root spans 0.40 along z, and the tip reaches out to FIN_SPAN 0.06 ahead
            // of the back.
            float ix = d[0] * BODY_R * 0.60f;
            float iy = d[1] * BODY_R * 0.60f;
            float ox = d[0] * FIN_SPAN;
            float oy = d[1] * FIN_SPAN;
            vtx(vc, pose, ix, iy, BODY_BACK, 0.04f, V_FIN_B);
            vtx(vc, pose, ox, oy, BODY_BACK + 0.06f, 0.30f, 0.86f);
            vtx(vc, pose, ix, iy, BODY_BACK + 0.40f, 0.04f, V_FIN_A);
            vtx(vc, pose, ix, iy, BODY_BACK + 0.40f, 0.04f, V_FIN_A);

            // The same triangle is emitted again in reverse order, so the fin shows from both
            // sides even if back faces are culled.
            vtx(vc, pose, ix, iy, BODY_BACK, 0.04f, V_FIN_B);
            vtx(vc, pose, ix, iy, BODY_BACK + 0.40f, 0.04f, V_FIN_A);
            vtx(vc, pose, ox, oy, BODY_BACK + 0.06f, 0.30f, 0.86f);
            vtx(vc, pose, ox, oy, BODY_BACK + 0.06f, 0.30f, 0.86f);
        }
    }

    private static void buildGlow(VertexConsumer vc, PoseStack.Pose pose, float k, float t) {
        // Drift slides both rings together by up to ±0.035 along the axis.
        float drift = (float) Math.sin(t * 0.6f) * 0.035f;

        for (float v : BAND_V) {
            float zc = zForV(v) + drift;
            float half = 0.055f;
            // The ring radius is 4.5% larger than the body (about 0.136), so the rings sit just
            // outside the hull rather than in the same plane.
            float rr = BODY_R * 1.045f;
            // Alpha is fixed at 1, so the pulse shows only as brightness scaled by k.
            float cr = 0.06f * k;
            float cg = 0.95f * k;
            float cb = 0.85f * k;

            for (int i = 0; i < SIDES; i++) {
                double a0 = Math.PI * 2.0 * i / SIDES;
                double a1 = Math.PI * 2.0 * (i + 1) / SIDES;
                float x0 = (float) Math.cos(a0) * rr;
                float y0 = (float) Math.sin(a0) * rr;
                float x1 = (float) Math.cos(a1) * rr;
                float y1 = (float) Math.sin(a1) * rr;
                quadc(vc, pose, x0, y0, zc - half, x1, y1, zc - half,
                        x1, y1, zc + half, x0, y0, zc + half, cr, cg, cb);
            }
        }

        // The star half-size grows with the pulse, from 0.115 at k 0.25 to 0.16 at k 1. Three
        // squares in the XZ, YZ and XY planes cross at z 1.0, just past the nose tip.
        float s = 0.10f + 0.06f * k;
        float r = 0.80f * k;
        float g = 1.00f * k;
        float b = 1.00f * k;
        float zc = 1.0f;

        quadc(vc, pose, -s, 0, zc - s, s, 0, zc - s, s, 0, zc + s, -s, 0, zc + s, r, g, b);
        quadc(vc, pose, 0, -s, zc - s, 0, s, zc - s, 0, s, zc + s, 0, -s, zc + s, r, g, b);
        quadc(vc, pose, -s, -s, zc, s, -s, zc, s, s, zc, -s, s, zc, r, g, b);
    }

    private static void quadc(VertexConsumer vc, PoseStack.Pose pose,
                              float x1, float y1, float z1, float x2, float y2, float z2,
                              float x3, float y3, float z3, float x4, float y4, float z4,
                              float r, float g, float b) {
        vtxc(vc, pose, x1, y1, z1, r, g, b);
        vtxc(vc, pose, x2, y2, z2, r, g, b);
        vtxc(vc, pose, x3, y3, z3, r, g, b);
        vtxc(vc, pose, x4, y4, z4, r, g, b);
    }

    private static void vtx(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v) {
        // White vertex colour leaves the texture colours unchanged.
        vc.addVertex(pose, x, y, z).setUv(u, v).setColor(1f, 1f, 1f, 1f);
    }

    private static void vtxc(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float r, float g, float b) {
        vc.addVertex(pose, x, y, z).setColor(r, g, b, 1f);
    }
}
