/*
 * Draws glowing ribbon trails and particles behind the wing tips of eligible dragon players while
 * they fly fast, entirely on the client. Each render frame, onRenderLevelStage keeps only the
 * after-particles stage and walks every player in the level. For eligible dragons it updates a
 * per-UUID airborne counter and a pair of WingTrail ring buffers. shouldRenderTrail decides
 * whether new wing-tip positions are appended or the buffers shrink; positions come from a
 * reflected DragonRenderer bone lookup or an estimate from look direction. Trails with two or more
 * points are drawn as additive triangle strips tinted by active effects, and entries for players
 * gone from the level are dropped.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;
import by.dragonsurvivalteam.dragonsurvival.client.render.entity.dragon.DragonRenderer;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.server.handlers.ServerFlightHandler;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import sun.misc.Unsafe;

/**
 * Registered on the client distribution only, so onRenderLevelStage is subscribed automatically
 * and the static initializer runs when the class first loads there.
 */
@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public final class FlightTrailHandler {

    // ── 常量与配置 ────────────────────────────────────────────────────
    private static final int DEFAULT_TRAIL_LENGTH = 64;
    /**
     * Half-span of the estimated wings at default player height; estimateWingTipPos multiplies it
     * by height/1.8, so a 3.6-block-tall dragon gets 4.4 blocks.
     */
    private static final float WING_SPREAD_BASE = 2.2f;          // 展开半径

    /**
     * Lift above the eye-based anchor point, scaled by height the same way as the spread.
     */
    private static final float WING_HEIGHT_BASE = 0.45f;         // 相对身体的基础高度
    private static final float FLAP_AMPLITUDE_GLIDE_BASE = 0.3f; // 滑翔拍打幅度
    private static final float FLAP_AMPLITUDE_FLY_BASE = 0.9f;   // 飞行拍打幅度
    private static final float FLAP_AMPLITUDE_HOVER_BASE = 0.5f; // 盘旋时托举幅度
    private static final float SWEEP_AMPLITUDE_BASE = 0.4f;      // 前后扫掠幅度
    private static final float FLAP_SPEED_GLIDE = 0.08f;         // 缓慢拍动
    private static final float FLAP_SPEED_FLY = 0.18f;           // 快速拍动
    private static final int PARTICLE_INTERVAL = 1;
    
    private static int currentTrailLength = DEFAULT_TRAIL_LENGTH;

    /**
     * Divisor that turns bounding-box height into the scale factor used for spread, lift and
     * ribbon width; 1.8 maps to scale 1.0.
     */
    private static final float DEFAULT_PLAYER_HEIGHT = 1.8f;

    // ── 运行时状态 ────────────────────────────────────────────────────
    private static final Map<UUID, WingTrails> PLAYER_TRAILS = new ConcurrentHashMap<>();
    /**
     * Counts consecutive rendered frames off the ground per player, not game ticks, because it is
     * advanced inside the render event; shouldRenderTrail needs at least 15.
     */
    private static final Map<UUID, Integer> AIR_TICKS = new ConcurrentHashMap<>();

    private FlightTrailHandler() {}

    // ── 龙模型骨骼位置获取（使用反射访问 API）────────────────────────────
    private static final String[] WING_BONE_NAMES = {"WingLeftEdge", "WingRightEdge"};
    
    /**
     * Cached reflective handle to DragonRenderer.getBonePosition, or null once lookup has failed;
     * only getBonePositionMethod() writes it.
     */
    private static Method getBonePositionMethod;
    /**
     * Set before the lookup runs, so a failed lookup is cached as null and never retried.
     */
    private static boolean bonePositionMethodChecked = false;
    
    // 静态初始化：尝试扩展 DragonRenderer.BONES 列表
    static {
        // Any failure here, whether a missing field, access denial or a cast error, is logged and
        // leaves the bone list untouched; wing tips then come from estimateWingTipPos.
        try {
            // BONES is read with a null receiver, so it must be a static field holding a List of
            // bone names.
            Field bonesField = DragonRenderer.class.getDeclaredField("BONES");
            bonesField.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<String> originalBones = (List<String>) bonesField.get(null);
            
            // 创建新的可变列表并添加翼尖骨骼
            List<String> extendedBones = new ArrayList<>(originalBones);
            // Appends each wing-tip bone name only if absent, so repeated loading cannot add
            // duplicates.
            for (String boneName : WING_BONE_NAMES) {
                if (!extendedBones.contains(boneName)) {
                    extendedBones.add(boneName);
                }
            }
            
            // 使用 Unsafe 修改 final 字段
            List<String> unmodifiable = Collections.unmodifiableList(extendedBones);
            
            // Obtains the Unsafe singleton through its private static field, since it cannot be
            // constructed or fetched directly here.
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            
            // Static fields live in a base object at an offset; writing there swaps the list
            // reference in place of a reflective set.
            Object base = unsafe.staticFieldBase(bonesField);
            long offset = unsafe.staticFieldOffset(bonesField);
            // Stores the read-only extended copy, so later readers of BONES see the original bones
            // plus the two wing-tip names.
            unsafe.putObject(base, offset, unmodifiable);
            
            // The second count is the number of names actually added: 2 normally, 0 if both were
            // already present.
            Pu_Dragon.LOGGER.info("[FlightTrail] 已扩展 DragonRenderer 骨骼追踪: 共{}个骨骼 (新增{}个翼尖)",
                    extendedBones.size(), extendedBones.size() - originalBones.size());
            
        } catch (Exception e) {
            // Only logged; trail rendering still works through the estimated positions.
            Pu_Dragon.LOGGER.warn("[FlightTrail] 扩展骨骼追踪失败，将使用备用方法", e);
        }
    }
    
    /**
     * 查找 getBonePosition 方法，结果只查找一次并缓存。
     * 依次尝试 getBonePosition(Player, String) 与 getBonePosition(Player, String, float)。
     */
    private static synchronized Method getBonePositionMethod() {
        // Synchronized with the flag, this makes the reflective lookup happen at most once per
        // class load, even if several threads call it.
        if (bonePositionMethodChecked) {
            return getBonePositionMethod;
        }
        bonePositionMethodChecked = true;
        
        // 尝试签名: getBonePosition(Player, String)
        try {
            // getMethod finds only public methods, including inherited ones; the two-argument
            // signature is preferred over the one with a float.
            getBonePositionMethod = DragonRenderer.class.getMethod("getBonePosition", Player.class, String.class);
            Pu_Dragon.LOGGER.info("[FlightTrail] 找到 getBonePosition(Player, String)");
            return getBonePositionMethod;
        } catch (NoSuchMethodException e1) {
            Pu_Dragon.LOGGER.warn("[FlightTrail] 未找到 getBonePosition(Player, String)，尝试替代方法", e1);
        }

        // 尝试签名: getBonePosition(Player, String, float)
        try {
            getBonePositionMethod = DragonRenderer.class.getMethod("getBonePosition", Player.class, String.class, float.class);
            Pu_Dragon.LOGGER.info("[FlightTrail] 找到 getBonePosition(Player, String, float)");
            return getBonePositionMethod;
        } catch (NoSuchMethodException e2) {
            Pu_Dragon.LOGGER.warn("[FlightTrail] 未找到任何 getBonePosition 方法，将使用备用位置计算");
        }
        
        // Reached only when both signatures are missing; the null makes getWingTipPos go straight
        // to the estimate.
        getBonePositionMethod = null;
        return null;
    }
    
    /**
     * Negative or zero side means the left wing and positive means the right; returns a
     * world-space point, never null in practice, because the estimate is the fallback.
     */
    private static Vec3 getWingTipPos(Player player, int side) {
        boolean isRight = side > 0;
        String boneName = isRight ? "WingRightEdge" : "WingLeftEdge";
        
        // 优先通过反射调用骨骼位置 API
        Method method = getBonePositionMethod();
        // Invoked with a null receiver, so the target must be static; an instance method would
        // throw, and the exception is caught below and falls back.
        if (method != null) {
            try {
                Object result;
                // The three-argument form receives 0.0f as its float argument.
                if (method.getParameterCount() == 2) {
                    // getBonePosition(Player, String)
                    result = method.invoke(null, player, boneName);
                } else {
                    // getBonePosition(Player, String, float)
                    result = method.invoke(null, player, boneName, 0.0f);
                }
                
                // Accepts the bone result only if it is a Vec3 farther than about 0.03 blocks from
                // the origin; a zero vector, meaning an untracked bone, falls through to the
                // estimate.
                if (result instanceof Vec3 pos && pos.lengthSqr() > 0.001) {
                    return pos;
                }
            } catch (Exception e) {
                // Logged at debug level because this can fire every frame for every player.
                Pu_Dragon.LOGGER.debug("[FlightTrail] getBonePosition 调用失败，使用备用计算", e);
            }
        }
        
        // Fallback: 使用基于玩家朝向的估算
        return estimateWingTipPos(player, side);
    }
    
    /**
     * Places the tip 0.5 blocks ahead of the eyes, offset sideways by the scaled spread and up by
     * the scaled lift plus a sine flap, and lowers it further when falling.
     */
    private static Vec3 estimateWingTipPos(Player player, int side) {
        boolean isRight = side > 0;
        // rightVec is look × up; looking toward +Z gives (-1, 0, 0), which is the player's
        // right-hand side in Minecraft coordinates.
        Vec3 lookVec = player.getLookAngle();
        Vec3 upVec = new Vec3(0, 1, 0);
        Vec3 rightVec = lookVec.cross(upVec).normalize();
        
        // rightVec 始终指向右侧，左右由 spreadOffset 的符号决定
        if (rightVec.lengthSqr() < 0.001) {
            // Looking straight up or down makes the cross product vanish, so a fixed X axis stands
            // in as the sideways direction.
            rightVec = new Vec3(1, 0, 0);
        } else {
            rightVec = rightVec.normalize();
        }
        
        // Unclamped here, unlike getDragonSizeScale, so wing placement follows the raw
        // bounding-box height.
        float scale = player.getBbHeight() / DEFAULT_PLAYER_HEIGHT;
        float spread = WING_SPREAD_BASE * scale;
        float heightOffset = WING_HEIGHT_BASE * scale;
        
        Vec3 vel = player.getDeltaMovement();
        double speed = vel.length();
        float flapAmplitude = 0.3f;
        // Total speed over 0.5 blocks per tick selects the flying amplitude of 0.9; in water it is
        // 0.4, otherwise 0.3.
        if (speed > 0.5) {
            flapAmplitude = FLAP_AMPLITUDE_FLY_BASE;
        } else if (player.isInWater()) {
            flapAmplitude = FLAP_AMPLITUDE_GLIDE_BASE + 0.1f;
        }
        
        // The side term shifts the two wings by 1.0 radian, so left and right do not flap in
        // lockstep; tickCount makes the motion advance with game ticks.
        float phase = player.tickCount * 0.15f + (side * 0.5f);
        float flap = flapAmplitude * (float) Math.sin(phase);
        
        Vec3 basePos = player.getEyePosition().add(lookVec.scale(0.5));
        
        // 注意：isRight=true 时方向应为 +1，isRight=false 时为 -1
        double spreadOffset = spread * (isRight ? 1 : -1);
        Vec3 tipPos = basePos
                .add(rightVec.scale(spreadOffset))
                .add(upVec.scale(heightOffset + flap));
        
        // Falling faster than 0.3 blocks per tick drops both tips by 0.3 scaled blocks; at scale
        // 2.0 that is 0.6.
        if (vel.y < -0.3) {
            tipPos = tipPos.add(upVec.scale(-0.3 * scale));
        }
        
        return tipPos;
    }

    /**
     * Clamps height/1.8 to the range 0.4–3.0; a 3.6-tall dragon gives 2.0, and a 0.5-tall one
     * gives 0.278, raised to 0.4.
     */
    private static float getDragonSizeScale(Player player) {
        float height = player.getBbHeight();
        return Math.max(0.4f, Math.min(3f, height / DEFAULT_PLAYER_HEIGHT));
    }

    // ── 主渲染逻辑 ────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage per frame; filtering to one stage keeps trail updates and
        // drawing to once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        // No level or local player means nothing to draw and no state to prune.
        if (mc.level == null || mc.player == null) return;

        Vec3 camPos = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();

        // 遍历所有玩家更新轨迹（不只是本地玩家）
        for (Player player : mc.level.players()) {
            // Dead or removed players are skipped without touching their trail state; pruning
            // below only removes entries whose player has left the level.
            if (player == null || !player.isAlive() || player.isRemoved()) continue;
            // The eligibility check comes before computeIfAbsent, so ineligible players never gain
            // map entries.
            if (!isEligibleDragonClient(player)) continue;

            UUID uuid = player.getUUID();
            WingTrails trails = PLAYER_TRAILS.computeIfAbsent(uuid, k -> new WingTrails());

            // Touching the ground resets the airborne counter, which restarts the 15-frame wait in
            // shouldRenderTrail.
            if (player.onGround()) {
                AIR_TICKS.put(uuid, 0);
            } else {
                AIR_TICKS.merge(uuid, 1, Integer::sum);
                // Caps growth by resetting to 100 past 10000; 100 is still above the 15-frame
                // threshold, so an ongoing trail is not interrupted.
                if (AIR_TICKS.get(uuid) > 10000) AIR_TICKS.put(uuid, 100);
            }

            // Config switches are checked here as well as in spawnWingParticles; turning either
            // off makes existing trails decay instead of vanishing at once.
            boolean shouldTrail = ModConfigClient.effectsMasterEnabled && ModConfigClient.effectFlightTrail
                    && shouldRenderTrail(player);

            if (shouldTrail) {
                Vec3 leftPos = getWingTipPos(player, -1);
                Vec3 rightPos = getWingTipPos(player, 1);

                // Both wings get a point each frame while trailing, so the two buffers grow in
                // step.
                if (leftPos != null) trails.left.addPoint(leftPos);
                if (rightPos != null) trails.right.addPoint(rightPos);

                // With an interval of 1, the modulo is always zero and particles spawn every frame
                // while trailing.
                if (player.tickCount % PARTICLE_INTERVAL == 0) {
                    spawnWingParticles(mc, player, trails);
                }
            } else {
                // Removes the oldest point from each buffer per frame, so a full 64-point trail
                // shrinks away in 64 frames.
                trails.left.decay();
                trails.right.decay();
            }

            // A strip needs at least two points; a player whose trails have fully decayed costs
            // only the checks above.
            if (trails.left.getPointCount() < 2 && trails.right.getPointCount() < 2) continue;

            float[] colorBase = getTrailColor(player);
            float sizeScale = getDragonSizeScale(player);
            // Render state is set and restored around each player's pair of strips, so no state
            // leaks out of the loop when a player is skipped.
            setupRenderState(true);
            if (trails.left.getPointCount() >= 2) renderWingTrail(trails.left, poseStack, camPos, player, colorBase, sizeScale);
            if (trails.right.getPointCount() >= 2) renderWingTrail(trails.right, poseStack, camPos, player, colorBase, sizeScale);
            restoreRenderState(true);
        }

        // Prunes per-player state after the loop, using the level's player lookup, so players who
        // leave the level stop holding buffers.
        PLAYER_TRAILS.entrySet().removeIf(entry -> mc.level.getPlayerByUUID(entry.getKey()) == null);
        AIR_TICKS.entrySet().removeIf(entry -> mc.level.getPlayerByUUID(entry.getKey()) == null);
    }

    // ── 粒子系统 ──────────────────────────────────────────────────────
    private static void spawnWingParticles(Minecraft mc, Player player, WingTrails trails) {
        if (mc.level == null) return;
        // Needs the particle switch in addition to the two trail switches already checked by the
        // caller.
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectFlightTrail || !ModConfigClient.effectFlightTrailParticles) return;

        boolean overload = player.hasEffect(ModEffects.overloadHolder());
        boolean quantum = player.hasEffect(ModEffects.quantumizedHolder());
        boolean diving = isDiving(player);
        // Diving doubles the burst to 4 particles per tip, up to 8 per frame, and also raises the
        // random velocity spread from 0.04 to 0.12.
        int particleCount = diving ? 4 : 2;

        Vec3[] tips = {trails.left.getLatest(), trails.right.getLatest()};
        for (Vec3 tip : tips) {
            if (tip == null) continue;
            RandomSource rand = mc.level.random;
            int type = overload ? 0 : (quantum ? 1 : 2);
            for (int i = 0; i < particleCount; i++) {
                // Horizontal jitter of ±0.3 blocks around the tip; Y is not jittered.
                double ox = (rand.nextDouble() - 0.5) * 0.6;
                double oz = (rand.nextDouble() - 0.5) * 0.6;
                double velScale = diving ? 0.12 : 0.04;
                if (type == 0) {
                    mc.level.addParticle(ParticleTypes.FLAME, tip.x + ox, tip.y, tip.z + oz,
                            (rand.nextDouble() - 0.5) * velScale, 0.02 + velScale * 0.5, (rand.nextDouble() - 0.5) * velScale);
                    // The extra smoke under overload appears only on even iterations, so 2 of the
                    // 4 particles per tip while diving.
                    if (diving && i % 2 == 0) mc.level.addParticle(ParticleTypes.LARGE_SMOKE, tip.x + ox, tip.y, tip.z + oz,
                            (rand.nextDouble() - 0.5) * 0.08, 0.05, (rand.nextDouble() - 0.5) * 0.08);
                } else if (type == 1) {
                    mc.level.addParticle(ParticleTypes.END_ROD, tip.x + ox, tip.y, tip.z + oz,
                            (rand.nextDouble() - 0.5) * velScale * 0.6, 0.01 + velScale * 0.3, (rand.nextDouble() - 0.5) * velScale * 0.6);
                    if (diving) mc.level.addParticle(ParticleTypes.PORTAL, tip.x + ox, tip.y, tip.z + oz,
                            (rand.nextDouble() - 0.5) * 0.1, 0.02, (rand.nextDouble() - 0.5) * 0.1);
                } else {
                    mc.level.addParticle(ParticleTypes.SOUL_FIRE_FLAME, tip.x + ox, tip.y, tip.z + oz,
                            (rand.nextDouble() - 0.5) * velScale * 0.8, 0.01 + velScale * 0.3, (rand.nextDouble() - 0.5) * velScale * 0.8);
                    if(diving) mc.level.addParticle(ParticleTypes.WHITE_ASH, tip.x + ox, tip.y, tip.z + oz,
                            (rand.nextDouble() - 0.5) * 0.05, -0.02, (rand.nextDouble() - 0.5) * 0.05);
                }
            }
        }
    }

    // ── 条件检查 ────────────────────────────────────────────────────
    private static boolean shouldRenderTrail(Player player) {
        // Each test is a reason to show no trail: invisible, not flying, horizontal speed under 1
        // block per tick, looking straight up or down, moving backward relative to the view, or
        // airborne for fewer than 15 frames.
        if (player.hasEffect(MobEffects.INVISIBILITY)) return false;

        if (!isFlying(player)) return false;

        Vec3 vel = player.getDeltaMovement();
        double hSpeedSq = vel.horizontalDistanceSqr();
        // Squared horizontal speed against 1.0; a velocity of (0.8, y, 0.6) gives exactly 1.0 and
        // passes.
        if (hSpeedSq < 1.0) return false;

        Vec3 lookVec = player.getLookAngle();
        Vec3 velH = new Vec3(vel.x, 0, vel.z);
        Vec3 lookH = new Vec3(lookVec.x, 0, lookVec.z);
        if (lookH.lengthSqr() < 0.001) return false;
        lookH = lookH.normalize();

        // A negative dot product means the horizontal velocity points more than 90° away from
        // where the player looks, for example when drifting backward.
        if (velH.dot(lookH) < 0) return false;

        UUID uuid = player.getUUID();
        int airTicks = AIR_TICKS.getOrDefault(uuid, 0);
        if (airTicks < 15) return false;

        return true;
    }

    // ── 渲染逻辑 ────────────────────────────────────────────────────
    private static void renderWingTrail(WingTrail trail, PoseStack poseStack, Vec3 camPos,
                                        Player player, float[] colorBase, float sizeScale) {
        Vec3[] allPositions = trail.getPositions();
        int total = allPositions.length;
        if (total < 2) return;

        double hSpeed = player.getDeltaMovement().horizontalDistance();
        double maxSpeed = 2.0;
        // Speed factor is horizontal speed over 2 blocks per tick, capped at 1; 1.0 block per tick
        // gives 0.5.
        float speedFactor = (float)Math.min(1.0, hSpeed / maxSpeed);
        int configLen = ModConfigClient.effectsMasterEnabled ? ModConfigClient.effectFlightTrailLength : DEFAULT_TRAIL_LENGTH;
        // Visible length scales from half to all of the configured length with speed, floored at
        // 16; with 64 configured and factor 0.5 that is 64 × 0.75 = 48 points.
        int dynamicLen = Math.max(16, (int) (configLen * (0.5 + 0.5 * speedFactor)));
        int usedLen = Math.min(dynamicLen, total);
        // getPositions returns the oldest point first, so skipping the first total - usedLen
        // entries keeps the newest usedLen points.
        int start = total - usedLen;
        Vec3[] positions = new Vec3[usedLen];
        System.arraycopy(allPositions, start, positions, 0, usedLen);

        Matrix4f matrix = poseStack.last().pose();
        // usedLen is at least 2 here, since total ≥ 2 and dynamicLen ≥ 16, so segments is never
        // zero in the division below.
        int segments = usedLen - 1;
        float baseWidth = 0.15f * sizeScale;
        float maxWidth = 0.5f * sizeScale;

        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < usedLen; i++) {
            Vec3 world = positions[i];
            // Subtracting the camera position gives camera-relative coordinates, which the stage's
            // pose matrix then transforms.
            float px = (float)(world.x - camPos.x);
            float py = (float)(world.y - camPos.y);
            float pz = (float)(world.z - camPos.z);

            // progress runs from 0 at the oldest kept point to 1 at the newest; at 0.5 the glow
            // fade is 1 - 0.5^1.8 ≈ 0.71.
            float progress = (float) i / segments;
            float fade = 1.0f - (float) Math.pow(progress, 1.8f);
            float pulse = 0.8f + 0.2f * (float) Math.sin(i * 0.3f + player.tickCount * 0.08f);
            // At scale 1 and progress 0.5, width is 0.15 + 0.5 × (1 - 0.425) = 0.4375, and the
            // glow doubles out to 0.7875 after the 1.8 factor.
            float width = baseWidth + maxWidth * (1 - progress * 0.85f);
            float alpha = fade * 0.7f * pulse;

            float cr = colorBase[0] * fade * 0.6f;
            float cg = colorBase[1] * fade * 0.6f;
            float cb = colorBase[2] * fade * 0.6f;

            float glowWidth = width * 1.8f;
            float glowAlpha = alpha * 0.3f;
            Vec3 side = ribbonSide(positions, i);
            float sx = (float) side.x, sz = (float) side.z;
            // Glow vertices are nudged 0.02 down and up, and the second edge is half as opaque, so
            // the strip shades across its width.
            builder.addVertex(matrix, px - sx * glowWidth, py - 0.02f, pz - sz * glowWidth).setColor(cr, cg, cb, glowAlpha);
            builder.addVertex(matrix, px + sx * glowWidth, py + 0.02f, pz + sz * glowWidth).setColor(cr, cg, cb, glowAlpha * 0.5f);
        }
        BufferUploader.drawWithShader(builder.buildOrThrow());

        builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < usedLen; i++) {
            Vec3 world = positions[i];
            float px = (float)(world.x - camPos.x);
            float py = (float)(world.y - camPos.y);
            float pz = (float)(world.z - camPos.z);

            float progress = (float) i / segments;
            float fade = 1.0f - (float) Math.pow(progress, 1.5f);
            float pulse = 0.85f + 0.15f * (float) Math.sin(i * 0.5f + player.tickCount * 0.1f);
            // Core width uses a gentler 0.7 taper and is halved, so it sits inside the glow strip.
            float width = (baseWidth + maxWidth * (1 - progress * 0.7f)) * 0.5f;
            float alpha = fade * 0.95f * pulse;

            float cr = colorBase[0] * fade, cg = colorBase[1] * fade, cb = colorBase[2] * fade;
            Vec3 side = ribbonSide(positions, i);
            float sx = (float) side.x, sz = (float) side.z;
            builder.addVertex(matrix, px - sx * width, py, pz - sz * width).setColor(cr, cg, cb, alpha);
            // The second edge is darkened to 80% and drawn at 70% alpha, giving the core a lit
            // edge and a dimmer edge.
            builder.addVertex(matrix, px + sx * width, py, pz + sz * width).setColor(cr * 0.8f, cg * 0.8f, cb * 0.8f, alpha * 0.7f);
        }
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    /**
     * Horizontal unit vector perpendicular to the path at point i, taken from its neighbours;
     * endpoints reuse themselves via the clamped indices.
     */
    private static Vec3 ribbonSide(Vec3[] positions, int i) {
        Vec3 a = positions[Math.max(0, i - 1)];
        Vec3 b = positions[Math.min(positions.length - 1, i + 1)];
        // Rotating the horizontal direction (dx, dz) to (dz, -dx) gives the ribbon's width
        // direction while ignoring vertical motion.
        Vec3 side = new Vec3(b.z - a.z, 0, -(b.x - a.x));
        // Repeated points or purely vertical travel give a near-zero vector, so the X axis stands
        // in to avoid normalizing nothing.
        return side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
    }

    /**
     * Returns RGB in 0–1 with a sine pulse: the overload effect gives orange-red, quantumized
     * gives violet, and otherwise teal; green in the default ranges 0.48–0.8.
     */
    private static float[] getTrailColor(Player player) {
        if (player.hasEffect(ModEffects.overloadHolder())) {
            float p = 0.8f + 0.2f * (float) Math.sin(player.tickCount * 0.15f);
            return new float[]{1.0f, 0.3f * p, 0.1f};
        }
        if (player.hasEffect(ModEffects.quantumizedHolder())) {
            float p = 0.7f + 0.3f * (float) Math.sin(player.tickCount * 0.2f);
            return new float[]{0.5f * p, 0.2f, 1.0f};
        }
        float p = 0.8f + 0.2f * (float) Math.sin(player.tickCount * 0.08f);
        return new float[]{0.0f, 0.8f * p, 0.6f * p};
    }

    private static final int GL_SRC_ALPHA = 770;
    private static final int GL_ONE = 1;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 771;

    private static void setupRenderState(boolean additive) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        // With additive true, the blend uses source alpha against ONE, so overlapping strips
        // brighten rather than cover each other.
        RenderSystem.blendFunc(GL_SRC_ALPHA, additive ? GL_ONE : GL_ONE_MINUS_SRC_ALPHA);
        // Depth testing and face culling are turned off so the ribbon shows from both sides and
        // through terrain; restoreRenderState turns both back on.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    private static void restoreRenderState(boolean additive) {
        // The additive flag is not read here; the blend function, depth test and culling are
        // restored, while blending itself stays enabled.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    // ── 公开工具方法 ────────────────────────────────────────────────
    
    /**
     * 检查玩家是否为符合条件的龙。
     * 优先检测 Plutonium Dragon，如果 flightEffectsForAllDragons 配置为 true 则也支持其他龙种。
     */
    public static boolean isEligibleDragonClient(Player player) {
        try {
            // Any exception from the capability lookup, such as capability data not yet ready,
            // yields false instead of breaking the render loop.
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
            if (opt.isEmpty()) return false;
            DragonStateHandler handler = opt.get();
            if (!handler.isDragon() || handler.species() == null) return false;
            
            // 检查是否为 Plutonium Dragon
            if (handler.species().unwrapKey()
                    .map(k -> Pu_Dragon.res("plutonium_dragon").equals(k.location()))
                    .orElse(false)) {
                return true;
            }
            
            // 如果不是 Plutonium Dragon，检查配置是否允许全种族效果
            return ModConfigClient.flightEffectsForAllDragons;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * @deprecated 使用 {@link #isEligibleDragonClient(Player)} 代替
     */
    @Deprecated
    public static boolean isPlutoniumDragonClient(Player player) {
        return isEligibleDragonClient(player);
    }
    
    /**
     * Checks, in order: grounded means false, then the Dragon Survival flight state, then ability
     * flight, then a motion heuristic for dragons out of water and lava.
     */
    public static boolean isFlying(Player player) {
        if (player.onGround()) return false;
        try {
            if (ServerFlightHandler.isFlying(player)) return true;
        } catch (Exception ignored) {}
        if (player.getAbilities().flying) return true;
        try {
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(player);
            if (opt.isEmpty()) return false;
            DragonStateHandler handler = opt.get();
            if (!handler.isDragon() || player.isInWater() || player.isInLava()) return false;
            Vec3 vel = player.getDeltaMovement();
            double hSpeedSq = vel.horizontalDistanceSqr();
            // The heuristic needs horizontal speed above √0.08 ≈ 0.28 blocks per tick and a fall
            // slower than 0.5 blocks per tick.
            return hSpeedSq > 0.08 && vel.y > -0.5;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Narrower than isFlying: only the Dragon Survival flight state counts, and errors yield
     * false.
     */
    public static boolean isDragonSurvivalFlying(Player player) {
        if (player.onGround()) return false;
        try {
            return ServerFlightHandler.isFlying(player);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Diving means sinking faster than 0.15 blocks per tick while moving horizontally faster than
     * √0.02 ≈ 0.14.
     */
    private static boolean isDiving(Player player) {
        Vec3 vel = player.getDeltaMovement();
        return vel.y < -0.15 && vel.horizontalDistanceSqr() > 0.02;
    }

    // ── 轨迹数据类 ────────────────────────────────────────────────
    public static final class WingTrail {
        private Vec3[] buffer = new Vec3[DEFAULT_TRAIL_LENGTH];
        private int head, count;

        private synchronized void ensureCapacity() {
            // Capacity is the configured trail length floored at 16 when effects are enabled,
            // otherwise 64; it is checked only when a point is added, so a config change applies
            // on the next addPoint.
            int desiredLen = ModConfigClient.effectsMasterEnabled ? Math.max(16, ModConfigClient.effectFlightTrailLength) : DEFAULT_TRAIL_LENGTH;
            if (buffer.length != desiredLen) {
                Vec3[] oldData = getPositions();
                Vec3[] newBuf = new Vec3[desiredLen];
                int copyLen = Math.min(oldData.length, desiredLen);
                // Shrinking keeps the newest points; going from 64 stored points to 32 keeps the
                // last 32, laid out from index 0 with head reset.
                for (int i = 0; i < copyLen; i++) newBuf[i] = oldData[oldData.length - copyLen + i];
                buffer = newBuf;
                head = 0;
                count = copyLen;
            }
        }

        public synchronized void addPoint(Vec3 pos) {
            ensureCapacity();
            if (count < buffer.length) {
                buffer[(head + count) % buffer.length] = pos;
                count++;
            } else {
                // When full, head advances past the oldest point and the new point takes the freed
                // slot: with length 4, head 0 and count 4, head becomes 1 and the write lands at
                // index (1 + 3) mod 4 = 0.
                head = (head + 1) % buffer.length;
                buffer[(head + count - 1) % buffer.length] = pos;
            }
        }

        /**
         * Drops the oldest point without touching capacity; an empty buffer is left as is.
         */
        public synchronized void decay() {
            if (count > 0) {
                head = (head + 1) % buffer.length;
                count--;
            }
        }

        public synchronized int getPointCount() { return count; }
        public synchronized Vec3 getLatest() { return count == 0 ? null : buffer[(head + count - 1) % buffer.length]; }
        /**
         * Returns a fresh array, ordered oldest to newest, that callers can slice without
         * affecting the buffer.
         */
        public synchronized Vec3[] getPositions() {
            Vec3[] result = new Vec3[count];
            for (int i = 0; i < count; i++) result[i] = buffer[(head + i) % buffer.length];
            return result;
        }
    }

    /**
     * One left and one right trail per player, stored in PLAYER_TRAILS under the player's UUID.
     */
    public static final class WingTrails {
        public final WingTrail left = new WingTrail();
        public final WingTrail right = new WingTrail();
    }
}
