/*
 * Draws a beam entity on the client as glowing geometry between two points. extractRenderState
 * copies the owner, radius, colour mode, age, a clock in seconds and the two beam ends into a
 * PudEffectRenderState, with the ends made relative to the entity position. submit then reads only
 * that state. It checks config flags, owner visibility and camera distance, works out a fade alpha
 * and a set of perpendicular axes around the beam, and sends two geometry batches: a SOLID_COLOR
 * batch with tubes, a spiral ribbon, end discs and an impact ring, and a LASER batch with two
 * crossed textured bands. The static helpers build those shapes vertex by vertex, four vertices at
 * a time.
 */
package by.TeldeNex.pud.client.renderer;

import by.TeldeNex.pud.client.EffectVisibilityClientCache;
import by.TeldeNex.pud.config.FxQuality;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.LaserBeamEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

public class LaserRenderer extends EntityRenderer<LaserBeamEntity, PudEffectRenderState> {
    private static final int CORE_R = 186;
    private static final int CORE_G = 255;
    private static final int CORE_B = 244;

    private static final int MID_R = 0;
    private static final int MID_G = 226;
    private static final int MID_B = 250;

    private static final int OUTER_R = 0;
    private static final int OUTER_G = 118;
    private static final int OUTER_B = 148;

    public LaserRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean affectedByCulling(LaserBeamEntity entity) {
        // Frustum culling is off for this entity. submit does its own distance test against the
        // whole beam segment instead, so a beam whose entity position is off screen can still
        // draw.
        return false;
    }

    @Override
    public PudEffectRenderState createRenderState() {
        return new PudEffectRenderState();
    }

    @Override
    public void extractRenderState(LaserBeamEntity entity, PudEffectRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.ownerUUID = entity.getEffectOwnerUUID();
        state.radius = entity.getRadius();
        state.white = entity.isWhite();
        state.lifeTicks = entity.tickCount;
        // The clock is in seconds with sub-tick precision: game ticks plus partialTick, divided by
        // 20. For example, tick 200 with partialTick 0.5 gives 10.025.
        state.time = (entity.level().getGameTime() + partialTick) / 20.0f;

        Vec3 start = entity.getStart();
        Vec3 end = entity.getEnd();
        // When either end is missing, the beam fields are not written, and submit returns on a
        // null beamStart or beamEnd.
        if (start != null && end != null) {
            Vec3 pos = entity.position();
            // The ends are stored relative to the entity position because the pose stack passed to
            // submit is already placed there. submit adds state.x, y and z back only for its
            // distance test.
            state.beamStart = start.subtract(pos);
            state.beamEnd = end.subtract(pos);
        }
    }

