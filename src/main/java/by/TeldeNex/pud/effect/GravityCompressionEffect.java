/*
 * A server-side mob effect that holds a skill-dependent number of living targets in the air near
 * its holder, and each tick applies debuffs, damage, particles and highlight data to them. Targets
 * come first from the projectile lock's red targets, then the tracked target, then a look ray and
 * a 45-degree cone within 64 blocks. Three static maps keyed by holder UUID share the state:
 * target UUIDs, lock start time and a chunk-loading ticket. Crouching, the 6000-tick limit,
 * expiry, removal and death all end in releaseAllWithEffect, which restores gravity and clears
 * that state.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.handler.AbilityEffectHandler;
import by.TeldeNex.pud.handler.ProjectileLockManager;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.handler.TargetTrackingHandler;
import by.TeldeNex.pud.network.HighlightPayload;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.util.ChunkForceLoadHelper;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.TargetFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

@EventBusSubscriber(modid = "pu_dragon")
public class GravityCompressionEffect extends MobEffect {

    /**
     * 6000 ticks is five minutes at 20 ticks per second, counted from the first lock.
     */
    private static final long MAX_DURATION_TICKS = 6000;
    /**
     * Range used for pruning, for red and tracked targets, for the look ray and for the cone scan.
     */
    private static final double LOCK_RANGE = 64.0;
    private static final double LOCK_CONE_RADIUS = 6.0;

    // 按 UUID 存储锁定目标
    private static final ConcurrentHashMap<UUID, Set<UUID>> LOCKED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Game time of the first lock per holder; a missing entry or 0 means no lock has started.
     */
    private static final ConcurrentHashMap<UUID, Long> LOCK_START_TIME = new ConcurrentHashMap<>();
    /**
     * 引力压迫期间持有的区块加载票据（目标 + 释放者周围的区块），状态结束/目标清空时释放。
     */
    private static final ConcurrentHashMap<UUID, ChunkForceLoadHelper.Ticket> LOAD_TICKETS =
            new ConcurrentHashMap<>();

    /**
     * Removing before releasing means a second call finds nothing and does nothing.
     */
    private static void releaseLoading(UUID playerId) {
        var t = LOAD_TICKETS.remove(playerId);
        if (t != null) t.releaseAll();
    }

    public GravityCompressionEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF6600AA);
    }

    /**
     * 根据引力压迫等级返回最大目标数量（等级 N 对应 N 个，最多 5 个，未习得时为 1）。
     */
    private static int getMaxTargets(ServerPlayer player) {
        // Level 3 gives 3 targets, level 7 is capped to 5, and level 0 or below still allows 1.
        int level = SkillEffectHandler.getAbilityLevel(player, "gravity_compression");
        if (level <= 0) return 1;
        return Math.min(level, 5);
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        // Only players drive the lock; other entities holding the effect are left untouched.
        if (!(entity instanceof ServerPlayer player)) return true;
        UUID playerId = player.getUUID();
        ServerLevel level = (ServerLevel) player.level();
        int maxTargets = getMaxTargets(player);

        // Pruning comes first: targets that are dead, unloaded or farther than 64 blocks are
        // dropped, and any that are still loaded get gravity back so they do not stay floating.
        Set<UUID> targetIds = LOCKED_TARGETS.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());
        targetIds.removeIf(uid -> {
            Entity e = level.getEntity(uid);
            boolean drop = e == null || !e.isAlive() || e.distanceTo(player) > LOCK_RANGE;
            if (drop && e != null) e.setNoGravity(false);
            return drop;
        });

        long startTime = LOCK_START_TIME.getOrDefault(playerId, 0L);
        // startTime is read before any new lock below, so this check only ends a lock that began
        // on an earlier tick. The timer is not reset when the set empties through pruning, so it
        // keeps counting from the first lock.
        if (startTime > 0 && level.getGameTime() - startTime >= MAX_DURATION_TICKS) {
            releaseAllWithEffect(player, level);
            // If removeEffect raises the Remove event, the handler's second release finds the maps
            // already empty.
            player.removeEffect(ModEffects.gravityCompressionHolder());
            return true;
        }

        // 蹲伏释放
        if (player.isCrouching()) {
            releaseAllWithEffect(player, level);
            player.removeEffect(ModEffects.gravityCompressionHolder());
            // Crouching ends the lock at once and shows a grey overlay message.
            player.sendOverlayMessage(Component.literal("§7").append(Component.translatable("gui.pud.text.25")));
            return true;
        }

        // 1) 优先采纳投射物子系统的红色锁定目标
        for (LivingEntity red : ProjectileLockManager.getRedTargets(player)) {
            // The cap is checked before each red target, so red targets never push the set past
            // maxTargets.
            if (targetIds.size() >= maxTargets) break;
            if (!targetIds.contains(red.getUUID()) && red.distanceTo(player) <= LOCK_RANGE) {
                targetIds.add(red.getUUID());
                if (LOCK_START_TIME.getOrDefault(playerId, 0L) == 0) {
                    LOCK_START_TIME.put(playerId, level.getGameTime());
                }
                Pu_Dragon.LOGGER.debug("引力压迫优先采纳投射红锁定目标: {} → {}",
                        player.getName().getString(), red.getName().getString());
            }
        }

        // 1.5) 采纳 TargetTrackingHandler 的目标选择器锁定
        LivingEntity tracked = TargetTrackingHandler.getTargetEntity(player);
        // The tracked target is added whenever it is alive, within range and not already locked.
        if (tracked != null && tracked.isAlive() && tracked.distanceTo(player) <= LOCK_RANGE
                && !targetIds.contains(tracked.getUUID())) {
            targetIds.add(tracked.getUUID());
            Pu_Dragon.LOGGER.debug("引力压迫采纳目标选择器锁定: {} → {}",
                    player.getName().getString(), tracked.getName().getString());
            if (LOCK_START_TIME.getOrDefault(playerId, 0L) == 0) {
                LOCK_START_TIME.put(playerId, level.getGameTime());
            }
        }

        // 2) 若仍未填满上限，补齐范围内其他实体
        if (targetIds.size() < maxTargets) {
            // fillTargets may add one target from the look ray and then more from the cone until
            // maxTargets is reached.
            fillTargets(player, level, targetIds, maxTargets);
        }

        // 3) 对所有已锁定目标施加引力控制
        if (!targetIds.isEmpty()) {
            // This uses the value read before this tick's additions, so the first tick with
            // targets stores the start time and broadcasts one trigger per target.
            if (startTime == 0) {
                LOCK_START_TIME.put(playerId, level.getGameTime());
                // 首次锁定时广播粒子触发
                for (UUID uid : targetIds) {
                    Entity e = level.getEntity(uid);
                    if (e != null) {
                        ModNetwork.broadcastParticleTrigger(player, "gravity_compression",
                                e.getX(), e.getY() + 1.0, e.getZ(), 64);
                    }
                }
            }

            // Only loaded, living targets get effects; UUIDs of the others stay in the set until
            // the next tick's pruning.
            List<LivingEntity> targets = new ArrayList<>();
            for (UUID uid : targetIds) {
                Entity e = level.getEntity(uid);
                if (e instanceof LivingEntity le && le.isAlive()) {
                    targets.add(le);
                }
            }

            // 目标/自身所在区块强加载，锁定清空时由下方 else 分支释放
            try {
                var ticket = LOAD_TICKETS.computeIfAbsent(playerId,
                        k -> new ChunkForceLoadHelper.Ticket(level));
                // A ticket built for another level, such as after a dimension change, is released
                // and replaced so that chunks are requested in the holder's current level.
                if (ticket.level() != level) { ticket.releaseAll(); ticket = new ChunkForceLoadHelper.Ticket(level); LOAD_TICKETS.put(playerId, ticket); }
                // 自身区块 + 目标区块，只保留锚点附近的区块
                ticket.acquireAround(player.getX(), player.getZ(), 1);
                List<Vec3> anchors = new ArrayList<>(targets.size() + 1);
                anchors.add(player.position());
                for (LivingEntity target : targets) {
                    ticket.acquireAround(target.getX(), target.getZ(), 0);
                    anchors.add(target.position());
                }
                // Chunks are kept only near the holder and the targets, with 40.0 as the distance;
                // any failure in chunk loading is swallowed so the effects below still run.
                ticket.retainNear(anchors, 40.0); // 锚点 40 格外释放
            } catch (Throwable ignored) {}

            // 施加效果
            for (LivingEntity target : targets) {
                // Zeroing velocity and turning off gravity on every tick is what pins the target
                // in place.
                target.setDeltaMovement(0, 0, 0);
                target.setNoGravity(true);
                target.hurtMarked = true;
                target.needsSync = false;

                // Debuffs last 30 ticks and are renewed every 15, so they never lapse while the
                // lock holds.
                if (player.tickCount % 15 == 0) {
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 255, false, false, true));
                    target.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 30, 200, false, false, true));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 5, false, false, true));
                    target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 30, 5, false, false, true));
                }

                if (player.tickCount % 5 == 0) {
                    Vec3 tPos = target.position();
                    if (ModConfig.effectGravityFx) {
                        for (int i = 0; i < 2; i++) {
                            double angle = level.getRandom().nextDouble() * Math.PI * 2;
                            double radius = 0.5 + level.getRandom().nextDouble() * 1.5;
                            level.sendParticles(ParticleTypes.PORTAL, tPos.x + Math.cos(angle) * radius,
                                    tPos.y + level.getRandom().nextDouble() * target.getBbHeight(),
                                    tPos.z + Math.sin(angle) * radius,
                                    1, 0, 0, 0, 0);
                        }
                    }
                }

                if (player.tickCount % 20 == 0) {
                    // Every 20 ticks a target takes 1 + amplifier gravity damage, for example 3.0
                    // at amplifier 2.
                    float damage = 1.0f + amplifier;
                    target.hurt(ModDamageTypes.gravity(level, player), damage);
                }

                // 法阵特效（交替显示）
                if (player.tickCount % 40 == 0 && targets.indexOf(target) == (player.tickCount / 40) % targets.size()) {
                    AbilityEffectHandler.spawnGravityCircle(level, target.position());
                }
            }

            // 连接光环特效（释放者 → 首个目标）
            if (player.tickCount % 10 == 0 && !targets.isEmpty()) {
                // This is the first target in set iteration order, not necessarily the closest.
                LivingEntity nearest = targets.get(0);
                Vec3 start = player.getEyePosition();
                Vec3 end = nearest.position().add(0, nearest.getBbHeight() / 2, 0);
                Vec3 dir = end.subtract(start).normalize();
                double dist = start.distanceTo(end);
                // One particle every 1.5 blocks: a 6-block gap gives points at 0, 1.5, 3 and 4.5.
                for (double d = 0; d < dist; d += 1.5) {
                    Vec3 p = start.add(dir.scale(d));
                    if (ModConfig.effectGravityFx) {
                        level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
                    }
                }
                ModNetwork.broadcastParticleTrigger(player, "gravity_compression",
                        nearest.getX(), nearest.getY() + nearest.getBbHeight() / 2, nearest.getZ(), 64);
            }

            // 高光数据
            sendGravityHighlights(player, targets);
        } else {
            // 清空锁定：释放区块强加载
            releaseLoading(playerId);
        }

        // 每 80 tick 在持有者处生成场域
        if (player.tickCount % 80 == 0) {
            // The field spawns every 80 ticks whether or not any target is locked.
            AbilityEffectHandler.spawnGravityField(level, player.position(), player);
        }

        return true;
    }

    /**
     * 补齐剩余目标名额：先精确视线命中，再按范围锥形扫描（锥形选中的目标各广播一次粒子触发）。
     */
    private void fillTargets(ServerPlayer player, ServerLevel level, Set<UUID> targetIds, int maxTargets) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // The ray runs the full 64 blocks from the eyes along the look direction.
        Vec3 rayEnd = eyePos.add(look.scale(LOCK_RANGE));

        // 1. 精确命中检测
        EntityHitResult preciseHit =
                ProjectileUtil.getEntityHitResult(
                        level, player, eyePos, rayEnd,
                        new AABB(eyePos, rayEnd).inflate(2.0),
                        e -> e instanceof LivingEntity && e.isAlive() && e != player
                                && !targetIds.contains(e.getUUID())
                                && !TargetFilter.isProtectedPlayer(e),
                        ProjectileUtil.computeMargin(player));
        // The caller runs this only below the cap, so one ray hit cannot exceed it; unlike the
        // cone picks below, it gets no particle broadcast.
        if (preciseHit != null && preciseHit.getEntity() instanceof LivingEntity le) {
            targetIds.add(le.getUUID());
            Pu_Dragon.LOGGER.debug("引力压迫精确锁定: {} → {}",
                    player.getName().getString(), le.getName().getString());
        }

        // 2. 范围锥形扫描填充
        if (targetIds.size() < maxTargets) {
            // The scan box is a cube, so corners reach past 64 blocks; candidates are filtered
            // by distance as well.
            AABB scanBox = new AABB(
                    player.blockPosition()).inflate(LOCK_RANGE);
            List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, scanBox,
                    e -> e.isAlive() && e != player && !targetIds.contains(e.getUUID())
                            && e.distanceTo(player) <= LOCK_RANGE
                            && !TargetFilter.isProtectedPlayer(e));

            // Candidates outside a 45-degree half-angle cone are removed: the dot product of the
            // unit look vector and the unit vector from the eyes to the candidate's feet must be
            // at least cos 45°, about 0.707.
            candidates.removeIf(e -> {
                Vec3 toTarget = e.position().subtract(eyePos).normalize();
                double dot = look.dot(toTarget);
                double angleToleranceRad = Math.toRadians(45.0);
                return dot < Math.cos(angleToleranceRad);
            });

            // Nearest first, by squared distance.
            candidates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(player)));

            // For example, maxTargets 3 with 1 locked leaves 2 slots, filled from the two nearest
            // cone candidates.
            int needed = maxTargets - targetIds.size();
            for (int i = 0; i < Math.min(needed, candidates.size()); i++) {
                LivingEntity target = candidates.get(i);
                targetIds.add(target.getUUID());
                // 每选定1个目标立即广播粒子触发
                ModNetwork.broadcastParticleTrigger(player, "gravity_compression",
                        target.getX(), target.getY() + 1.0, target.getZ(), 64);
                Pu_Dragon.LOGGER.debug("引力压迫范围锁定: {} → {}",
                        player.getName().getString(), target.getName().getString());
            }
        }
    }

    /**
     * 向客户端发送引力压迫高光数据。
     */
    private static void sendGravityHighlights(ServerPlayer player, List<LivingEntity> targets) {
        // Each entry carries the target's feet position and 0; with no targets nothing is sent.
        if (targets.isEmpty()) return;
        List<HighlightPayload.HighlightEntry> entries = new ArrayList<>();
        for (LivingEntity t : targets) {
            Vec3 pos = t.position();
            entries.add(new HighlightPayload.HighlightEntry(
                    pos.x, pos.y, pos.z, 0));
        }
        ModNetwork.sendHighlightData(player, entries);
    }

    /**
     * 蹲伏释放：恢复重力并发送粒子。
     */
    private static void releaseAllWithEffect(ServerPlayer player, ServerLevel level) {
        releaseLoading(player.getUUID());
        // This release (crouch, timeout, expiry, removal, death) restores gravity on the targets; releaseTarget
        // only drops the stored state.
        Set<UUID> targetIds = LOCKED_TARGETS.remove(player.getUUID());
        // Targets that are already unloaded cannot be reached here, so gravity is restored only
        // for those still loaded.
        if (targetIds != null) {
            for (UUID uid : targetIds) {
                Entity e = level.getEntity(uid);
                if (e instanceof LivingEntity le) {
                    le.setNoGravity(false);
                    ModNetwork.broadcastParticleTrigger(player, "gravity_compression",
                            le.getX(), le.getY() + 1.0, le.getZ(), 64);
                }
            }
        }
        // Clearing the start time lets a later lock start a fresh 6000-tick window.
        LOCK_START_TIME.remove(player.getUUID());
    }

    /** 效果自然到期：同样恢复重力并释放区块。 */
    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        // Both the expiry and removal handlers check the effect type, so other effects ending do
        // not release the lock.
        if (event.getEntity() instanceof ServerPlayer player && event.getEffectInstance().getEffect().value() instanceof GravityCompressionEffect) {
            releaseAllWithEffect(player, player.level());
        }
    }

    /** 效果被移除（牛奶、指令等）：同样恢复重力并释放区块。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getEffect().value() instanceof GravityCompressionEffect) {
            releaseAllWithEffect(player, player.level());
        }
    }

    /** 持有者死亡：同样恢复重力并释放区块。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // This runs for every player death; with no stored state the release does nothing.
            releaseAllWithEffect(player, player.level());
        }
    }

    /**
     * Drops the stored state and the chunk ticket without restoring gravity; public so other code
     * can call it.
     */
    public static void releaseTarget(UUID playerId) {
        releaseLoading(playerId);
        LOCKED_TARGETS.remove(playerId);
        LOCK_START_TIME.remove(playerId);
    }

    /** 获取指定玩家当前锁定的所有存活目标实体 */
    public static List<LivingEntity> getLockedTargets(ServerPlayer player) {
        // Returns a new list of loaded, living targets, or an empty immutable list when none are
        // stored.
        Set<UUID> targetIds = LOCKED_TARGETS.get(player.getUUID());
        if (targetIds == null || targetIds.isEmpty()) return List.of();
        ServerLevel level = (ServerLevel) player.level();
        List<LivingEntity> result = new ArrayList<>();
        for (UUID uid : targetIds) {
            Entity e = level.getEntity(uid);
            if (e instanceof LivingEntity le && le.isAlive()) result.add(le);
        }
        return result;
    }

    /**
     * Returning true runs the tick logic every game tick, which the tickCount modulo checks rely
     * on.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }
}
