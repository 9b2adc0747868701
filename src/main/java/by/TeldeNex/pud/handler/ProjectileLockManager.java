/*
 * Runs a server-side target lock for the plutonium projectile ability, with one session per player
 * kept in a concurrent map keyed by player UUID. startSession creates a session, and onPlayerTick
 * then advances it every tick. The session ends through endSession, logout, death, timeout or the
 * delay after firing. Each tick scanAndUpdate gathers living entities within 64 blocks and a 40°
 * half-angle cone of the eye, grows each target's progress until it turns red, and samples
 * horizontal speed so fast movers slow, reverse or demote their lock. fire splits the projectile
 * count round-robin over live red targets and then schedules the session's end. The locker gets
 * throttled target syncs, and locked players get warning arrows, messages and sounds that are
 * cleared when the session ends.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.FTBTeamsCompat;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.entity.PlutoniumFireballEntity;
import by.TeldeNex.pud.network.LockWarningPayload;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.network.ProjectileLockPayload;
import by.TeldeNex.pud.util.TargetFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * 钚弹服务端锁定系统。
 *
 * - 每名钚龙玩家最多一个活动会话 {@link LockSession}。
 * - 每 Tick 扫描视野前方最多 {@link #MAX_LOCK_DISTANCE} 格内的生物，写入会话，逐帧推进进度。
 * - 进度满 → 标记为"红色"。
 * - 红色目标离开视野时保留，但标记为不在屏幕上；目标持续高机动时红色降级回黄色。
 * - 钚弹触发：若至少存在一个红色目标 → 全部钚弹在红色目标间均分齐射；
 *             若会话无红 → 钚弹无追踪地沿视线扇形射出。
 * - 全部目标为红色并持续 {@link #AUTO_FIRE_DELAY} 后自动发射；会话超时时有红则发射，否则结束。
 * - 发射后经过 {@link #CLEAR_DELAY} 结束会话。
 *
 * 钚弹数按能力等级 {@code plutonium_projectile} 映射：
 *    8 + (等级 - 1) * 5，最高 64 颗。
 */
@EventBusSubscriber(modid = "pu_dragon")
public class ProjectileLockManager {

    /** 单目标锁定所需 Tick 数（进度本身按 0.02/tick 累积） */
    public static final int LOCK_TICKS = 50;

    /** 锁定会话超时 Tick 数 */
    public static final long SESSION_TIMEOUT = 240L;

    /** 全部目标变红后自动发射的延迟 Tick 数 */
    public static final long AUTO_FIRE_DELAY = 25L;

    /** 发射后结束会话的延迟 Tick 数 */
    public static final long CLEAR_DELAY = 50L;

    /** 视锥半角余弦（±40° 视野圆锥） */
    public static final double VIEW_COS = Math.cos(Math.toRadians(40.0));

    /** 最大锁定搜索距离 */
    public static final double MAX_LOCK_DISTANCE = 64.0;

    // ============================================================
    //  数据结构
    // ============================================================

    public static final class LockedTarget {
        /**
         * The UUID keys the session map and is used to look the entity up again every tick. netId
         * is the runtime entity id placed in each sync entry.
         */
        public final UUID entityId;
        public final int netId;
        /**
         * Runs from 0 to 1 and is clamped at 1 when the target turns red. A demoted target
         * restarts at 0.35.
         */
        public float progress = 0f;
        public boolean red = false;
        /**
         * Set false only for red targets outside the view cone; non-red targets that leave the
         * cone are removed instead.
         */
        public boolean onScreen = true;
        /**
         * Position sent to the client, with y at the vertical middle of the bounding box,
         * refreshed by updatePos.
         */
        public double x, y, z;

        // ---- 机动评估缓存 ----
        /** 上一 Tick 位置 */
        double lastX, lastZ;
        /** 本 Tick 水平速度 */
        double speedH = 0;
        /** 综合机动度（0~1）；≥0.6 视为"正在转身/横移" */
        float evasion = 0f;
        /** 连续机动 Tick 数（用于 hysteresis） */
        int escapeTicks = 0;

        /**
         * Seeding lastX/lastZ with the current position makes the first sampleEvasion measure zero
         * movement rather than the distance from the world origin.
         */
        LockedTarget(Entity e) {
            this.entityId = e.getUUID();
            this.netId = e.getId();
            this.lastX = e.getX();
            this.lastZ = e.getZ();
            updatePos(e);
        }