    @Override
    public void submit(PudEffectRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // The checks run cheapest first: the master switch, then per-owner visibility, then the
        // flag for the current colour mode, since white beams and other beams have separate
        // toggles.
        if (!ModConfigClient.effectsMasterEnabled) return;
        if (!EffectVisibilityClientCache.canRenderOwner(state.ownerUUID)) return;
        if (state.white) {
            if (!ModConfigClient.effectWhiteBreathBeam) return;
        } else {
            if (!ModConfigClient.effectLaserSkyBeam) return;
        }
        if (state.beamStart == null || state.beamEnd == null) return;

        Vec3 localStart = state.beamStart;
        Vec3 localEnd = state.beamEnd;
        Vec3 worldStart = state.beamStart.add(state.x, state.y, state.z);
        Vec3 worldEnd = state.beamEnd.add(state.x, state.y, state.z);

        // The cull range never drops below 160, whatever FxQuality returns. Distance is measured
        // from the camera to the nearest point on the beam, so a long beam stays drawn while any
        // part of it is near.
        double fxDist = Math.max(FxQuality.renderDistance(), 160.0);
        if (distanceToSegmentSqr(camera.pos, worldStart, worldEnd) > fxDist * fxDist) return;

        Vec3 dir = localEnd.subtract(localStart);
        float len = (float) dir.length();
        // A near-zero-length beam would make the normalize call and the axes below meaningless, so
        // nothing is drawn.
        if (len < 0.01f) return;
        Vec3 norm = dir.normalize();
        // The helper axis must not be nearly parallel to the beam, or the cross product would be
        // close to zero. Beams within about 25 degrees of vertical (|dot| > 0.9) use the X axis
        // instead.
        Vec3 up = Math.abs(norm.dot(new Vec3(0, 1, 0))) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = norm.cross(up).normalize();
        // Recomputing up as right × norm makes right, up and norm mutually perpendicular unit
        // vectors. The circular cross-sections and the crossed bands rely on this.
        up = right.cross(norm).normalize();
        // This copy never changes again, so the lambdas below can capture it.
        Vec3 upF = up;

        // fade in over the first 5 ticks, fade out over the last 8 ticks of maxLife
        int maxLife = 40;
        // Worked values: life 2 gives fadeIn 0.4 and alpha 0.36. Life 36 gives fadeOut 0.5 and
        // alpha 0.45. From life 40 on, fadeOut is 0. Early on, fadeOut is above 1, but taking the
        // min with fadeIn caps it.
        int life = state.lifeTicks;
        float fadeIn = Math.min(1f, life / 5f);
        float fadeOut = 1f - Math.min(1f, ((life - (maxLife - 8)) / 8f));
        float alpha = Math.min(fadeIn, fadeOut) * 0.9f;

        int segs = FxQuality.laserSegs();
        boolean white = state.white;
        // The palette for each mode is in 0–255 units and is turned into 0–1 floats below. White
        // mode uses near-white shades; the other mode uses violet and blue shades.
        float CORE_R = white ? 255 : 200;
        float CORE_G = white ? 255 : 100;
        float CORE_B = white ? 255 : 255;

        float MID_R = white ? 236 : 100;
        float MID_G = white ? 244 : 180;
        float MID_B = white ? 255 : 255;

        float OUTER_R = white ? 200 : 40;
        float OUTER_G = white ? 224 : 60;
        float OUTER_B = white ? 255 : 150;

        // Wraps the clock into [0, 3600) seconds so the trig arguments built from it stay bounded.
        float time = state.time % 3600f;
        // The radius is floored at 0.1 so a zero or negative radius still gives visible widths; at
        // that floor, outerR is 0.035.
        float rScale = Math.max(0.1f, state.radius);

        float outerR = 0.35f * rScale;
        float cr0 = CORE_R / 255.0f;
        float cg0 = CORE_G / 255.0f;
        float cb0 = CORE_B / 255.0f;
        float mr0 = MID_R / 255.0f;
        float mg0 = MID_G / 255.0f;
        float mb0 = MID_B / 255.0f;
        float or0 = OUTER_R / 255.0f;
        float og0 = OUTER_G / 255.0f;
        float ob0 = OUTER_B / 255.0f;

        collector.submitCustomGeometry(poseStack, ModRenderTypes.SOLID_COLOR, (pose, buffer) -> {
            // The inner tube starts at 30% of alpha and fades to 30% of that at the far end. The
            // second tube is 1.9 times wider and much fainter, so it reads as a halo.
            tube(buffer, pose, localStart, localEnd, right, upF, segs, outerR, or0, og0, ob0, alpha * 0.30f, 0.30f);

            float glowR = outerR * 1.9f;
            tube(buffer, pose, localStart, localEnd, right, upF, segs, glowR, mr0, mg0, mb0, alpha * 0.07f, 0.30f);

            // The spiral makes two full turns over the beam length, because its angle grows by 4π
            // across spiralSegs steps. It also turns over time at 3 radians per second. Its ribbon
            // width sw grows from 4% to 8% of spiralR from start to end, and its colour blends
            // from core to mid.
            float spiralR = 0.25f * rScale;
            int spiralSegs = FxQuality.laserSpiralSegs();
            float prevAx = 0.0f, prevAy = 0.0f, prevAz = 0.0f;
            float prevBx = 0.0f, prevBy = 0.0f, prevBz = 0.0f;
            float prevAr = 1.0f, prevAg = 1.0f, prevAb = 1.0f, prevAa = 0.0f;
            float prevBr = 1.0f, prevBg = 1.0f, prevBb = 1.0f, prevBa = 0.0f;
            boolean hasPrev = false;
            for (int i = 0; i <= spiralSegs; i++) {
                float h = len * i / spiralSegs;
                float ang = i * 4.0f * (float) Math.PI / spiralSegs + time * 3.0f;
                float sw = 0.04f + (float) i / spiralSegs * 0.04f;

                float sx = (float) (right.x * Math.cos(ang) + upF.x * Math.sin(ang)) * spiralR;
                float sy = (float) (right.y * Math.cos(ang) + upF.y * Math.sin(ang)) * spiralR;
                float sz = (float) (right.z * Math.cos(ang) + upF.z * Math.sin(ang)) * spiralR;

                float px = (float) (localStart.x + norm.x * h);
                float py = (float) (localStart.y + norm.y * h);
                float pz = (float) (localStart.z + norm.z * h);

                // The spiral alpha pulses between 0 and 0.7 × alpha as sin(ang + time) swings.
                float spiralAlpha = alpha * 0.7f * (0.5f + 0.5f * (float) Math.sin(ang + time));

                float colR = (CORE_R / 255.0f) + (MID_R / 255.0f - CORE_R / 255.0f) * ((float) i / spiralSegs);
                float colG = (CORE_G / 255.0f) + (MID_G / 255.0f - CORE_G / 255.0f) * ((float) i / spiralSegs);
                float colB = (CORE_B / 255.0f) + (MID_B / 255.0f - CORE_B / 255.0f) * ((float) i / spiralSegs);

                float ax = px + sx;
                float ay = py + sy;
                float az = pz + sz;
                float bx = px + sx * (1.0f + sw);
                float by = py + sy * (1.0f + sw);
                float bz = pz + sz * (1.0f + sw);

                // The first step only records a pair of points. Each later step closes a quad from
                // the previous pair to the current one, with the outer edge darker and fainter
                // than the inner edge.
                if (hasPrev) {
                    buffer.addVertex(pose, prevAx, prevAy, prevAz).setColor(prevAr, prevAg, prevAb, prevAa).setLight(15728880);
                    buffer.addVertex(pose, prevBx, prevBy, prevBz).setColor(prevBr, prevBg, prevBb, prevBa).setLight(15728880);
                    buffer.addVertex(pose, bx, by, bz).setColor(colR * 0.5f, colG * 0.5f, colB * 0.5f, spiralAlpha * 0.3f).setLight(15728880);
                    buffer.addVertex(pose, ax, ay, az).setColor(colR, colG, colB, spiralAlpha).setLight(15728880);
                }

                prevAx = ax;
                prevAy = ay;
                prevAz = az;
                prevBx = bx;
                prevBy = by;
                prevBz = bz;
                prevAr = colR;
                prevAg = colG;
                prevAb = colB;
                prevAa = spiralAlpha;
                prevBr = colR * 0.5f;
                prevBg = colG * 0.5f;
                prevBb = colB * 0.5f;
                prevBa = spiralAlpha * 0.3f;
                hasPrev = true;
            }

            float glowAlpha = alpha * 0.5f;
            // The end glows are flat discs in the horizontal plane, white at the centre and
            // core-coloured at the rim. The disc at the far end is slightly larger and brighter at
            // its rim.
            disc(buffer, pose, localStart, 0.2f, 1.0f, 1.0f, 1.0f, glowAlpha, cr0, cg0, cb0, glowAlpha * 0.5f);
            disc(buffer, pose, localEnd, 0.25f, 1.0f, 1.0f, 1.0f, glowAlpha, cr0, cg0, cb0, glowAlpha * 0.6f);

            // Impact alpha pulses between 0.05 and 0.85 of alpha at 12 radians per second, and the
            // ring is skipped when it is nearly invisible.
            float impactAlpha = alpha * (0.45f + 0.4f * (float) Math.sin(time * 12.0));
            if (impactAlpha > 0.02f) {
                float ix = (float) localEnd.x;
                float iy = (float) localEnd.y;
                float iz = (float) localEnd.z;
                float pGx = 0.0f, pGz = 0.0f;
                // Rim points sit at 12 evenly spaced angles, with a radius that wobbles ±25%
                // around 0.7 × rScale. Each i > 0 emits a wedge from the centre to the previous
                // and current rim points, repeating the last vertex to fill four slots. The
                // previous point's rim alpha is recomputed with i − 1, so neighbouring wedges
                // agree on their shared edge.
                for (int i = 0; i <= 11; i++) {
                    double a = (i * Math.PI * 2.0) / 12.0;
                    float gr = 0.7f * rScale * (1.0f + 0.25f * (float) Math.sin(time * 9.0 + i));
                    float gx = (float) (Math.cos(a) * gr);
                    float gz = (float) (Math.sin(a) * gr);
                    float galpha = Math.max(0.0f, impactAlpha * (0.5f - 0.3f * (float) Math.sin(time * 5.0 + i)));
                    if (i > 0) {
                        buffer.addVertex(pose, ix, iy, iz).setColor(1.0f, 1.0f, 1.0f, impactAlpha).setLight(15728880);
                        buffer.addVertex(pose, ix + pGx, iy, iz + pGz).setColor(cr0, cg0, cb0, Math.max(0.0f, impactAlpha * (0.5f - 0.3f * (float) Math.sin(time * 5.0 + (i - 1))))).setLight(15728880);
                        buffer.addVertex(pose, ix + gx, iy, iz + gz).setColor(cr0, cg0, cb0, galpha).setLight(15728880);
                        buffer.addVertex(pose, ix + gx, iy, iz + gz).setColor(cr0, cg0, cb0, galpha).setLight(15728880);
                    }
                    pGx = gx;
                    pGz = gz;
                }
            }
        });

        // The two crossed bands go to the LASER type: one spans along right and one along up, so
        // the beam shows width from any viewing side. Non-white beams get a slight tint.
        float bandWidth = 0.26f * rScale;
        float bandR = white ? 1.0f : 0.92f;
        float bandG = white ? 1.0f : 0.85f;
        float bandB = white ? 1.0f : 1.0f;
        collector.submitCustomGeometry(poseStack, ModRenderTypes.LASER, (pose, buffer) -> {
            laserBand(buffer, pose, localStart, localEnd, right, bandWidth, alpha, bandR, bandG, bandB);
            laserBand(buffer, pose, localStart, localEnd, upF, bandWidth, alpha, bandR, bandG, bandB);
        });
    }

