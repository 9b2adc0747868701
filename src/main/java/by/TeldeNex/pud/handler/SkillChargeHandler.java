/*
 * Drives the server-side charge and release effects for this mod's dragon abilities by polling the
 * casting state on every player tick. onPlayerTick reads the ability being cast and compares it
 * with the previous tick's state, which is kept in static per-player maps. It then branches on
 * three edges: charging just began (spawn a magic circle or start a breath), charging continues
 * (scale the circle, or apply breath damage, particles and block erosion), and charging just
 * stopped (end bursts, a quantum leap or a fusion release). The leap and the fusion release run
 * only after a minimum cast time. The circle is tracked by entity UUID plus dimension and is
 * looked up again each time it is touched. Logout removes the player's entries from these maps;
 * the erosion map is keyed by block position and shrinks only when a block converts or the whole
 * map is dropped.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.DragonSurvivalCompatHelper;
import by.TeldeNex.pud.compat.FTBChunksCompat;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.entity.LaserBeamEntity;
import by.TeldeNex.pud.entity.MagicCircleEntity;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.registry.ModBlocks;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.BlastPhysics;
import by.TeldeNex.pud.util.TargetFilter;
import by.TeldeNex.pud.util.TrueDamage;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 技能蓄力特效处理器
 *
 * 通过 PlayerTickEvent 检测玩家蓄力状态：
 * 1. 根据蓄力技能类型放置对应颜色/形状的 MagicCircleEntity，并随蓄力进度缩放
 * 2. 吐息类技能的持续伤害、粒子与方块侵蚀
 * 3. 停止蓄力时触发释放效果（吐息结束爆发、量子跃迁、核聚变）
 */
@EventBusSubscriber(modid = "pu_dragon")
public class SkillChargeHandler {

    // 玩家当前蓄力阵 (轻量引用：UUID + 维度键，避免长期强引用实体)
    private static final Map<UUID, CircleRef> ACTIVE_CHARGE_CIRCLES = new ConcurrentHashMap<>();

    /**
     * Holds the circle's entity UUID and the dimension it was spawned in, so resolveChargeCircle
     * can still find the entity after the player has moved to another level.
     */
    private record CircleRef(UUID id, ResourceKey<Level> levelKey) {}

    // 玩家上一 tick 的蓄力状态 (用于检测蓄力变化)
    private static final Map<UUID, Boolean> PREV_CHARGING = new ConcurrentHashMap<>();
    // 最近一次“真正在蓄力”的技能名，用于在玩家释放(停止蓄力)那一刻选择释放特效
    private static final Map<UUID, String> LAST_CHARGING_SKILL = new ConcurrentHashMap<>();
    // 玩家何时进入蓄力 — 用于判断释放是蓄力完成还是被打断
    private static final Map<UUID, Long> CAST_START_TICK = new ConcurrentHashMap<>();
    // 量子跃迁防连发冷却
    private static final Map<UUID, Long> LAST_LEAP_TICK = new ConcurrentHashMap<>();
    // 有效量子跃迁需要的最少蓄力 tick
    private static final int QUANTUM_LEAP_CAST_TICKS = 8;
    // 有效核聚变需要的最少蓄力 tick
    private static final int FUSION_CAST_TICKS = 12;

