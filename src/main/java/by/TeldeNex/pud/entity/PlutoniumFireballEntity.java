/*
 * Homing fireball simulated on the server. Each tick it ages, then keeps or finds a target and
 * steers its velocity toward it by at most a fixed angle. It then sweeps the coming step for
 * blocks and entities and handles whichever hit is nearer; with no hit it moves forward and emits
 * particles. Owner, target and health live in synced entity data, and the tick counter is a server
 * field; all four are written to save data. shoot is expected before spawning: it sets owner,
 * start position and velocity. hurtServer lets other damage wear the fireball down until it
 * breaks.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.PudSerializers;
import by.TeldeNex.pud.util.TargetFilter;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 钚火球 — 追踪型火球。
 *
 * <p><b>追踪逻辑</b>：优先追踪锁定目标；无目标时每 4 tick 在飞行方向 ±35° 锥内搜索最近合法目标并锁定，
 * 方向按每 tick 最大转角逐渐扭转。生命期耗尽后直接移除。
 *
 * <p><b>碰撞判定优先级</b>：实体 vs 方块 —— 比较命中距离谁更近就先处理谁。被盾牌格挡时火球直接消失。
 *
 * <p><b>可被击落</b>：火球有生命值，受到非自身来源的伤害会扣血，归零时爆开销毁。
 */
public class PlutoniumFireballEntity extends Entity {

    // ---- Synced data ----

    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.defineId(PlutoniumFireballEntity.class, PudSerializers.OPTIONAL_UUID);
    /**
     * Locked target. It is set by shoot or by a successful search in tick. It is not cleared when
     * the target dies: resolveTarget then yields null, and a later search may overwrite it.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET_UUID =
            SynchedEntityData.defineId(PlutoniumFireballEntity.class, PudSerializers.OPTIONAL_UUID);
    /**
     * Remaining health. It starts at MAX_HEALTH, only hurtServer lowers it, and the fireball is
     * discarded once it would reach zero or below.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.defineId(PlutoniumFireballEntity.class, EntityDataSerializers.FLOAT);

    /**
     * life is incremented before the check in tick, so movement runs for 140 ticks and the
     * fireball is removed quietly on the 141st.
     */
    public static final int   MAX_LIFE      = 140;   // 7 秒
    public static final float MAX_HEALTH    = 10f;   // 可被扣 10 点伤害销毁
    /**
     * Applied once in onHitEntity right after the target's hurt cooldown is cleared.
     */
    public static final float BASE_DAMAGE   = 12f;   // 命中实体时的伤害

    // ---- Runtime ----

    private int life = 0;
    /**
     * Used only when there is no target and velocity has fallen to near zero. shoot sets it; it is
     * not written to save data.
     */
    private Vec3 fallbackDirection = new Vec3(0, 0, 1);

    // ---- Tuning ----

    private static final double SPEED            = 1.15;
    /**
     * 0.20 rad is about 11.5 degrees, so turning to a target 90 degrees off takes about 1.571 /
     * 0.2, rounded up to 8 ticks.
     */
    private static final double TURN_RATE        = 0.20;      // 每 tick 最大转向弧度
    private static final double SEARCH_RANGE     = 20.0;      // 无锁定时的搜索半径
    /**
     * About 0.819. A candidate counts as inside the cone only when the dot product of the unit
     * heading and the unit vector to it is at least this value.
     */
    private static final double SEARCH_COS       = Math.cos(Math.toRadians(35.0));  // 搜索锥角 70°