        void updatePos(Entity e) {
            this.x = e.getX();
            // Half the bounding-box height lifts the point from the feet to the body's centre.
            this.y = e.getY() + e.getBbHeight() * 0.5;
            this.z = e.getZ();
        }

        /**
         * 每 Tick 评估机动度。
         * <p>规则：水平速度 ≥ 0.22 视为高机动 → 快速累积；
         * 速度 0.12~0.22 视为中等机动 → 慢速累积；
         * 速度 0.05~0.12 视为慢速移动 → 缓慢消退；
         * 速度 <0.05 判定为停下 → 较快消退。
         */
        void sampleEvasion() {
            // sampleEvasion runs once per tick from the maintenance loop, so this displacement is
            // blocks per tick. For example, 0.25 blocks per tick is the high band: evasion rises
            // 0.04 per tick and reaches 0.6 after 15 ticks and 1.0 after 25.
            double dx = x - lastX;
            double dz = z - lastZ;
            speedH = Math.sqrt(dx * dx + dz * dz);
            lastX = x;
            lastZ = z;

            if (speedH >= 0.22) {
                // 高机动：快速飙升
                evasion = Math.min(1f, evasion + 0.04f);
                // escapeTicks only grows in the high band; every other band lowers it by 2, 3 or 5
                // and floors it at 0, so only sustained fast movement can reach the 30- and
                // 60-tick thresholds.
                escapeTicks++;
            } else if (speedH >= 0.12) {
                // 中等机动：慢速累积
                evasion = Math.min(1f, evasion + 0.012f);
                escapeTicks = Math.max(0, escapeTicks - 2);
            } else if (speedH >= 0.05) {
                // 慢速移动：缓慢消退
                evasion = Math.max(0f, evasion - 0.008f);
                escapeTicks = Math.max(0, escapeTicks - 3);
            } else {
                // 停下：较快消退
                evasion = Math.max(0f, evasion - 0.02f);
                escapeTicks = Math.max(0, escapeTicks - 5);
            }
        }
    }

    /**
     * One per player, owned by SESSIONS. Targets keep insertion order, which fixes the order of
     * sync entries and of the red-target list in fire.
     */
    public static final class LockSession {
        public final UUID playerId;
        public final long startTick;
        public final Map<UUID, LockedTarget> targets = new LinkedHashMap<>();
        public boolean fired = false;
        /**
         * readySince is the game tick when all targets first became red, and -1 means not armed.
         * clearAt stays -1 until fire sets it.
         */
        public long readySince = -1L;
        public long clearAt = -1L;
        /**
         * Starts at 0, so the first syncIfNeeded call sends at once; warningCountdown likewise
         * triggers a warning pass on the session's first tick.
         */
        public int syncCountdown = 0;
        /** 警告刷新节流倒计时（约 1 秒刷一次方向箭头，避免刷屏） */
        public int warningCountdown = 0;
        /** 当前"已警告过"的目标及其最近一次严重度（1=红，0=黄），用于去重 */
        public final Map<UUID, Integer> warnedLevels = new LinkedHashMap<>();

        LockSession(UUID playerId, long startTick) {
            this.playerId = playerId;
            this.startTick = startTick;
        }
    }

    /**
     * put replaces any earlier entry, so a player never has more than one session.
     */
    private static final Map<UUID, LockSession> SESSIONS = new ConcurrentHashMap<>();

    // ============================================================
    //  公共 API
    // ============================================================

