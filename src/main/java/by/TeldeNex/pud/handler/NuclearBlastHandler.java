/*
 * Runs a player's nuclear blast ability on the server and spreads the work over many game ticks.
 * triggerNuclearBlast only tags the player. onPlayerTick consumes the tag, rechecks the 30-second
 * cooldown and the dragon species, then queues a NuclearBlastTask. On each server tick only the
 * head task of TASK_QUEUE advances one step through its phases: main effects, ring particles,
 * entity damage, optional crater carving and rim fire. The head FireExtinguishTask also advances,
 * and per-chunk fallout levels in NUCLEAR_FALLOUT decay for every dimension. All shared state is
 * static and lives in concurrent collections.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.entity.ShockwaveEntity;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.util.StarCarver;
import by.TeldeNex.pud.util.TargetFilter;
import by.TeldeNex.pud.util.TrueDamage;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 核爆系统处理器
 *
 * 设计特点：
 * 1. 分散处理：使用任务队列和分帧处理，避免一次性大量计算
 * 2. 性能控制：限制每帧操作数量与耗时
 */
@EventBusSubscriber(modid = "pu_dragon")
public class NuclearBlastHandler {

    /**
     * Works as a one-tick hand-off flag from triggerNuclearBlast to onPlayerTick. Because it sits
     * in the player's entity tags, several triggers before the next player tick collapse into a
     * single blast.
     */
    private static final String NUCLEAR_BLAST_TAG = "pu_dragon_nuclear_blast";
    /**
     * isPlutoniumDragon compares the player's dragon species key against this id, and only a match
     * starts a blast.
     */
    private static final Identifier PLUTONIUM_DRAGON_ID = Pu_Dragon.res("plutonium_dragon");

    // 环形爆炸配置为空时的后备值
    private static final int[] DEFAULT_RING_RADII = {50, 100, 150, 210, 280};
    /**
     * The three default arrays are parallel, so index i describes one ring: ring 0 has 8 points at
     * 50 blocks, ring 4 has 24 points at 280 blocks.
     */
    private static final int[] DEFAULT_RING_COUNTS = {8, 12, 16, 20, 24};
    private static final float[] DEFAULT_RING_POWERS = {80f, 65f, 55f, 45f, 35f};

    // 分帧处理参数
    private static final int MAX_BLOCK_OPS_PER_TICK = 96;
    /**
     * The budget is measured from tickStartNano. The ring and damage loops stop once 5 ms have
     * passed, even if they have handled fewer than MAX_BLOCK_OPS_PER_TICK items (96) that tick.
     */
    private static final long MAX_TIME_PER_TICK_NS = 5_000_000L;

    // 任务队列（使用线程安全的并发队列）
    private static final Queue<INuclearTask> TASK_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * onServerTick ticks only the head of this queue. A second fire task therefore waits, and does
     * not even count down its own delay, until the first one finishes.
     */
    private static final Queue<FireExtinguishTask> EXTINGUISH_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Incremented on every enqueue in startNuclearBlast. Decremented when onServerTick drops a
     * finished or failed main task.
     */
    private static int activeTaskCount = 0;
    /**
     * 每个玩家上次触发核爆的游戏刻，用于冷却去重。
     */
    private static final Map<UUID, Long> LAST_NUCLEAR_TICK = new ConcurrentHashMap<>();
    /**
     * 20 ticks per second × 30 seconds = 600 ticks. Both triggerNuclearBlast and onPlayerTick
     * compare against this interval.
     */
    private static final long NUCLEAR_MIN_INTERVAL_TICKS = 20L * 30L;