    /**
     * Runs once per player per tick, after the tick. The charging branches read PREV_CHARGING as
     * left by the previous tick, and the new value is written only at the end, so each start or
     * stop edge is seen at most once. Example: a quantum_leap cast from tick 100 to 109 takes the
     * start edge on 100 and the continue branch on 101–109. It takes the release branch on 110,
     * the first tick detectChargingSkill returns null.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Client-side tick events are ignored; all damage, effects and maps here are server state.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // 隐身状态下不检测蓄力；若之前处于蓄力状态，立即清理蓄力阵并标记停止蓄力。
        if (player.hasEffect(MobEffects.INVISIBILITY)) {
            // Turning invisible mid-charge drops the circle and the remembered skill. Because
            // PREV_CHARGING is forced to false, the later stop edge never fires, so no burst, leap
            // or fusion release runs for that cast.
            UUID prevId = player.getUUID();
            if (PREV_CHARGING.getOrDefault(prevId, false)) {
                // 刚隐身瞬间关闭蓄力阵
                removeChargeCircle(serverPlayer);
                LAST_CHARGING_SKILL.remove(prevId);
            }
            PREV_CHARGING.put(prevId, false);
            return;
        }

        UUID playerId = player.getUUID();
        ServerLevel level = serverPlayer.level();

        // 检测玩家是否正在蓄力
        String chargingSkill = detectChargingSkill(serverPlayer);
        // A null from detectChargingSkill covers non-mod abilities, laser_guidance and any lookup
        // error; all count as not charging.
        boolean isCharging = chargingSkill != null;
        // A player seen for the first time defaults to false, so their first charging tick is
        // treated as a start edge.
        Boolean wasCharging = PREV_CHARGING.getOrDefault(playerId, false);

        if (isCharging) {
            // 呼吸类是持续喷发蓄力，不需要蓄力法阵
            boolean isBreath = "radiation_breath".equals(chargingSkill) || "white_breath".equals(chargingSkill);

            if (!wasCharging) {
                // 刚开始蓄力 — 显示对应颜色/形状的蓄力阵（呼吸类除外）
                if (!isBreath) {
                    spawnChargeCircle(serverPlayer, level, chargingSkill);
                }
                if (isBreath) {
                    // 辐射吐息记录成就；白吐息立即生成轴线激光
                    if ("radiation_breath".equals(chargingSkill)) {
                        PuDragonAchievementHandler.onRadiationBreathUsed(serverPlayer);
                    } else if ("white_breath".equals(chargingSkill)) {
                        spawnWhiteBreathBeam(serverPlayer, level);
                    }
                }
                // The start tick is stored only on this rising edge, so the release branch
                // measures from when charging first began, even if the reported skill name changes
                // while charging continues.
                CAST_START_TICK.put(playerId, level.getGameTime());
            } else if (!isBreath) {
                // 蓄力完成时自动移除蓄力阵，不等到玩家松手
                if (getChargeProgress(serverPlayer, chargingSkill) >= 0.999f) {
                    // On later ticks this branch runs again while progress stays at or above
                    // 0.999. removeChargeCircle then finds no tracked entry and returns at once,
                    // so the circle is not respawned for the rest of the cast.
                    removeChargeCircle(serverPlayer);
                } else {
                    // refreshChargeCircle also respawns the circle if the tracked entity can no
                    // longer be found.
                    refreshChargeCircle(serverPlayer, level, chargingSkill);
                    // Uses the player's own tickCount, not game time, so particle bursts come
                    // every 5 ticks of that player's life.
                    if (player.tickCount % 5 == 0) {
                        spawnChargeParticles(serverPlayer, level, chargingSkill);
                    }
                }
            }

            // ★ 呼吸持续喷射：定期刷新施法动画 + 伤害判定 + 粒子 + 方块侵蚀
            if (isBreath) {
                // 动画每 5 tick 刷新一次
                if (player.tickCount % 5 == 0) {
                    // Re-sends the cast animation every 5 ticks for as long as the breath lasts,
                    // picking the id that matches the active breath.
                    DragonSurvivalCompatHelper.triggerCastAnimation(
                            serverPlayer,
                            Pu_Dragon.res("white_breath".equals(chargingSkill) ? "white_breath" : "radiation_breath"),
                            10);
                }
                if ("white_breath".equals(chargingSkill)) {
                    // 白吐息独立粒子（白色激光 + 末地烛带 + 闪光）+ 随等级提升的伤害 + 同步轴线激光实体
                    if (player.tickCount % 4 == 0) applyWhiteBreathDamage(serverPlayer, level);
                    if (player.tickCount % 20 == 0) {
                        // 每秒重设一次轴线激光
                        spawnWhiteBreathBeam(serverPlayer, level);
                    }
                    spawnWhiteBreathParticles(serverPlayer, level, player.tickCount);
                } else {
                    // 每 4 tick 判定一次持续伤害
                    if (player.tickCount % 4 == 0) {
                        // Radiation breath damage runs on every fourth tick; particles and erosion
                        // below run on every call.
                        applyBreathDamage(serverPlayer, level);
                    }
                    spawnBreathParticles(serverPlayer, level, player.tickCount);
                    // [诊断] 每秒一条，记录吐息期间的技能与特效开关状态
                    if (player.tickCount % 20 == 0) {
                        Pu_Dragon.LOGGER.debug("[吐息粒子诊断] 技能={} 开关={}",
                                chargingSkill, ModConfig.effectBreathFx);
                    }
                }
                // Erosion runs on every breath tick for both breath types, so a block in the line
                // gains counter value each tick it stays covered.
                erodeBreathBlocks(serverPlayer, level, player.getEyePosition(), player.getLookAngle());
            }

            // 记住当前蓄力技能，供释放瞬间使用
            LAST_CHARGING_SKILL.put(playerId, chargingSkill);

        } else if (wasCharging) {
            // 停止蓄力（释放或被打断）
            String lastSkill = LAST_CHARGING_SKILL.remove(playerId);
            // Both entries are removed here, so a stale skill name or start tick cannot carry over
            // into the next cast.
            Long startTick = CAST_START_TICK.remove(playerId);
            // Breath releases fire no matter how long the breath lasted; only quantum_leap and
            // fusion check the cast duration.
            if ("radiation_breath".equals(lastSkill)) {
                spawnBreathEndBurst(serverPlayer, level);
            } else if ("white_breath".equals(lastSkill)) {
                spawnWhiteBreathEndBurst(serverPlayer, level);
            } else if ("quantum_leap".equals(lastSkill)) {
                // 蓄力时长按「玩家进入蓄力至今的 tick 数」近似
                boolean completed = startTick != null && level.getGameTime() - startTick >= QUANTUM_LEAP_CAST_TICKS;
                if (completed) {
                    performQuantumLeap(serverPlayer, level);
                } else {
                    Pu_Dragon.LOGGER.debug("量子跃迁施法被打断，不执行传送: {}", serverPlayer.getName().getString());
                }
            } else if ("fusion".equals(lastSkill)) {
                // 核聚变同样只允许蓄力完成后生效，被打断不触发释放特效
                boolean completed = startTick != null && level.getGameTime() - startTick >= FUSION_CAST_TICKS;
                if (completed) {
                    PlutoniumDragonEvents.performFusionRelease(serverPlayer);
                } else {
                    Pu_Dragon.LOGGER.debug("核聚变施法被打断，不触发释放特效: {}", serverPlayer.getName().getString());
                }
            }
        }

        // 未在蓄力但仍有蓄力阵在跟踪时清理
        if (!isCharging && ACTIVE_CHARGE_CIRCLES.containsKey(playerId)) {
            // The release branch never touches circles, so this removes any circle still tracked
            // on a non-charging tick, including one left over from the cast that just ended.
            removeChargeCircle(serverPlayer);
        }

        // Written last so every branch above saw the previous tick's value; only the invisibility
        // path writes it early and returns.
        PREV_CHARGING.put(playerId, isCharging);
    }

    /**
     * Clears the player's entries on logout. Circle removal has its own try, so a failure there
     * cannot stop the map clean-up below. The player's UUID is also dropped from
     * WHITE_BREATH_TRUE_TICK, where it is stored as a breath target.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            try {
                removeChargeCircle(sp); // 内含 discard(failure-safe)
            } catch (Throwable ignored) {}
            LAST_CHARGING_SKILL.remove(sp.getUUID());
            PREV_CHARGING.remove(sp.getUUID());
            CAST_START_TICK.remove(sp.getUUID());
            LAST_LEAP_TICK.remove(sp.getUUID());
            WHITE_BREATH_TRUE_TICK.remove(sp.getUUID());
        }
    }

    // ====================================================================
    // 0. 呼吸攻击（延伸直线伤害 + 点燃，微量世界破坏）
    // ====================================================================

    private static final double BREATH_MAX_RANGE = 24.0;
    /**
     * Used both to pad the entity search box and as the exact cylinder radius, so the box always
     * covers every point within range of the segment.
     */
    private static final double BREATH_RADIUS = 2.5;
    private static final float BREATH_BASE_DAMAGE = 3.0f;
    private static final int BREATH_DAMAGE_INTERVAL = 4; // 每 4 tick 判定一次伤害，越低伤害越高

