/*
 * Drives a server-side beam strike at a locked point: each server tick it increments the synced
 * life counter, and while life is at most MAX_LIFE and the owner is found alive it resolves the
 * column bottom once, keeps nearby chunks loaded, queues excavation once, sends particles and
 * camera shake, spawns LaserBeamEntity pairs and damages living entities inside a vertical
 * cylinder. Lock coordinates, life, radius, amplifier and effect owner sit in synced entity data
 * for clients, while ownerUUID, the resolved bottoms and the hit set stay on the server. Callers
 * set owner, lock position and amplifier before the first tick. Once the active condition fails it
 * discards itself and calls LaserGuidanceEffect.cleanupPlayer, and remove releases the chunk
 * ticket.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.effect.LaserGuidanceEffect;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.util.ChunkForceLoadHelper;
import by.TeldeNex.pud.util.ImpactFx;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.PudSerializers;
import by.TeldeNex.pud.util.TrueDamage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 激光制导召唤物
 *
 * 从天空向锁定点打下一根贯穿整个世界高度的巨大光柱，
 * 对光柱范围内的实体周期性造成伤害。
 *
 * 持续至多 MAX_LIFE tick，施法者离线或死亡时提前结束。
 */
public class LaserGuidanceEntity extends Entity {
    /**
     * Lock coordinates travel as floats, so getLockPosition, which tick and saving both read,
     * returns float-precision values.
     */
    private static final EntityDataAccessor<Float> DATA_LOCK_X = SynchedEntityData.defineId(LaserGuidanceEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LOCK_Y = SynchedEntityData.defineId(LaserGuidanceEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LOCK_Z = SynchedEntityData.defineId(LaserGuidanceEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_LIFE = SynchedEntityData.defineId(LaserGuidanceEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(LaserGuidanceEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_AMPLIFIER = SynchedEntityData.defineId(LaserGuidanceEntity.class, EntityDataSerializers.INT);
    /** 召唤该实体的效果持有者（服务端/客户端同步） */
    private static final EntityDataAccessor<java.util.Optional<java.util.UUID>> DATA_EFFECT_OWNER =
            SynchedEntityData.defineId(LaserGuidanceEntity.class, PudSerializers.OPTIONAL_UUID);

    /**
     * tick stays active while life <= 260 (about 13 seconds at 20 ticks per second), so life 261
     * ends it.
     */
    private static final int MAX_LIFE = 260; // ~13秒

    private static final double COLUMN_RADIUS_BASE = 36.0;
    /**
     * Column radius is 36 + amplifier * 8; amplifier 2 gives 52 blocks.
     */
    private static final double RADIUS_PER_LEVEL = 8.0;
    /**
     * Added to the level's max Y to get the top of the spawned beam entities.
     */
    private static final double SKY_RENDER_TOP_MARGIN = 4096.0; // 远高于任何天气/昼夜效果的纯渲染高度
    /**
     * digBottomY is floor(effectBottomY) - 120, never below the level's minimum Y.
     */
    private static final int LASER_PENETRATION_DEPTH = 120; // 地面以下额外穿深
    /**
     * Damage passes run when life % 5 == 0; chunk refreshes run when life % 5 == 1, so the two
     * never share a tick.
     */
    private static final int DAMAGE_INTERVAL = 5; // 每 5tick 处理一次
    /**
     * Only targets inside the horizontal circle count toward this cap, and the rest of the list is
     * skipped once it is reached.
     */
    private static final int MAX_DAMAGE_TARGETS = 96;
    /** 恒定伤害，与高度无关 */
    private static final float BIG_LASER_DAMAGE_BASE = 460.0f;
    /**
     * Each damage pass deals 460 + amplifier * 90; amplifier 2 gives 640.
     */
    private static final float BIG_LASER_DAMAGE_PER_LEVEL = 90.0f;
    private static final float SMALL_LASER_DAMAGE_BASE = 300.0f;
    /**
     * Extra hit within CORE_RADIUS of the axis: 300 + amplifier * 70, so at amplifier 2 a target
     * on the axis takes 640 + 440 = 1080 per pass.
     */
    private static final float SMALL_LASER_DAMAGE_PER_LEVEL = 70.0f;
    private static final double CORE_RADIUS = 1.5;

    /**
     * Server-only copy of the owner, set by setOwner or loaded from save; when null, getOwner
     * returns null and the beam ends on the next tick.
     */
    private UUID ownerUUID;
    private Vec3 lockPosition;
    private boolean excavationQueued = false; // 挖矿是否已排队

    /** 本次激光已结算过真实伤害的目标（同一目标只结算一次） */
    private final java.util.Set<java.util.UUID> percentDealtTargets = new java.util.HashSet<>();

    /** 激光命中结算次数（不含施法者自身） */
    private int damageEvents = 0;

    /** 光柱底部是否已解析 */
    private boolean bottomResolved = false;
    /** 视觉光柱底（锁定点在空中时保持不动，低于地表时拉到地面） */
    private double effectBottomY = 0D;
    /** 挖掘与伤害判定的底部 Y（视觉底再向下穿深） */
    private int digBottomY = 0;
    /** 锁定点周围的强制加载区块 */
    private ChunkForceLoadHelper.Ticket chunkTicket;

    public LaserGuidanceEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Without gravity the entity stays where it was spawned; the beam itself is placed from
        // the lock coordinates, not the entity position.
        this.setNoGravity(true);
    }

    public void setOwner(LivingEntity owner) {
        // A null owner clears both this field and the synced optional.
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        this.entityData.set(DATA_EFFECT_OWNER, java.util.Optional.ofNullable(this.ownerUUID));
    }

    public float getLockX() { return entityData.get(DATA_LOCK_X); }
    public float getLockY() { return entityData.get(DATA_LOCK_Y); }
    public float getLockZ() { return entityData.get(DATA_LOCK_Z); }
    public float getRadius() { return entityData.get(DATA_RADIUS); }
    public int getLife() { return entityData.get(DATA_LIFE); }
    /** 获取本次召唤的效果持有者 UUID（服务端/客户端一致） */
    public java.util.UUID getEffectOwnerUUID() { return entityData.get(DATA_EFFECT_OWNER).orElse(null); }

    /**
     * Looks up the owner among the level's players by UUID; returns null when no UUID is stored or
     * no such player is in this level.
     */
    public LivingEntity getOwner() {
        if (ownerUUID == null) return null;
        return level().getPlayerByUUID(ownerUUID);
    }

    public void setLockPosition(Vec3 pos) {
        this.lockPosition = pos;
        // Writing into synced data is what lets clients read the lock point through getLockX/Y/Z.
        entityData.set(DATA_LOCK_X, (float) pos.x);
        entityData.set(DATA_LOCK_Y, (float) pos.y);
        entityData.set(DATA_LOCK_Z, (float) pos.z);
    }

    public Vec3 getLockPosition() {
        return new Vec3(
                entityData.get(DATA_LOCK_X),
                entityData.get(DATA_LOCK_Y),
                entityData.get(DATA_LOCK_Z)
        );
    }

    public void setAmplifier(int amp) { entityData.set(DATA_AMPLIFIER, amp); }
    public int getAmplifier() { return entityData.get(DATA_AMPLIFIER); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Radius starts at the base 36 until the first active tick writes the amplifier-scaled
        // value.
        builder.define(DATA_LOCK_X, 0.0f);
        builder.define(DATA_LOCK_Y, 0.0f);
        builder.define(DATA_LOCK_Z, 0.0f);
        builder.define(DATA_LIFE, 0);
        builder.define(DATA_RADIUS, (float) COLUMN_RADIUS_BASE);
        builder.define(DATA_AMPLIFIER, 0);
        builder.define(DATA_EFFECT_OWNER, java.util.Optional.empty());
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below is server logic; clients only read the synced fields.
        if (level().isClientSide()) return;

        // Life is incremented before any check, so the first server tick sees life 1.
        int life = entityData.get(DATA_LIFE) + 1;
        entityData.set(DATA_LIFE, life);

        // 落点激活 impact —— 地面冲击
        if (life == 1 && level() instanceof net.minecraft.server.level.ServerLevel swl) {
            // Runs exactly once, on life 1, centred on the lock point.
            ImpactFx.impact(swl, getLockX(), getLockY(), getLockZ(), 72.0, 2.6f, ImpactFx.Type.GROUND);
        }

        // ------------------------------------------------------------------
        // 持续激光阶段：施法者存活且未超出寿命时持续向锁定点放射激光
        // ------------------------------------------------------------------
        LivingEntity owner = getOwner();

        // If the owner is offline, dead or never set, or life passes 260, control goes to the else
        // branch and the entity is removed.
        if (life <= MAX_LIFE && owner != null && owner.isAlive()) {
            ServerLevel sl = (ServerLevel) level();
            Vec3 lock = getLockPosition();
            int amp = getAmplifier();
            // Recomputed every active tick from the amplifier and pushed to DATA_RADIUS so clients
            // stay in step.
            float radius = (float) (COLUMN_RADIUS_BASE + amp * RADIUS_PER_LEVEL);
            entityData.set(DATA_RADIUS, radius);

            // 每 5tick 维持锁定点周围的区块强加载
            if (chunkTicket == null) chunkTicket = new ChunkForceLoadHelper.Ticket(sl);
            // On ticks 1, 6, 11 and so on it acquires chunks around the lock using max(1,
            // ceil(radius / 16) + 1); radius 36 gives ceil(2.25) + 1 = 4, then it calls retainNear
            // with the lock point and 48.
            if (life % DAMAGE_INTERVAL == 1) {
                int chunkR = Math.max(1, (int) Math.ceil(radius / 16.0) + 1);
                chunkTicket.acquireAround(lock.x, lock.z, chunkR);
                chunkTicket.retainNear(java.util.List.of(lock), 48);
            }

            double cx = lock.x;
            double cy = lock.y;
            double cz = lock.z;
            // Upper bound of the damage box and of the outer-ring particles.
            double columnTop = level().getMaxY() - 1;   // 伤害判定上界
            double skyRenderTop = level().getMaxY() + SKY_RENDER_TOP_MARGIN; // 纯渲染用高度（远超极光/云层）

            // ===== 解析光柱底部 =====
            if (!bottomResolved) resolveBottom(sl, cx, cy, cz);
            double beamBottom = effectBottomY;


            // ===== 开火后的前 40 tick：镜头震动与电火花圈逐渐衰减 =====
            if (life <= 40 && life % 4 == 0) {
                // Life 4 gives 0.9 and life 40 gives 0.
                float chargeProgress = 1.0f - life / 40.0f; // 随 life 从 1 递减到 0
                // Shake falls from 0.18 + 1.55 * 0.9 = 1.575 at life 4 to 0.18 at life 40.
                float shakeMagnitude = 0.18f + 1.55f * chargeProgress; // 随 chargeProgress 减弱
                ModNetwork.sendAreaCameraShake(sl, cx, beamBottom, cz, 96f, shakeMagnitude, 10);

                // 电火花圈（受特效开关控制）
                if (ModConfig.effectProjectileFx) {
                    int ringN = 18;
                    for (int i = 0; i < ringN; i++) {
                        // The life * 0.05 offset turns the 18-point ring a little on each pulse.
                        double ang = (Math.PI * 2.0 * i / ringN) + life * 0.05;
                        // With radius 36 at life 4: 36 * (0.85 + 0.135) = 35.46.
                        double rr = radius * (0.85 + 0.15 * chargeProgress); // 随衰减从 1.0 收缩到 0.85 倍半径
                        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                cx + Math.cos(ang) * rr, beamBottom + 0.35,
                                cz + Math.sin(ang) * rr, 1,
                                0.06, 0.22, 0.06, 0.02);
                        // True for life 4 to 20 (at life 20 progress is 0.5; at 24 it is 0.4), so
                        // the inner END_ROD ring appears only in the first pulses.
                        if (chargeProgress > 0.45) {
                            sl.sendParticles(ParticleTypes.END_ROD,
                                    cx + Math.cos(ang) * rr * 0.92, beamBottom + 0.15,
                                    cz + Math.sin(ang) * rr * 0.92, 1,
                                    0.02, 0.05, 0.02, 0.030);
                        }
                    }
                }
            }

            // 挖掘：激光开火时一次性排入挖掘队列。
            if (!excavationQueued) {
                // The flag is set before the config check, so the enqueue is tried only on the
                // first active tick; turning laserBreakBlocks on later has no effect on this
                // entity.
                excavationQueued = true;
                // 挖掘开关（laserBreakBlocks）：关闭时只保留光柱伤害与粒子特效，不破坏地形。
                if (ModConfig.laserBreakBlocks) {
                    by.TeldeNex.pud.handler.LaserExcavationHandler.enqueue(
                            sl, cx, cz, radius, digBottomY,
                            owner instanceof ServerPlayer sp ? sp : null);
                }
            }

            // ===== 光柱中心：末影棒粒子 =====
            if (life % 2 == 0 && ModConfig.effectProjectileFx) {
                // columnTop + 128 is maxY + 127, always below skyRenderTop, so this evaluates to
                // columnTop + 128.
                double pTop = Math.min(skyRenderTop, columnTop + 128);
                sl.sendParticles(ParticleTypes.END_ROD,
                        cx + (sl.random.nextDouble() - 0.5) * 0.3,
                        beamBottom + sl.random.nextDouble() * Math.max(1.0, pTop - beamBottom),
                        cz + (sl.random.nextDouble() - 0.5) * 0.3,
                        3, 0, 0.15, 0, 0.008);
            }

            // ===== 激光四周：外圈散落粒子 =====
            if (life % 3 == 0 && ModConfig.effectProjectileFx) {
                // 周围散落粒子（用原版ParticleType，确保对所有原版客户端可见）
                int ring = (int) (radius * 6);
                // Particle count scales with radius: radius 36 sends 216 END_ROD particles every
                // third tick.
                for (int i = 0; i < ring; i++) {
                    double ang = Math.PI * 2.0 * i / ring + life * 0.03;
                    double y = beamBottom + sl.random.nextDouble() * Math.max(1.0, columnTop - beamBottom);
                    sl.sendParticles(ParticleTypes.END_ROD,
                            cx + Math.cos(ang) * radius, y, cz + Math.sin(ang) * radius,
                            1, 0.05, 0.05, 0.05, 0.003);
                }
            }

            // ===== 光柱顶端与底部的闪光 =====
            if (life % 5 == 0 && ModConfig.effectProjectileFx) {
                // Two flashes, at the column top and just above the visual bottom, every 5 ticks.
                sl.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                        cx, columnTop + 1.0, cz, 1, 0, 0, 0, 0.0);
                sl.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1),
                        cx, beamBottom + 0.5, cz, 1, 0, 0, 0, 0.0);
            }

            // 每 3tick 生成激光光束实体：从渲染顶部一直到穿深底
            if (life % 3 == 0) {
                // Beams reach one block below the dig bottom, clamped to the level's minimum Y.
                double effBottom = Math.max(digBottomY - 1.0, level().getMinY());

                // 中心光束
                LaserBeamEntity core = new LaserBeamEntity(ModEntities.LASER_BEAM.get(), sl);
                core.setBeam(owner, new Vec3(cx, skyRenderTop, cz),
                        new Vec3(cx, effBottom, cz));
                core.setRadius(1.6f);
                core.setFixed(true);
                sl.addFreshEntity(core);

                // 外层光柱 半径 radius
                LaserBeamEntity column = new LaserBeamEntity(ModEntities.LASER_BEAM.get(), sl);
                column.setBeam(owner, new Vec3(cx, skyRenderTop, cz),
                        new Vec3(cx, effBottom, cz));
                column.setRadius(radius);
                column.setFixed(true);
                sl.addFreshEntity(column);
            }

            // 每 5tick 对光柱范围内的实体结算伤害，判定盒下限为穿深底 -1
            if (life % DAMAGE_INTERVAL == 0) {
                // The AABB is a square prism from just below the dig bottom to above columnTop;
                // the circle test below trims its corners.
                double boxBottom = Math.max(digBottomY - 1, level().getMinY());
                AABB columnBox = new AABB(
                        cx - radius, boxBottom, cz - radius,
                        cx + radius, columnTop + 1.0, cz + radius
                );
                // The owner, dead or removed entities, and players TargetFilter marks as protected
                // are never hit.
                java.util.List<LivingEntity> targets = sl.getEntitiesOfClass(
                        LivingEntity.class, columnBox,
                        e -> e.isAlive() && e != owner && !e.isRemoved() && !by.TeldeNex.pud.util.TargetFilter.isProtectedPlayer(e)
                );
                int hitCount = 0;
                for (LivingEntity target : targets) {
                    if (hitCount >= MAX_DAMAGE_TARGETS) break;
                    Vec3 tPos = target.position();
                    // XZ 平面圆柱判定：只看目标到光柱轴线的水平距离
                    double dx = tPos.x - cx;
                    double dz = tPos.z - cz;
                    double axisDistSq = dx * dx + dz * dz;
                    // Compares squared horizontal distance to radius squared, so height inside the
                    // box does not matter.
                    if (axisDistSq <= radius * radius) {
                        // 大激光：光柱范围内的恒定伤害，与高度无关
                        float bigLaserDmg = BIG_LASER_DAMAGE_BASE + amp * BIG_LASER_DAMAGE_PER_LEVEL;
                        target.hurt(ModDamageTypes.laser(level(), owner), bigLaserDmg);
                        // Resetting invulnerability after each hurt keeps the core hit and the
                        // next pass from being absorbed by invulnerability frames.
                        target.invulnerableTime = 0;
                        // 小激光：靠近轴线时附加伤害
                        if (axisDistSq <= CORE_RADIUS * CORE_RADIUS) {
                            float smallLaserDmg = SMALL_LASER_DAMAGE_BASE + amp * SMALL_LASER_DAMAGE_PER_LEVEL;
                            target.hurt(ModDamageTypes.laser(level(), owner), smallLaserDmg);
                            target.invulnerableTime = 0;
                        }
                        // 激光命中的目标着火
                        target.setRemainingFireTicks(80);
                        hitCount++;
                        damageEvents++;
                        // 百分比真实伤害对同一目标只结算一次
                        if (!percentDealtTargets.contains(target.getUUID())) {
                            percentDealtTargets.add(target.getUUID());
                            // nextFloat is in [0, 1), so the fraction ranges from 0.60 up to but
                            // not including 0.85.
                            float percent = 0.60f + 0.25f * sl.random.nextFloat(); // 60% ~ 85%
                            TrueDamage.deal(target, percent, owner);
                            // 附加辐射，等级取施法者的激光制导技能等级
                            int lgLv = owner instanceof ServerPlayer sp
                                    ? SkillEffectHandler.getAbilityLevel(sp, "laser_guidance") : 1;
                            RadiationHelper.irradiate(target, owner, lgLv, 200);
                        }
                        // 命中粒子（前 5 个目标）——关闭特效时跳过
                        if (hitCount <= 5 && ModConfig.effectProjectileFx) {
                            sl.sendParticles(ParticleTypes.END_ROD,
                                    target.getX(), target.getY() + target.getBbHeight() / 2.0f, target.getZ(),
                                    5, 0.3, 0.3, 0.3, 0.02);
                        }
                    }
                }
            }

            // Every 20 ticks, and only for a player owner, a particle trigger is broadcast from
            // the lock point.
            if (life % 20 == 0 && owner instanceof ServerPlayer sp) {
                ModNetwork.broadcastParticleTrigger(sp, "laser_guidance", cx, cy, cz, 128);
            }
        } else {
            // 持续激光结束，移除实体
            Pu_Dragon.LOGGER.info("激光制导结束: 命中结算 {} 次（除施法者外）, 施法者={}",
                    damageEvents, ownerUUID);
            // discard runs remove, which releases the chunk ticket, before the owner's effect
            // state is cleaned up.
            discard();
            LaserGuidanceEffect.cleanupPlayer(ownerUUID);
        }
    }