    /**
     * Dropping the entry on logout clears the stored time, so a reconnecting player passes the
     * cooldown check at once.
     */
    @SubscribeEvent
    public static void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_NUCLEAR_TICK.remove(event.getEntity().getUUID());
    }
    /**
     * left is the number of whole seconds computed in triggerNuclearBlast and is inserted into the
     * translated message.
     */
    private static final java.util.function.BiConsumer<ServerPlayer, Long> OVERLAY_COOLING = (sp, left) ->
            sp.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.pud.nuclear_blast.cooling", left));

    // 核辐射衰减：每个间隔减少一层核辐射强度
    private static final long FALLOUT_DECAY_INTERVAL = 1200L; // 1 分钟衰减一次
    // 区块键 -> [辐射等级, 下次衰减的游戏刻]
    private static final ConcurrentHashMap<Long, long[]> NUCLEAR_FALLOUT = new ConcurrentHashMap<>();
    /**
     * 核爆任务接口
     */
    private interface INuclearTask {
        /**
         * 执行部分操作
         * @return true如果任务完成，false如果还有更多工作
         */
        boolean tick();
    }

    /**
     * 核爆主任务
     */
    private static class NuclearBlastTask implements INuclearTask {
        /**
         * The caster. It is the damage and explosion source, is excluded from damage targets, and
         * is the actor for claim-protection checks.
         */
        private final ServerPlayer player;
        private final ServerLevel level;
        private final BlockPos center;
        /**
         * Already scaled by the range multiplier in startNuclearBlast. It is the half-size of the
         * damage box, and other steps cap it at 60 (fire, ejecta) or 120 (crater).
         */
        private final double radius;
        /**
         * startNuclearBlast trims these parallel arrays to equal length, so indexing all three by
         * ringIndex stays in bounds.
         */
        private final int[] ringRadii;
        private final int[] ringCounts;
        private final float[] ringPowers;

        // 任务状态
        private enum Phase {
            INIT,           // 初始化
            RING_EXPLOSIONS, // 环形爆炸
            DAMAGE_ENTITIES, // 伤害实体
            CLEANUP_BLOCKS,  // 清理方块
            CONTAMINATE,     // 污染阶段（准备坑缘火焰）
            CRATER_FIRE,     // 坑缘火焰
            FINISHED        // 完成
        }
        /**
         * Each tick() call handles exactly one phase and returns false after a transition, so the
         * next phase starts on the following server tick.
         */
        private Phase phase = Phase.INIT;
        /**
         * ringIndex and explosionIndex keep the ring-particle position between ticks.
         * explosionIndex resets to 0 whenever a ring completes.
         */
        private int ringIndex = 0;
        private int explosionIndex = 0;
        private int cleanupTotalDestroyed = 0;
        /**
         * Set at the start of every tick() call and compared with MAX_TIME_PER_TICK_NS inside the
         * batch loops.
         */
        private long tickStartNano = 0;
        /**
         * A snapshot taken once in prepareDamageEntities. Every listed entity is processed from
         * this list even if it moves away later.
         */
        private java.util.List<LivingEntity> damageTargets = null;
        private int damageIndex = 0;
        /**
         * Stays null when block breaking was disabled at INIT. processCleanup then reports
         * completion immediately.
         */
        private StarCarver carver = null;

        // 陨石坑缘火焰
        private static final int CRATER_FIRE_ATTEMPTS_PER_TICK = 24;
        /**
         * A craterFireMaxR of 0 means rim fire is disabled. craterFireCount is the target number
         * of fires, and craterFireAttempts is bounded by four times that target.
         */
        private int craterFireMaxR; private int craterFireCount; private int craterFirePlaced;
        private int craterFireAttempts; private java.util.Random craterFireRand;

        NuclearBlastTask(ServerPlayer p, ServerLevel l, BlockPos c, double r, int[] rR, int[] rC, float[] rP) {
            this.player = p; this.level = l; this.center = c; this.radius = r;
            this.ringRadii = rR; this.ringCounts = rC; this.ringPowers = rP;
        }

        /**
         * 分段执行任务，每tick执行一小部分操作
         * @return true如果任务完成
         */
        @Override
        public boolean tick() {
            tickStartNano = System.nanoTime();

            switch (phase) {
                case INIT:
                    // The phase is advanced before doMainExplosion runs. If that call throws,
                    // onServerTick removes the whole task instead of retrying INIT.
                    phase = Phase.RING_EXPLOSIONS;
                    doMainExplosion();
                    return false;

                case RING_EXPLOSIONS:
                    if (processRingExplosions()) {
                        phase = Phase.DAMAGE_ENTITIES;
                        prepareDamageEntities();
                    }
                    return false;

                case DAMAGE_ENTITIES:
                    if (processDamageEntities()) {
                        // The config is read at this transition rather than at INIT. If breaking
                        // was off at INIT, carver is null and CLEANUP_BLOCKS finishes in one tick.
                        phase = ModConfig.nuclearBlastBreakBlocks ? Phase.CLEANUP_BLOCKS : Phase.CONTAMINATE;
                    }
                    return false;

                case CLEANUP_BLOCKS:
                    if (processCleanup()) {
                        phase = Phase.CONTAMINATE;
                    }
                    return false;

                case CONTAMINATE:
                    // 准备坑缘火焰数据
                    prepareCraterFire();
                    // CONTAMINATE takes exactly one tick: it only prepares the fire state.
                    phase = Phase.CRATER_FIRE;
                    return false;

                case CRATER_FIRE:
                    if (processCraterFire()) phase = Phase.FINISHED;
                    return false;

                case FINISHED:
                    if (ModConfig.nuclearBlastSpawnFire) {
                        // Fire cleanup is queued only after every phase ends, and it then waits
                        // its own 400 ticks before scanning.
                        NuclearBlastHandler.EXTINGUISH_QUEUE.add(
                            new FireExtinguishTask(level, center, radius));
                    }
                    // 仅在开启方块破坏时才生成抛出的方块
                    if (ModConfig.nuclearBlastBreakBlocks) {
                        // The ejecta radius is capped at 60 blocks regardless of the blast radius.
                        int placed = by.TeldeNex.pud.util.BlockDestructionHelper.scatterEjecta(
                                level, center, Math.min(radius, 60), 120, player);
                        Pu_Dragon.LOGGER.info("\u6838\u7206\u5751\u7f18\u629b\u5c04\u7269\u6563\u5e03: {} \u5904", placed);
                    }
                    Pu_Dragon.LOGGER.debug("\u6838\u7206\u4efb\u52a1\u5b8c\u6210: \u73a9\u5bb6 {}, \u4f4d\u7f6e {}",
                            player.getName().getString(), center);
                    // Returning true makes onServerTick remove this task and decrement
                    // activeTaskCount.
                    return true;
                default:
                    return true;
            }
        }

        private void prepareCraterFire() {
            if (!ModConfig.nuclearBlastSpawnFire) { craterFireMaxR = 0; return; }
            // Example: radius 80 gives maxR 60 and count min(160, max(8, 180)) = 160. Radius 2
            // gives maxR 2 and count max(8, 6) = 8.
            craterFireMaxR = (int) Math.ceil(Math.min(radius, 60));
            craterFireCount = Math.min(160, Math.max(8, craterFireMaxR * 3));
            craterFirePlaced = 0; craterFireAttempts = 0;
            // An unseeded Random, so the fire layout differs from blast to blast.
            craterFireRand = new java.util.Random();
        }

        /** 在坑缘环带的随机位置寻找顶部实心方块并点火 */
        private boolean processCraterFire() {
            if (craterFireMaxR <= 0) return true;
            // With a count of 160 this allows 640 attempts. At 24 attempts per tick the phase
            // lasts at most about 27 ticks.
            int maxAttempts = craterFireCount * 4;
            int attemptsThisTick = 0;
            int ySearchTop = center.getY() + craterFireMaxR;
            // The vertical window runs from center + maxR down to center − maxR/2. For example,
            // maxR 60 at center y 64 searches y 124 down to 34.
            int ySearchBottom = center.getY() - (int) Math.round(craterFireMaxR * 0.5);
            while (craterFirePlaced < craterFireCount && craterFireAttempts < maxAttempts && attemptsThisTick < CRATER_FIRE_ATTEMPTS_PER_TICK) {
                attemptsThisTick++;
                craterFireAttempts++;
                double a = craterFireRand.nextDouble() * Math.PI * 2;
                // Samples a band from 45% to 95% of maxR around the rim, for example 27 to 57
                // blocks when maxR is 60.
                double dist = craterFireMaxR * (0.45 + 0.5 * craterFireRand.nextDouble());
                int x = center.getX() + (int) Math.round(Math.cos(a) * dist);
                int z = center.getZ() + (int) Math.round(Math.sin(a) * dist);
                BlockPos top = findTopSolidBlock(x, z, ySearchTop, ySearchBottom);
                if (top == null) continue;
                BlockPos firePos = top.above();
                // Fire goes only into an empty block directly above the found surface.
                if (!level.getBlockState(firePos).isAir()) continue;
                if (!level.getBlockState(top).isSolid()) continue;
                // Each fire position is checked against claim protection on behalf of the caster.
                // Refused spots count as spent attempts.
                if (!by.TeldeNex.pud.compat.FTBChunksCompat.allowsBlockDestruction(level, firePos, player)) continue;
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(firePos, Blocks.FIRE.defaultBlockState(), 3);
                craterFirePlaced++;
            }
            // Ends when the target count is reached or the attempt budget runs out, so repeated
            // failed placements cannot keep the phase alive.
            boolean done = craterFirePlaced >= craterFireCount || craterFireAttempts >= maxAttempts;
            if (done) Pu_Dragon.LOGGER.info("\u6838\u7206\u5f39\u5751\u8fb9\u7f18\u751f\u6210\u706b\u7130: {} \u5904 (\u534a\u5f84 {})", craterFirePlaced, craterFireMaxR);
            return done;
        }

        /** 在垂直范围 [yStart..yEnd] 内从上到下找第一个非空气实心方块（跳过草叶等） */
        private BlockPos findTopSolidBlock(int x, int z, int yStart, int yEnd) {
            // Scans downward and returns the first non-air, solid, breakable block. Blocks with a
            // negative destroy speed (unbreakable) are passed over, and the search continues below
            // them. Returns null if nothing qualifies.
            for (int y = yStart; y >= yEnd; y--) {
                BlockPos p = new BlockPos(x, y, z);
                var s = level.getBlockState(p);
                if (s.isAir()) continue;
                if (!s.isSolid()) continue;
                if (s.getDestroySpeed(level, p) < 0) continue;
                return p;
            }
            return null;
        }

        /**
         * 第一阶段：触发主要爆炸特效
         */
        private void doMainExplosion() {
            // 播放施法动画
            by.TeldeNex.pud.compat.DragonSurvivalCompatHelper.triggerCastAnimation(player,
                    Pu_Dragon.res("nuclear_blast"), 30);

            // 广播粒子到客户端（多人可见）
            ModNetwork.broadcastParticleTrigger(player, "nuclear_blast",
                    center.getX(), center.getY() + 1, center.getZ(), 128);
            ModNetwork.broadcastParticleTrigger(player, "nuclear_magic_circle",
                    center.getX(), center.getY(), center.getZ(), 128);

            // 皇冠法阵粒子（范围更大）
            ModNetwork.broadcastParticleTrigger(player, "nuclear_blast_crown",
                    center.getX(), center.getY() + 1, center.getZ(), 192);

            // 第二阶段特效（可配置）
            if (ModConfig.nuclearBlastPhase2EffectsEnabled) {
                ModNetwork.broadcastParticleTrigger(player, "nuclear_blast_phase2",
                        center.getX(), center.getY() + 1, center.getZ(), 160);
            }

            // 播放爆炸视觉效果
            AbilityEffectHandler.spawnNuclearBlastEffect(level, new net.minecraft.world.phys.Vec3(center.getX(), center.getY(), center.getZ()), radius, player);

            // 核能释放特效
            AbilityEffectHandler.spawnNuclearReleaseEffect(level,
                    new net.minecraft.world.phys.Vec3(center.getX(), center.getY(), center.getZ()),
                    (float) Math.min(60.0, radius * 0.5));

            // 生成冲击波效果
            spawnShockwaves();

            // 主爆炸（视觉效果，不破坏方块）
            float mainPower = (float) Math.min(18.0f, ModConfig.nuclearBlastExplosionPower);
            // ExplosionInteraction.NONE means this blast breaks no blocks. Its power is capped at
            // 18 whatever the config says.
            level.explode(player, center.getX(), center.getY(), center.getZ(), mainPower, false, Level.ExplosionInteraction.NONE);

            // 播放核爆音效
            ModNetwork.triggerNukeBoom(level, center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, 14.0f, 80);

            //AoE 推离：按半径衰减施加径向速度
            by.TeldeNex.pud.util.BlastPhysics.applyKnockback(level, new net.minecraft.world.phys.Vec3(center.getX()+0.5, center.getY()+0.5, center.getZ()+0.5),
                    Math.min(64.0, radius * 0.6), 1.4, player);

            // 准备清理方块队列
            if (ModConfig.nuclearBlastBreakBlocks) {
                // The carver is built during INIT, but its carving runs only in the CLEANUP_BLOCKS
                // phase.
                prepareCleanupQueue();
            }

            // 成就
            PuDragonAchievementHandler.onNuclearBlastUsed(player);
        }

        /**
         * 生成冲击波效果
         */
        private void spawnShockwaves() {
            // 第一层：金色冲击波
            ShockwaveEntity sw = new ShockwaveEntity(ModEntities.SHOCKWAVE.get(), level);
            // The three shockwaves share the block-centre X/Z. They differ only in height offset
            // (0.5, 1, 0.1), starting radius, lifetime, fade and colour.
            sw.setPos(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
            sw.setRadius(0.5f);
            sw.setMaxLife(40);
            sw.setFade(0.15f, 0.5f);
            sw.setColor(1.0f, 0.8f, 0.2f, 1.0f); // 金色
            level.addFreshEntity(sw);

            // 第二层：白黄色冲击波
            ShockwaveEntity sw2 = new ShockwaveEntity(ModEntities.SHOCKWAVE.get(), level);
            sw2.setPos(center.getX() + 0.5, center.getY() + 1, center.getZ() + 0.5);
            sw2.setRadius(0.3f);
            sw2.setMaxLife(30);
            sw2.setFade(0.1f, 0.4f);
            sw2.setColor(1.0f, 1.0f, 0.5f, 1.0f); // 白黄色
            level.addFreshEntity(sw2);

            // 第三层：地面蓝色冲击波
            ShockwaveEntity sw3 = new ShockwaveEntity(ModEntities.SHOCKWAVE.get(), level);
            sw3.setPos(center.getX() + 0.5, center.getY() + 0.1, center.getZ() + 0.5);
            sw3.setRadius(0.3f);
            sw3.setMaxLife(40);
            sw3.setFade(0.1f, 0.6f);
            sw3.setColor(0.6f, 0.7f, 1.0f, 0.6f); // 蓝色
            level.addFreshEntity(sw3);
        }

        /**
         * 处理环形爆炸，每tick最多处理MAX_BLOCK_OPS_PER_TICK个
         * @return true如果全部完成
         */
        private boolean processRingExplosions() {
            // With no rings configured, this phase completes on its first call.
            if (ringIndex >= ringRadii.length) {
                return true;
            }

            int rRadius = ringRadii[ringIndex];
            int rCount = ringCounts[ringIndex];
            float rPower = ringPowers[ringIndex];

            int processed = 0;
            while (explosionIndex < rCount && processed < MAX_BLOCK_OPS_PER_TICK) {
                // Points are evenly spaced. Ring 0 of the defaults (8 points at 50 blocks) puts
                // one every 45°, the first at (cx + 50, cz).
                double angle = 2.0 * Math.PI * explosionIndex / rCount;
                double x = center.getX() + Math.cos(angle) * rRadius;
                double z = center.getZ() + Math.sin(angle) * rRadius;

                // 只使用粒子效果，不产生实际爆炸
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    x, center.getY() + 1.0, z, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    x, center.getY() + 1.0, z, 8, 1.2, 1.0, 1.2, 0.03);

                explosionIndex++;
                processed++;

                // 检查时间限制
                if (System.nanoTime() - tickStartNano > MAX_TIME_PER_TICK_NS) {
                    // Stopping on time keeps explosionIndex, so the remaining points of this ring
                    // continue on the next tick.
                    return false;
                }
            }

            // 当前圈完成，进入下一圈
            if (explosionIndex >= rCount) {
                // At most one ring advances per tick, because the method returns after switching
                // rings.
                ringIndex++;
                explosionIndex = 0;
                if (ringIndex >= ringRadii.length) {
                    return true; // 所有圈完成
                }
            }

            return false;
        }

        /**
         * 准备伤害目标列表
         */
        private void prepareDamageEntities() {
            // The box is the centre block inflated by radius on every side, making it a cube.
            // Entities in the corners, up to about radius × 1.73 away, are included and get the
            // 0.1 minimum falloff.
            AABB box = new AABB(center).inflate(radius);
            // When this returns true, protected players are included among the targets.
            boolean pierce = NuclearPowerHandler.tryPierceForArea(player, level, box);
            damageTargets = level.getEntitiesOfClass(
                LivingEntity.class,
                box,
                e -> e.isAlive() && e != player && (pierce || !TargetFilter.isProtectedPlayer(e))
            );
            damageIndex = 0;
        }

        /**
         * 处理伤害实体，每tick最多处理MAX_BLOCK_OPS_PER_TICK个
         * @return true如果全部完成
         */
        private boolean processDamageEntities() {
            // A null or empty target list finishes the phase immediately.
            if (damageTargets == null || damageIndex >= damageTargets.size()) {
                return true;
            }

            int processed = 0;
            while (damageIndex < damageTargets.size() && processed < MAX_BLOCK_OPS_PER_TICK) {
                LivingEntity e = damageTargets.get(damageIndex);
                double dist = Math.sqrt(e.distanceToSqr(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5));
                // Falloff is linear from 1 at the centre to a floor of 0.1. With radius 100, an
                // entity at 30 blocks gets 0.7, and one at 150 gets 0.1. A radius below 1 is
                // treated as 1.
                double d = Math.max(0.1, 1.0 - dist / Math.max(radius, 1.0));
                // 核爆威力：基础值 + (技能等级 - 1) × 每级加成，再乘距离衰减、核力伤害倍率与伤害缩放，上限 2400 × 伤害缩放
                int nbLevel = Math.max(1, SkillEffectHandler.getAbilityLevel(player, "nuclear_blast"));
                float npPower = NuclearPowerHandler.damageMultiplier(player);
                float nukeScale = (float) Math.max(0.1, ModConfig.nukeDamageScale);
                // Example at level 1 with multipliers 1 and d 0.7: 800 × 0.7 = 560. Level 8 at d
                // 1: 800 + 400 × 7 = 3600, capped to 2400.
                float dmgExplosion = Math.min(2400f * nukeScale, (NUCLEAR_BLAST_BASE_DAMAGE + NUCLEAR_BLAST_DAMAGE_PER_LEVEL * (nbLevel - 1)) * (float) d * npPower * nukeScale);
                // Fire damage scales with the power multiplier but not with nukeScale. Radiation
                // damage uses neither.
                float dmgFire = (float) (ModConfig.nuclearBlastFireDamage * d) * npPower;
                float dmgRad = (float) (ModConfig.nuclearBlastRadiationDamage * d);
                // 1. 爆炸伤害
                e.hurt(level.damageSources().explosion(player, player), dmgExplosion);
                // Clearing the invulnerability frames after each hurt lets the next damage type in
                // the same tick land instead of being absorbed.
                e.invulnerableTime = 0;
                // 2. 火焰伤害
                e.hurt(level.damageSources().onFire(), dmgFire);
                e.invulnerableTime = 0;
                // 3. 核辐射伤害 + 真伤 + 辐射
                e.hurt(by.TeldeNex.pud.util.ModDamageTypes.nuclearBlast(level, player), dmgRad);
                // The fraction is 0.8 × max(0.4, d): 0.32 at the edge floor and 0.8 at the centre.
                float percent = 0.8f * (float) Math.max(0.4, d);
                TrueDamage.deal(e, percent, player);
                RadiationHelper.irradiate(e, player, SkillEffectHandler.getAbilityLevel(player, "nuclear_blast"), 240);
                // 设置燃烧
                e.setRemainingFireTicks((int)(600.0 * d));

                damageIndex++;
                processed++;

                // 检查时间限制
                if (System.nanoTime() - tickStartNano > MAX_TIME_PER_TICK_NS) {
                    return false;
                }
            }

            // Reports completion only after the last listed target has been processed.
            return damageIndex >= damageTargets.size();
        }

        /**
         * 准备清理方块队列（陨石坑 Carver 管线）
         * 使用 StarCarver 分 tick 挖出陨石坑
         */
        private void prepareCleanupQueue() {
            // The crater radius is capped at 120 blocks, with a reference depth of 36% of it, so
            // 43.2 at the cap.
            final double craterR = Math.min(radius, 120); // 坑半径上限 120
            final double depth = craterR * 0.36;
            final int cx = center.getX(), cy = center.getY(), cz = center.getZ();
            final ServerPlayer actor = player;
            // The column function returns the crater floor Y for column (x, z), or
            // Integer.MIN_VALUE to leave that column untouched.
            carver = new StarCarver(level, center, craterR, (x, z) -> {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > craterR) return Integer.MIN_VALUE;
                // Claim protection is checked once per column, at the centre's Y.
                if (!by.TeldeNex.pud.compat.FTBChunksCompat.allowsBlockDestruction(level, new BlockPos(x, cy, z), actor)) {
                    return Integer.MIN_VALUE;
                }
                double t = dist / craterR;
                double falloff = 1.0 - t; // 0..1
                // Depth falls off as (1 − t)^1.35. Example: craterR 100 (depth 36), dist 50 gives
                // 0.5^1.35 ≈ 0.392, 36 × 0.392 ≈ 14, so the floor is cy − 14.
                int d = (int) Math.round(depth * Math.pow(falloff, 1.35));
                // Columns that round to zero depth near the rim are skipped.
                if (d <= 0) return Integer.MIN_VALUE;
                return cy - d; // 返回坑底 Y
            }, null, null, 6);
            Pu_Dragon.LOGGER.info("\u6838\u7206\u5f39\u5751(Carver): \u534a\u5f84 {} \u53c2\u8003\u6df1\u5ea6 {}", (int) craterR, (int) depth);
        }

        /**
         * 处理 Carver 多 tick 清理，委托 StarCarver 执行。
         * @return true如果完成
         */
        private boolean processCleanup() {
            if (carver == null) return true;
            // Each call delegates one step to StarCarver. The phase ends when the carver reports
            // completion.
            boolean done = carver.tick();
            if (done) {
                cleanupTotalDestroyed = carver.blocksCleared();
                Pu_Dragon.LOGGER.info("\u6838\u7206\u6e05\u7406\u5b8c\u6210(Carver): \u6574\u6bb5\u6e05\u7a7a {} \u6bb5, \u65b9\u5757\u6e05\u9664 {}, \u533a\u5757 {}\uff08\u8df3\u8fc7 {}\uff09",
                        carver.sectionsCleared(), carver.blocksCleared(), carver.chunksDone(), carver.chunksSkipped());
            }
            return done;
        }
    }

    /**
     * 火焰熄灭任务（分帧处理）
     */
    private static class FireExtinguishTask {
        private final ServerLevel level;
        private final BlockPos center;
        private final double radius;
        /**
         * Counted down in tick() before any scanning starts. It is set to 400 in the constructor.
         */
        private int waitTicks;
        private int totalExtinguish = 0;
        // 待处理的火焰位置列表(延迟删除)
        private final Queue<BlockPos> firePositions = new LinkedList<>();
        /** 扫描阶段每 tick 最多读取的方块数 */
        private static final int FIRE_SCAN_BUDGET = 2048;
        /** 软容量上限（收集队列)；防无限制增长 */
        private static final int MAX_FIRE_COLLECT = 5000;
        /** 扫描范围硬上限兜底 */
        private static final int FIRE_SCAN_MAX_RADIUS = 64;
        // 扫描进度（分帧收集火焰）
        private int scanX, scanY, scanZ, scanR;
        private boolean scanComplete = false;

        FireExtinguishTask(ServerLevel level, BlockPos center, double radius) {
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.waitTicks = 400; // 20秒后开始处理
            // The scan radius is capped at 64. For radius 150 the cube is 129³ ≈ 2.15 million
            // positions, which at 2048 per tick takes about 1049 ticks.
            this.scanR = Math.min(FIRE_SCAN_MAX_RADIUS, (int) Math.ceil(radius));
            this.scanX = -scanR; this.scanY = -scanR; this.scanZ = -scanR;
        }

        /** 分帧扫描：每 tick 最多读取 FIRE_SCAN_BUDGET 个方块提取火焰，不一次性读取爆炸半径 */
        private boolean scanStep() {
            final int r = this.scanR;
            int ops = 0;
            while (ops < FIRE_SCAN_BUDGET) {
                // Once scanX passes r the whole cube has been visited. The collected count becomes
                // the total that is logged later.
                if (scanX > r) {
                    scanComplete = true;
                    totalExtinguish = firePositions.size();
                    Pu_Dragon.LOGGER.debug("\u706b\u7130\u7184\u706d\u4efb\u52a1: \u6536\u96c6\u5230 {} \u4e2a\u706b\u7130", totalExtinguish);
                    // Returns false even on completion, so removal starts on the next tick.
                    return false;
                }
                int dx = scanX, dy = scanY, dz = scanZ;
                ops++;
                // The cursor advances Z, then Y, then X before the filters run, so skipped
                // positions still move the scan forward.
                if (++scanZ > r) { scanZ = -r; if (++scanY > r) { scanY = -r; scanX++; } }
                // Positions outside the sphere still use budget, because ops was already
                // incremented.
                if (dx*dx + dy*dy + dz*dz > r*r) continue;          // 球形范围
                // Past 5000 collected positions the scan keeps advancing but reads no more blocks.
                if (firePositions.size() >= MAX_FIRE_COLLECT) continue; // 软上限：只消耗预算
                BlockPos p = center.offset(dx, dy, dz);
                BlockState state = level.getBlockState(p);
                if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                    firePositions.add(p);
                }
            }
            return false;
        }

        boolean tick() {
            // Pre-decrement: with 400, the first 399 calls return false and the 400th proceeds.
            // After that the counter stays at or below zero.
            if (--waitTicks > 0) return false;

            // 阶段 1：分帧扫描火焰
            if (!scanComplete) return scanStep();

            // 阶段 2：分帧移除火焰
            if (firePositions.isEmpty()) {
                Pu_Dragon.LOGGER.info("\u706b\u7130\u7184\u706d\u5b8c\u6210: \u5171\u7184\u706d {} \u4e2a\u706b\u7130", totalExtinguish);
                return true;
            }

            // 每tick最多处理一部分火焰
            int processed = 0;
            // Removes at most 96 fires per tick.
            int batch = Math.min(96, firePositions.size());
            while (processed < batch && !firePositions.isEmpty()) {
                BlockPos p = firePositions.poll();
                level.removeBlock(p, false);
                processed++;
                // Each removed fire has a 10% chance of a puff particle, and only when misc
                // effects are enabled.
                if (level.getRandom().nextFloat() < 0.1 && ModConfig.effectMiscFx) {
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 1, 0, 0, 0, 0);
                }
            }

            if (firePositions.isEmpty()) {
                Pu_Dragon.LOGGER.info("\u706b\u7130\u7184\u706d\u5b8c\u6210: \u5171\u7184\u706d {} \u4e2a\u706b\u7130", totalExtinguish);
                return true;
            }
            return false;
        }
    }

    /**
     * 触发核爆（带冷却检查）; false while it cools down, when nothing is tagged.
     */
    public static boolean triggerNuclearBlast(ServerPlayer player) {
        // 防重复按动：如果正在冷却中，仅发提示
        long now = player.level().getGameTime();
        // The first cooldown check gives immediate feedback. onPlayerTick repeats the check before
        // the blast actually starts.
        Long last = LAST_NUCLEAR_TICK.get(player.getUUID());
        if (last != null && (now - last) < NUCLEAR_MIN_INTERVAL_TICKS) {
            // Integer division truncates. With 100 ticks elapsed, 500 remain, shown as 25 seconds.
            // With 19 ticks left, 0 is shown.
            long left = ((NUCLEAR_MIN_INTERVAL_TICKS - (now - last)) / 20L);
            OVERLAY_COOLING.accept(player, left);
            return false;
        }
        // 通过标签延迟到玩家 tick 中执行
        if (!player.entityTags().contains(NUCLEAR_BLAST_TAG)) {
            player.addTag(NUCLEAR_BLAST_TAG);
        }
        // true only means the request was tagged. The start still depends on the species and
        // cooldown checks in onPlayerTick.
        return true;
    }

    /**
     * True while any main or fire task is queued, including a fire task still in its 400-tick
     * delay.
     */
    public static boolean isCleanupInProgress() {
        return !TASK_QUEUE.isEmpty() || !EXTINGUISH_QUEUE.isEmpty();
    }

    /**
     * 玩家Tick事件 - 处理延迟的核爆启动
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players can start a blast.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.entityTags().contains(NUCLEAR_BLAST_TAG)) {
            return;
        }
        // The tag is removed before the checks, so a rejected request is not retried on later
        // ticks.
        player.removeTag(NUCLEAR_BLAST_TAG);

        // 服务端冷却去重
        long now = player.level().getGameTime();
        Long last = LAST_NUCLEAR_TICK.get(player.getUUID());
        if (last != null && (now - last) < NUCLEAR_MIN_INTERVAL_TICKS) {
            Pu_Dragon.LOGGER.debug("\u6838\u7206\u89e6\u53d1\u88ab\u53bb\u91cd\u62e6\u622a\uff08onPlayerTick\uff09: {}", player.getName().getString());
            return;
        }
        // The cooldown time is recorded before the species check, so a request from a
        // non-plutonium dragon also starts the cooldown.
        LAST_NUCLEAR_TICK.put(player.getUUID(), now);

        // 验证玩家是钚龙
        DragonStateProvider.getOptional(player).ifPresent(h -> {
            if (h.isDragon() && isPlutoniumDragon(h)) {
                startNuclearBlast(player);
            }
        });
    }

    /**
     * 服务器Tick事件 - 处理分帧任务
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // 先推进陨石坑 Carver 任务
        by.TeldeNex.pud.util.CarveTaskManager.tickAll();

        // 每 tick 只处理队首的一个主任务
        Iterator<INuclearTask> taskIt = TASK_QUEUE.iterator();
        // Only the head main task advances each server tick. Later tasks wait until it finishes.
        if (taskIt.hasNext()) {
            INuclearTask task = taskIt.next();
            try {
                if (task.tick()) {
                    taskIt.remove();
                    activeTaskCount--;
                }
            } catch (Exception e) {
                Pu_Dragon.LOGGER.error("\u6838\u7206\u4efb\u52a1\u6267\u884c\u5f02\u5e38", e);
                taskIt.remove();
                activeTaskCount--;
            }
        }

        // 处理火焰熄灭任务队列
        Iterator<FireExtinguishTask> fireIt = EXTINGUISH_QUEUE.iterator();
        if (fireIt.hasNext()) {
            FireExtinguishTask task = fireIt.next();
            try {
                if (task.tick()) {
                    fireIt.remove();
                }
            } catch (Exception e) {
                Pu_Dragon.LOGGER.error("\u706b\u7130\u7184\u706d\u4efb\u52a1\u5f02\u5e38", e);
                fireIt.remove();
            }
        }

        // 每个维度推进核辐射衰减，两类衰减的异常互不影响
        for (net.minecraft.server.level.ServerLevel lvl : event.getServer().getAllLevels()) {
            // Errors from either decay routine are swallowed per dimension, so one failing level
            // does not stop the others.
            try { tickFalloutDecay(lvl); } catch (Throwable ignored) {}
            try { by.TeldeNex.pud.entity.TacticalNukeArrowEntity.tickNukeFalloutDecay(lvl); } catch (Throwable ignored) {}
        }
    }

    /**
     * Each NUCLEAR_FALLOUT value is [level, next decay tick]. Each due entry drops one level and
     * is rescheduled 1200 ticks later; at zero its chunk radiation is removed. A level-3 chunk
     * clears after three decays.
     */
    public static void tickFalloutDecay(ServerLevel level) {
        if (NUCLEAR_FALLOUT.isEmpty()) return;
        long now = level.getGameTime();
        by.TeldeNex.pud.radiation.RadiationWorldData data = by.TeldeNex.pud.radiation.RadiationWorldData.get(level);
        java.util.Iterator<Map.Entry<Long, long[]>> it = NUCLEAR_FALLOUT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, long[]> e = it.next();
            long[] v = e.getValue();
            // Entries whose next decay tick has not arrived are left for a later call.
            if (now < v[1]) continue;
            int next = (int) v[0] - 1;
            if (next <= 0) {
                data.removeChunkRadiationByKey(e.getKey());
                it.remove();
            } else {
                data.setChunkRadiationByKey(e.getKey(), next);
                v[0] = next;
                v[1] = now + FALLOUT_DECAY_INTERVAL;
            }
        }
    }

    /**
     * 向下最多 64 格寻找可破坏的实心地面，返回其上方一格；找不到则返回原位置。
     */
    private static BlockPos projectToGround(ServerLevel level, BlockPos from) {
        int x = from.getX(), z = from.getZ();
        // Checks 64 positions, from the player's Y down to Y − 63, and returns the block above the
        // first breakable solid block that is not bedrock. Over open air the original position is
        // kept.
        for (int y = from.getY(); y > from.getY() - 64; y--) {
            var st = level.getBlockState(new BlockPos(x, y, z));
            if (st.isSolid() && st.getDestroySpeed(level, new BlockPos(x, y, z)) >= 0 && !st.is(Blocks.BEDROCK)) {
                return new BlockPos(x, y + 1, z);
            }
        }
        return from;
    }

    /**
     * 开始核爆
     */
    private static void startNuclearBlast(ServerPlayer player) {
        // The blast centre is the ground below the player, not the player's own position.
        ServerLevel level = player.level();
        // 爆炸中心投影到地面
        BlockPos center = projectToGround(level, player.blockPosition());
        // 核爆半径随核力范围倍率增加
        double radius = ModConfig.nuclearBlastRadius * NuclearPowerHandler.rangeMultiplier(player);

        // 向 256 格内玩家广播提示
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.translatable(
            "message.pud.nuclear_blast.trigger", player.getName().getString());
        by.TeldeNex.pud.util.LocalBroadcast.message(level, center.getX()+0.5, center.getY()+0.5, center.getZ()+0.5, 256, msg);
        // 发动者专属视觉：屏幕上方小字
        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.pud.nuclear_blast.self"));
        // 地面冲击特效
        by.TeldeNex.pud.util.ImpactFx.impact(level, center.getX()+0.5, center.getY()+0.5, center.getZ()+0.5,
                Math.max(96, radius * 0.5), 3.2f, by.TeldeNex.pud.util.ImpactFx.Type.GROUND);

        // 读取环形爆炸配置
        int[] fixedRadii = ModConfig.nuclearBlastRingRadii;
        // Config arrays are read once here, so later config changes do not affect a task that is
        // already queued.
        int[] fixedCounts = ModConfig.nuclearBlastRingCounts;
        float[] fixedPowers = ModConfig.nuclearBlastRingPowers;

        // 任一数组为空时使用默认值
        if (fixedRadii.length == 0 || fixedCounts.length == 0 || fixedPowers.length == 0) {
            fixedRadii = DEFAULT_RING_RADII;
            fixedCounts = DEFAULT_RING_COUNTS;
            fixedPowers = DEFAULT_RING_POWERS;
        }

        // 确保数组长度匹配(防止配置不一致)
        int minLen = Math.min(fixedRadii.length, Math.min(fixedCounts.length, fixedPowers.length));
        if (minLen <= 0) {
            // 如果没有有效配置，创建简单的任务只处理伤害实体
            NuclearBlastTask simpleTask = new NuclearBlastTask(player, level, center, radius,
                new int[0], new int[0], new float[0]);
            try {
                // This path skips the INIT and ring phases, prepares the target list immediately,
                // and queues fire cleanup straight away instead of after the task finishes.
                simpleTask.phase = NuclearBlastTask.Phase.DAMAGE_ENTITIES;
                simpleTask.prepareDamageEntities();
            } catch (Exception e) {
                Pu_Dragon.LOGGER.warn("\u8bbe\u7f6e\u7b80\u5355\u6838\u7206\u4efb\u52a1\u9636\u6bb5\u5931\u8d25", e);
                return;
            }
            TASK_QUEUE.add(simpleTask);
            activeTaskCount++;
            if (ModConfig.nuclearBlastSpawnFire) {
                EXTINGUISH_QUEUE.add(new FireExtinguishTask(level, center, radius));
            }
            return;
        }

        // 裁剪数组到相同长度
        int[] finalRadii = new int[minLen];
        int[] finalCounts = new int[minLen];
        float[] finalPowers = new float[minLen];
        // Trims all three arrays to the shortest length. For example, lengths 5, 4 and 5 keep the
        // first four rings.
        System.arraycopy(fixedRadii, 0, finalRadii, 0, minLen);
        System.arraycopy(fixedCounts, 0, finalCounts, 0, minLen);
        System.arraycopy(fixedPowers, 0, finalPowers, 0, minLen);

        // 创建核爆主任务
        NuclearBlastTask task = new NuclearBlastTask(
            player, level, center, radius,
            finalRadii, finalCounts, finalPowers);

        TASK_QUEUE.add(task);
        activeTaskCount++;

        // 火焰熄灭任务在 NuclearBlastTask 完成后再加入队列
    }

    /**
     * 检查是否是钚龙
     */
    private static boolean isPlutoniumDragon(DragonStateHandler h) {
        // A null species counts as not plutonium. Otherwise the registry key's identifier must
        // equal PLUTONIUM_DRAGON_ID.
        return h.species() != null && h.species().unwrapKey()
                .map(k -> PLUTONIUM_DRAGON_ID.equals(k.identifier()))
                .orElse(false);
    }

    /**
     * 核爆伤害常数
     * 公式: 基伤 + 每级加成 × (技能等级 - 1)
     * 1级: 800, 8级: 3600  + 核力伤害加成
     */
    private static final float NUCLEAR_BLAST_BASE_DAMAGE = 800.0f;
    /**
     * Added once per level above 1: level 8 adds 7 × 400 = 2800 to the 800 base.
     */
    private static final float NUCLEAR_BLAST_DAMAGE_PER_LEVEL = 400.0f;
}