    /**
     * Builds segs side quads around the ls–le axis, taking corner offsets from the unit circle in
     * the right/up plane scaled by radius. Start vertices use aHead and end vertices use aHead ×
     * aTailFactor, so the tube fades along its length. A segs of 0 draws nothing.
     */
    private static void tube(com.mojang.blaze3d.vertex.VertexConsumer v, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                             Vec3 ls, Vec3 le, Vec3 right, Vec3 up, int segs, float radius,
                             float r, float g, float b, float aHead, float aTailFactor) {
        for (int i = 0; i < segs; i++) {
            float a1 = i * 2.0f * (float) Math.PI / segs;
            float a2 = (i + 1) * 2.0f * (float) Math.PI / segs;
            float x1 = (float) (right.x * Math.cos(a1) + up.x * Math.sin(a1)) * radius;
            float y1 = (float) (right.y * Math.cos(a1) + up.y * Math.sin(a1)) * radius;
            float z1 = (float) (right.z * Math.cos(a1) + up.z * Math.sin(a1)) * radius;
            float x2 = (float) (right.x * Math.cos(a2) + up.x * Math.sin(a2)) * radius;
            float y2 = (float) (right.y * Math.cos(a2) + up.y * Math.sin(a2)) * radius;
            float z2 = (float) (right.z * Math.cos(a2) + up.z * Math.sin(a2)) * radius;
            v.addVertex(pose, (float) ls.x + x1, (float) ls.y + y1, (float) ls.z + z1).setColor(r, g, b, aHead).setLight(15728880);
            v.addVertex(pose, (float) ls.x + x2, (float) ls.y + y2, (float) ls.z + z2).setColor(r, g, b, aHead).setLight(15728880);
            v.addVertex(pose, (float) le.x + x2, (float) le.y + y2, (float) le.z + z2).setColor(r, g, b, aHead * aTailFactor).setLight(15728880);
            v.addVertex(pose, (float) le.x + x1, (float) le.y + y1, (float) le.z + z1).setColor(r, g, b, aHead * aTailFactor).setLight(15728880);
        }
    }