    /** 解析光柱底部：从世界顶部向下找锁定点所在列的第一个非空气方块作为地面；
     *  锁定点高于地面时视觉底拉到地面，穿深底再向下 LASER_PENETRATION_DEPTH 格（不低于世界底部）。 */
    private void resolveBottom(ServerLevel sl, double cx, double cy, double cz) {
        // Scans the column at the floored lock X/Z from maxY - 1 downward and takes the first
        // non-air block as the surface.
        int minY = sl.getMinY();
        int startY = sl.getMaxY() - 1;
        int surfaceY = Integer.MIN_VALUE;
        int bx = (int) Math.floor(cx);
        int bz = (int) Math.floor(cz);
        for (int y = startY; y >= minY; y--) {
            BlockState st = sl.getBlockState(new BlockPos(bx, y, bz));
            if (!st.isAir()) { surfaceY = y; break; }
        }
        // If the whole column is air, the ground top falls back to minY + 1.
        double groundTop = surfaceY == Integer.MIN_VALUE ? minY + 1.0 : surfaceY + 1.0;
        // Example: surface at 63, lock Y 100 gives a visual bottom of 64 and a dig bottom of -56,
        // raised to minY if lower; a lock Y of 40 below the surface keeps 40 and digs to -80,
        // likewise clamped.
        effectBottomY = cy > groundTop ? groundTop : cy;
        digBottomY = Math.max(minY, (int) Math.floor(effectBottomY) - LASER_PENETRATION_DEPTH);
        bottomResolved = true;

        Pu_Dragon.LOGGER.info("[激光制导] 柱底解析: 施法Y={}, 地面Y={}, 视觉底={}, 穿深底={}",
                cy, surfaceY == Integer.MIN_VALUE ? "无" : surfaceY,
                effectBottomY, digBottomY);
    }

