/*
 * Drives a server-side projectile that moves in a straight line from just in front of its shooter,
 * damaging, igniting and irradiating living entities near its head and spawning trail particles.
 * shoot must be called first: it records the owner, a start point, an end point 32 blocks further
 * on, and resets the life counter. Each server tick then pushes the head SPEED blocks further
 * along the start-to-end direction and overwrites the synced end with the head's position. Start,
 * end and life are saved, but the owner reference is not. A reloaded projectile therefore discards
 * itself on its next tick.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.PudSerializers;
import by.TeldeNex.pud.util.TargetFilter;
import by.TeldeNex.pud.util.TrueDamage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class BreathProjectileEntity extends Entity {

    /**
     * Start and end are synced as floats. The end slot is rewritten every tick to hold the moving
     * head rather than the original target.
     */
    private static final EntityDataAccessor<Float> DATA_START_X = SynchedEntityData.defineId(BreathProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Y = SynchedEntityData.defineId(BreathProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Z = SynchedEntityData.defineId(BreathProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_X = SynchedEntityData.defineId(BreathProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Y = SynchedEntityData.defineId(BreathProjectileEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Z = SynchedEntityData.defineId(BreathProjectileEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The life counter is synced so either side can read it through getLifeTicks. shoot resets it
     * to 0 and the server increments it once per tick.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE = SynchedEntityData.defineId(BreathProjectileEntity.class, EntityDataSerializers.INT);

    /**
     * The shooter's UUID is synced through a custom optional serializer, because the owner field
     * itself is neither synced nor saved.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_EFFECT_OWNER =
            SynchedEntityData.defineId(BreathProjectileEntity.class, PudSerializers.OPTIONAL_UUID);

    /**
     * This reference exists only in memory. When it is null or dead, the projectile discards
     * itself on the next server tick.
     */
    private LivingEntity owner;
    /**
     * Sixty ticks at 1.5 blocks per tick give a reach of 90 blocks from the start. That is past
     * the 32-block end set in shoot, because the end only fixes the direction.
     */
    private static final int MAX_LIFE = 60;
    private static final double SPEED = 1.5;
    private static final double DAMAGE_RADIUS = 3.0;
    private static final float BASE_DAMAGE = 5.0f;
    /**
     * This holds the life value of the last damage pass. Starting from 0, passes run on life 2, 4,
     * 6 and so on.
     */
    private int lastDamageTick = 0;
    /**
     * This holds, per target, the life value at which true damage and radiation were last applied.
     * The default of -1000 lets the first hit always qualify.
     */
    private final Map<UUID, Integer> lastPercentLife = new HashMap<>();

    public BreathProjectileEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /**
     * The start sits 1.5 direction lengths ahead of the eyes, and the end lies 32 direction
     * lengths beyond it. A direction of length 2 puts the start 3 blocks out, while tick
     * normalizes the direction for movement.
     */
    public void shoot(LivingEntity owner, Vec3 direction) {
        this.owner = owner;
        this.entityData.set(DATA_EFFECT_OWNER, owner != null ? Optional.of(owner.getUUID()) : Optional.empty());
        Vec3 start = owner.getEyePosition().add(direction.scale(1.5));
        Vec3 end = start.add(direction.scale(32.0));
        setStartPos(start);
        setEndPos(end);
        this.setPos(start.x, start.y, start.z);
        setLifeTicks(0);
    }

    @Override
    protected void defineSynchedData(@org.jspecify.annotations.NonNull SynchedEntityData.Builder builder) {
        builder.define(DATA_START_X, 0.0f);
        builder.define(DATA_START_Y, 0.0f);
        builder.define(DATA_START_Z, 0.0f);
        builder.define(DATA_END_X, 0.0f);
        builder.define(DATA_END_Y, 0.0f);
        builder.define(DATA_END_Z, 0.0f);
        builder.define(DATA_LIFE, 0);
        builder.define(DATA_EFFECT_OWNER, Optional.empty());
    }

    public UUID getEffectOwnerUUID() {
        return this.entityData.get(DATA_EFFECT_OWNER).orElse(null);
    }

    @Override
    public void tick() {
        super.tick();

        // Movement, damage and particles all run on the server only.
        if (level().isClientSide()) return;

        int life = getLifeTicks() + 1;
        setLifeTicks(life);

        // Life 61 is the first value to exceed MAX_LIFE, so the head moves on ticks 1 through 60.
        if (life > MAX_LIFE || owner == null || !owner.isAlive()) {
            discard();
            return;
        }

        if (!(level() instanceof ServerLevel sl)) return;

        float progress = Math.min(1.0f, life / (float) MAX_LIFE);

        Vec3 start = getStart();
        Vec3 end = getEnd();
        // The direction is recomputed each tick from the synced points. The end is only ever moved
        // along the same line, so the direction keeps pointing the same way.
        Vec3 direction = end.subtract(start).normalize();

        // The head is placed from the start rather than stepped from its last spot: life 10 puts
        // it 15 blocks out.
        double distance = SPEED * life;
        Vec3 currentPos = start.add(direction.scale(distance));

        this.setPos(currentPos.x, currentPos.y, currentPos.z);
        // Writing the head into the end slot makes the synced end track the tip instead of the
        // 32-block target.
        setEndPos(currentPos);

        if (life - lastDamageTick >= 2) {
            lastDamageTick = life;

            // A 6-block cube narrows the entity query, and the distance check below trims it to a
            // sphere of radius 3.
            AABB damageBox = new AABB(
                    currentPos.x - DAMAGE_RADIUS, currentPos.y - DAMAGE_RADIUS, currentPos.z - DAMAGE_RADIUS,
                    currentPos.x + DAMAGE_RADIUS, currentPos.y + DAMAGE_RADIUS, currentPos.z + DAMAGE_RADIUS
            );

            for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, damageBox,
                    e -> e != owner && e.isAlive() && !TargetFilter.isProtectedPlayer(e))) {

                // Distance is measured to the target's position (its feet), not its eyes.
                double dist = target.position().distanceTo(currentPos);
                if (dist <= DAMAGE_RADIUS) {
                    // Damage falls linearly from 5 at the head to 2.5 at the 3-block edge. At 1.5
                    // blocks it is 5 * (1 - 0.5 * 0.5) = 3.75.
                    float damage = BASE_DAMAGE * (1.0f - (float) (dist / DAMAGE_RADIUS) * 0.5f);
                    target.hurt(level().damageSources().mobAttack(owner), damage);

                    int last = lastPercentLife.getOrDefault(target.getUUID(), -1000);
                    // True damage and radiation apply at most once every 20 life ticks per target.
                    // With damage passes on every second tick, that is every tenth pass.
                    if (life - last >= 20) {
                        lastPercentLife.put(target.getUUID(), life);
                        TrueDamage.deal(target, 0.15f, owner);

                        // Owners that are not players are treated as ability level 1.
                        int brLv = owner instanceof ServerPlayer bsp ? SkillEffectHandler.getAbilityLevel(bsp, "radiation_breath") : 1;
                        RadiationHelper.irradiate(target, owner, brLv, 220);
                    }

                    if (ModConfig.effectBreathFx) {
                        sl.sendParticles((SimpleParticleType) ModParticles.RADIATION_BURST.get(), target.getX(), target.getY() + 0.5, target.getZ(), 5, 0.3, 0.3, 0.3, 0.02);
                    }

                    // Fire time is set rather than added, so a target hit again is reset to 40
                    // ticks of burning.
                    target.setRemainingFireTicks(40);
                }
            }
        }

        // prevPos is the head one tick earlier, so the trail fills the 1.5-block gap. t takes the
        // values 0, 0.15 up to 0.9, giving seven samples with three particles each.
        Vec3 prevPos = start.add(direction.scale(SPEED * (life - 1)));
        if (ModConfig.effectBreathFx) {
            for (double t = 0.0; t <= 1.0; t += 0.15) {
                Vec3 p = prevPos.lerp(currentPos, t);
                sl.sendParticles((SimpleParticleType) ModParticles.RADIATION_GLOW.get(),
                        p.x + (sl.getRandom().nextDouble() - 0.5) * 0.3,
                        p.y + (sl.getRandom().nextDouble() - 0.5) * 0.3,
                        p.z + (sl.getRandom().nextDouble() - 0.5) * 0.3, 1, 0, 0.01, 0, 0.002);
                sl.sendParticles(ParticleTypes.FLAME,
                        p.x + (sl.getRandom().nextDouble() - 0.5) * 0.5,
                        p.y + (sl.getRandom().nextDouble() - 0.5) * 0.5,
                        p.z + (sl.getRandom().nextDouble() - 0.5) * 0.5, 1, 0, 0.02, 0, 0.005);
                sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        p.x + (sl.getRandom().nextDouble() - 0.5) * 0.2,
                        p.y + (sl.getRandom().nextDouble() - 0.5) * 0.2,
                        p.z + (sl.getRandom().nextDouble() - 0.5) * 0.2, 1, 0, 0.01, 0, 0.003);
            }
        }

        // Three END_ROD particles, 120 degrees apart, circle the head horizontally. The angle
        // advances 0.5 radians per tick plus jitter, and the radius swings between 0.5 and 1.1.
        double angle = life * 0.5 + sl.getRandom().nextDouble() * 0.3;
        double spiralRadius = 0.8 + Math.sin(life * 0.3) * 0.3;
        if (ModConfig.effectBreathFx) {
            for (int i = 0; i < 3; i++) {
                double a = angle + i * Math.PI * 2.0 / 3.0;
                double sx = Math.cos(a) * spiralRadius;
                double sz = Math.sin(a) * spiralRadius;
                sl.sendParticles(ParticleTypes.END_ROD,
                        currentPos.x + sx, currentPos.y + (sl.getRandom().nextDouble() - 0.5) * 0.5, currentPos.z + sz, 1, 0, 0.02, 0, 0.001);
            }
        }

    }

    public Vec3 getStart() {
        return new Vec3(entityData.get(DATA_START_X), entityData.get(DATA_START_Y), entityData.get(DATA_START_Z));
    }

    public Vec3 getEnd() {
        return new Vec3(entityData.get(DATA_END_X), entityData.get(DATA_END_Y), entityData.get(DATA_END_Z));
    }

    public int getLifeTicks() {
        return entityData.get(DATA_LIFE);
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

    private void setLifeTicks(int ticks) {
        entityData.set(DATA_LIFE, ticks);
    }

    /**
     * Every hit is refused, so damage can never destroy the projectile.
     */
    @Override
    public boolean hurtServer(@org.jspecify.annotations.NonNull ServerLevel level, @org.jspecify.annotations.NonNull DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(@org.jspecify.annotations.NonNull ValueInput tag) {
        // Life is read whether or not StartX is present, and falls back to 0. The owner is not
        // restored here.
        if (tag.keySet().contains("StartX")) {
            setStartPos(new Vec3(tag.getDoubleOr("StartX", 0.0), tag.getDoubleOr("StartY", 0.0), tag.getDoubleOr("StartZ", 0.0)));
            setEndPos(new Vec3(tag.getDoubleOr("EndX", 0.0), tag.getDoubleOr("EndY", 0.0), tag.getDoubleOr("EndZ", 0.0)));
        }
        setLifeTicks(tag.getIntOr("Life", 0));
    }

    /**
     * The end written here is the current head position, not the original 32-block target.
     */
    @Override
    protected void addAdditionalSaveData(@org.jspecify.annotations.NonNull ValueOutput tag) {
        Vec3 s = getStart();
        Vec3 e = getEnd();
        tag.putDouble("StartX", s.x);
        tag.putDouble("StartY", s.y);
        tag.putDouble("StartZ", s.z);
        tag.putDouble("EndX", e.x);
        tag.putDouble("EndY", e.y);
        tag.putDouble("EndZ", e.z);
        tag.putInt("Life", getLifeTicks());
    }
}