    public PlutoniumFireballEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Movement is applied by setPos in tick, so gravity must not pull the fireball down.
        this.setNoGravity(true);
    }

    // ---- Setup ----

    /** 初始化发射者、锁定目标（可为 null）与飞行方向。 */
    public void shoot(LivingEntity shooter, UUID lockedTargetUUID, Vec3 direction) {
        // Normalising first makes the later scale by SPEED give exactly 1.15 blocks per tick,
        // whatever length the caller passed.
        Vec3 dir = direction.normalize();
        this.fallbackDirection = dir;
        this.entityData.set(DATA_OWNER_UUID, Optional.of(shooter.getUUID()));
        this.entityData.set(DATA_TARGET_UUID, Optional.ofNullable(lockedTargetUUID));
        this.entityData.set(DATA_HEALTH, MAX_HEALTH);
        // Starts 1.2 blocks ahead of the shooter's eyes, so the first sweep begins outside the
        // shooter.
        Vec3 start = shooter.getEyePosition().add(dir.scale(1.2));
        this.setPos(start.x, start.y, start.z);
        this.setDeltaMovement(dir.scale(SPEED));
        // Restarting the counter makes the search grace period and the every-fourth-tick cadence
        // count from launch.
        this.life = 0;
    }

    // ---- Entity lifecycle ----

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Owner and target stay empty until shoot fills them.
        builder.define(DATA_OWNER_UUID, Optional.empty());
        builder.define(DATA_TARGET_UUID, Optional.empty());
        builder.define(DATA_HEALTH, MAX_HEALTH);
    }

    /**
     * Both return null for an empty optional, which the owner filters in tick and searchTarget
     * rely on.
     */
    public UUID getOwnerUUID()  { return this.entityData.get(DATA_OWNER_UUID).orElse(null); }
    public UUID getTargetUUID() { return this.entityData.get(DATA_TARGET_UUID).orElse(null); }

    @Override
    public void tick() {
        super.tick();
        // Clients only run the base tick; all steering, collision and damage are server decisions.
        if (this.level().isClientSide()) return;   // 仅服务端处理
        life++;
        // Running out of life removes the fireball with no burst particles.
        if (life > MAX_LIFE) { discardWithBurst(false); return; }

        // Any level that is not a ServerLevel removes the fireball at once, because particles and
        // entity lookup need a ServerLevel.
        if (!(this.level() instanceof ServerLevel sl)) { this.discard(); return; }

        // 1) 目标追踪
        LivingEntity target = resolveTarget(sl);
        // Searching waits until life is above 2, and searchTarget also needs life divisible by 4,
        // so the first search happens at life 4.
        if (target == null && life > 2) {
            target = searchTarget(sl);
            if (target != null) {
                // Storing the UUID keeps the target for later ticks and syncs it to clients.
                this.entityData.set(DATA_TARGET_UUID, Optional.of(target.getUUID()));  // 锁定新目标
            }
        }
        if (target != null) {
            Vec3 to = target.getBoundingBox().getCenter().subtract(this.position());
            // Steering is skipped when the fireball sits at the target's centre, where the offset
            // has no direction.
            if (to.lengthSqr() > 1e-6) {
                Vec3 desired = to.normalize();
                // A stalled fireball snaps straight to the desired heading instead of turning.
                Vec3 current = this.getDeltaMovement().lengthSqr() < 1e-6
                        ? desired : this.getDeltaMovement().normalize();
                // Speed stays constant; only the direction changes, by at most TURN_RATE per tick.
                this.setDeltaMovement(turnTowards(current, desired, TURN_RATE).scale(SPEED));
            }
        } else {
            // With no target the current heading is kept, and the fallback is used only to restart
            // a stalled fireball.
            if (this.getDeltaMovement().lengthSqr() < 1e-6) {
                this.setDeltaMovement(fallbackDirection.scale(SPEED));
            }
        }

        // 2) 碰撞判定 — 实体 vs 方块混测,取最近
        Vec3 from = this.position();
        // The sweep covers exactly the distance the fireball is about to travel this tick.
        Vec3 delta = this.getDeltaMovement();
        Vec3 to    = from.add(delta);

        // Only collision shapes are tested and fluids are ignored, so the fireball flies through
        // water and lava.
        BlockHitResult blockHit = this.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));

        // The box is swept along delta and inflated by 0.85, so thin or fast targets beside the
        // path still count. The owner, other fireballs, protected players and what cannot be hit
        // (items, orbs) are excluded.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                this.level(), this, from, to, this.getBoundingBox().expandTowards(delta).inflate(0.85),
                e -> e != this && e.isAlive() && e.isPickable() && !(e instanceof PlutoniumFireballEntity)
                        && !e.getUUID().equals(this.getOwnerUUID())
                        && !TargetFilter.isProtectedPlayer(e),
                ProjectileUtil.computeMargin(this));

        // 距离优先:谁更靠近 from 谁先命中
        boolean hitEntityFirst = entityHit != null && (blockHit == null
                || blockHit.getType() == HitResult.Type.MISS
                || from.distanceToSqr(entityHit.getLocation()) <= from.distanceToSqr(blockHit.getLocation()));

        // The comparison uses <=, so ties go to the entity. For example, an entity hit 0.6 blocks
        // from the start beats a block face 0.9 blocks away.
        if (hitEntityFirst) {
            onHitEntity(sl, entityHit.getEntity());
            return;
        }
        // A block hit deals no damage to the block; it only ends the fireball with a burst.
        if (blockHit != null && blockHit.getType() != HitResult.Type.MISS) {
            discardWithBurst(true);
            return;
        }

        // 3) 推进 + 飞行粒子
        this.setPos(to.x, to.y, to.z);
        // Flame and glow particles appear on even ticks, and smoke only when life is a multiple of
        // 6. The config flag turns off all trail particles.
        if (ModConfig.effectProjectileFx && life % 2 == 0) {
            sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(),
                    1, 0.08, 0.08, 0.08, 0.015);
            // The cast requires the registered glow particle type to be a SimpleParticleType.
            sl.sendParticles((SimpleParticleType) ModParticles.RADIATION_GLOW.get(), this.getX(), this.getY(), this.getZ(),
                    1, 0.06, 0.06, 0.06, 0.01);
            if (life % 6 == 0) {
                sl.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY(), this.getZ(),
                        1, 0.05, 0.05, 0.05, 0.01);
            }
        }
    }

    // ---- Targeting ----

    private LivingEntity resolveTarget(ServerLevel sl) {
        // Looks up the stored UUID in this level. The result is null when there is no UUID, or the
        // entity is absent, not living, dead or removed.
        UUID targetId = getTargetUUID();
        if (targetId == null) return null;
        Entity e = sl.getEntity(targetId);
        if (e instanceof LivingEntity le && le.isAlive() && !le.isRemoved()) return le;
        return null;   // 目标已死/失效 — 保持当前速度向前飞
    }

    /**
     * 无锁目标时,在当前飞行方向 ±35° 锥内找最近合法目标。
     * 每 4 tick 探测一次,避免每 tick 做 AABB 扫描。
     */
    private LivingEntity searchTarget(ServerLevel sl) {
        // Runs only on every fourth tick, so the area scan cost is spread out.
        if (life % 4 != 0) return null;
        Vec3 dir = this.getDeltaMovement();
        // Without a heading there is no cone to test against.
        if (dir.lengthSqr() < 1e-6) return null;
        dir = dir.normalize();
        UUID ownerId = getOwnerUUID();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The query box reaches SEARCH_RANGE on each side, which is a cube. The distance check
        // below trims it to a sphere. The owner is excluded only when known, and protected players
        // are always excluded.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(SEARCH_RANGE),
                candidate -> candidate.isAlive()
                        && !candidate.isRemoved()
                        && (ownerId == null || !candidate.getUUID().equals(ownerId))
                        && !TargetFilter.isProtectedPlayer(candidate))) {
            Vec3 toE = e.getBoundingBox().getCenter().subtract(this.position());
            double dist = toE.length();
            // Candidates closer than 0.5 are skipped; this also avoids normalising a near-zero
            // offset.
            if (dist > SEARCH_RANGE || dist < 0.5) continue;
            // For example, a target 40 degrees off has cos 40 = 0.766, below 0.819, so it is
            // skipped.
            if (dir.dot(toE.normalize()) < SEARCH_COS) continue;
            // The nearest candidate wins, and on a tie the first one found is kept.
            if (dist < bestDist) { bestDist = dist; best = e; }
        }
        return best;
    }

    // ---- 命中处理 ----

    private void onHitEntity(ServerLevel sl, Entity hit) {
        // Living entities take damage and fire; any other pickable entity just ends the fireball
        // with a burst.
        if (hit instanceof LivingEntity le) {
            DamageSource src = damageSource();
            // 盾牌格挡优先
            if (le.isBlocking()) {
                // A blocking target takes no damage and no fire, and only the shield effects play.
                if (ModConfig.effectProjectileFx) {
                    sl.sendParticles(ParticleTypes.CRIT, le.getX(), le.getY() + le.getBbHeight() * 0.6, le.getZ(),
                            10, 0.4, 0.4, 0.4, 0.15);
                }
                sl.playSound(null, le.getX(), le.getY(), le.getZ(),
                        SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9f, 1.4f);
                this.discard();
                return;
            }
            // Clearing the hurt cooldown lets the hit land even if the target was damaged a moment
            // ago.
            le.invulnerableTime = 0;
            le.hurt(src, BASE_DAMAGE);
            // 命中目标起火至少 5 秒
            le.setRemainingFireTicks(Math.max(le.getRemainingFireTicks(), 100));
            // Impact particles appear at the fireball's position, not the target's.
            if (ModConfig.effectProjectileFx) {
                sl.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY(), this.getZ(),
                        1, 0, 0, 0, 0);
                sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(),
                        8, 0.3, 0.3, 0.3, 0.05);
            }
            this.discard();
        } else {
            // 命中非生物实体 — 视觉爆炸后销毁
            discardWithBurst(true);
        }
    }

    /**
     * If the owner is present and alive, the damage is credited to the owner as a mob projectile.
     * Otherwise a magic source with no attacker is used.
     */
    private DamageSource damageSource() {
        UUID ownerId = getOwnerUUID();
        if (ownerId != null && this.level() instanceof ServerLevel sl) {
            var owner = sl.getEntity(ownerId);
            if (owner instanceof LivingEntity le && le.isAlive()) {
                return this.level().damageSources().mobProjectile(this, le);
            }
        }
        return this.level().damageSources().magic();
    }

    /**
     * The burst particles need both showBurst and the config flag, but the fireball is discarded
     * in every case.
     */
    private void discardWithBurst(boolean showBurst) {
        if (showBurst && this.level() instanceof ServerLevel sl && ModConfig.effectProjectileFx) {
            sl.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY(), this.getZ(), 1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(),
                    6, 0.25, 0.25, 0.25, 0.04);
        }
        this.discard();
    }

    // ---- 可被击落 ----

    @Override
    public boolean isPickable() { return true; }

    /**
     * Returns true only when the damage was taken, whether it wore the fireball down or broke it.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.isRemoved()) return false;
        if (source.getEntity() == this || source.getDirectEntity() == this) return false;   // 忽略火球自身来源的伤害
        // Zero or negative amounts leave health unchanged and report no hit.
        if (amount <= 0) return false;
        // For example, from 10 health a 6-point hit leaves 4, and any later hit of 4 or more
        // destroys the fireball.
        float hp = this.entityData.get(DATA_HEALTH) - amount;
        if (hp <= 0f) {
            if (ModConfig.effectProjectileFx) {
                level.sendParticles(ParticleTypes.EXPLOSION, this.getX(), this.getY(), this.getZ(), 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY(), this.getZ(),
                        6, 0.2, 0.2, 0.2, 0.03);
            }
            // The break sound plays even when the config disables particles.
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.8f, 1.2f);
            this.discard();
        } else {
            this.entityData.set(DATA_HEALTH, hp);
            if (ModConfig.effectProjectileFx) {
                level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY(), this.getZ(),
                        6, 0.2, 0.2, 0.2, 0.1);
            }
        }
        return true;
    }

    // ---- Utils ----

    /** 从 current 以不超过 maxRadians 的角度向 desired 靠拢(保证单位长度)。 */
    private static Vec3 turnTowards(Vec3 current, Vec3 desired, double maxRadians) {
        // The dot product is clamped because rounding can push it just past ±1, where acos returns
        // NaN.
        double dot = Math.max(-1.0, Math.min(1.0, current.dot(desired)));
        double angle = Math.acos(dot);
        // For example, an angle of 0.15 rad is within one 0.20 step, so the result snaps to
        // desired.
        if (angle <= maxRadians || angle < 1e-4) return desired;
        // The cross product is perpendicular to both vectors and gives the plane of the turn.
        Vec3 axis = current.cross(desired);
        // A near-zero cross product here can only mean the vectors point nearly opposite, since
        // the nearly-equal case has already returned. The helper axis is world up unless current
        // is nearly vertical.
        if (axis.lengthSqr() < 1e-8) {
            // 近乎反向 — 选任意垂直轴
            Vec3 alt = Math.abs(current.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            axis = current.cross(alt);
        }
        axis = axis.normalize();
        double cos = Math.cos(maxRadians);
        double sin = Math.sin(maxRadians);
        // Rodrigues 旋转简化版: v' = v cos + (axis × v) sin  (axis ⊥ v,且 v 单位长)
        Vec3 rotated = current.scale(cos).add(axis.cross(current).scale(sin));
        // Normalising removes floating-point drift so callers can scale by SPEED directly.
        return rotated.normalize();
    }

    // ---- NBT ----

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        // A stored UUID string that does not parse throws, the exception is ignored, and the field
        // stays empty.
        if (tag.keySet().contains("OwnerUUID")) {
            try { this.entityData.set(DATA_OWNER_UUID,
                    Optional.of(UUID.fromString(tag.getStringOr("OwnerUUID", "")))); } catch (Exception ignored) {}
        }
        if (tag.keySet().contains("TargetUUID")) {
            try { this.entityData.set(DATA_TARGET_UUID,
                    Optional.of(UUID.fromString(tag.getStringOr("TargetUUID", "")))); } catch (Exception ignored) {}
        }
        // A missing Health key keeps the MAX_HEALTH default.
        if (tag.keySet().contains("Health")) this.entityData.set(DATA_HEALTH, tag.getFloatOr("Health", 0f));
        // A missing Life key restarts the lifetime from 0.
        this.life = tag.getIntOr("Life", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        // Owner and target are written only when present, which matches the key checks on load.
        UUID owner = getOwnerUUID();
        if (owner != null) tag.putString("OwnerUUID", owner.toString());
        UUID target = getTargetUUID();
        if (target != null) tag.putString("TargetUUID", target.toString());
        tag.putFloat("Health", this.entityData.get(DATA_HEALTH));
        tag.putInt("Life", this.life);
    }
}