    @Override
    public void remove(RemovalReason reason) {
        // The ticket is released before removal and nulled so a second remove call does nothing.
        if (chunkTicket != null) { chunkTicket.releaseAll(); chunkTicket = null; }
        super.remove(reason);
    }

    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Always refuses damage, so the entity cannot be destroyed by attacks.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        this.ownerUUID = tag.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        // The lock is restored only when LockX was saved; radius is not stored and is recomputed
        // from the amplifier on the next active tick, while the bottom is resolved again because
        // bottomResolved starts false.
        if (tag.keySet().contains("LockX")) {
            setLockPosition(new Vec3(tag.getDoubleOr("LockX", 0), tag.getDoubleOr("LockY", 0), tag.getDoubleOr("LockZ", 0)));
        }
        this.entityData.set(DATA_LIFE, tag.getIntOr("Life", 0));
        this.entityData.set(DATA_AMPLIFIER, tag.getIntOr("Amplifier", 0));
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        if (ownerUUID != null) tag.store("Owner", net.minecraft.core.UUIDUtil.CODEC, ownerUUID);
        Vec3 lock = getLockPosition();
        tag.putDouble("LockX", lock.x);
        tag.putDouble("LockY", lock.y);
        tag.putDouble("LockZ", lock.z);
        // Saving life keeps the remaining duration after a reload instead of restarting at 0.
        tag.putInt("Life", this.entityData.get(DATA_LIFE));
        tag.putInt("Amplifier", this.entityData.get(DATA_AMPLIFIER));
    }

    /**
     * 128 * 128 = 16384, so it renders within 128 blocks.
     */
    public boolean shouldRenderAtSqrDistance(double dist) { return dist < 128 * 128; }
}