    public static void startSession(ServerPlayer player) {
        long now = player.level().getGameTime();
        // 仅钚龙玩家可启动；其他玩家试图调用直接拒绝
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) {
            Pu_Dragon.LOGGER.debug("非钚龙玩家 {} 尝试启动火控锁定，已拒绝", player.getName().getString());
            return;
        }
        // An unfired session is left alone, so a repeated start cannot reset progress or the
        // timeout. A session that has already fired and is waiting for clearAt is replaced by a
        // fresh one.
        LockSession existing = SESSIONS.get(player.getUUID());
        if (existing != null && !existing.fired) return;
        LockSession s = new LockSession(player.getUUID(), now);
        SESSIONS.put(player.getUUID(), s);
        // Syncing immediately shows the new session to the client without waiting for the next
        // tick.
        syncNow(s, player);
        Pu_Dragon.LOGGER.debug("[钚弹] 火控锁定会话启动: {}", player.getName().getString());
    }

    public static void onFireRequest(ServerPlayer player) {
        // 防御：非钚龙玩家不可发射
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) return;
        LockSession s = SESSIONS.get(player.getUUID());
        if (s == null) return;
        // A second request after firing ends the session early instead of waiting for CLEAR_DELAY.
        // With no red target the request ends the session rather than firing.
        if (s.fired) { endSession(s, player); return; }
        if (hasRed(s)) fire(s, player);
        else endSession(s, player);
    }

    public static boolean hasActiveSession(ServerPlayer player) {
        // Also true during the post-fire delay, because the session stays in the map until
        // endSession.
        return SESSIONS.containsKey(player.getUUID());
    }

    // ============================================================
    //  Tick 逻辑
    // ============================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are handled, so client-side tick events never touch sessions.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        LockSession s = SESSIONS.get(player.getUUID());
        if (s == null) return;
        if (!player.isAlive()) { endSession(s, player); return; }

        long now = player.level().getGameTime();

        // ---- 警告刷新（每 1 秒刷一次；这样铃声不会每 Tick 刷屏） ----
        if (--s.warningCountdown <= 0) {
            s.warningCountdown = 20;
            updateWarnings(s, player);
        }

        // ---- 发射后：倒计时结束会话 ----
        if (s.fired) {
            // After firing, scanning stops and targets are frozen; only syncs continue until
            // clearAt.
            if (now >= s.clearAt) { endSession(s, player); return; }
            syncIfNeeded(s, player);
            return;
        }

        // ---- 锁定过久：有红则发射，否则结束会话 ----
        if (now - s.startTick >= SESSION_TIMEOUT) {
            if (hasRed(s)) fire(s, player);
            else endSession(s, player);
            return;
        }

        // ---- 扫描 ----
        scanAndUpdate(s, player, now);

        // ---- 红色驻留判定 ----
        boolean anyRed = false, anyYellow = false;
        // With an empty target map both flags stay false, which disarms auto-fire below.
        for (LockedTarget lt : s.targets.values()) {
            if (lt.red) anyRed = true;
            else anyYellow = true;
        }

        // Example: the set becomes all red at tick 1000, readySince becomes 1000, and fire runs at
        // tick 1025. Any yellow target joining in between resets readySince to -1.
        if (anyRed && !anyYellow) {
            if (s.readySince < 0) s.readySince = now;
            else if (now - s.readySince >= AUTO_FIRE_DELAY) { fire(s, player); return; }
        } else {
            s.readySince = -1L;
        }

        syncIfNeeded(s, player);
    }

    /** 扫描前方 + 已锁定目标，更新会话数据，红色目标受机动干扰时降级，非红目标超出视野则剔除。 */
    private static void scanAndUpdate(LockSession s, ServerPlayer player, long now) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double range = MAX_LOCK_DISTANCE;

        // The query box is a cube of 64 around the player's box, so corners reach past 64 blocks;
        // the exact eye distance is checked again below.
        List<LivingEntity> nearby = level.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(range),
                e -> e != player && e.isAlive() && !e.isRemoved()
                        && !TargetFilter.isProtectedPlayer(e));

        for (LivingEntity e : nearby) {
            // ---- 视野判定 ----
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double dist = to.length();
            if (dist > range) continue;
            // Dot of the unit look vector and the unit direction is the cosine of the angle
            // between them, so a value under cos 40° (about 0.766) is outside the cone.
            double dot = look.dot(to.normalize());
            if (dot < VIEW_COS) continue;

            // New targets start at progress 0 and are added in the order they are first seen.
            LockedTarget lt = s.targets.get(e.getUUID());
            if (lt == null) {
                lt = new LockedTarget(e);
                s.targets.put(e.getUUID(), lt);
            }
            lt.onScreen = true;
            lt.updatePos(e);

            // ---- 进度积累 ----
            if (!lt.red) {
                // 高机动显著减缓覆盖率：evasion=1 时只剩 40% 速度
                float coverageRate = 0.02f * (1f - 0.6f * lt.evasion);
                // This uses the evasion sampled on the previous tick, because sampling happens
                // later in the maintenance loop. At evasion 0 the rate is 0.02 per tick, so red
                // takes 50 ticks; at evasion 1 it is 0.008, so red takes 125 ticks.
                lt.progress += coverageRate;
                // 长时间明显逃逸（机动度 ≥0.6）→ 进度也会缓慢回退
                if (lt.escapeTicks >= 30 && lt.evasion >= 0.6f) {
                    // With evasion 1 the net change is 0.008 − 0.01 = −0.002 per tick, so a
                    // long-fleeing target slowly loses its progress.
                    lt.progress -= 0.01f;
                }
                // Only reachable through the escape penalty, because coverageRate is always
                // positive.
                if (lt.progress <= 0f) {
                    // 进度回退到 0 说明完全跟丢了 → 直接脱锁
                    s.targets.remove(e.getUUID());
                    Pu_Dragon.LOGGER.debug("[钚弹] 目标摆脱锁定(机动干扰): {}", e.getName().getString());
                    continue;
                }
                // The sound goes only to the locker's own connection.
                if (lt.progress >= 1f) {
                    lt.progress = 1f;
                    lt.red = true;
                    player.connection.send(new ClientboundSoundPacket(
                            BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.EXPERIENCE_ORB_PICKUP),
                            SoundSource.PLAYERS,
                            player.getX(), player.getY(), player.getZ(),
                            0.6f, 1.6f, player.level().getRandom().nextLong()));
                    Pu_Dragon.LOGGER.debug("[钚弹] 目标锁定完成(红): {}", e.getName().getString());

                    // FTB Teams 联动：通知锁定完成
                    try {
                        // Any Throwable from this call is swallowed, so a failing notification
                        // cannot stop the lock from completing.
                        FTBTeamsCompat.notifyLockConfirmed(player, e);
                    } catch (Throwable ignored) {}
                }
            }
        }

        // ---- 已锁定集合维护 ----
        Iterator<Map.Entry<UUID, LockedTarget>> it = s.targets.entrySet().iterator();
        // This pass covers every stored target, including those the scan did not see this tick. An
        // iterator is used because removing through the map during iteration would throw
        // ConcurrentModificationException.
        while (it.hasNext()) {
            Map.Entry<UUID, LockedTarget> entry = it.next();
            LockedTarget lt = entry.getValue();
            // The lookup is in the player's current level, so a target that is not found there is
            // dropped.
            Entity e = level.getEntity(entry.getKey());
            boolean valid = e instanceof LivingEntity le && le.isAlive() && !le.isRemoved();
            if (!valid) { it.remove(); continue; }

            // The position is refreshed before sampling so speed reflects this tick's movement.
            // For targets outside the scan this is their only update.
            lt.updatePos(e);

            // ---- 机动评估：每 Tick 采样 ----
            lt.sampleEvasion();

            // 红色目标若机动度持续飙升 → 直接降级回黄并重置机动度
            if (lt.red && lt.evasion >= 0.95f && lt.escapeTicks >= 60) {
                lt.red = false;
                lt.progress = 0.35f;
                lt.evasion = 0f;
                lt.escapeTicks = 0;
                player.sendSystemMessage(Component.translatable("message.pud.lock_disrupted",
                        e.getName().getString()));
                Pu_Dragon.LOGGER.debug("[钚弹] 红锁被机动干扰降级: {}", e.getName().getString());
            }

            // Recomputed from current positions, so a target the scan just accepted can still be
            // judged here with the same cone test.
            boolean inView = isInView(player, e);
            if (inView) lt.onScreen = true;
            else if (lt.red) lt.onScreen = false;    // 红色目标出视野：提示但不剔除
            else it.remove();
        }
    }

    /**
     * The same cone and range test as the scan. It also rejects a near-zero distance, which would
     * make normalize meaningless.
     */
    private static boolean isInView(ServerPlayer player, Entity e) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
        double dist = to.length();
        if (dist > MAX_LOCK_DISTANCE || dist < 1e-4) return false;
        return look.dot(to.normalize()) >= VIEW_COS;
    }

    // ============================================================
    //  警告（被锁定的玩家）
    // ============================================================

    /**
     * 比较新一轮探测结果与已警告状态，对：
     * - 新出现的目标 → 发送警告（红/黄）
     * - 严重度变化的目标（黄→红）→ 重新警告
     * - 不再被锁定的目标 → 清除警告箭头
     * 每 ~1 秒刷新一次，避免每 Tick 刷屏、避免箭头闪烁。
     */
    private static void updateWarnings(LockSession s, ServerPlayer locker) {
        MinecraftServer server = locker.level().getServer();
        // Without a server the pass is skipped and warnedLevels is left unchanged.
        if (server == null) return;
        String lockerName = locker.getName().getString();
        Vec3 src = locker.getEyePosition();

        // 收集当前锁定中的玩家目标（本 tick 的状态快照）
        Map<UUID, Integer> current = new LinkedHashMap<>();
        for (LockedTarget lt : s.targets.values()) {
            // Only online players get warnings; mobs fail this lookup and are skipped. The stored
            // value is 1 for a red lock and 0 for a yellow one.
            ServerPlayer target = server.getPlayerList().getPlayer(lt.entityId);
            // 锁定自己不发警告
            if (target == null || target == locker) continue;
            current.put(lt.entityId, lt.red ? 1 : 0);
        }

        // ① 对当前目标列表处理
        for (Map.Entry<UUID, Integer> en : current.entrySet()) {
            ServerPlayer target = server.getPlayerList().getPlayer(en.getKey());
            if (target == null) continue;
            int lv = en.getValue();
            Integer prev = s.warnedLevels.get(en.getKey());

            // 每轮都发送警告 payload，刷新箭头方向
            ModNetwork.sendLockWarning(target,
                    LockWarningPayload.create(
                            locker.getUUID(), lockerName, lv, src.x, src.y, src.z,
                            target.position().distanceTo(locker.position())));

            // ---- 消息 + 音效：仅在首次或等级升级时触发 ----
            boolean escalateToRed = (prev != null && prev == 0 && lv == 1);
            boolean firstTime = (prev == null);

            if (firstTime) {
                if (lv == 1) {
                    target.sendSystemMessage(Component.translatable("message.pud.lock_warning.red", lockerName));
                    target.connection.send(new ClientboundSoundPacket(
                            BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.BELL_BLOCK),
                            SoundSource.PLAYERS,
                            target.getX(), target.getY(), target.getZ(),
                            0.8f, 0.7f, target.level().getRandom().nextLong()));
                } else {
                    target.sendSystemMessage(Component.translatable("message.pud.lock_warning.yellow", lockerName));
                    target.connection.send(new ClientboundSoundPacket(
                            BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.EXPERIENCE_ORB_PICKUP),
                            SoundSource.PLAYERS,
                            target.getX(), target.getY(), target.getZ(),
                            0.7f, 1.3f, target.level().getRandom().nextLong()));
                }
            } else if (escalateToRed) {
                // 黄→红升级时再播一次
                target.sendSystemMessage(Component.translatable("message.pud.lock_warning.red", lockerName));
                target.connection.send(new ClientboundSoundPacket(
                        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.BELL_BLOCK),
                        SoundSource.PLAYERS,
                        target.getX(), target.getY(), target.getZ(),
                        0.8f, 0.7f, target.level().getRandom().nextLong()));
            }

            // Stored after each send, so the next pass compares against the level just announced.
            s.warnedLevels.put(en.getKey(), lv);
        }

        // ② 对曾被警告但本轮不再锁定的目标：清除箭头
        Iterator<Map.Entry<UUID, Integer>> it = s.warnedLevels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> en = it.next();
            if (current.containsKey(en.getKey())) continue;
            ServerPlayer target = server.getPlayerList().getPlayer(en.getKey());
            if (target != null) {
                ModNetwork.sendLockWarning(target,
                        LockWarningPayload.clear(locker.getUUID()));
            }
            it.remove();
        }
    }

    /** 清除该锁定者对所有目标玩家的警告箭头。 */
    private static void clearWarnings(LockSession s, ServerPlayer locker) {
        MinecraftServer server = locker.level().getServer();
        if (server != null) {
            for (UUID warned : s.warnedLevels.keySet()) {
                ServerPlayer target = server.getPlayerList().getPlayer(warned);
                if (target != null) {
                    // Each send is guarded on its own, so one failure does not stop the remaining
                    // clears. The map is emptied regardless.
                    try {
                        ModNetwork.sendLockWarning(target,
                                LockWarningPayload.clear(locker.getUUID()));
                    } catch (Throwable ignored) {}
                }
            }
        }
        s.warnedLevels.clear();
    }

    // ============================================================
    //  发射
    // ============================================================

    /**
     * 全弹齐射：
     * - 至少一个红目标：所有钚弹均分到所有红目标，形成多目标齐射。
     * - 无红目标：钚弹无追踪，沿视线方向扇形散射（"盲打"）。
     */
    private static void fire(LockSession s, ServerPlayer player) {
        // fired is set before any spawning, so a second call in the same tick cannot launch
        // another volley.
        if (s.fired) return;
        s.fired = true;
        ServerLevel level = player.level();
        int total = getFireballCount(player);

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();

        // ---- 红色锁定列表 ----
        List<UUID> redIds = new ArrayList<>();
        for (LockedTarget lt : s.targets.values()) {
            if (lt.red && level.getEntity(lt.entityId) instanceof LivingEntity le && le.isAlive()) {
                redIds.add(lt.entityId);
            }
        }

        if (redIds.isEmpty()) {
            // 无红色目标 → 沿视线散射
            for (int i = 0; i < total; i++) {
                spawnFireball(player, null, scatterDir(look, i, total));
            }
        } else {
            // 在红色目标间轮流分配
            int n = redIds.size();
            int[] alloc = new int[n];
            // Round-robin split: for example, 13 shots over 3 targets gives 5, 4 and 4, with
            // earlier targets taking the remainder.
            for (int i = 0; i < total; i++) alloc[i % n]++;
            int launched = 0;
            for (int i = 0; i < n; i++) {
                UUID tid = redIds.get(i);
                Entity t = level.getEntity(tid);
                // Aims at the target's current centre if it is more than 0.5 blocks (squared 0.25)
                // from the eye. Otherwise, or if the entity has vanished, the look direction is
                // used.
                Vec3 baseDir = (t != null && t.getBoundingBox().getCenter().distanceToSqr(eye) > 0.25)
                        ? t.getBoundingBox().getCenter().subtract(eye).normalize() : look;
                for (int k = 0; k < alloc[i]; k++) {
                    // launched runs across all targets against the full total, so each target's
                    // group uses its own contiguous slice of the circle's angles.
                    spawnFireball(player, tid, scatterDir(baseDir, launched, total));
                    launched++;
                }
            }
        }

        // The end is counted from the firing tick, not from session start.
        s.clearAt = level.getGameTime() + CLEAR_DELAY;

        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.FIREWORK_ROCKET_LAUNCH),
                SoundSource.PLAYERS,
                player.getX(), player.getY(), player.getZ(),
                1.0f, 0.9f, player.level().getRandom().nextLong()));

        // The immediate sync carries fired = true so the client sees the volley without waiting
        // for the 2-tick throttle.
        syncNow(s, player);
        Pu_Dragon.LOGGER.debug("[钚弹] 全弹发射: {} 发 → {} 个目标",
                total, Math.max(1, redIds.size()));
    }

    /**
     * Levels below 1 are treated as 1. Examples: level 1 gives 8, level 3 gives 18, level 12 gives
     * 63, and level 13 gives 68, clamped to 64.
     */
    private static int getFireballCount(ServerPlayer player) {
        int lv = Math.max(1, SkillEffectHandler.getAbilityLevel(
                player, "plutonium_projectile"));
        int count = 8 + 5 * (lv - 1);
        return Math.max(1, Math.min(64, count));
    }

    private static void spawnFireball(ServerPlayer player, UUID targetId, Vec3 dir) {
        ServerLevel level = player.level();
        PlutoniumFireballEntity fb = new PlutoniumFireballEntity(
                ModEntities.PLUTONIUM_FIREBALL.get(), level);
        // A null targetId produces an untracked shot.
        fb.shoot(player, targetId, dir);
        level.addFreshEntity(fb);
    }

    /** 围绕 base 方向按圆周均匀散开 2.4° 的射击方向。 */
    private static Vec3 scatterDir(Vec3 base, int index, int count) {
        if (count <= 1) return base;
        double a = (index * Math.PI * 2 / count);
        double r = Math.toRadians(2.4);
        // 构造两个和 base 正交的轴
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 right = base.cross(up);
        // When base is nearly vertical the cross product vanishes, so the x axis is used; up is
        // then rebuilt from right × base to stay perpendicular.
        if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        up = right.cross(base).normalize();
        return base.add(right.scale(Math.cos(a) * Math.sin(r)))
                   .add(up.scale(Math.sin(a) * Math.sin(r)))
                   .normalize();
    }

    // ============================================================
    //  网络同步
    // ============================================================

    private static void syncIfNeeded(LockSession s, ServerPlayer player) {
        // Pre-decrement from 0 sends on the first call. After a send the counter is 2, so the next
        // call returns and the one after sends, giving every other call.
        if (--s.syncCountdown > 0) return;
        s.syncCountdown = 2; // 每 2 tick 同步一次
        syncNow(s, player);
    }

    private static void syncNow(LockSession s, ServerPlayer player) {
        List<ProjectileLockPayload.Entry> entries = new ArrayList<>(s.targets.size());
        for (LockedTarget lt : s.targets.values()) {
            entries.add(new ProjectileLockPayload.Entry(lt.netId, lt.progress, lt.red, lt.onScreen,
                    lt.x, lt.y, lt.z));
        }
        // The session stays active after firing until endSession clears it.
        ModNetwork.sendLockSync(player, true, s.fired, entries);
    }

    private static void endSession(LockSession s, ServerPlayer player) {
        // Removal comes first so any later lookup sees no session. Each send is guarded so a
        // failing lock clear does not skip the warning cleanup.
        SESSIONS.remove(s.playerId);
        try { ModNetwork.sendLockClear(player); } catch (Throwable ignored) {}
        // 同步清除所有警告箭头（session 结束 = 锁定失效）
        try { clearWarnings(s, player); } catch (Throwable ignored) {}
    }

    // ============================================================
    //  对外状态查询
    // ============================================================

    private static boolean hasRed(LockSession s) {
        // Checks flags only, not whether the entities are still alive.
        for (LockedTarget lt : s.targets.values()) if (lt.red) return true;
        return false;
    }

    /**
     * 返回该玩家当前距离最近的红色锁定目标。
     * 无会话或无红色目标 → null。
     */
    public static LivingEntity getPrimaryRedTarget(ServerPlayer player) {
        // The list is empty both when there is no session and after the session has fired. Ties in
        // distance keep the earlier, already-sorted entry.
        List<LivingEntity> reds = getRedTargets(player);
        if (reds.isEmpty()) return null;
        // 取最近
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : reds) {
            double d = e.distanceToSqr(player);
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    /**
     * 返回该玩家当前未发射会话内所有红锁目标实体列表（已验证存活），按距离由近到远排序。
     */
    public static List<LivingEntity> getRedTargets(ServerPlayer player) {
        LockSession s = SESSIONS.get(player.getUUID());
        // A fired session reports nothing even though it stays in SESSIONS until clearAt.
        if (s == null || s.fired) return List.of();
        ServerLevel level = player.level();
        List<LivingEntity> result = new ArrayList<>();
        for (LockedTarget lt : s.targets.values()) {
            if (!lt.red) continue;
            Entity e = level.getEntity(lt.entityId);
            if (e instanceof LivingEntity le && le.isAlive() && !le.isRemoved()) {
                result.add(le);
            }
        }
        // Squared distances are recomputed inside the comparator, sorting nearest first.
        result.sort((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player)));
        return result;
    }

    // ============================================================
    //  玩家登出清理
    // ============================================================

    /**
     * 玩家登出时移除其活动锁定会话，并收回其发出的警告箭头。
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Only the warnings are cleared here; endSession is not called, so no lock-clear is
            // sent to the departing player.
            LockSession removed = SESSIONS.remove(sp.getUUID());
            if (removed != null) {
                // 同步通知该玩家的所有警告目标收回箭头（无目标→空集合，no-op）
                try { clearWarnings(removed, sp); } catch (Throwable ignored) {}
            }
        }
    }
}
