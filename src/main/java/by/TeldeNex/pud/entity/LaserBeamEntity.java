/*
 * Runs a beam entity whose start point, end point, radius, white flag and owner UUID live in
 * synched entity data, so clients can draw the segment from those values alone. setBeam sets the
 * owner and both endpoints. Each server tick then ages the beam and discards it after MAX_LIFE
 * ticks, or once the owner is null or dead. Unless the beam is fixed, each tick also re-aims the
 * end along the owner's view up to MAX_RANGE blocks, clips it at the first entity hit and
 * periodically damages a living target there.
 */
package by.TeldeNex.pud.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class LaserBeamEntity extends Entity {

    /**
     * Each endpoint is kept as three float values, so a double coordinate loses precision when
     * stored; getStart and getEnd rebuild a Vec3 from these floats.
     */
    private static final EntityDataAccessor<Float> DATA_START_X =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Y =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Z =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_X =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Y =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Z =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_WHITE =
            SynchedEntityData.defineId(LaserBeamEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only the owner's UUID is synched; the owner reference itself stays in a plain field.
     */
    private static final EntityDataAccessor<java.util.Optional<java.util.UUID>> DATA_EFFECT_OWNER =
            SynchedEntityData.defineId(LaserBeamEntity.class,
                    by.TeldeNex.pud.util.PudSerializers.OPTIONAL_UUID);

    /**
     * Set only through setBeam and never written to save data, so a reloaded beam has a null owner
     * and is discarded on its first server tick.
     */
    private LivingEntity owner;
    /**
     * Counts server ticks since setBeam; with MAX_LIFE at 40, the beam is discarded on the tick
     * where life becomes 41.
     */
    private int life;
    private boolean fixed = false;
    private static final int MAX_LIFE = 40; // ~2 секунды
    private static final double MAX_RANGE = 64.0;

    public LaserBeamEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.entityData.set(DATA_RADIUS, 0.5f);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) {
        return true;
    }

    /**
     * Must run before the first server tick, otherwise owner is null and tick discards the beam at
     * once; the entity's position is placed at the start point.
     */
    public void setBeam(LivingEntity owner, Vec3 start, Vec3 end) {
        this.owner = owner;
        this.entityData.set(DATA_EFFECT_OWNER,
                owner != null
                        ? java.util.Optional.of(owner.getUUID())
                        : java.util.Optional.empty());
        setStartPos(start);
        setEndPos(end);
        this.setPos(start.x, start.y, start.z);
        this.life = 0;
    }

    public java.util.UUID getEffectOwnerUUID() {
        return this.entityData.get(DATA_EFFECT_OWNER).orElse(null);
    }

    public void setRadius(float radius) {
        // Clamps the radius to at least 0.1, so setRadius(0) stores 0.1.
        this.entityData.set(DATA_RADIUS, Math.max(0.1f, radius));
    }

    public float getRadius() {
        return this.entityData.get(DATA_RADIUS);
    }

    public void setWhite(boolean white) {
        this.entityData.set(DATA_WHITE, white);
    }

    public boolean isWhite() {
        return this.entityData.get(DATA_WHITE);
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_START_X, 0.0f);
        builder.define(DATA_START_Y, 0.0f);
        builder.define(DATA_START_Z, 0.0f);
        builder.define(DATA_END_X, 0.0f);
        builder.define(DATA_END_Y, 0.0f);
        builder.define(DATA_END_Z, 0.0f);
        builder.define(DATA_RADIUS, 0.5f);
        builder.define(DATA_WHITE, false);
        builder.define(DATA_EFFECT_OWNER, java.util.Optional.empty());
    }

    @Override
    public void tick() {
        super.tick();

        // Aging, aiming and damage all happen on the server; clients only read the synched values.
        if (level().isClientSide()) return;

        life++;

        // Удаляем по таймеру и при потере владельца
        if (life > MAX_LIFE || owner == null || !owner.isAlive()) {
            discard();
            return;
        }

        // Если фиксированный — позицию не меняем (уже задана в setBeam)
        if (fixed) return;

        Vec3 look = owner.getLookAngle();
        // Full-range end point: from an eye at (0, 65, 0) looking along +X, this gives (64, 65,
        // 0).
        Vec3 newEnd = owner.getEyePosition().add(look.scale(MAX_RANGE));

        // Searches a box around the segment grown by 2 blocks; the filter skips the owner, dead
        // entities, other beams and players that TargetFilter reports as protected.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(level(), owner,
                owner.getEyePosition(), newEnd,
                new AABB(owner.getEyePosition(), newEnd).inflate(2.0),
                e -> e != owner && e.isAlive()
                        && !(e instanceof LaserBeamEntity)
                        && !by.TeldeNex.pud.util.TargetFilter.isProtectedPlayer(e),
                ProjectileUtil.computeMargin(owner));
        // On a hit the beam is shortened to the hit point; otherwise it keeps full range, since
        // blocks are not tested.
        if (hit != null) {
            newEnd = hit.getLocation();

            // Gated on the owner's tickCount modulo 5, so a target held in the beam takes 3 damage
            // at most once per 5 ticks, which is 8 times over the 40 live ticks.
            if (hit.getEntity() instanceof LivingEntity target
                    && (owner.tickCount % 5) == 0) {
                float dmg = 3.0F;
                target.hurt(
                        by.TeldeNex.pud.util.ModDamageTypes.laser(level(), owner),
                        dmg);
                // The ServerLevel cast holds because client-side ticks returned earlier.
                if (by.TeldeNex.pud.config.ModConfig.effectProjectileFx) {
                    ((net.minecraft.server.level.ServerLevel) level())
                            .sendParticles(
                            by.TeldeNex.pud.registry.ModParticles.RADIATION_BURST
                                    .get(),
                            target.getX(), target.getY() + 0.5,
                            target.getZ(), 3, 0.2, 0.2, 0.2, 0.02);
                }
            }
        }

        // Written on every non-fixed tick so clients follow the owner's aim.
        setEndPos(newEnd);
    }

    public Vec3 getStart() {
        return new Vec3(entityData.get(DATA_START_X), entityData.get(DATA_START_Y),
                entityData.get(DATA_START_Z));
    }

    public Vec3 getEnd() {
        return new Vec3(entityData.get(DATA_END_X), entityData.get(DATA_END_Y),
                entityData.get(DATA_END_Z));
    }

    private void setStartPos(Vec3 v) {
        entityData.set(DATA_START_X, (float) v.x);
        entityData.set(DATA_START_Y, (float) v.y);
        entityData.set(DATA_START_Z, (float) v.z);
    }

    private void setEndPos(Vec3 v) {
        entityData.set(DATA_END_X, (float) v.x);
        entityData.set(DATA_END_Y, (float) v.y);
        entityData.set(DATA_END_Z, (float) v.z);
    }

    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level,
                               net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Always refuses damage, so the beam cannot be hurt or destroyed by attacks.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        // Endpoints are restored only when StartX is present; any missing end key falls back to 0.
        if (tag.keySet().contains("StartX")) {
            setStartPos(new Vec3(tag.getDoubleOr("StartX", 0), tag.getDoubleOr("StartY", 0), tag.getDoubleOr("StartZ", 0)));
            setEndPos(new Vec3(tag.getDoubleOr("EndX", 0), tag.getDoubleOr("EndY", 0), tag.getDoubleOr("EndZ", 0)));
        }
        // Restores the age but not the owner, so the beam still ends on its next tick.
        this.life = tag.getIntOr("Life", 0);
        if (tag.keySet().contains("Radius")) {
            entityData.set(DATA_RADIUS, tag.getFloatOr("Radius", 0));
        }
        if (tag.keySet().contains("White")) {
            setWhite(tag.getBooleanOr("White", false));
        }
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        // Saves the float-based endpoints as doubles along with age, radius and white flag, which
        // readAdditionalSaveData reads back under the same keys.
        Vec3 s = getStart();
        Vec3 e = getEnd();
        tag.putDouble("StartX", s.x);
        tag.putDouble("StartY", s.y);
        tag.putDouble("StartZ", s.z);
        tag.putDouble("EndX", e.x);
        tag.putDouble("EndY", e.y);
        tag.putDouble("EndZ", e.z);
        tag.putInt("Life", life);
        tag.putFloat("Radius", getRadius());
        tag.putBoolean("White", isWhite());
    }
}