    /**
     * Draws eight wedges around center in the XZ plane, starting from the rim point at angle 0.
     * Each wedge is the centre, the previous rim point and the current rim point, with the current
     * point sent twice to make four vertices.
     */
    private static void disc(com.mojang.blaze3d.vertex.VertexConsumer v, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                             Vec3 center, float radius, float cr, float cg, float cb, float aCenter,
                             float rr, float rg, float rb, float aRing) {
        float cx = (float) center.x;
        float cy = (float) center.y;
        float cz = (float) center.z;
        float pGx = radius;
        float pGz = 0.0f;
        for (int i = 1; i <= 8; i++) {
            double a = (i * Math.PI * 2.0) / 8.0;
            float gx = (float) (Math.cos(a) * radius);
            float gz = (float) (Math.sin(a) * radius);
            v.addVertex(pose, cx, cy, cz).setColor(cr, cg, cb, aCenter).setLight(15728880);
            v.addVertex(pose, cx + pGx, cy, cz + pGz).setColor(rr, rg, rb, aRing).setLight(15728880);
            v.addVertex(pose, cx + gx, cy, cz + gz).setColor(rr, rg, rb, aRing).setLight(15728880);
            v.addVertex(pose, cx + gx, cy, cz + gz).setColor(rr, rg, rb, aRing).setLight(15728880);
            pGx = gx;
            pGz = gz;
        }
    }

