/*
 * A ground-level area effect that lives for a fixed number of ticks, hurts and debuffs living
 * entities inside a circle around it, and draws fume and glow particles. Its size, lifetime and
 * damage all come from an ability level passed to initFromLevel, which must be called before the
 * first tick because the synced life defaults to 0. Life, radius and damage level are synced
 * entity data, so the server counts life down while the client reads the same radius to place its
 * particles. The owner's UUID is kept only on the server, where it excludes the owner from damage,
 * and it is saved with the entity.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.TargetFilter;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DecayZoneEntity extends Entity {

    /**
     * Life holds the remaining ticks and is only decremented on the server; radius is synced
     * because the client needs it to scatter particles.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE
            = SynchedEntityData.defineId(DecayZoneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS
            = SynchedEntityData.defineId(DecayZoneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_DAMAGE
            = SynchedEntityData.defineId(DecayZoneEntity.class, EntityDataSerializers.INT);

    /**
     * Each per-level step is multiplied by (ability level - 1), so level 1 gets exactly the base
     * values.
     */
    private static final int BASE_DURATION = 300;
    private static final int DURATION_PER_LEVEL = 50;
    private static final double BASE_RADIUS = 6.0;
    private static final double RADIUS_PER_LEVEL = 1.5;
    private static final float BASE_DAMAGE = 1.0f;
    private static final float DAMAGE_PER_LEVEL = 0.5f;

    /**
     * Not synced; it is used only in the server target filter and in save data.
     */
    private UUID ownerUUID;

    public void setOwnerUUID(UUID id) {
        this.ownerUUID = id;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public DecayZoneEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends Entity>) type, level);
        this.setNoGravity(true);
    }

    /**
     * Example with abilityLevel 3: lv = 2, so life = 300 + 2*50 = 400 ticks, radius = 6 + 1.5*2 =
     * 9, and damage level = 3. With level 0 or below, lv is clamped to 0 and setDamageLevel raises
     * the damage level to 1.
     */
    public void initFromLevel(int abilityLevel) {
        int lv = Math.max(0, abilityLevel - 1);
        int maxLife = BASE_DURATION + lv * DURATION_PER_LEVEL;
        setMaxLife(maxLife);
        setRadius((float) (BASE_RADIUS + RADIUS_PER_LEVEL * lv));
        setDamageLevel(abilityLevel);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIFE, 0);
        builder.define(DATA_RADIUS, (float) BASE_RADIUS);
        builder.define(DATA_DAMAGE, 1);
    }

    /**
     * Returning false makes the zone ignore every hit, so it cannot be destroyed by damage.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Missing keys fall back to 0, but the setters clamp radius to at least 1 and damage level to
     * at least 1. A zone loaded with Life 0 is discarded on its next server tick.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        setLife(tag.getIntOr("Life", 0));
        setRadius(tag.getFloatOr("Radius", 0f));
        setDamageLevel(tag.getIntOr("DamageLevel", 0));
        if (tag.keySet().contains("OwnerUUID")) {
            this.ownerUUID = tag.read("OwnerUUID", UUIDUtil.CODEC).orElse(null);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        tag.putInt("Life", getLife());
        tag.putFloat("Radius", getRadius());
        tag.putInt("DamageLevel", entityData.get(DATA_DAMAGE));
        if (this.ownerUUID != null) {
            tag.store("OwnerUUID", UUIDUtil.CODEC, this.ownerUUID);
        }
    }

    public int getLife() {
        return entityData.get(DATA_LIFE);
    }

    public void setLife(int life) {
        entityData.set(DATA_LIFE, life);
    }

    // Life counts down, so the maximum is simply the starting value.
    public void setMaxLife(int life) {
        entityData.set(DATA_LIFE, life);
    }

    public float getRadius() {
        return entityData.get(DATA_RADIUS);
    }

    /**
     * The floor of 1 also prevents the division by radius in the damage falloff from dividing by
     * zero.
     */
    public void setRadius(float r) {
        entityData.set(DATA_RADIUS, Math.max(1f, r));
    }

    public void setDamageLevel(int level) {
        entityData.set(DATA_DAMAGE, Math.max(1, level));
    }

    public int getDamageLevel() {
        return entityData.get(DATA_DAMAGE);
    }

    @Override
    public void tick() {
        super.tick();

        // The client only spawns cosmetic particles and returns early, so it never changes life or
        // applies damage.
        if (level().isClientSide()) {
            if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectDecayZone) {
                return;
            }
            float radius = getRadius();

            if (tickCount % 2 == 0) {
                double angle = random.nextDouble() * 2 * Math.PI;
                // The distance is uniform in [0, radius) rather than area-weighted, so fumes
                // cluster towards the center.
                double dist = random.nextDouble() * radius;
                double x = getX() + Math.cos(angle) * dist;
                double z = getZ() + Math.sin(angle) * dist;
                level().addParticle(ModParticles.RADIATION_FUME.get(),
                        x, getY() + 0.3 + random.nextDouble() * 0.5, z,
                        0, 0.01, 0);
            }

            if (tickCount % 5 == 0) {
                double angle = random.nextDouble() * 2 * Math.PI;
                // Glow particles sit on a ring at 90% of the radius, marking the edge.
                double x = getX() + Math.cos(angle) * radius * 0.9;
                double z = getZ() + Math.sin(angle) * radius * 0.9;
                level().addParticle(ModParticles.RADIATION_GLOW.get(),
                        x, getY() + 0.1, z,
                        0, 0.005, 0);
            }
            return;
        }

        // Life decreases once per server tick; a zone with life 1 reaches 0 here and is removed
        // before it does any damage that tick.
        int life = getLife() - 1;
        setLife(life);
        if (life <= 0) {
            discard();
            return;
        }

        ServerLevel serverLevel = (ServerLevel) level();
        float radius = getRadius();
        int dmgLv = getDamageLevel();

        // Damage and its particles run only every 10 ticks, not on every tick.
        if (tickCount % 10 == 0) {
            Vec3 center = position();
            // The box is a cube with half-width equal to the radius; the distance check below
            // trims it to a sphere.
            AABB box = new AABB(center.x, center.y, center.z, center.x, center.y, center.z).inflate(radius);

            // The owner is skipped only when an owner UUID is set; a zone without an owner hits
            // every living target that passes the filter.
            List<LivingEntity> targets = serverLevel.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive()
                              && (ownerUUID == null || !e.getUUID().equals(ownerUUID))
                              && !TargetFilter.isProtectedPlayer(e));
            for (LivingEntity target : targets) {
                double dist = target.position().distanceTo(center);
                // Targets in the cube's corners lie beyond the radius and are skipped.
                if (dist > radius) {
                    continue;
                }

                // Damage falls off linearly towards the edge of the zone
                float damageMul = (float) (1.0 - (dist / radius));
                // Example: damage level 3 and radius 9 give a base of 1 + 0.5*2 = 2.0; a target
                // 4.5 away gets multiplier 0.5, so 1.0 damage.
                float damage = (BASE_DAMAGE + DAMAGE_PER_LEVEL * (dmgLv - 1)) * damageMul;

                // At the very edge the falloff approaches 0, so every hit is raised to at least
                // 0.5.
                target.hurt(ModDamageTypes.decay(level(), null), Math.max(0.5f, damage));

                // Both effects last 40 ticks and are refreshed every 10 ticks, so they stay on
                // while the target remains inside and fade about 2 seconds after it leaves.
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0, false, false, true));
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, false, true));

                if (ModConfig.effectDecayFx) {
                    serverLevel.sendParticles((SimpleParticleType) ModParticles.RADIATION_FUME.get(),
                            target.getX(), target.getY() + 0.5, target.getZ(), 2, 0.2, 0.2, 0.2, 0.02);
                }
            }

            // The ring gets 3 particles per block of radius, for example 18 at radius 6, and the
            // tickCount term slowly rotates it.
            int particles = (int) (radius * 3);
            if (ModConfig.effectDecayFx) {
                for (int i = 0; i < particles; i++) {
                    double angle = 2 * Math.PI * i / particles + tickCount * 0.02;
                    double px = center.x + Math.cos(angle) * radius;
                    double pz = center.z + Math.sin(angle) * radius;
                    serverLevel.sendParticles((SimpleParticleType) ModParticles.RADIATION_GLOW.get(),
                            px, center.y + 0.2, pz, 1, 0, 0.01, 0, 0.005);
                }
            }
        }

        // During the final 40 ticks a fume burst spread over about a third of the radius plays
        // every 5 ticks.
        if (life < 40 && tickCount % 5 == 0 && ModConfig.effectDecayFx) {
            Vec3 center = position();
            serverLevel.sendParticles((SimpleParticleType) ModParticles.RADIATION_FUME.get(),
                    center.x, center.y + 0.5, center.z, 5, radius * 0.3, 0.5, radius * 0.3, 0.05);
        }
    }

    /**
     * The argument is a squared distance, so the cutoff is 128 blocks.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        return dist < 16384.0;
    }
}