    // 辐射吐息伤害：沿视线圆柱范围，距离越远伤害越低，并短暂点燃
    private static void applyBreathDamage(ServerPlayer player, ServerLevel level) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        Vec3 breathEnd = eyePos.add(lookVec.scale(BREATH_MAX_RANGE));
        AABB searchBox = new AABB(
                Math.min(eyePos.x, breathEnd.x) - BREATH_RADIUS, Math.min(eyePos.y, breathEnd.y) - BREATH_RADIUS, Math.min(eyePos.z, breathEnd.z) - BREATH_RADIUS,
                Math.max(eyePos.x, breathEnd.x) + BREATH_RADIUS, Math.max(eyePos.y, breathEnd.y) + BREATH_RADIUS, Math.max(eyePos.z, breathEnd.z) + BREATH_RADIUS);
        int hitCount = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, searchBox,
                e -> e != player && e.isAlive() && !e.isRemoved() && !TargetFilter.isProtectedPlayer(e))) {
            // hitCount grows only for targets that passed the distance test. The ++ in the
            // particle condition comes before the config check, so it is evaluated even with
            // effects off, and at most 16 targets are damaged per call.
            if (hitCount >= 16) break;
            Vec3 targetPos = target.position();
            double distToLine = distanceToSegment(targetPos, eyePos, breathEnd);
            if (distToLine > BREATH_RADIUS) continue;
            double distFromPlayer = targetPos.distanceTo(eyePos);
            float damage = BREATH_BASE_DAMAGE * (float) Math.max(0.1, 1.0 - distFromPlayer / BREATH_MAX_RANGE);
            target.hurt(level.damageSources().mobAttack(player), damage);
            // Sets rather than adds fire time, so each 4-tick hit refreshes a 20-tick burn for as
            // long as the target stays in the breath.
            target.setRemainingFireTicks(20);
            // 只给前几个命中目标发命中粒子
            if (++hitCount <= 4 && ModConfig.effectBreathFx) {
                level.sendParticles(ModParticles.RADIATION_BURST.get(),
                        target.getX(), target.getY() + 0.5, target.getZ(),
                        3, 0.2, 0.2, 0.2, 0.01);
            }
        }
    }

    // 辐射吐息粒子
    private static void spawnBreathParticles(ServerPlayer player, ServerLevel level, int tickCount) {
        // Runs only on even ticks. The core line samples 23 points at whole-block steps from 1 to
        // 23. The points at d = 4, 8, 12, 16 and 20 always emit and add a soul flame; every other
        // point emits with a 50% chance.
        if (!ModConfig.effectBreathFx) return; // 唯一开关：关配置=彻底无特效
        if (tickCount % 2 != 0) return; // 降频：每2tick刷一次
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        // 核辐射主粒子：RADIATION_GLOW 沿视线 1~24 格
        for (double d = 1.0; d < 24.0; d += 1.0) {
            Vec3 p = eyePos.add(lookVec.scale(d));
            // 每 4 格一段必出（密段），其余位置随机一半
            boolean dense = (d % 4) < 1.0;
            if (dense || level.getRandom().nextFloat() < 0.5f) {
                level.sendParticles(ModParticles.RADIATION_GLOW.get(),
                        p.x + (level.getRandom().nextDouble() - 0.5) * 0.30,
                        p.y + (level.getRandom().nextDouble() - 0.5) * 0.30,
                        p.z + (level.getRandom().nextDouble() - 0.5) * 0.30,
                        1, 0.0, 0.01, 0.0, 0.002);
                // 密段夹少量灵魂火焰，增强「烈焰吐息」观感
                if (dense) {
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                            p.x + (level.getRandom().nextDouble() - 0.5) * 0.20,
                            p.y + (level.getRandom().nextDouble() - 0.5) * 0.20,
                            p.z + (level.getRandom().nextDouble() - 0.5) * 0.20,
                            1, 0.0, 0.02, 0.0, 0.005);
                }
            }
        }
        // 末地烛螺旋：每 3 tick 一次，沿视线每 4 格一组双臂螺旋
        if (tickCount % 3 == 0) {
            // Odd ticks have already returned, so this runs only when tickCount is a multiple of
            // 6. There are six groups, at d = 2, 6, …, 22, with two arms π apart. The arms circle
            // in the world X–Z plane rather than around the look direction, with a radius of 0.6 ±
            // 0.3 that varies along d.
            for (double d = 2.0; d < 24.0; d += 4.0) {
                Vec3 p = eyePos.add(lookVec.scale(d));
                double angle = tickCount * 0.3 + d * 0.5;
                double spiralR = 0.6 + Math.sin(d * 0.3) * 0.3;
                for (int i = 0; i < 2; i++) {
                    double a = angle + i * Math.PI;
                    level.sendParticles(ParticleTypes.END_ROD,
                            p.x + Math.cos(a) * spiralR,
                            p.y + (level.getRandom().nextDouble() - 0.5) * 0.3,
                            p.z + Math.sin(a) * spiralR,
                            1, 0.0, 0.02, 0.0, 0.001);
                }
            }
        }
    }

    // 吐息结束时在前方炸一簇闪光 + 灵魂火焰环
    private static void spawnBreathEndBurst(ServerPlayer player, ServerLevel level) {
        // Effects only, no damage: a flash 2 blocks ahead of the eye and 15 soul flames scattered
        // on a ring of radius 1–3 around a point 3 blocks ahead.
        if (!ModConfig.effectBreathFx) return; // 唯一开关：关配置=彻底无特效
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        // FLASH 粒子需以 ColorParticleOption 传入颜色（白色）
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                eyePos.x + lookVec.x * 2, eyePos.y + lookVec.y * 2, eyePos.z + lookVec.z * 2,
                1, 0, 0, 0, 0);
        // 前方灵魂火焰环
        for (int i = 0; i < 15; i++) {
            double a = level.getRandom().nextDouble() * Math.PI * 2.0;
            double r = 1.0 + level.getRandom().nextDouble() * 2.0;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    eyePos.x + lookVec.x * 3 + Math.cos(a) * r,
                    eyePos.y + lookVec.y * 3 + (level.getRandom().nextDouble() - 0.5) * 0.5,
                    eyePos.z + lookVec.z * 3 + Math.sin(a) * r,
                    1, 0.0, 0.05, 0.0, 0.01);
        }
        Pu_Dragon.LOGGER.debug("辐射吐息结束: {}", player.getName().getString());
    }

    // 白吐息（36 格极远，高杀伤 + 点燃 + 少量真实伤害 + 发光 + 白色激光核特效，分批破坏方块）
    private static final double WHITE_BREATH_MAX_RANGE = 36.0;
    private static final double WHITE_BREATH_RADIUS = 4.0;
    private static final float WHITE_BREATH_BASE_DAMAGE = 12.0f;
    private static final int WHITE_BREATH_DAMAGE_INTERVAL = 4;
    private static final float WHITE_BREATH_TRUE_DAMAGE_RATIO = 0.2f;
    private static final int WHITE_BREATH_TRUE_DAMAGE_INTERVAL = 20;
    private static final int WHITE_BREATH_BEAM_INTERVAL = 20;

    // 白吐息：沿视线圆柱 AoE + 微量真实伤害 + 强点燃 + 发光
    private static final Map<UUID, Long> WHITE_BREATH_TRUE_TICK = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Uses the same box-then-cylinder search as applyBreathDamage, over 36 blocks with a 4-block
     * radius, and damages at most 32 targets. Damage is 12 × max(0.4, 1 − 0.6·d/36) × (1 +
     * 0.25·(level − 1)). A level-3 caster hitting a target 18 blocks away deals 12 × 0.7 × 1.5 =
     * 12.6; the 0.4 floor is reached only at the full 36 blocks.
     */
    private static void applyWhiteBreathDamage(ServerPlayer player, ServerLevel level) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        Vec3 breathEnd = eyePos.add(lookVec.scale(36.0));
        AABB searchBox = new AABB(
                Math.min(eyePos.x, breathEnd.x) - 4.0, Math.min(eyePos.y, breathEnd.y) - 4.0, Math.min(eyePos.z, breathEnd.z) - 4.0,
                Math.max(eyePos.x, breathEnd.x) + 4.0, Math.max(eyePos.y, breathEnd.y) + 4.0, Math.max(eyePos.z, breathEnd.z) + 4.0);
        // Clamped to at least 1, so the level multiplier is never below 1.
        int abilityLevel = Math.max(1, SkillEffectHandler.getAbilityLevel(player, "white_breath"));
        long now = level.getGameTime();
        int hitCount = 0;
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, searchBox,
                e -> e != player && e.isAlive() && !e.isRemoved() && !TargetFilter.isProtectedPlayer(e))) {
            if (hitCount >= 32) break;
            double distToLine = distanceToSegment(target.position(), eyePos, breathEnd);
            if (distToLine > 4.0) continue;
            hitCount++;
            double distFromPlayer = target.position().distanceTo(eyePos);
            float falloff = (float) Math.max(0.4, 1.0 - (distFromPlayer / 36.0) * 0.6);
            float damage = WHITE_BREATH_BASE_DAMAGE * falloff * (1.0f + 0.25f * (abilityLevel - 1));
            // 高杀伤：重置无敌帧后直接施加，每 4 tick 再叠一次
            target.invulnerableTime = 0;
            target.hurt(level.damageSources().mobAttack(player), damage);
            // 强点燃 + 发光
            target.setRemainingFireTicks(60);
            // Glowing lasts 140 ticks at amplifier 0 with particles and icon hidden, and is
            // re-applied on every 4-tick hit.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 140, 0, false, false, false));
            // 微量真实伤害 + 辐射（每 20 tick/目标 一轮）
            Long lastTrue = WHITE_BREATH_TRUE_TICK.get(target.getUUID());
            if (lastTrue == null || now - lastTrue >= WHITE_BREATH_TRUE_DAMAGE_INTERVAL) {
                WHITE_BREATH_TRUE_TICK.put(target.getUUID(), now);
                TrueDamage.deal(target, WHITE_BREATH_TRUE_DAMAGE_RATIO, player);
                RadiationHelper.irradiate(target, player, abilityLevel, 240);
            }
            // hitCount was already incremented above, so only the first 6 damaged targets get
            // impact particles.
            if (hitCount <= 6 && ModConfig.effectBreathFx) {
                level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 0.8, target.getZ(),
                        6, 0.2, 0.2, 0.2, 0.05);
                // FLASH 粒子需以 ColorParticleOption 传入颜色（白色）
                level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                        target.getX(), target.getY() + 1.0, target.getZ(), 1, 0, 0, 0, 0);
            }
        }
        // 分批破坏方块（空中同样生效）
        if (player.tickCount % 12 == 0) {
            // This method runs only on multiples of 4, and 12 is one, so blocks are broken exactly
            // every 12 ticks while the white breath lasts.
            destroyWhiteBreathBlocks(level, player, eyePos, lookVec);
        }
    }

    // 分批小半径球形破坏（上限 28 块/次），含空中；遵守配置开关与领地保护
    private static void destroyWhiteBreathBlocks(ServerLevel level, ServerPlayer player, Vec3 eyePos, Vec3 lookVec) {
        if (!ModConfig.skillBlockDestruction) return; // 配置关闭则不破坏方块
        // Probes lie at d = 1.5, 4.0, …, 34.0 (14 points, 2.5 apart). With r = 2 and radius 1.8,
        // the test keeps offsets whose squared length is 0 to 3, which is exactly the 3×3×3 cube
        // around each probe; (2,0,0) with 4 is rejected. Once 28 blocks are broken every loop
        // stops, so far probes are reached only when near ones hold little to break.
        int maxBatch = 28;
        int batch = 0;
        double radius = 1.8;
        int r = (int) Math.ceil(radius);
        for (double d = 1.5; d <= WHITE_BREATH_MAX_RANGE && batch < maxBatch; d += 2.5) {
            Vec3 probe = eyePos.add(lookVec.scale(d));
            int x0 = (int) Math.floor(probe.x), y0 = (int) Math.floor(probe.y), z0 = (int) Math.floor(probe.z);
            for (int dx = -r; dx <= r && batch < maxBatch; dx++)
                for (int dy = -r; dy <= r && batch < maxBatch; dy++)
                    for (int dz = -r; dz <= r && batch < maxBatch; dz++) {
                        if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                        BlockPos p = new BlockPos(x0 + dx, y0 + dy, z0 + dz);
                        BlockState s = level.getBlockState(p);
                        // A negative destroy speed marks unbreakable blocks, and bedrock is
                        // excluded explicitly. Air is skipped before counting, so it never uses up
                        // the 28-block batch.
                        if (s.isAir() || s.getDestroySpeed(level, p) < 0) continue;
                        if (s.is(Blocks.BEDROCK)) continue;
                        if (!FTBChunksCompat.allowsBlockDestruction(level, p, player)) continue;
                        // The false argument breaks the block without drops.
                        level.destroyBlock(p, false);
                        batch++;
                    }
        }
    }

    // 白吐息独立粒子：白色激光核 + 末地烛光带 + 电闪火花，盖满视线区
    private static void spawnWhiteBreathParticles(ServerPlayer player, ServerLevel level, int tickCount) {
        // Runs on even ticks. It builds a frame around the look vector: side = look × up, falling
        // back to the X axis when looking almost straight up or down, where the cross product is
        // near zero, and up2 = side × look. The spark spiral uses this frame, so unlike the
        // radiation spiral it circles in the plane perpendicular to the beam.
        if (!ModConfig.effectBreathFx) return; // 唯一开关：关配置=彻底无特效
        if (tickCount % 2 != 0) return; // 降频：每2tick刷一次
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 side = lookVec.cross(up);
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up2 = side.cross(lookVec).normalize();
        // Samples d = 1, 2.25, …, 34.75 (28 points, because BREATH_MAX_RANGE × 1.5 = 36). A flash
        // appears wherever d % 6 < 1.25, for example at d = 1, 6, 12.25 and 18.5.
        for (double d = 1.0; d < BREATH_MAX_RANGE * 1.5; d += 1.25) {
            Vec3 c = eyePos.add(lookVec.scale(d));
            // 主干：末地烛长条 + 闪光晶点
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 1, 0.05, 0.05, 0.05, 0.01);
            if ((d % 6) < 1.25)
                // FLASH 粒子需以 ColorParticleOption 传入颜色（白色）
                level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), c.x, c.y, c.z, 1, 0, 0, 0, 0);
            // 螺旋纹
            double ang = tickCount * 0.4 + d * 0.7;
            // Spiral radius swings between 0.9 and 2.1 along the beam.
            double sr = 1.5 + Math.sin(d * 0.4) * 0.6;
            double ox = side.x * Math.cos(ang) * sr + up2.x * Math.sin(ang) * sr;
            double oy = side.y * Math.cos(ang) * sr + up2.y * Math.sin(ang) * sr;
            double oz = side.z * Math.cos(ang) * sr + up2.z * Math.sin(ang) * sr;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x + ox, c.y + oy, c.z + oz,
                    1, 0.0, 0.01, 0.0, 0.01);
        }
    }

    // 白吐息同步长轴激光实体
    private static void spawnWhiteBreathBeam(ServerPlayer player, ServerLevel level) {
        // Adds a new beam entity from 1.2 to 36 blocks along the current look with radius 3.4. It
        // is called on the start edge and then every 20 ticks, so each beam points where the
        // player was looking when it was made. Any exception is swallowed, so a failure only means
        // no beam.
        try {
            Vec3 eyePos = player.getEyePosition();
            Vec3 lookVec = player.getLookAngle();
            Vec3 start = eyePos.add(lookVec.scale(1.2));
            Vec3 end = eyePos.add(lookVec.scale(36.0));
            LaserBeamEntity beam = new LaserBeamEntity(ModEntities.LASER_BEAM.get(), level);
            beam.setBeam(player, start, end);
            beam.setRadius(3.4f);
            beam.setWhite(true);
            level.addFreshEntity(beam);
        } catch (Throwable t) { /* 静默兜底 */ }
    }

    /**
     * Returns before everything when effectBreathFx is off, including the shockwave and the camera
     * shake. Otherwise it sends a flash 2 blocks ahead, then 24 end-rod and spark pairs that share
     * one random angle and radius (1–3.6) around a point 3 blocks ahead. Finally it applies a
     * shockwave and an area camera shake centred 14 blocks ahead.
     */
    private static void spawnWhiteBreathEndBurst(ServerPlayer player, ServerLevel level) {
        if (!ModConfig.effectBreathFx) return; // 唯一开关：关配置=彻底无特效
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        // FLASH 粒子需以 ColorParticleOption 传入颜色（白色）
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                eyePos.x + lookVec.x * 2, eyePos.y + lookVec.y * 2, eyePos.z + lookVec.z * 2, 1, 0, 0, 0, 0);
        for (int i = 0; i < 24; i++) {
            double a = level.getRandom().nextDouble() * Math.PI * 2.0;
            double r = 1.0 + level.getRandom().nextDouble() * 2.6;
            level.sendParticles(ParticleTypes.END_ROD,
                    eyePos.x + lookVec.x * 3 + Math.cos(a) * r,
                    eyePos.y + lookVec.y * 3 + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    eyePos.z + lookVec.z * 3 + Math.sin(a) * r, 1, 0, 0.05, 0, 0.02);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    eyePos.x + lookVec.x * 3 + Math.cos(a) * r,
                    eyePos.y + lookVec.y * 3 + (level.getRandom().nextDouble() - 0.5) * 0.6,
                    eyePos.z + lookVec.z * 3 + Math.sin(a) * r, 1, 0, 0.1, 0, 0.05);
        }
        // 终点冲击波 + 强相机震动
        Vec3 impact = eyePos.add(lookVec.scale(14.0));
        BlastPhysics.applyShockwave(level, impact, 12.0, 1.0);
        ModNetwork.sendAreaCameraShake(level, impact.x, impact.y, impact.z, 32.0, 5.0f, 26);
        Pu_Dragon.LOGGER.debug("炽白吐息结束: {}", player.getName().getString());
    }

    private static final double BREATH_PARTICLE_INTERVAL = 1.0;

    // 吐息侵蚀：泥土类方块累计侵蚀值，达到阈值后变为辐射泥土
    private static final Map<Long, Integer> DIRT_EROSION = new ConcurrentHashMap<>();
    /**
     * Each covered tick adds 4, so a block converts after 75 increments (300 / 4); with at most
     * one erosion call per tick, that is at least 75 ticks of breath on it.
     */
    private static final int DIRT_EROSION_THRESHOLD = 300;
    private static final double EROSION_SCAN_STEP = 2.0;
    private static final int EROSION_RADIUS = 1;
    /**
     * Caps how many erodible blocks one call may count, which bounds the work per tick.
     */
    private static final int EROSION_ACTIVE_LIMIT = 24;

    /**
     * Samples 12 points along the look line (d = 0.5, 2.5, …, 22.5) and checks the 3×3×3 cube
     * around each. Neighbouring cubes can overlap, so one block may gain more than 4 in a single
     * call. The scan stops once 24 erodible blocks have been counted.
     */
    private static void erodeBreathBlocks(ServerPlayer player, ServerLevel level, Vec3 eyePos, Vec3 lookVec) {
        // Mixing the dimension id's hash into the key keeps the same coordinates in different
        // dimensions on separate counters in the normal case.
        long dimKey = level.dimension().identifier().hashCode();
        int activeCount = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (double d = 0.5; d <= BREATH_MAX_RANGE && activeCount < EROSION_ACTIVE_LIMIT; d += EROSION_SCAN_STEP) {
            Vec3 p = eyePos.add(lookVec.scale(d));
            for (int dx = -EROSION_RADIUS; dx <= EROSION_RADIUS && activeCount < EROSION_ACTIVE_LIMIT; dx++)
                for (int dy = -EROSION_RADIUS; dy <= EROSION_RADIUS && activeCount < EROSION_ACTIVE_LIMIT; dy++)
                    for (int dz = -EROSION_RADIUS; dz <= EROSION_RADIUS && activeCount < EROSION_ACTIVE_LIMIT; dz++) {
                        mp.set((int) Math.floor(p.x) + dx, (int) Math.floor(p.y) + dy, (int) Math.floor(p.z) + dz);
                        BlockState bs = level.getBlockState(mp);
                        if (!isErodible(bs)) continue;
                        // The mutable cursor keeps changing during the loop, so an immutable copy
                        // is passed to the protection check.
                        if (!FTBChunksCompat.allowsBlockDestruction(level, mp.immutable(), player)) continue;
                        long key = dimKey * 31L + mp.asLong();
                        // The protection check runs before the counter is bumped, so protected
                        // blocks never accumulate erosion.
                        int erosion = DIRT_EROSION.getOrDefault(key, 0) + 4;
                        DIRT_EROSION.put(key, erosion);
                        activeCount++;
                        if (erosion >= DIRT_EROSION_THRESHOLD) {
                            // Flag 3 notifies neighbours and sends the change to clients; the
                            // counter is removed so the key starts fresh.
                            level.setBlock(mp, ModBlocks.RADIATION_DIRT.get().defaultBlockState(), 3);
                            DIRT_EROSION.remove(key);
                            if (ModConfig.effectBreathFx)
                                level.sendParticles(ModParticles.RADIATION_GLOW.get(),
                                        mp.getX() + 0.5, mp.getY() + 0.5, mp.getZ() + 0.5,
                                        6, 0.2, 0.2, 0.2, 0.01);
                        }
                    }
        }
        // 轻量清理：侵蚀表过大时整体丢弃
        if (DIRT_EROSION.size() > 2048) DIRT_EROSION.clear();
    }

    /**
     * RADIATION_DIRT is in the list, so an already converted block keeps accumulating and is set
     * to radiation dirt again each time it reaches the threshold.
     */
    private static boolean isErodible(BlockState bs) {
        Block b = bs.getBlock();
        return b == Blocks.DIRT
                || b == Blocks.GRASS_BLOCK
                || b == Blocks.COARSE_DIRT
                || b == Blocks.ROOTED_DIRT
                || b == Blocks.PODZOL
                || b == ModBlocks.RADIATION_DIRT.get();
    }

    /** 点到线段的最短距离 */
    private static double distanceToSegment(Vec3 point, Vec3 lineStart, Vec3 lineEnd) {
        // Projects the point onto the segment and clamps t to [0, 1]. For the segment
        // (0,0,0)→(10,0,0) and the point (12,3,0), t = 1.2 is clamped to 1, giving √(4 + 9) ≈ 3.6.
        // A segment shorter than 0.01 falls back to distance from its start.
        Vec3 line = lineEnd.subtract(lineStart);
        double lenSq = line.lengthSqr();
        if (lenSq < 1.0E-4) return point.distanceTo(lineStart);

        double t = point.subtract(lineStart).dot(line) / lenSq;
        t = Math.max(0.0, Math.min(1.0, t));

        Vec3 projection = lineStart.add(line.scale(t));
        return point.distanceTo(projection);
    }

    // ====================================================================
    // 1. 量子跃迁：沿视线穿墙传送
    // ====================================================================

    /**
     * 执行量子跃迁：沿视线穿过前方阻挡传送到落地点（最远 64 格）。
     *
     *  - 沿视线以 0.25 格步进探测阻挡格，累计到 pierceBlocks(=2+2*(Lv-1)) 个后落在其后 0.6 格处。
     *  - 若视线内始终无足够阻挡，退化为最远探测点前方 1 格。
     *  - 落点须已加载，未加载则向起点逐格回退；始终找不到时放弃传送。
     *  - 落点先向上找到非阻挡格，再向下对齐到第一个实心地面，找不到地面则落在上扫位置。
     *  - 防刷：20 tick (1s) 内不可重复触发。
     */
    public static void performQuantumLeap(ServerPlayer player, ServerLevel level) {
        // The cooldown is recorded before any other check, so a leap that later fails to find a
        // loaded landing point still blocks another attempt for 20 ticks.
        long now = level.getGameTime();
        Long lastLeap = LAST_LEAP_TICK.get(player.getUUID());
        if (lastLeap != null && now - lastLeap < 20L) return; // 1秒防刷
        LAST_LEAP_TICK.put(player.getUUID(), now);

        int abilityLevel = SkillEffectHandler.getAbilityLevel(player, "quantum_leap");
        // A non-positive ability level is treated as level 1.
        if (abilityLevel <= 0) abilityLevel = 1;
        // 破墙格数：Lv1=2 ... Lv5=10,总是偶数(2+2*(Lv-1))
        int pierceBlocks = 2 + 2 * (abilityLevel - 1);

        final double maxDist = 64.0;
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle().normalize();

        // ---- 穿墙找落点：累计到 pierceBlocks 个阻挡后，落在该阻挡之后 ----
        Vec3 dest = null;
        int pierced = 0;
        final double step = 0.25;
        double lastDist = 0.0;
        // pierced counts distinct blocking blocks, not 0.25-block samples. Several samples inside
        // the same block are counted once.
        BlockPos lastPierced = null;
        // Example at level 1 (2 blocks to pierce), looking along +X with a 2-block wall whose
        // faces are 5 and 7 blocks ahead: samples at d = 5–5.75 count the first block, d = 6–6.75
        // the second. The first sample at d = 7 is in a new cell, so dest lands at d = 7.6. That
        // cell may itself be solid; the upward scan below lifts the player out of it.
        for (double d = 0.0; d <= maxDist; d += step) {
            lastDist = d;
            Vec3 probe = eyePos.add(lookVec.scale(d));
            BlockPos probePos = BlockPos.containing(probe);
            if (pierced >= pierceBlocks && !probePos.equals(lastPierced)) {
                // 已离开最后一个计数阻挡格，落在其后 0.6 格
                dest = eyePos.add(lookVec.scale(Math.min(d + 0.6, maxDist)));
                break;
            }
            BlockState bs = level.getBlockState(probePos);
            if (!bs.blocksMotion()) continue; // 空气/草等非阻挡直接跳过
            if (!probePos.equals(lastPierced)) {
                pierced++;
                lastPierced = probePos;
            }
        }
        // 视野内无足够阻挡(空旷):退化为最远端前方 1 格
        if (dest == null) {
            // With too few blocking cells the loop runs to d = 64, since 0.25 steps are exact, so
            // lastDist + 1 = 65 is clamped and the leap goes the full 64 blocks.
            dest = eyePos.add(lookVec.scale(Math.min(lastDist + 1.0, maxDist)));
        }

        // ---- 落点必须已加载，未命中则向起点退 1 格重试 ----
        double dist = eyePos.distanceTo(dest);
        // Steps back 1 block at a time along the look line while the landing cell is unloaded, and
        // stops once within 3 blocks of the eye. The check after the loop gives up if even that
        // point is unloaded.
        while (!level.isLoaded(BlockPos.containing(dest)) && dist > 3) {
            dist -= 1;
            dest = eyePos.add(lookVec.scale(dist));
        }
        if (!level.isLoaded(BlockPos.containing(dest))) {
            // 完全找不到已加载落点：跳过传送
            Pu_Dragon.LOGGER.warn("量子跃迁失败：无法找到已加载落点（{}）", player.getName().getString());
            return;
        }

        // ---- 对齐脚面 ----
        double y = dest.y;
        // Three scans follow in order. First, up to 8 cells upward until one neither blocks motion
        // nor is solid. Then up to 16 cells down to the first blocking cell under the feet. Then
        // up to 8 more if the first descent found none. set with doubles floors each coordinate.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // 先向上扫描(最多8格)找到非阻挡格
        for (int i = 0; i < 8; i++) {
            cursor.set(dest.x, y, dest.z);
            if (!level.getBlockState(cursor).blocksMotion() && !level.getBlockState(cursor).isSolid()) break;
            y += 1.0;
        }
        // 再向下扫描找第一个阻挡面(落脚面),上限16格
        double groundY = y;
        for (int i = 0; i < 16; i++) {
            cursor.set(dest.x, groundY - 1.0, dest.z);
            if (level.getBlockState(cursor).blocksMotion()) break;
            groundY -= 1.0;
        }
        // A descent that went below the world's minimum height falls back to the height found by
        // the upward scan.
        if (groundY < level.getMinY()) groundY = y;
        // 脚下必须是阻挡，否则再向下找最多8格；仍找不到则退回上扫位置
        boolean hasGround = false;
        // Starts from where the first descent stopped. If that descent broke on ground, this loop
        // breaks on its first check and groundY is unchanged.
        for (int i = 0; i < 8; i++) {
            cursor.set(dest.x, groundY - 1.0, dest.z);
            if (level.getBlockState(cursor).blocksMotion()) { hasGround = true; break; }
            groundY -= 1.0;
        }
        if (!hasGround) groundY = y;   // 兜底:落到上扫位置

        // 起传送点(用于 PORTAL 粒子)，终点 (dest.x, groundY, dest.z)
        Vec3 from = player.position();

        // Set.of() means no relative-movement flags, so the coordinates are absolute; the current
        // yaw and pitch are passed back so the view direction is kept.
        player.teleportTo(level, dest.x, groundY, dest.z, Set.of(), player.getYRot(), player.getXRot(), true);
        // Clears fall distance built up before the leap so it is not carried into the landing.
        player.fallDistance = 0;

        // 出发点传送门粒子 + 落点末地烛光柱与闪光
        if (ModConfig.effectMiscFx) {
            level.sendParticles(ParticleTypes.PORTAL,
                    from.x, from.y + 0.5, from.z, 40, 1.0, 1.0, 1.0, 0.4);
            level.sendParticles(ParticleTypes.END_ROD,
                    dest.x, groundY + 1.0, dest.z, 30, 0.5, 1.0, 0.5, 0.2);
            level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                    dest.x, groundY + 1.0, dest.z, 1, 0, 0, 0, 0);
        }
        // 音效：出发瞬间 + 到达落点瞬间各一次
        level.playSound(null, from.x, from.y, from.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
        // The arrival sound uses dest.y, the height before foot alignment, with higher volume and
        // pitch than the departure sound.
        level.playSound(null, dest.x, dest.y, dest.z,
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.2f, 1.4f);
        // 广播给附近玩家的落点粒子特效
        ModNetwork.broadcastParticleTrigger(player, "quantum_leap",
                dest.x, dest.y + 1, dest.z, 48.0);
        // 同步发 Shader 特效
        AbilityEffectHandler.spawnLeapShaderEffect(level, new Vec3(dest.x, groundY + 1, dest.z));

        Pu_Dragon.LOGGER.info("量子跃迁(Java兜底): {} → ({}, {}, {}) 距离{}格",
                player.getName().getString(),
                (int)dest.x, (int)groundY, (int)dest.z, (int)eyePos.distanceTo(dest));
    }

    // ====================================================================
    // 2. 检测玩家是否正在蓄力
    // ====================================================================

    private static String detectChargingSkill(ServerPlayer player) {
        // Any exception while reading casting data becomes null. onPlayerTick treats that as not
        // charging, and as a release if the previous tick was charging.
        try {
            MagicData magic = MagicData.getData(player);
            if (magic == null || !magic.isCasting()) return null;

            DragonAbilityInstance castingAbility = magic.getCurrentlyCasting();
            if (castingAbility == null) return null;

            Identifier loc = castingAbility.identifier();
            if (loc == null) return null;
            // Only abilities in the pu_dragon namespace count; the returned name is the
            // identifier's path.
            if (!"pu_dragon".equals(loc.getNamespace())) return null;

            String skillName = loc.getPath();

            // 激光制导不视为蓄力
            if ("laser_guidance".equals(skillName)) return null;

            return skillName;
        } catch (Exception e) {
            return null;
        }
    }

    // ====================================================================
    // 3. 蓄力阵管理（动态增长的纹环）
    // ====================================================================

    private static void spawnChargeCircle(ServerPlayer player, ServerLevel level, String skillName) {
        // Places the circle 0.03 above the player's feet at 1.8 × the skill's radius with the
        // table's full alpha. The first refresh, with progress near 0, shrinks it to 70% size and
        // half alpha. Tracking is stored right after addFreshEntity, keyed by the player's UUID,
        // and replaces any earlier entry.
        Vec3 pos = player.position();
        float radius = getSkillRadius(skillName) * 1.8f; // 蓄力阵放大，营造扩张感
        float[] color = getSkillColor(skillName);
        int pattern = getSkillPattern(skillName);
        float rotSpeed = getSkillRotationSpeed(skillName);
        float fadeIn = 0.15f;
        float fadeOut = 0.25f;

        MagicCircleEntity circle = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        circle.setPos(pos.x, pos.y + 0.03, pos.z);
        circle.setRadius(radius);
        circle.setColor(color[0], color[1], color[2], color[3]);
        circle.setPatternType(pattern);
        circle.setRotationSpeed(rotSpeed);
        circle.setFade(fadeIn, fadeOut);

        level.addFreshEntity(circle);
        ACTIVE_CHARGE_CIRCLES.put(player.getUUID(), new CircleRef(circle.getUUID(), level.dimension()));

        // 蓄力起始粒子
        if (ModConfig.effectChargeFx) {
            for (int i = 0; i < 15; i++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                double r = radius * 0.5 * level.getRandom().nextDouble();
                level.sendParticles(ParticleTypes.END_ROD,
                        pos.x + Math.cos(angle) * r,
                        pos.y + 0.3,
                        pos.z + Math.sin(angle) * r,
                        1, 0, 0.02, 0, 0.005);
            }
        }

        // 气泡波特效（开启则广播 sphere_glow 触发）
        if (ModConfigClient.effectChargeWaveFx) {
            ModNetwork.broadcastParticleTrigger(player, "sphere_glow",
                    pos.x, pos.y + 0.5, pos.z, 32.0);
        }
    }

    /** 蓄力阵动态缩放（蓄力进度越高，阵越大越亮） */
    private static void refreshChargeCircle(ServerPlayer player, ServerLevel level, String skillName) {
        // Example for nuclear_blast: the base radius is 6 × 1.8 = 10.8. At progress 0.5 the radius
        // is 10.8 × 0.85 = 9.18 and alpha is 0.7 × 0.75 = 0.525; at progress 1 both reach the
        // table values.
        CircleRef ref = ACTIVE_CHARGE_CIRCLES.get(player.getUUID());
        if (ref == null) return;

        MagicCircleEntity circle = resolveChargeCircle(player, ref);
        if (circle != null) {
            // 蓄力阵持续跟随玩家（蓄力过程中会移动）
            Vec3 pos = player.position();
            circle.setPos(pos.x, pos.y + 0.03, pos.z);

            // 根据蓄力进度动态增长半径
            float radius = getSkillRadius(skillName) * 1.8f;
            float progress = getChargeProgress(player, skillName);
            float dynamicRadius = radius * (0.7f + 0.3f * progress);
            circle.setRadius(dynamicRadius);

            // 透明度随蓄力进度增加
            float[] color = getSkillColor(skillName);
            float alpha = color[3] * (0.5f + 0.5f * progress);
            circle.setColor(color[0], color[1], color[2], alpha);
        } else {
            // 蓄力阵丢失，重新生成
            ACTIVE_CHARGE_CIRCLES.remove(player.getUUID());
            // A tracked circle that resolveChargeCircle cannot find is dropped from the map and a
            // new one spawned, so the effect reappears on the next refresh.
            spawnChargeCircle(player, level, skillName);
        }
    }

    /**
     * The map entry is removed first, so even if resolving or discarding throws, the player is no
     * longer tracked and nothing retries. Particles go to the circle's own level, which can differ
     * from the player's after a dimension change.
     */
    private static void removeChargeCircle(ServerPlayer player) {
        // 包到单一 try-catch 里，任何一步失败都只打调试日志。
        CircleRef ref = ACTIVE_CHARGE_CIRCLES.remove(player.getUUID());
        if (ref == null) return;
        try {
            MagicCircleEntity circle = resolveChargeCircle(player, ref);
            if (circle == null) return;

            ServerLevel level = (ServerLevel) circle.level();
            Vec3 pos = circle.position();

            // 移除时的消散粒子
            if (ModConfig.effectChargeFx) {
                for (int i = 0; i < 20; i++) {
                    double angle = level.getRandom().nextDouble() * Math.PI * 2;
                    double r = circle.getRadius() * 0.6;
                    level.sendParticles(ParticleTypes.POOF,
                            pos.x + Math.cos(angle) * r * level.getRandom().nextDouble(),
                            pos.y + 0.3,
                            pos.z + Math.sin(angle) * r * level.getRandom().nextDouble(),
                            1, 0, 0.03, 0, 0.01);
                }
            }

            circle.discard();
        } catch (Throwable t) {
            Pu_Dragon.LOGGER.debug("清除蓄力圈时发生异常（已兜底）: {}", t.getMessage());
        }
    }

    /** 通过 UUID + 维度键解析蓄力阵实体（玩家切维度时仍能查找/销毁） */
    private static MagicCircleEntity resolveChargeCircle(ServerPlayer player, CircleRef ref) {
        // Tries the player's current level first, then the level recorded in the ref via the
        // server. A throwing lookup falls through to the next step or to null, and anything that
        // is not a MagicCircleEntity gives null.
        if (ref == null) return null;
        try { // 当前维度快路径
            Entity e = player.level().getEntity(ref.id());
            if (e instanceof MagicCircleEntity c) return c;
        } catch (Throwable ignored) {}
        try { // 跨维度：按 UUID 在其所在维度解析
            if (ref.levelKey() == null) return null;
            MinecraftServer srv = player.level().getServer();
            ServerLevel lv = srv == null ? null : srv.getLevel(ref.levelKey());
            if (lv == null) return null;
            Entity e = lv.getEntity(ref.id());
            return (e instanceof MagicCircleEntity c2) ? c2 : null;
        } catch (Throwable ignored) { return null; }
    }

    private static void spawnChargeParticles(ServerPlayer player, ServerLevel level, String skillName) {
        // Called every 5 ticks during a non-breath charge: three end-rod particles at 30–100% of
        // the base circle radius, 0.2–1.0 above the feet.
        if (!ModConfig.effectChargeFx) return;
        Vec3 pos = player.position();
        float radius = getSkillRadius(skillName) * 1.8f;
        float[] color = getSkillColor(skillName);

        for (int i = 0; i < 3; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            double r = radius * (0.3 + 0.7 * level.getRandom().nextDouble());
            level.sendParticles(ParticleTypes.END_ROD,
                    pos.x + Math.cos(angle) * r,
                    pos.y + 0.2 + level.getRandom().nextDouble() * 0.8,
                    pos.z + Math.sin(angle) * r,
                    1, 0, 0.05, 0, 0.002);
        }
    }

    /**
     * Example: castTime 40 at current tick 10 gives 0.25, and tick 50 is capped at 1.0. A castTime
     * of 0 is treated as 1, so any current tick of 1 or more reads as complete. Missing data or an
     * exception gives 0.5, which keeps the circle at mid size instead of removing it.
     */
    private static float getChargeProgress(ServerPlayer player, String skillName) {
        try {
            MagicData magic = MagicData.getData(player);
            if (magic == null) return 0.5f;

            DragonAbilityInstance castingAbility = magic.getCurrentlyCasting();
            if (castingAbility == null) return 0.5f;

            int currentTick = castingAbility.getCurrentTick();
            DragonAbility ability = castingAbility.value();
            if (ability == null) return 0.5f;

            int castTime = ability.activation().getCastTime(castingAbility.level());
            return Math.min(1.0f, (float) currentTick / Math.max(1, castTime));
        } catch (Exception e) {
            return 0.5f;
        }
    }

    // ====================================================================
    // 4. 技能特效参数查表
    // ====================================================================

    private static float getSkillRadius(String name) {
        // Base radii in blocks before the 1.8 charge-circle multiplier; unknown names, including
        // fusion and tactical_nuke, get 3.0.
        return switch (name) {
            case "fission_beam"          -> 3.5f;
            case "decay_ray"             -> 3.0f;
            case "decay_nova"            -> 5.0f;
            case "plutonium_bolt"        -> 2.5f;
            case "nuclear_blast"         -> 6.0f;
            case "quantumization"        -> 4.0f;
            case "gravity_compression"   -> 4.0f;
            case "overload"              -> 3.5f;
            case "radiation_heal"        -> 3.0f;
            case "radiation_shield"      -> 2.5f;
            case "laser_guidance"        -> 3.0f;
            case "radiation_breath"      -> 3.0f;
            case "white_breath"          -> 3.5f;
            case "quantum_leap"          -> 2.5f;
            case "plutonium_projectile"  -> 3.0f;
            case "plutonium_domain"      -> 5.0f;
            default                      -> 3.0f;
        };
    }

    /**
     * Returns RGBA arrays. The COLOR_ constants are shared instances that the code here only
     * reads, while radiation_breath, white_breath and plutonium_domain get a fresh array on each
     * call. The constants are declared further down but are set up with the class, before any tick
     * can call this.
     */
    private static float[] getSkillColor(String name) {
        return switch (name) {
            case "nuclear_blast"         -> COLOR_NUCLEAR;
            case "quantumization"        -> COLOR_QUANTUM;
            case "decay_ray"             -> COLOR_DECAY;
            case "decay_nova"            -> COLOR_DECAY;
            case "plutonium_bolt"        -> COLOR_FISSION;
            case "fission_beam"          -> COLOR_FISSION;
            case "gravity_compression"   -> COLOR_GRAVITY;
            case "overload"              -> COLOR_OVERLOAD;
            case "radiation_heal"        -> COLOR_HEAL;
            case "radiation_shield"      -> COLOR_SHIELD;
            case "laser_guidance"        -> COLOR_LASER;
            case "radiation_breath"      -> new float[]{0.83f, 0.65f, 0.35f, 0.85f};
            case "white_breath"          -> new float[]{1.00f, 1.00f, 1.00f, 0.9f};
            case "quantum_leap"          -> COLOR_QUANTUM;
            case "plutonium_projectile"  -> COLOR_FISSION;
            case "plutonium_domain"      -> new float[]{0.40f, 1.00f, 0.30f, 0.85f};
            default                      -> COLOR_NUCLEAR;
        };
    }

    /**
     * Pattern numbers follow the legend above the colour table; fusion and tactical_nuke have
     * entries only here, so they use default radius, colour and speed.
     */
    private static int getSkillPattern(String name) {
        return switch (name) {
            case "nuclear_blast"         -> 4;  // HEXAGONAL_ARRAY
            case "quantumization"        -> 5;  // FLOWER_OF_LIFE
            case "decay_nova"            -> 4;  // HEXAGONAL_ARRAY
            case "decay_ray"             -> 3;  // TRIPLE_RING
            case "plutonium_bolt"        -> 3;  // TRIPLE_RING
            case "fission_beam"          -> 3;  // TRIPLE_RING
            case "gravity_compression"   -> 8;  // GRAVITY_VORTEX
            case "overload"              -> 9;  // OVERLOAD_SHATTER
            case "radiation_heal"        -> 6;  // HEAL_RADIANCE
            case "radiation_shield"      -> 7;  // SHIELD_DOME
            case "laser_guidance"        -> 0;  // STANDARD
            case "radiation_breath"      -> 4;  // HEXAGONAL_ARRAY (呼吸用六角阵)
            case "white_breath"          -> 0;  // STANDARD
            case "quantum_leap"          -> 5;  // FLOWER_OF_LIFE (量子用生命花)
            case "plutonium_projectile"  -> 9;  // OVERLOAD_SHATTER
            case "plutonium_domain"      -> 7;  // SHIELD_DOME (领域用护盾穹顶)
            case "fusion"                -> 3;  // TRIPLE_RING
            case "tactical_nuke"         -> 5;  // FLOWER_OF_LIFE (战术核用生命花)
            default                      -> 0;
        };
    }

    /**
     * gravity_compression has the only negative speed; unknown names get 1.0.
     */
    private static float getSkillRotationSpeed(String name) {
        return switch (name) {
            case "nuclear_blast"         -> 0.3f;
            case "quantumization"        -> 1.2f;
            case "decay_ray"             -> 1.5f;
            case "plutonium_bolt"        -> 2.0f;
            case "fission_beam"          -> 3.0f;
            case "gravity_compression"   -> -0.8f;
            case "overload"              -> 2.0f;
            case "radiation_heal"        -> 0.6f;
            case "radiation_shield"      -> 0.5f;
            case "laser_guidance"        -> 2.5f;
            case "radiation_breath"      -> 0.4f;
            case "white_breath"          -> 3.0f;
            case "quantum_leap"          -> 1.5f;
            case "plutonium_projectile"  -> 1.8f;
            case "decay_nova"            -> 0.8f;
            default                      -> 1.0f;
        };
    }

    // ====================================================================
    // 技能颜色表
    // ====================================================================
    // 图案编号：3:三重环 4:六角阵 5:生命花 6:愈光 7:护盾穹 0:基础
    //        8:重力涡旋 9:过载碎裂
    private static final float[] COLOR_NUCLEAR  = { 0.2f, 0.8f, 1.0f, 0.7f };
    /**
     * Each array is red, green, blue and alpha in 0–1, passed straight to setColor, with alpha
     * scaled by charge progress during refresh.
     */
    private static final float[] COLOR_OVERLOAD = { 1.0f, 0.2f, 0.1f, 0.8f };
    private static final float[] COLOR_AURA     = { 0.0f, 1.0f, 0.3f, 0.5f };
    private static final float[] COLOR_HEAL     = { 0.2f, 1.0f, 0.4f, 0.6f };
    private static final float[] COLOR_SHIELD   = { 0.0f, 0.6f, 1.0f, 0.6f };
    private static final float[] COLOR_QUANTUM  = { 0.5f, 0.2f, 1.0f, 0.7f };
    private static final float[] COLOR_GRAVITY  = { 0.6f, 0.1f, 0.9f, 0.6f };
    private static final float[] COLOR_FISSION  = { 1.0f, 0.8f, 0.0f, 0.8f };
    private static final float[] COLOR_LASER    = { 0.45f, 0.7f, 1.0f, 0.8f };
    private static final float[] COLOR_DECAY    = { 0.0f, 0.9f, 0.1f, 0.7f };

    // ====================================================================
    // 5. 通用蓄力检测
    // ====================================================================

    /**
     * 检测玩家当前是否在施放 pu_dragon 的技能。
     * - MagicData.isCasting() 为 true
     * - 当前施法技能的命名空间为 pu_dragon（含 laser_guidance）
     */
    public static boolean isClientChargingSkill(Player player) {
        // Applies the same checks as detectChargingSkill except the laser_guidance exclusion, and
        // returns a boolean. It accepts any Player, not only a ServerPlayer; null, missing data or
        // any exception gives false.
        if (player == null) return false;
        try {
            MagicData magic = MagicData.getData(player);
            if (magic == null || !magic.isCasting()) return false;

            DragonAbilityInstance castingAbility = magic.getCurrentlyCasting();
            if (castingAbility == null) return false;

            Identifier loc = castingAbility.identifier();
            if (loc == null) return false;
            if (!"pu_dragon".equals(loc.getNamespace())) return false;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
