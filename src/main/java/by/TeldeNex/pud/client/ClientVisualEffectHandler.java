/*
 * Keeps a client-side queue of short timed visual effects and draws them on each custom-geometry
 * submit event. Callers add an effect through either playOnce overload, and addEffect keeps at
 * most 24 by dropping the oldest. On each event, onSubmitCustomGeometry measures every effect's
 * progress from game time plus the partial tick. It removes finished effects, skips ones that are
 * too far, faint or still delayed, and dispatches by type to a renderer. Renderers build strips
 * and fans around the origin after the pose is moved camera-relative, using the small draw helpers
 * lower down. An effect's clock starts at the first event that sees it, not when it is queued.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.client.renderer.ModRenderTypes;
import by.TeldeNex.pud.config.FxQuality;
import by.TeldeNex.pud.config.ModConfigClient;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;

/**
 * Static-only holder registered on the client event bus for the "pu_dragon" mod. All of its state
 * is the one shared effect queue below.
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class ClientVisualEffectHandler {
    /**
     * Private so the class is never instantiated; everything is reached statically.
     */
    private ClientVisualEffectHandler() {
    }

    /**
     * Shared between the playOnce callers and the render handler. Insertion order is age order, so
     * poll() always removes the oldest queued effect. Being a concurrent queue, its iterator never
     * throws ConcurrentModificationException when effects are added or removed during a render
     * pass.
     */
    private static final ConcurrentLinkedQueue<ActiveEffect> ACTIVE_EFFECTS = new ConcurrentLinkedQueue<>();
    /**
     * Hard cap on queued effects; adding a 25th evicts the oldest one, whether or not it has
     * started.
     */
    private static final int MAX_ACTIVE_EFFECTS = 24;

    /**
     * Drops every queued and running effect at once. No other state needs resetting, because each
     * effect carries its own start time.
     */
    public static void clearActiveEffects() {
        ACTIVE_EFFECTS.clear();
    }

    /**
     * Raw-argument overload. When boomComplexity() is 0, VERTICAL_AURA and CROSS_FLARE are
     * discarded before queuing. The duration is raised to at least 1 so the progress division
     * never divides by zero. Every other option keeps the ActiveEffect defaults: radius scale 0.15
     * to 1, alpha scale 1 to 0, additive, no depth test, 12 rings, 24 segments, no delay and time
     * scale 1.
     */
    public static void playOnce(EffectType type, Vec3 pos, int durationTicks, float red, float green, float blue, float alpha, float radius) {
        if (FxQuality.boomComplexity() == 0 && (type == EffectType.VERTICAL_AURA || type == EffectType.CROSS_FLARE)) {
            return;
        }
        addEffect(new ActiveEffect(type, pos.x, pos.y, pos.z, Math.max(1, durationTicks), red, green, blue, alpha, radius));
    }

    /**
     * Overload that takes a Parameters object. It applies the same complexity filter, then copies
     * every option field onto the new ActiveEffect.
     */
    public static void playOnce(EffectType type, Vec3 pos, Parameters params) {
        if (FxQuality.boomComplexity() == 0 && (type == EffectType.VERTICAL_AURA || type == EffectType.CROSS_FLARE)) {
            return;
        }
        ActiveEffect e = new ActiveEffect(type, pos.x, pos.y, pos.z,
                Math.max(1, params.durationTicks), params.red, params.green, params.blue,
                params.alpha, params.radius);
        // These are primitive copies, so changing the same Parameters object after this call does
        // not alter an effect already queued.
        e.timeScale = params.timeScale;
        e.startRadiusScale = params.startRadiusScale;
        e.endRadiusScale = params.endRadiusScale;
        e.startAlphaScale = params.startAlphaScale;
        e.endAlphaScale = params.endAlphaScale;
        e.additiveBlend = params.additiveBlend;
        e.depthTest = params.depthTest;
        e.cull = params.cull;
        e.rings = params.rings;
        e.segments = params.segments;
        e.startDelayTicks = params.delayTicks;
        addEffect(e);
    }

    /**
     * Appends after evicting from the head until there is room. The loop, rather than a single
     * check, also brings the queue back under the cap if it ever holds more than the limit.
     */
    private static void addEffect(ActiveEffect effect) {
        // Drop the oldest effects once the cap is reached
        while (ACTIVE_EFFECTS.size() >= MAX_ACTIVE_EFFECTS) {
            ACTIVE_EFFECTS.poll();
        }
        ACTIVE_EFFECTS.add(effect);
    }

    /**
     * Chooses one of six render types from the three flags. A fan always uses a no-depth variant,
     * whatever depthTest says. For example, fx(true, true, false) gives FX_ADD_DEPTH_STRIP, while
     * fx(true, true, true) gives FX_ADD_NODEPTH_FAN.
     */
    private static RenderType fx(boolean additive, boolean depthTest, boolean fan) {
        if (additive) {
            if (fan) return ModRenderTypes.FX_ADD_NODEPTH_FAN;
            return depthTest ? ModRenderTypes.FX_ADD_DEPTH_STRIP : ModRenderTypes.FX_ADD_NODEPTH_STRIP;
        }
        if (fan) return ModRenderTypes.FX_ALPHA_NODEPTH_FAN;
        return depthTest ? ModRenderTypes.FX_ALPHA_DEPTH_STRIP : ModRenderTypes.FX_ALPHA_NODEPTH_STRIP;
    }

    /**
     * Per-event driver. With the master switch off it returns before touching the queue, so queued
     * effects stay. Effects that never started do not age. Effects that already started keep
     * counting game time and are removed on the first enabled event after they expire.
     */
    @SubscribeEvent
    public static void onSubmitCustomGeometry(SubmitCustomGeometryEvent event) {
        if (!ModConfigClient.effectsMasterEnabled) {
            return;
        }
        GpuInfo.init();
        if (ACTIVE_EFFECTS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no game time to measure effects against, so the queue is
        // emptied instead of being kept.
        if (mc.level == null) {
            ACTIVE_EFFECTS.clear();
            return;
        }

        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        Vec3 camPos = camera.pos;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        long gameTime = mc.level.getGameTime();
        // The partial tick is added to whole game ticks so growth and fading move smoothly between
        // ticks rather than in tick-sized steps.
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        Iterator<ActiveEffect> iterator = ACTIVE_EFFECTS.iterator();
        while (iterator.hasNext()) {
            ActiveEffect effect = iterator.next();
            // Latches the start time on the first event that sees this effect, so any time spent
            // in the queue before the first draw is not counted.
            effect.ensureStarted(gameTime);

            // Worked example: start 100, game time 103, partial 0.5, timeScale 2, delay 4 and
            // duration 10. Elapsed is 3.5, scaled is 7, and after the delay it is 3, giving
            // progress 0.3. The delay is subtracted after scaling, so it counts in scaled ticks:
            // with timeScale 2, a delay of 4 lasts 2 game ticks.
            double elapsed = (gameTime - effect.startGameTime) + partialTick;
            double scaledElapsed = elapsed * effect.timeScale;
            scaledElapsed -= effect.startDelayTicks;
            // Still inside its delay: it is not drawn but stays queued.
            if (scaledElapsed < 0) continue;
            float progress = Math.min(1.0F, (float) (scaledElapsed / effect.durationTicks));
            // An expired effect is removed through the iterator, which this queue supports during
            // traversal. Expiry is checked before the distance test, so far-away effects still
            // expire on time.
            if (progress >= 1.0F) {
                iterator.remove();
                continue;
            }

            // Skip effects farther than 40 blocks from the camera
            double dxE = effect.x - camPos.x;
            double dyE = effect.y - camPos.y;
            double dzE = effect.z - camPos.z;
            // Compares squared distance against 40 squared to avoid a square root. A distant
            // effect is only skipped, so it draws again if the camera comes back within range
            // before it expires.
            if ((dxE * dxE + dyE * dyE + dzE * dzE) > 1600.0D) continue;

            // Radius follows eased progress while alpha follows linear progress. With defaults at
            // progress 0.5, eased progress is 0.875, so the radius scale is 0.15 + 0.85 × 0.875 ≈
            // 0.894 and the alpha scale is 0.5.
            float easedProgress = easeOutCubic(progress);
            float radiusScale = lerp(effect.startRadiusScale, effect.endRadiusScale, easedProgress);
            float finalRadius = effect.radius * radiusScale;

            float alphaScale = lerp(effect.startAlphaScale, effect.endAlphaScale, progress);
            float finalAlpha = effect.alpha * alphaScale;
            // Nearly invisible effects are skipped for this event but kept in the queue.
            if (finalAlpha <= 0.005F) continue;

            // Moves the origin to the effect's camera-relative position so every renderer can
            // build geometry around (0, 0, 0). The matching pop below restores the pose before the
            // next effect, and renderers that push their own nested poses pop them before
            // returning.
            poseStack.pushPose();
            poseStack.translate(effect.x - camPos.x, effect.y - camPos.y, effect.z - camPos.z);

            // Only SPHERE_GLOW reads the depthTest flag, and only SPHERE_GLOW and RING_SHOCKWAVE
            // read additiveBlend; the other renderers choose their own render types. The progress
            // passed here is the linear value. The alpha passed already includes the alpha scale,
            // and several renderers apply a fade of their own on top of it.
            switch (effect.type) {
                case SPHERE_GLOW -> renderSphereGlow(collector, poseStack, finalRadius, effect.red, effect.green, effect.blue, finalAlpha,
                        effect.additiveBlend, effect.depthTest, effect.cull, effect.rings, effect.segments);
                case RING_SHOCKWAVE -> renderRingShockwave(collector, poseStack, finalRadius, effect.red, effect.green, effect.blue, finalAlpha, effect.additiveBlend);
                case VERTICAL_AURA -> renderVerticalAura(collector, poseStack, finalRadius, effect.red, effect.green, effect.blue, finalAlpha);
                case CROSS_FLARE -> renderCrossFlare(collector, poseStack, finalRadius, effect.red, effect.green, effect.blue, finalAlpha, progress);
                case MAGIC_CIRCLE -> renderMagicCircle(collector, poseStack, finalRadius, effect.red, effect.green, effect.blue, finalAlpha, progress, effect.rings, effect.segments);
                case MUSHROOM_CLOUD -> renderMushroomCloud(collector, poseStack, finalRadius, effect.red, effect.green, effect.blue, finalAlpha, progress, effect.rings, effect.segments);
                case SHOCK_DOME -> renderShockDome(collector, poseStack, finalRadius, effect.red, effect.green, effect.blue, finalAlpha, progress, effect.rings, effect.segments);
                case CRYSTAL -> renderCrystal(collector, poseStack, camera, finalRadius, effect.red, effect.green, effect.blue, finalAlpha, progress);
            }

            poseStack.popPose();
        }
    }

    /**
     * Draws a latitude/longitude sphere with one strip per band, from the top pole down, followed
     * by a smaller and brighter inner core of 4 bands. The pulse and spin come from whole game
     * ticks, so they change once per tick rather than with the partial tick.
     */
    private static void renderSphereGlow(SubmitNodeCollector collector, PoseStack poseStack, float radius,
                                         float r, float g, float b, float a,
                                         boolean additive, boolean depthTest, boolean cull, int rings, int segments) {
        if (radius <= 0.0F || a <= 0.0F) {
            return;
        }
        RenderType type = fx(additive, depthTest, false);
        long gt = Minecraft.getInstance().level.getGameTime();
        // The pulse varies the radius by ±6%, repeating about every 52 ticks (2π / 0.12). The spin
        // angle is taken from the game time modulo 1000 so the float stays small.
        float pulse = 1.0F + 0.06F * (float) Math.sin(gt * 0.12F);
        float spin = (gt % 1000L) * 0.03F;

        for (int ring = 0; ring < rings; ring++) {
            // Band edges split 0 to π evenly; with 12 rings, band 0 covers polar angles 0 to 15°.
            // A vertex is (cos θ·sin φ, cos φ, sin θ·sin φ) × radius, so φ = 0 is the top pole.
            float phi0 = (float) Math.PI * ring / rings;
            float phi1 = (float) Math.PI * (ring + 1) / rings;
            float sinPhi0 = (float) Math.sin(phi0);
            float cosPhi0 = (float) Math.cos(phi0);
            float sinPhi1 = (float) Math.sin(phi1);
            float cosPhi1 = (float) Math.cos(phi1);

            collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
                // The loop includes seg == segments, so the last vertex pair lands on the first
                // angle again and closes the band.
                for (int seg = 0; seg <= segments; seg++) {
                    float theta = (float) (Math.PI * 2.0 * seg / segments) + spin;
                    float cosT = (float) Math.cos(theta);
                    float sinT = (float) Math.sin(theta);

                    // Alpha varies between 70% and 100% of the input around each band and drifts
                    // with game time.
                    float band = 0.7F + 0.3F * (float) Math.sin(seg * 0.8F + gt * 0.18F);
                    buffer.addVertex(pose, cosT * sinPhi0 * radius * pulse, cosPhi0 * radius * pulse, sinT * sinPhi0 * radius * pulse)
                            .setColor(r, g, b, a * band);
                    buffer.addVertex(pose, cosT * sinPhi1 * radius * pulse, cosPhi1 * radius * pulse, sinT * sinPhi1 * radius * pulse)
                            .setColor(r, g, b, a * band);
                }
            });
        }

        float coreR = radius * 0.55F * pulse;
        // The core uses half the segments, but never fewer than 12; for example 24 gives 12 and 40
        // gives 20.
        int coreSegs = Math.max(12, segments / 2);
        for (int ring = 0; ring < 4; ring++) {
            float phi0 = (float) Math.PI * ring / 4.0F;
            float phi1 = (float) Math.PI * (ring + 1) / 4.0F;
            float s0 = (float) Math.sin(phi0);
            float c0 = (float) Math.cos(phi0);
            float s1 = (float) Math.sin(phi1);
            float c1 = (float) Math.cos(phi1);
            collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
                for (int seg = 0; seg <= coreSegs; seg++) {
                    float th = (float) (Math.PI * 2.0 * seg / coreSegs) + spin * 0.5F;
                    float ct = (float) Math.cos(th);
                    float st = (float) Math.sin(th);
                    buffer.addVertex(pose, ct * s0 * coreR, c0 * coreR, st * s0 * coreR)
                            .setColor(r * 1.3F, g * 1.3F, b * 1.1F, a * 0.75F);
                    buffer.addVertex(pose, ct * s1 * coreR, c1 * coreR, st * s1 * coreR)
                            .setColor(r * 1.3F, g * 1.3F, b * 1.1F, a * 0.75F);
                }
            });
        }
    }

    /**
     * Draws a flat shockwave at y = 0: a main annulus from 70% to 100% of the radius, a wobbling
     * inner band, 12 glowing dots on the rim and a stack of 5 faint cylinders forming a pillar. It
     * always uses no-depth types, and a fixed 48 segments no matter what smoothness was set.
     */
    private static void renderRingShockwave(SubmitNodeCollector collector, PoseStack poseStack, float radius,
                                            float r, float g, float b, float a, boolean additive) {
        if (radius <= 0.0F || a <= 0.0F) {
            return;
        }
        RenderType type = fx(additive, false, false);
        RenderType fanType = fx(additive, false, true);
        long gt = Minecraft.getInstance().level.getGameTime();
        float spin = (gt % 1000L) * 0.04F;

        float innerRadius = radius * 0.7F;
        int segments = 48;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i <= segments; i++) {
                double angle = Math.PI * 2.0 * i / segments;
                float cosA = (float) Math.cos(angle);
                float sinA = (float) Math.sin(angle);
                // Makes four bright lobes travel around the ring. The inner edge is held at 30% of
                // the outer edge's alpha, so the ring fades inward.
                float flow = 0.6F + 0.4F * (float) Math.sin(angle * 4.0 - gt * 0.2F);
                buffer.addVertex(pose, cosA * innerRadius, 0.0F, sinA * innerRadius)
                        .setColor(r, g, b, a * 0.3F * flow);
                buffer.addVertex(pose, cosA * radius, 0.0F, sinA * radius)
                        .setColor(r, g, b, a * flow);
            }
        });

        float inner2 = radius * 0.5F;
        float inner2Outer = radius * 0.62F;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i <= segments; i++) {
                double angle = Math.PI * 2.0 * i / segments;
                float cosA = (float) Math.cos(angle);
                float sinA = (float) Math.sin(angle);
                float wob = 1.0F + 0.08F * (float) Math.sin(angle * 3.0 - gt * 0.15F);
                // Raised 0.02 above the main annulus; the wobble changes this band's radius by ±8%
                // with three lobes.
                buffer.addVertex(pose, cosA * inner2 * wob, 0.02F, sinA * inner2 * wob)
                        .setColor(r * 1.2F, g * 1.2F, b * 0.9F, a * 0.7F);
                buffer.addVertex(pose, cosA * inner2Outer * wob, 0.02F, sinA * inner2Outer * wob)
                        .setColor(r * 1.1F, g * 1.1F, b * 0.8F, a * 0.5F);
            }
        });

        int nodes = 12;
        for (int i = 0; i < nodes; i++) {
            // The rim dots rotate with the spin. Each is a 10-segment fan whose radius is 4.5% of
            // the ring radius.
            double angle = Math.PI * 2.0 * i / nodes + spin;
            float nx = (float) Math.cos(angle) * radius;
            float nz = (float) Math.sin(angle) * radius;
            drawDot(collector, poseStack, fanType, nx, nz, radius * 0.045F, r * 1.4F, g * 1.4F, b * 1.0F, a * 0.9F, 10);
        }

        float pillarH = radius * 0.9F;
        int pillarLayers = 5;
        for (int layer = 0; layer < pillarLayers; layer++) {
            // Worked example for radius 10: the pillar is 9 tall, and each layer spans 1.8 × 1.2 =
            // 2.16, so neighbouring layers overlap by 20%. Layer 0 starts at 0.02 and layer 4 at
            // 7.22. The layer radius shrinks from 0.55 to 0.23 of the radius, and layer alpha
            // falls from 0.35a to 0.07a.
            float y0 = 0.02F + layer * pillarH / pillarLayers;
            float y1 = y0 + pillarH / pillarLayers * 1.2F;
            float pAlpha = a * 0.35F * (1.0F - (float) layer / pillarLayers);
            float pRad = radius * (0.55F - layer * 0.08F);
            collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
                for (int i = 0; i <= segments; i++) {
                    double angle = Math.PI * 2.0 * i / segments;
                    float cosA = (float) Math.cos(angle);
                    float sinA = (float) Math.sin(angle);
                    buffer.addVertex(pose, cosA * pRad, y0, sinA * pRad).setColor(r, g, b, pAlpha * 0.5F);
                    buffer.addVertex(pose, cosA * pRad, y1, sinA * pRad).setColor(r, g, b, pAlpha);
                }
            });
        }
    }

    /**
     * Draws five stacked horizontal discs at fixed heights from 0.05 to 0.77, not scaled by the
     * radius. Each disc is a fan with a counter-rotating ring strip inside it, and a three-turn
     * spiral strip rises through the middle. This renderer is never reached at complexity 0,
     * because such effects are discarded when queued.
     */
    private static void renderVerticalAura(SubmitNodeCollector collector, PoseStack poseStack, float radius,
                                           float r, float g, float b, float a) {
        if (radius <= 0.0F || a <= 0.0F) {
            return;
        }
        RenderType fanType = fx(true, false, true);
        RenderType stripType = fx(true, false, false);
        long gt = Minecraft.getInstance().level.getGameTime();

        int layers = 5;
        for (int i = 0; i < layers; i++) {
            float y = 0.05F + 0.18F * i;
            // The distance from the middle uses 2.5 as the centre, so layers 0 to 4 sit 2.5, 1.5,
            // 0.5, 0.5 and 1.5 away. Layers 2 and 3 tie with alpha factor 0.94 and radius factor
            // 0.92, while layer 0 gets 0.7 and 0.6.
            float layerAlpha = a * (1.0F - 0.3F * Math.abs(i - layers / 2.0F) / (layers / 2.0F));
            float layerRadius = radius * (0.6F + 0.4F * (1.0F - Math.abs(i - layers / 2.0F) / (layers / 2.0F)));
            // Even layers turn one way and odd layers turn the other way at 80% speed.
            float rot = (gt % 1000L) * 0.03F * (i % 2 == 0 ? 1.0F : -0.8F);
            int segs = 48;
            collector.submitCustomGeometry(poseStack, fanType, (pose, buffer) -> {
                buffer.addVertex(pose, 0.0F, y, 0.0F).setColor(r, g, b, layerAlpha);
                for (int j = 0; j <= segs; j++) {
                    double angle = Math.PI * 2.0 * j / segs + rot;
                    buffer.addVertex(pose, (float) (layerRadius * Math.cos(angle)), y, (float) (layerRadius * Math.sin(angle)))
                            .setColor(r, g, b, layerAlpha * 0.5F);
                }
            });

            float innerR = layerRadius * 0.55F;
            collector.submitCustomGeometry(poseStack, stripType, (pose, buffer) -> {
                for (int j = 0; j <= segs; j++) {
                    // The inner strip turns against its disc at 1.4 times the disc's rate; it
                    // spans 85% to 100% of the inner radius.
                    double angle = Math.PI * 2.0 * j / segs - rot * 1.4F;
                    float ca = (float) Math.cos(angle);
                    float sa = (float) Math.sin(angle);
                    buffer.addVertex(pose, ca * innerR * 0.85F, y, sa * innerR * 0.85F).setColor(r * 1.1F, g * 1.1F, b * 0.9F, layerAlpha * 0.5F);
                    buffer.addVertex(pose, ca * innerR, y, sa * innerR).setColor(r * 1.1F, g * 1.1F, b * 0.9F, layerAlpha * 0.8F);
                }
            });
        }

        int spiralSteps = 64;
        float spiralR = radius * 0.5F;
        collector.submitCustomGeometry(poseStack, stripType, (pose, buffer) -> {
            for (int i = 0; i <= spiralSteps; i++) {
                float p = (float) i / spiralSteps;
                float y1 = 0.1F + 0.5F * p;
                // p × 6π gives three full turns while the spiral rises from 0.1 to 0.6.
                double angle = p * Math.PI * 6.0 + (gt % 1000L) * 0.04F;
                float ca = (float) Math.cos(angle);
                float sa = (float) Math.sin(angle);
                // The sine makes the spiral's alpha zero at both ends and largest halfway up.
                float spA = a * 0.35F * (float) Math.sin(Math.PI * p);
                buffer.addVertex(pose, ca * spiralR * 0.9F, y1, sa * spiralR * 0.9F).setColor(r, g, b, spA * 0.5F);
                buffer.addVertex(pose, ca * spiralR, y1, sa * spiralR).setColor(r, g, b, spA);
            }
        });
    }

    /**
     * Draws the same set of thin beams three times: once with no base rotation, once turned 90°
     * about X and once turned 90° about Z. Each set is then spun about its local Z by a time-based
     * angle. An unrotated halo ring is added at the end. The beams lengthen from 1 to 2.5 times
     * the radius over the effect while alpha drops to 40%.
     */
    private static void renderCrossFlare(SubmitNodeCollector collector, PoseStack poseStack, float radius,
                                         float r, float g, float b, float a, float progress) {
        if (radius <= 0.0F || a <= 0.0F) {
            return;
        }
        RenderType type = fx(true, false, false);
        long gt = Minecraft.getInstance().level.getGameTime();
        // Example at progress 0.4: size is 1.6 × radius and crossAlpha is 0.76 × alpha.
        float size = radius * (1.0F + progress * 1.5F);
        float crossAlpha = a * (1.0F - progress * 0.6F);

        float rotZ = (gt % 1000L) * 0.02F;
        for (int axis = 0; axis < 3; axis++) {
            poseStack.pushPose();
            if (axis == 1) {
                poseStack.mulPose(new Quaternionf().rotationX((float) Math.PI / 2.0F));
            } else if (axis == 2) {
                poseStack.mulPose(new Quaternionf().rotationZ((float) Math.PI / 2.0F));
            }
            poseStack.mulPose(new Quaternionf().rotationZ(rotZ));

            collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
                // These are four-vertex strips, so each beam is a thin diamond widest at the
                // centre. The shape depends on how the render type assembles strips.
                float w = size * 0.05F;
                buffer.addVertex(pose, -size, 0.0F, 0.0F).setColor(r, g, b, crossAlpha * 0.3F);
                buffer.addVertex(pose, 0.0F, 0.0F, w).setColor(r, g, b, crossAlpha);
                buffer.addVertex(pose, 0.0F, 0.0F, -w).setColor(r, g, b, crossAlpha);
                buffer.addVertex(pose, size, 0.0F, 0.0F).setColor(r, g, b, crossAlpha * 0.3F);
            });

            // A second, diagonal beam at 45% of the main length runs from (-s2, -s2) to (s2, s2)
            // in the local plane.
            float s2 = size * 0.45F;
            collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
                float w2 = s2 * 0.05F;
                buffer.addVertex(pose, -s2, 0.0F, -s2).setColor(r, g, b, crossAlpha * 0.15F);
                buffer.addVertex(pose, w2, 0.0F, -w2).setColor(r, g, b, crossAlpha * 0.5F);
                buffer.addVertex(pose, -w2, 0.0F, w2).setColor(r, g, b, crossAlpha * 0.5F);
                buffer.addVertex(pose, s2, 0.0F, s2).setColor(r, g, b, crossAlpha * 0.15F);
            });
            poseStack.popPose();
        }

        // The halo grows from 30% to 80% of the radius and is 10% of its own radius thick. It is
        // drawn after the loop, so it uses the unrotated pose.
        float haloR = radius * (0.3F + progress * 0.5F);
        drawRing(collector, poseStack, type, haloR * 0.9F, haloR, r, g, b, crossAlpha * 0.4F, 40);
    }

    /**
     * Builds a layered flat circle in the XZ plane, drawn from back to front. The layers are a
     * dark backing disc, outer rings, 8 four-point stars, two octagon outlines, 16 spokes, three
     * orbit rings with nodes, two triangles, a centre disc with three sectors, late sparkles, and
     * a rim ring of dots and diamonds. Every size derives from growRadius, and each layer turns by
     * its own fraction of the rotation.
     */
    private static void renderMagicCircle(SubmitNodeCollector collector, PoseStack poseStack, float radius,
                                          float r, float g, float b, float a, float progress, int detailRings, int segments) {
        if (radius <= 0.0F || a <= 0.0F) {
            return;
        }
        RenderType stripType = fx(true, false, false);
        RenderType fanType = fx(true, false, true);
        
        float baseAlpha = a;
        // Grows to full size by progress 0.4 (progress × 2.5 clamped). For example, progress 0.2
        // gives an input of 0.5 and an eased scale of 0.875. The rotation reaches at most π/2 over
        // the whole effect.
        float scale = easeOutCubic(Math.min(1.0F, progress * 2.5F));
        float rotation = progress * (float) Math.PI * 0.5F;
        long gt2 = Minecraft.getInstance().level.getGameTime();
        float breathe = 1.0F + 0.03F * (float) Math.sin(gt2 * 0.15F);
        float growRadius = radius * scale * breathe;
        
        // A near-black backing disc at 40% alpha, using twice the configured segments.
        drawFilledCircle(collector, poseStack, fanType, growRadius, 0.02F, 0.02F, 0.02F, baseAlpha * 0.4F, segments * 2);
        
        float outerRingR = growRadius * 0.98F;
        float outerRingInner = growRadius * 0.88F;
        drawRing(collector, poseStack, stripType, outerRingInner, outerRingR, r, g, b, baseAlpha * 0.9F, segments * 2);
        
        drawRing(collector, poseStack, stripType, outerRingR * 0.995F, outerRingR, r * 1.2F, g * 1.2F, b * 0.8F, baseAlpha * 0.5F, segments * 2);
        
        float innerBoundary = growRadius * 0.82F;
        // Eight stars placed evenly on a circle at 78% of the grown radius, each 6% of it in size.
        int sym = 8;
        float starRadius = growRadius * 0.78F;
        for (int i = 0; i < sym; i++) {
            float angle = (float) (Math.PI * 2.0 * i / sym) + rotation * 0.3F;
            float sx = (float) Math.cos(angle) * starRadius;
            float sz = (float) Math.sin(angle) * starRadius;
            drawStar4Point(collector, poseStack, fanType, sx, sz, growRadius * 0.06F, r, g, b, baseAlpha * 0.8F);
        }
        
        // Both outlines use sym as the side count, so they are octagons; they turn in opposite
        // directions at different rates.
        drawRegularPolygon(collector, poseStack, stripType, starRadius * 1.05F, sym, rotation * 0.3F, r * 0.7F, g * 0.7F, b * 0.5F, baseAlpha * 0.4F, segments);
        drawRegularPolygon(collector, poseStack, stripType, starRadius * 0.7F, sym, -rotation * 0.2F, r * 0.8F, g * 0.8F, b * 0.6F, baseAlpha * 0.5F, segments);
        
        // Sixteen spokes run from the centre to 82% of the radius. Each is a thin quad whose width
        // comes from drawLine's 0.8 factor.
        int radialLines = 16;
        for (int i = 0; i < radialLines; i++) {
            float angle = (float) (Math.PI * 2.0 * i / radialLines) + rotation * 0.5F;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            drawLine(collector, poseStack, stripType, 
                     0, 0, cosA * innerBoundary, sinA * innerBoundary,
                     r * 0.6F, g * 0.6F, b * 0.4F, baseAlpha * 0.3F, 0.8F);
        }
        
        // The three orbits sit at 65%, 50% and 38% of the radius. They get 6, 8 and 10 nodes, with
        // alpha factors 0.5, 0.4 and 0.3, and blue increases while red and green decrease moving
        // inward.
        float[] orbitRadii = {growRadius * 0.65F, growRadius * 0.50F, growRadius * 0.38F};
        for (int ring = 0; ring < orbitRadii.length; ring++) {
            float or = orbitRadii[ring];
            float orbitAlpha = baseAlpha * (0.5F - ring * 0.1F);
            float orbitR = r * (0.8F - ring * 0.1F);
            float orbitG = g * (0.8F - ring * 0.1F);
            float orbitB = b * (0.6F + ring * 0.1F);
            
            drawRing(collector, poseStack, stripType, or * 0.96F, or, orbitR, orbitG, orbitB, orbitAlpha, segments * 2);
            
            int nodes = 6 + ring * 2;
            for (int i = 0; i < nodes; i++) {
                float na = (float) (Math.PI * 2.0 * i / nodes) + rotation * (0.2F + ring * 0.15F);
                float nx = (float) Math.cos(na) * or;
                float nz = (float) Math.sin(na) * or;
                drawDot(collector, poseStack, fanType, nx, nz, growRadius * 0.015F, r * 1.1F, g * 1.1F, b * 0.7F, baseAlpha * 0.7F, 8);
            }
        }
        
        float triOuter = growRadius * 0.72F;
        // Triangle 0 is full size; triangle 1 is 55% size, offset by 60° so it points the other
        // way, and turns in the opposite direction. Each is drawn as three edge lines.
        for (int tri = 0; tri < 2; tri++) {
            float triScale = tri == 0 ? 1.0F : 0.55F;
            float triRot = rotation * (tri == 0 ? 0.1F : -0.25F);
            float triR = r * (0.9F - tri * 0.2F);
            float triG = g * (0.9F - tri * 0.2F);
            float triB = b * (0.5F - tri * 0.1F);
            
            for (int i = 0; i < 3; i++) {
                float a1 = (float) (Math.PI * 2.0 * i / 3.0) + triRot + (tri == 1 ? (float)(Math.PI * 2.0 / 6.0) : 0);
                float a2 = (float) (Math.PI * 2.0 * (i + 1) / 3.0) + triRot + (tri == 1 ? (float)(Math.PI * 2.0 / 6.0) : 0);
                
                float x1 = (float) Math.cos(a1) * triOuter * triScale;
                float z1 = (float) Math.sin(a1) * triOuter * triScale;
                float x2 = (float) Math.cos(a2) * triOuter * triScale;
                float z2 = (float) Math.sin(a2) * triOuter * triScale;
                
                drawLine(collector, poseStack, stripType, x1, z1, x2, z2, triR, triG, triB, baseAlpha * 0.5F * triScale, 0.6F);
            }
        }
        
        float centerRadius = growRadius * 0.28F;
        drawFilledCircle(collector, poseStack, fanType, centerRadius, 0.01F, 0.01F, 0.01F, baseAlpha * 0.6F, segments);
        drawRing(collector, poseStack, stripType, centerRadius * 0.92F, centerRadius, r, g, b, baseAlpha * 0.9F, segments * 2);
        
        // Three sectors spaced 120° apart, each spanning ±0.5654867 rad (about 32°) around its
        // centre angle. They run radially from 20% to 100% of trefoilR and are drawn as strips
        // through drawFilledFan.
        float trefoilR = centerRadius * 0.85F;
        for (int i = 0; i < 3; i++) {
            float ta = (float) (Math.PI * 2.0 * i / 3.0) + rotation * 0.1F;
            float startAngle = ta - 0.5654867F;
            float endAngle = ta + 0.5654867F;
            drawFilledFan(collector, poseStack, stripType, 0, 0, trefoilR * 0.2F, trefoilR, startAngle, endAngle, r, g, b, baseAlpha * 0.85F, 12);
        }
        
        drawDot(collector, poseStack, fanType, 0, 0, growRadius * 0.03F, r * 1.2F, g * 1.2F, b * 0.8F, baseAlpha, 16);
        
        // Sparkles appear only after halfway. Density ramps from 0 to 0.08, the count is segments
        // × density, and it is capped at 30. For example, 24 segments at progress 0.99 gives about
        // 1.88, which truncates to 1 sparkle.
        if (progress > 0.5F) {
            float noiseDensity = (progress - 0.5F) * 2.0F * 0.08F;
            int noiseCount = (int) (segments * noiseDensity);
            // Deterministic LCG sparkle scatter
            long seed = ((long)(growRadius * 1000) ^ (long)(rotation * 10000));
            for (int i = 0; i < Math.min(noiseCount, 30); i++) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                float nd = (float)(((seed >> 16) & 0xFFFF) / 65536.0) * growRadius * 0.9F;
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                float na = (float)(((seed >> 16) & 0xFFFF) / 65536.0) * (float)Math.PI * 2.0F;
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                float noiseAlpha = (float)(((seed >> 16) & 0xFFFF) / 65536.0);
                float nx = (float) Math.cos(na) * nd;
                float nz = (float) Math.sin(na) * nd;
                if (noiseAlpha > 0.3F) {
                    drawDot(collector, poseStack, fanType, nx, nz, growRadius * 0.005F, 1.0F, 1.0F, 1.0F, baseAlpha * 0.3F * noiseAlpha, 4);
                }
            }
        }
        
        float textRingRadius = growRadius * 0.94F;
        // Only the string's length, 9, is used: it sets how many dots go on the rim ring, with the
        // first at -90°. No glyphs are drawn.
        String text = "RADIATION";
        int chars = text.length();
        for (int i = 0; i < chars; i++) {
            float ca = (float) (Math.PI * 2.0 * i / chars) + rotation * 0.2F - (float) (Math.PI / 2.0);
            float dotSize = growRadius * 0.012F;
            float tx = (float) Math.cos(ca) * textRingRadius;
            float tz = (float) Math.sin(ca) * textRingRadius;
            drawDot(collector, poseStack, fanType, tx, tz, dotSize, r * 0.3F, g * 0.3F, b * 0.2F, baseAlpha * 0.6F, 6);
            
            // Every dot except the last also gets a diamond, 8 in total, at an angle of half of
            // (ca plus one spacing).
            if (i < chars - 1) {
                float da = (ca + (float)(Math.PI * 2.0 / chars)) / 2.0F;
                float dx = (float) Math.cos(da) * textRingRadius;
                float dz = (float) Math.sin(da) * textRingRadius;
                drawDiamond(collector, poseStack, fanType, dx, dz, dotSize * 1.5F, r * 0.8F, g * 0.8F, b * 0.5F, baseAlpha * 0.5F);
            }
        }
    }

    /**
     * Draws the cloud in order: two fireball spheres at the base, a hot lower stem, a cooler upper
     * stem, a domed cap from stacked bands and a rim band on top. Only radius, alpha and progress
     * come from the effect. The colours are fixed here and the effect's r, g and b are not read.
     */
    private static void renderMushroomCloud(SubmitNodeCollector collector, PoseStack poseStack, float radius,
                                            float r, float g, float b, float a, float progress,
                                            int rings, int segments) {
        if (radius <= 0.0F || a <= 0.0F) return;

        RenderType addType = fx(true, false, false);
        RenderType alphaType = fx(false, false, false);
        long gt = Minecraft.getInstance().level.getGameTime();

        // The stem reaches full height at progress ≈ 0.59 (1/1.7), and the width reaches full size
        // at ≈ 0.42 (1/2.4).
        float rise = easeOutCubic(Math.min(1.0F, progress * 1.7F));
        float grow = easeOutCubic(Math.min(1.0F, progress * 2.4F));
        // Holds full alpha until 0.72, then fades linearly to 0 at 1; for example, progress 0.86
        // gives 0.5. This multiplies an alpha that already includes the effect's alpha scale.
        float fade = progress < 0.72F ? 1.0F : Math.max(0.0F, 1.0F - (progress - 0.72F) / 0.28F);
        float baseAlpha = a * fade;
        if (baseAlpha <= 0.01F) return;

        // At least 24 segments and 12 stacks; with the default 12 rings there are 18 stacks, of
        // which max(4, 6) = 6 are hot.
        int segs = Math.max(24, segments);
        int stacks = Math.max(12, rings + 6);

        // The stem top scales with rise up to 1.9 × radius. The cap starts there, and the hot
        // section covers the lower 45% of the stem.
        float stemTop = radius * 1.9F * rise;
        float capY = stemTop;
        float hotTop = stemTop * 0.45F;

        // The two fireballs are centred at 0.3 and 0.46 of the radius times rise, with radii 0.5
        // and 0.78 of the radius times grow. The larger one is more orange and at 72% alpha.
        drawCloudSphere(collector, poseStack, addType, radius * 0.5F * grow, radius * 0.3F * rise, gt,
                baseAlpha, 1.0F, 0.80F, 0.42F, segs / 2, 8);
        drawCloudSphere(collector, poseStack, addType, radius * 0.78F * grow, radius * 0.46F * rise, gt,
                baseAlpha * 0.72F, 1.0F, 0.52F, 0.16F, segs / 2, 10);

        int hotStacks = Math.max(4, stacks / 3);
        for (int s = 0; s < hotStacks; s++) {
            float p0 = s / (float) hotStacks;
            float p1 = (s + 1) / (float) hotStacks;
            // billow gives each stack edge a slowly shifting width factor. Each hot band narrows
            // upward from 0.46 to 0.28 of the radius and slants from its inner edge at the bottom
            // to its outer edge at the top.
            float w0 = billow(p0, gt);
            float w1 = billow(p1, gt);
            float r0 = radius * (0.46F - 0.18F * p0) * grow * w0;
            float r1 = radius * (0.46F - 0.18F * p1) * grow * w1;
            drawCloudBand(collector, poseStack, addType, r0 * 0.72F, r0, p0 * hotTop, p1 * hotTop,
                    1.0F, 0.74F, 0.30F, baseAlpha * (0.90F - 0.5F * p0), segs, gt);
        }

        for (int s = hotStacks; s < stacks; s++) {
            float p0 = s / (float) stacks;
            float p1 = (s + 1) / (float) stacks;
            float w0 = billow(p0, gt);
            float w1 = billow(p1, gt);
            float r0 = radius * (0.30F + 0.16F * p0) * grow * w0;
            float r1 = radius * (0.30F + 0.16F * p1) * grow * w1;
            // shade falls as p0 rises, so higher stem bands get darker and more transparent.
            float shade = 1.0F - p0;
            drawCloudBand(collector, poseStack, alphaType, r0 * 0.70F, r0,
                    hotTop + p0 * (capY - hotTop), hotTop + p1 * (capY - hotTop),
                    0.42F + 0.30F * shade, 0.34F + 0.20F * shade, 0.30F + 0.10F * shade,
                    baseAlpha * (0.62F - 0.30F * p0), segs, gt);
        }

        // At least 7 cap bands, or rings/2 if that is larger. They span 0.85 × radius above the
        // stem top, with radii following dome(), so the cap bulges out and then tucks in slightly
        // near the top.
        int capRings = Math.max(7, rings / 2);
        float capMaxR = radius * 1.25F * grow;
        for (int c = 0; c < capRings; c++) {
            float p0 = c / (float) capRings;
            float p1 = (c + 1) / (float) capRings;
            float y0 = capY + p0 * radius * 0.85F;
            float y1 = capY + p1 * radius * 0.85F;
            float rr0 = capMaxR * dome(p0);
            float shade = 1.0F - p0 * 0.55F;
            drawCloudBand(collector, poseStack, alphaType, rr0 * 0.82F, rr0, y0, y1,
                    0.50F * shade + 0.12F, 0.40F * shade + 0.10F, 0.36F * shade + 0.10F,
                    baseAlpha * (0.50F - 0.24F * p0), segs, gt);
        }
        // A final wider, warmer rim band sits just above the cap, from 72% to 102% of the cap
        // radius.
        drawCloudBand(collector, poseStack, alphaType, capMaxR * 0.72F, capMaxR * 1.02F,
                capY + radius * 0.85F, capY + radius * 0.95F, 0.95F, 0.60F, 0.35F, baseAlpha * 0.45F, segs, gt);
    }

    /**
     * Two sine terms give a width factor between 0.85 and 1.15, varying with height p and game
     * time.
     */
    private static float billow(float p, long gt) {
        return 1.0F + 0.10F * (float) Math.sin(p * 9.0 + gt * 0.05) + 0.05F * (float) Math.sin(p * 23.0 + gt * 0.11);
    }

    /**
     * Clamps p to [0, 1]. dome(0) is 0.45, the peak of 1.0 is at p ≈ 0.83, where 0.6π·p reaches
     * π/2, and dome(1) is ≈ 0.97.
     */
    private static float dome(float p) {
        float c = Math.max(0.0F, Math.min(1.0F, p));
        return 0.45F + 0.55F * (float) Math.sin(c * Math.PI * 0.6);
    }

    /**
     * Draws a sphere as stacks of latitude strips, squashed vertically to 90% and centred at
     * height cy. Each stack wobbles radially by ±7%, with the stack index as a phase offset so the
     * wobble differs between stacks. Every vertex uses 55% of ca.
     */
    private static void drawCloudSphere(SubmitNodeCollector collector, PoseStack poseStack, RenderType type,
                                        float radius, float cy, long gt, float ca, float cr, float cg, float cb,
                                        int segs, int stacks) {
        if (radius <= 0.0F || ca <= 0.0F) return;
        for (int s = 0; s < stacks; s++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int sIdx = s;
            float phi0 = (float) Math.PI * s / stacks;
            float phi1 = (float) Math.PI * (s + 1) / stacks;
            float y0 = cy + (float) Math.cos(phi0) * radius * 0.9F;
            float y1 = cy + (float) Math.cos(phi1) * radius * 0.9F;
            float r0 = (float) Math.sin(phi0) * radius;
            float r1 = (float) Math.sin(phi1) * radius;
            collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
                for (int i = 0; i <= segs; i++) {
                    double ang = Math.PI * 2.0 * i / segs;
                    float wob = 1.0F + 0.07F * (float) Math.sin(ang * 6.0 + gt * 0.09 + sIdx);
                    float cosA = (float) Math.cos(ang);
                    float sinA = (float) Math.sin(ang);
                    buffer.addVertex(pose, cosA * r0 * wob, y0, sinA * r0 * wob).setColor(cr, cg, cb, ca * 0.55F);
                    buffer.addVertex(pose, cosA * r1 * wob, y1, sinA * r1 * wob).setColor(cr, cg, cb, ca * 0.55F);
                }
            });
        }
    }

    /**
     * Draws one strip from the inner radius at y0 to the outer radius at y1, so a band with y1
     * above y0 slants outward as it rises. The two-sine wobble stays within ±13%; the inner edge
     * uses 85% of ca and the outer edge 35%.
     */
    private static void drawCloudBand(SubmitNodeCollector collector, PoseStack poseStack, RenderType type,
                                      float innerR, float outerR, float y0, float y1,
                                      float cr, float cg, float cb, float ca, int segs, long gt) {
        if (ca <= 0.0F || outerR <= 0.0F) return;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i <= segs; i++) {
                double ang = Math.PI * 2.0 * i / segs;
                float wob = 1.0F + 0.08F * (float) Math.sin(ang * 5.0 + gt * 0.07)
                        + 0.05F * (float) Math.sin(ang * 11.0 + gt * 0.13);
                float cosA = (float) Math.cos(ang);
                float sinA = (float) Math.sin(ang);
                buffer.addVertex(pose, cosA * innerR * wob, y0, sinA * innerR * wob).setColor(cr, cg, cb, ca * 0.85F);
                buffer.addVertex(pose, cosA * outerR * wob, y1, sinA * outerR * wob).setColor(cr, cg, cb, ca * 0.35F);
            }
        });
    }

    /**
     * Draws a half-ellipsoid wire dome from latitude rings and meridian polylines running from
     * apex to base. The height is 62% of the grown radius. Line thickness is 1.2% of the radius,
     * but at least 0.06. The dome is fully grown at progress ≈ 0.59 and fades from 0.70 to 1.
     */
    private static void renderShockDome(SubmitNodeCollector collector, PoseStack poseStack, float radius,
                                        float r, float g, float b, float a, float progress,
                                        int rings, int segments) {
        if (radius <= 0.0F || a <= 0.0F) return;

        RenderType type = fx(true, false, false);

        float grow = easeOutCubic(Math.min(1.0F, progress * 1.7F));
        float fade = progress < 0.70F ? 1.0F : Math.max(0.0F, 1.0F - (progress - 0.70F) / 0.30F);
        float alpha = a * fade;
        if (alpha <= 0.01F) return;

        float domeR = radius * grow;
        float domeH = domeR * 0.62F;
        float thick = Math.max(domeR * 0.012F, 0.06F);
        long gt = Minecraft.getInstance().level.getGameTime();

        int latRings = Math.max(4, rings);
        for (int i = 1; i <= latRings; i++) {
            // Dividing by latRings + 1 keeps rings off both the base and the apex; with 4 rings
            // the angles are 18°, 36°, 54° and 72°. Alpha falls from 0.675 to 0.3 of the faded
            // alpha going up.
            float phi = i / (float) (latRings + 1) * (float) (Math.PI / 2.0);
            float yy = (float) Math.sin(phi) * domeH;
            float rr = (float) Math.cos(phi) * domeR;
            drawDomeRing(collector, poseStack, type, rr, yy, thick * 1.6F, r, g, b, alpha * (0.80F - 0.5F * i / latRings));
        }

        // At least 6 meridians, or half the segments. They turn slowly at 0.002 rad per tick, and
        // each is 6 straight glow segments.
        int meridians = Math.max(6, segments / 2);
        int steps = 6;
        for (int m = 0; m < meridians; m++) {
            double ang = Math.PI * 2.0 * m / meridians + gt * 0.002;
            float cosA = (float) Math.cos(ang);
            float sinA = (float) Math.sin(ang);
            float px = 0.0F;
            float py = domeH;
            float pz = 0.0F;
            for (int s = 1; s <= steps; s++) {
                // Step s moves from the apex (φ = π/2, radius 0) toward the base; s = 6 reaches φ
                // = 0 on the ground ring. Each segment starts where the previous one ended.
                float phi = (1.0F - s / (float) steps) * (float) (Math.PI / 2.0);
                float rr = (float) Math.cos(phi) * domeR;
                float nx = cosA * rr;
                float ny = (float) Math.sin(phi) * domeH;
                float nz = sinA * rr;
                drawGlowLine3D(collector, poseStack, type, px, py, pz, nx, ny, nz, r, g, b, alpha * 0.50F, thick);
                px = nx;
                py = ny;
                pz = nz;
            }
        }
    }

    /**
     * Draws a flat annulus at height y whose inner radius is radius − thick, but never below 0.01.
     * It is full alpha on the inside and 15% at the outer edge, with a fixed 48 segments.
     */
    private static void drawDomeRing(SubmitNodeCollector collector, PoseStack poseStack, RenderType type,
                                     float radius, float y, float thick,
                                     float cr, float cg, float cb, float ca) {
        if (ca <= 0.0F || radius <= 0.0F) return;
        int segs = 48;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i <= segs; i++) {
                double ang = Math.PI * 2.0 * i / segs;
                float cosA = (float) Math.cos(ang);
                float sinA = (float) Math.sin(ang);
                float inner = Math.max(0.01F, radius - thick);
                buffer.addVertex(pose, cosA * inner, y, sinA * inner).setColor(cr, cg, cb, ca);
                buffer.addVertex(pose, cosA * radius, y, sinA * radius).setColor(cr, cg, cb, ca * 0.15F);
            }
        });
    }

    /**
     * Draws a four-vertex ribbon between two 3D points. The ribbon is offset by width on each side
     * of the line, along the cross product of the direction and a reference axis. Zero-length
     * lines and non-positive alpha draw nothing.
     */
    private static void drawGlowLine3D(SubmitNodeCollector collector, PoseStack poseStack, RenderType type,
                                       float x1, float y1, float z1, float x2, float y2, float z2,
                                       float cr, float cg, float cb, float ca, float width) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.0001F || ca <= 0.0F) return;
        // Reference up vector; switch to X when the line is nearly vertical
        float ux = 0, uy = 1, uz = 0;
        // For a line more than 90% vertical the Y reference would nearly match the direction, so X
        // is used instead to keep the cross product from vanishing.
        if (Math.abs(dy / len) > 0.9F) { ux = 1; uy = 0; }
        // This is the direction crossed with the reference axis; for example, a direction of (1,
        // 0, 0) with Y up gives an offset along (0, 0, 1).
        float sx = (dy * uz - dz * uy);
        float sy = (dz * ux - dx * uz);
        float sz = (dx * uy - dy * ux);
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-5F) return;
        sx = sx / sl * width;
        sy = sy / sl * width;
        sz = sz / sl * width;
        // Final copies of the offsets for the lambda to capture.
        final float fsx = sx, fsy = sy, fsz = sz;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            buffer.addVertex(pose, x1 + fsx, y1 + fsy, z1 + fsz).setColor(cr, cg, cb, ca);
            buffer.addVertex(pose, x1 - fsx, y1 - fsy, z1 - fsz).setColor(cr, cg, cb, ca);
            buffer.addVertex(pose, x2 + fsx, y2 + fsy, z2 + fsz).setColor(cr, cg, cb, ca);
            buffer.addVertex(pose, x2 - fsx, y2 - fsy, z2 - fsz).setColor(cr, cg, cb, ca);
        });
    }

    /**
     * Pushes a pose, lifts it by up to 0.9 and applies the camera orientation so the quads are
     * laid out relative to the view. It then spins about Y and does one full flip about X, which
     * completes at progress ≈ 0.53 (1/1.9). Two crossed double-sided quads are drawn with
     * FX_CRYSTAL, the second turned 90° and at 85% alpha. The alpha fades from 0.68 to 1.
     */
    private static void renderCrystal(SubmitNodeCollector collector, PoseStack poseStack,
                                      CameraRenderState camera,
                                      float radius, float r, float g, float b, float a, float progress) {
        if (radius <= 0.0F || a <= 0.0F) return;

        // Example: at progress ≈ 0.263 the input is 0.5, so the flip is 0.875 of a full turn.
        float flip = easeOutCubic(Math.min(1.0F, progress * 1.9F)) * ((float) Math.PI * 2.0F);
        float spin = progress * (float) Math.PI * 2.4F;
        float rise = easeOutCubic(progress) * 0.9F;
        float fade = progress < 0.68F ? 1.0F : Math.max(0.0F, 1.0F - (progress - 0.68F) / 0.32F);
        float alpha = a * fade;
        if (alpha <= 0.01F) return;

        poseStack.pushPose();
        poseStack.translate(0.0, rise, 0.0);
        poseStack.mulPose(camera.orientation);
        poseStack.mulPose(Axis.YP.rotation(spin));
        poseStack.mulPose(Axis.XP.rotation(flip));

        float s = radius;
        collector.submitCustomGeometry(poseStack, ModRenderTypes.FX_CRYSTAL,
                (pose, buffer) -> drawCrystalQuad(pose, buffer, s, r, g, b, alpha));
        // Applied after the first submission, so only the second quad is turned.
        poseStack.mulPose(Axis.YP.rotation((float) Math.PI / 2.0F));
        collector.submitCustomGeometry(poseStack, ModRenderTypes.FX_CRYSTAL,
                (pose, buffer) -> drawCrystalQuad(pose, buffer, s, r, g, b, alpha * 0.85F));
        poseStack.popPose();
    }

    /**
     * Brightens the colour 1.6 times, clamped to 1; these are local copies, so the caller's values
     * are unchanged. It emits the same square twice with the corners in opposite order, giving one
     * face toward each side, with UVs over the full 0–1 range.
     */
    private static void drawCrystalQuad(PoseStack.Pose pose,
                                        VertexConsumer buffer,
                                        float s, float cr, float cg, float cb, float ca) {
        cr = Math.min(1.0F, cr * 1.6F);
        cg = Math.min(1.0F, cg * 1.6F);
        cb = Math.min(1.0F, cb * 1.6F);

        buffer.addVertex(pose, -s, -s, 0.0F).setColor(cr, cg, cb, ca).setUv(0.0F, 1.0F);
        buffer.addVertex(pose,  s, -s, 0.0F).setColor(cr, cg, cb, ca).setUv(1.0F, 1.0F);
        buffer.addVertex(pose,  s,  s, 0.0F).setColor(cr, cg, cb, ca).setUv(1.0F, 0.0F);
        buffer.addVertex(pose, -s,  s, 0.0F).setColor(cr, cg, cb, ca).setUv(0.0F, 0.0F);

        buffer.addVertex(pose,  s, -s, 0.0F).setColor(cr, cg, cb, ca).setUv(0.0F, 1.0F);
        buffer.addVertex(pose, -s, -s, 0.0F).setColor(cr, cg, cb, ca).setUv(1.0F, 1.0F);
        buffer.addVertex(pose, -s,  s, 0.0F).setColor(cr, cg, cb, ca).setUv(1.0F, 0.0F);
        buffer.addVertex(pose,  s,  s, 0.0F).setColor(cr, cg, cb, ca).setUv(0.0F, 0.0F);
    }

    /**
     * Draws a fan around the origin at y = 0. The centre is brightened 1.35 times (clamped) at
     * full alpha, and the rim uses 30% alpha. The rim loop includes i == segs, so it closes.
     */
    private static void drawFilledCircle(SubmitNodeCollector collector, PoseStack poseStack,
                                         RenderType type, float radius, float cr, float cg, float cb, float ca, int segs) {
        if (radius <= 0.0F || ca <= 0.0F) return;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            buffer.addVertex(pose, 0.0F, 0.0F, 0.0F).setColor(Math.min(1.0F, cr * 1.35F), Math.min(1.0F, cg * 1.35F), Math.min(1.0F, cb * 1.35F), ca);
            for (int i = 0; i <= segs; i++) {
                double a = Math.PI * 2.0 * i / segs;
                buffer.addVertex(pose, (float) Math.cos(a) * radius, 0.0F, (float) Math.sin(a) * radius).setColor(cr, cg, cb, ca * 0.3F);
            }
        });
    }

    /**
     * Draws an annulus strip at y = 0 around the origin. It returns when innerR ≥ outerR, which
     * also skips rings of zero size while the circle is still at zero radius. The inner edge is
     * brightened 1.3 times at 90% of ca, and the outer edge uses 45%.
     */
    private static void drawRing(SubmitNodeCollector collector, PoseStack poseStack,
                                 RenderType type, float innerR, float outerR,
                                 float cr, float cg, float cb, float ca, int segs) {
        if (innerR >= outerR || ca <= 0.0F) return;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i <= segs; i++) {
                double a = Math.PI * 2.0 * i / segs;
                float cosA = (float) Math.cos(a);
                float sinA = (float) Math.sin(a);
                buffer.addVertex(pose, cosA * innerR, 0.0F, sinA * innerR).setColor(Math.min(1.0F, cr * 1.3F), Math.min(1.0F, cg * 1.3F), Math.min(1.0F, cb * 1.3F), ca * 0.9F);
                buffer.addVertex(pose, cosA * outerR, 0.0F, sinA * outerR).setColor(cr, cg, cb, ca * 0.45F);
            }
        });
    }

    /**
     * Draws a fan with 9 rim vertices 45° apart. Even indices reach full size and odd ones 35%, so
     * the tips fall at 0°, 90°, 180° and 270°, and index 8 closes the loop on the first tip.
     */
    private static void drawStar4Point(SubmitNodeCollector collector, PoseStack poseStack,
                                       RenderType type, float cx, float cz, float size,
                                       float cr, float cg, float cb, float ca) {
        if (size <= 0.0F || ca <= 0.0F) return;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            buffer.addVertex(pose, cx, 0.0F, cz).setColor(cr, cg, cb, ca);
            for (int i = 0; i <= 8; i++) {
                double a = Math.PI * 2.0 * i / 8.0;
                float r2 = (i % 2 == 0) ? size : size * 0.35F;
                buffer.addVertex(pose, cx + (float) Math.cos(a) * r2, 0.0F, cz + (float) Math.sin(a) * r2)
                        .setColor(cr, cg, cb, ca * 0.9F);
            }
        });
    }

    /**
     * Draws a flat quad at y = 0 along (-dz, dx) normalised, with half-width width × 0.02. A width
     * of 0.8 therefore gives 0.016 on each side, independent of the effect radius.
     */
    private static void drawLine(SubmitNodeCollector collector, PoseStack poseStack,
                                 RenderType type, float x1, float z1, float x2, float z2,
                                 float cr, float cg, float cb, float ca, float width) {
        if (ca <= 0.0F) return;
        float dx = x2 - x1;
        float dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 0.001F) return;
        float nx = -dz / len * width * 0.02F;
        float nz = dx / len * width * 0.02F;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            buffer.addVertex(pose, x1 + nx, 0.0F, z1 + nz).setColor(cr, cg, cb, ca);
            buffer.addVertex(pose, x1 - nx, 0.0F, z1 - nz).setColor(cr, cg, cb, ca);
            buffer.addVertex(pose, x2 + nx, 0.0F, z2 + nz).setColor(cr, cg, cb, ca);
            buffer.addVertex(pose, x2 - nx, 0.0F, z2 - nz).setColor(cr, cg, cb, ca);
        });
    }

    /**
     * Draws an outline band with the given number of sides, from the full radius inward to 93%,
     * with the inner edge at 60% alpha. The loop includes i == sides to close the outline, and
     * fewer than 3 sides draws nothing.
     */
    private static void drawRegularPolygon(SubmitNodeCollector collector, PoseStack poseStack,
                                           RenderType type, float radius, int sides, float rotation,
                                           float cr, float cg, float cb, float ca, int segs) {
        if (radius <= 0.0F || ca <= 0.0F || sides < 3) return;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i <= sides; i++) {
                double a = Math.PI * 2.0 * i / sides + rotation;
                float outerX = (float) Math.cos(a) * radius;
                float outerZ = (float) Math.sin(a) * radius;
                float innerX = (float) Math.cos(a) * radius * 0.93F;
                float innerZ = (float) Math.sin(a) * radius * 0.93F;
                buffer.addVertex(pose, outerX, 0.0F, outerZ).setColor(cr, cg, cb, ca);
                buffer.addVertex(pose, innerX, 0.0F, innerZ).setColor(cr, cg, cb, ca * 0.6F);
            }
        });
    }

    /**
     * Draws an annular sector as a strip of inner/outer pairs from startAngle to endAngle around
     * (cx, cz). It uses at least 2 steps so the sector always has some width.
     */
    private static void drawFilledFan(SubmitNodeCollector collector, PoseStack poseStack,
                                      RenderType type, float cx, float cz,
                                      float innerR, float outerR,
                                      float startAngle, float endAngle,
                                      float cr, float cg, float cb, float ca, int segs) {
        if (ca <= 0.0F) return;
        int steps = Math.max(2, segs);
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i <= steps; i++) {
                double t = startAngle + (endAngle - startAngle) * i / steps;
                float cosT = (float) Math.cos(t);
                float sinT = (float) Math.sin(t);
                buffer.addVertex(pose, cx + cosT * innerR, 0.0F, cz + sinT * innerR).setColor(cr, cg, cb, ca * 0.8F);
                buffer.addVertex(pose, cx + cosT * outerR, 0.0F, cz + sinT * outerR).setColor(cr, cg, cb, ca);
            }
        });
    }

    /**
     * Draws a filled disc fan centred at (cx, cz) at y = 0. The centre is brightened 1.5 times
     * (clamped), and the rim uses 30% alpha.
     */
    private static void drawDot(SubmitNodeCollector collector, PoseStack poseStack,
                                RenderType type, float cx, float cz, float radius,
                                float cr, float cg, float cb, float ca, int segs) {
        if (radius <= 0.0F || ca <= 0.0F) return;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            buffer.addVertex(pose, cx, 0.0F, cz).setColor(Math.min(1.0F, cr * 1.5F), Math.min(1.0F, cg * 1.5F), Math.min(1.0F, cb * 1.5F), ca);
            for (int i = 0; i <= segs; i++) {
                double a = Math.PI * 2.0 * i / segs;
                buffer.addVertex(pose, cx + (float) Math.cos(a) * radius, 0.0F, cz + (float) Math.sin(a) * radius).setColor(cr, cg, cb, ca * 0.3F);
            }
        });
    }

    /**
     * Draws a fan of the centre plus five rim vertices, the last repeating the first, giving a
     * four-triangle rhombus with tips at ±size on X and Z.
     */
    private static void drawDiamond(SubmitNodeCollector collector, PoseStack poseStack,
                                    RenderType type, float cx, float cz, float size,
                                    float cr, float cg, float cb, float ca) {
        if (size <= 0.0F || ca <= 0.0F) return;
        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            buffer.addVertex(pose, cx, 0.0F, cz).setColor(cr, cg, cb, ca);
            buffer.addVertex(pose, cx + size, 0.0F, cz).setColor(cr, cg, cb, ca * 0.9F);
            buffer.addVertex(pose, cx, 0.0F, cz + size).setColor(cr, cg, cb, ca * 0.9F);
            buffer.addVertex(pose, cx - size, 0.0F, cz).setColor(cr, cg, cb, ca * 0.9F);
            buffer.addVertex(pose, cx, 0.0F, cz - size).setColor(cr, cg, cb, ca * 0.9F);
            buffer.addVertex(pose, cx + size, 0.0F, cz).setColor(cr, cg, cb, ca * 0.9F);
        });
    }

    /**
     * Clamps the input to [0, 1], then returns 1 − (1 − c)³, so the value rises fast and settles
     * slowly; for example, 0.25 gives ≈ 0.578 and 0.5 gives 0.875.
     */
    private static float easeOutCubic(float value) {
        float c = Math.max(0.0F, Math.min(1.0F, value));
        float inv = 1.0F - c;
        return 1.0F - inv * inv * inv;
    }

    /**
     * Only the progress is clamped, so the start and end values pass through as given; for
     * example, lerp(0.15, 1, 0.5) is 0.575.
     */
    private static float lerp(float start, float end, float progress) {
        float p = Math.max(0.0F, Math.min(1.0F, progress));
        return start + (end - start) * p;
    }

    /**
     * Selects the renderer in onSubmitCustomGeometry's switch. VERTICAL_AURA and CROSS_FLARE are
     * the two types discarded at complexity 0.
     */
    public enum EffectType {
        SPHERE_GLOW,
        RING_SHOCKWAVE,
        VERTICAL_AURA,
        CROSS_FLARE,
        MAGIC_CIRCLE,
        MUSHROOM_CLOUD,
        SHOCK_DOME,
        CRYSTAL
    }

    /**
     * Chainable options for playOnce. The required values are final and set in the constructor,
     * and each setter returns this. The defaults match ActiveEffect's. Example: new Parameters(40,
     * …).timeScale(2).delay(10) waits 5 ticks and then plays for 20, because both the duration and
     * the delay are measured in scaled ticks.
     */
    public static final class Parameters {
        public final int durationTicks;
        public final float red;
        public final float green;
        public final float blue;
        public final float alpha;
        public final float radius;
        /**
         * Multiplies elapsed time. A value of 0 with no delay keeps progress at 0, so that effect
         * stays until it is evicted or cleared.
         */
        public float timeScale = 1.0F;
        public float startRadiusScale = 0.15F;
        public float endRadiusScale = 1.0F;
        public float startAlphaScale = 1.0F;
        public float endAlphaScale = 0.0F;
        public boolean additiveBlend = true;
        public boolean depthTest = false;
        public boolean cull = false;
        public int rings = 12;
        public int segments = 24;
        public int delayTicks = 0;

        public Parameters(int durationTicks, float red, float green, float blue, float alpha, float radius) {
            // Clamped to at least 1 tick, matching the clamp playOnce applies again.
            this.durationTicks = Math.max(1, durationTicks);
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.radius = radius;
        }

        public Parameters timeScale(float s) {
            this.timeScale = s;
            return this;
        }

        public Parameters delay(int ticks) {
            // Negative delays become 0; the delay counts in scaled ticks, not game ticks.
            this.delayTicks = Math.max(0, ticks);
            return this;
        }

        /**
         * Scales the radius from start to end along eased progress.
         */
        public Parameters radiusScale(float start, float end) {
            this.startRadiusScale = start;
            this.endRadiusScale = end;
            return this;
        }

        /**
         * Scales alpha from start to end along linear progress; with the default end of 0 the
         * effect fades out completely.
         */
        public Parameters alphaScale(float start, float end) {
            this.startAlphaScale = start;
            this.endAlphaScale = end;
            return this;
        }

        public Parameters blendAdditive(boolean b) {
            this.additiveBlend = b;
            return this;
        }

        /**
         * Of the renderers, only SPHERE_GLOW chooses a depth-tested type from this flag.
         */
        public Parameters depthTest(boolean b) {
            this.depthTest = b;
            return this;
        }

        public Parameters cull(boolean b) {
            this.cull = b;
            return this;
        }

        /**
         * Clamps to at least 2 rings and 3 segments; several renderers then apply their own higher
         * minimums.
         */
        public Parameters smoothness(int rings, int segments) {
            this.rings = Math.max(2, rings);
            this.segments = Math.max(3, segments);
            return this;
        }
    }

    /**
     * Per-effect record held in the queue. Position, type, duration, colour and radius are fixed
     * at creation. The option fields are copied in by playOnce, and after queuing only
     * startGameTime changes.
     */
    private static final class ActiveEffect {
        final EffectType type;
        final double x;
        final double y;
        final double z;
        final int durationTicks;
        final float red;
        final float green;
        final float blue;
        final float alpha;
        final float radius;
        float timeScale = 1.0F;

        float startRadiusScale = 0.15F;
        float endRadiusScale = 1.0F;
        float startAlphaScale = 1.0F;
        float endAlphaScale = 0.0F;
        boolean additiveBlend = true;
        boolean depthTest = false;
        boolean cull = false;
        int rings = 12;
        int segments = 24;
        
        int startDelayTicks = 0;

        /**
         * -1 means "not started yet"; ensureStarted replaces it with the first game time seen.
         */
        long startGameTime = -1L;

        ActiveEffect(EffectType type, double x, double y, double z, int durationTicks, float red, float green, float blue, float alpha, float radius) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            this.durationTicks = durationTicks;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.radius = radius;
        }

        /**
         * The first call sets the start and later calls do nothing, so calling it on every event
         * is harmless.
         */
        void ensureStarted(long gameTime) {
            if (startGameTime < 0L) {
                startGameTime = gameTime;
            }
        }
    }
}