    /**
     * Draws one flat quad of the given width, centred on the start–end line and spread along side.
     * U runs from 0 to 1 from start to end and V from 0 to 1 across, so the texture stretches over
     * the whole length.
     */
    static void laserBand(com.mojang.blaze3d.vertex.VertexConsumer v, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                          Vec3 start, Vec3 end, Vec3 side, float width, float alpha, float cr, float cg, float cb) {
        float half = width * 0.5f;
        float sx = (float) side.x;
        float sy = (float) side.y;
        float sz = (float) side.z;
        float ax1 = (float) start.x - sx * half;
        float ay1 = (float) start.y - sy * half;
        float az1 = (float) start.z - sz * half;
        float ax2 = (float) start.x + sx * half;
        float ay2 = (float) start.y + sy * half;
        float az2 = (float) start.z + sz * half;
        float bx1 = (float) end.x - sx * half;
        float by1 = (float) end.y - sy * half;
        float bz1 = (float) end.z - sz * half;
        float bx2 = (float) end.x + sx * half;
        float by2 = (float) end.y + sy * half;
        float bz2 = (float) end.z + sz * half;

        v.addVertex(pose, ax1, ay1, az1).setUv(0.0f, 0.0f).setColor(cr, cg, cb, alpha).setLight(15728880);
        v.addVertex(pose, ax2, ay2, az2).setUv(0.0f, 1.0f).setColor(cr, cg, cb, alpha).setLight(15728880);
        v.addVertex(pose, bx2, by2, bz2).setUv(1.0f, 1.0f).setColor(cr, cg, cb, alpha).setLight(15728880);
        v.addVertex(pose, bx1, by1, bz1).setUv(1.0f, 0.0f).setColor(cr, cg, cb, alpha).setLight(15728880);
    }

    /**
     * Returns the squared distance from p to the closest point of segment ab, found by projecting
     * p onto the line and clamping t to [0, 1]. A near-zero segment falls back to the distance
     * from a. For example, a = (0,0,0), b = (10,0,0) and p = (15,3,0) give t = 1.5, clamped to 1,
     * so the result is 5² + 3² = 34.
     */
    static double distanceToSegmentSqr(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        if (len2 < 1.0e-6) {
            return p.distanceToSqr(a);
        }
        double t = p.subtract(a).dot(ab) / len2;
        t = Math.max(0.0, Math.min(1.0, t));
        return p.distanceToSqr(a.add(ab.scale(t)));
    }
}
