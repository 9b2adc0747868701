/*
 * A short-lived field that pulls living entities around it towards its center, holds them there
 * with heavy debuffs, and damages them on a fixed rhythm. It needs a live owner set through
 * setOwner: on the server, life counts up each tick and the field is removed once life exceeds 120
 * ticks or the owner is missing or dead. Each server tick moves every target in a 7-block sphere,
 * refreshes effects, and on every tenth tick deals falloff damage. A static map shared by all
 * fields limits percentage damage and irradiation to once per 100 game ticks for each target. The
 * client only draws fumes.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.PudSerializers;
import by.TeldeNex.pud.util.TargetFilter;
import by.TeldeNex.pud.util.TrueDamage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

public class GravityFieldEntity extends Entity {

    private static final EntityDataAccessor<Integer> DATA_LIFE
            = SynchedEntityData.defineId(GravityFieldEntity.class, EntityDataSerializers.INT);
    /**
     * The owner's UUID is synced so clients can read it through getEffectOwnerUUID, while the
     * entity reference itself stays on the server.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_EFFECT_OWNER
            = SynchedEntityData.defineId(GravityFieldEntity.class, PudSerializers.OPTIONAL_UUID);

    /**
     * The lifetime is in ticks; radius and pull strength set both the targeting sphere and the
     * falloff of pull and damage.
     */
    private static final int MAX_LIFE = 120;
    private static final double RADIUS = 7.0;
    private static final double PULL_STRENGTH = 0.5;

    /**
     * Only setOwner assigns this; when it is null the field discards itself on the next server
     * tick.
     */
    private LivingEntity owner;

    // Game tick of the last percentage-damage hit per target
    private static final Map<UUID, Long> PERCENT_LAST_TICK = new ConcurrentHashMap<>();

    public GravityFieldEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends Entity>) type, level);
        this.setNoGravity(true);
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
        this.entityData.set(DATA_EFFECT_OWNER, owner != null ? Optional.of(owner.getUUID()) : Optional.empty());
    }

    public UUID getEffectOwnerUUID() {
        return this.entityData.get(DATA_EFFECT_OWNER).orElse(null);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIFE, 0);
        builder.define(DATA_EFFECT_OWNER, Optional.empty());
    }

    /**
     * Always refuses damage, so the field cannot be destroyed by hits.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        setLife(tag.getIntOr("Life", 0));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        tag.putInt("Life", getLife());
        if (owner != null) {
            tag.store("Owner", UUIDUtil.CODEC, owner.getUUID());
        }
    }

    public int getLife() {
        return entityData.get(DATA_LIFE);
    }

    public void setLife(int life) {
        entityData.set(DATA_LIFE, life);
    }

    @Override
    public void tick() {
        super.tick();

        // The client draws fumes every third tick and returns, leaving life and all effects to the
        // server.
        if (level().isClientSide()) {
            if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRenderGravityField) {
                return;
            }
            if (tickCount % 3 == 0) {
                double angle = random.nextDouble() * 2 * Math.PI;
                double dist = random.nextDouble() * RADIUS;
                double x = getX() + Math.cos(angle) * dist;
                double z = getZ() + Math.sin(angle) * dist;
                level().addParticle(ModParticles.RADIATION_FUME.get(), x, getY() + 0.5, z, 0, 0.02, 0);
            }
            return;
        }

        // Life counts up from 0, so the field lasts MAX_LIFE ticks after spawning.
        int life = getLife();
        life++;
        setLife(life);

        if (life > MAX_LIFE || owner == null || !owner.isAlive()) {
            discard();
            return;
        }

        Vec3 center = position();
        AABB box = new AABB(center.x, center.y, center.z, center.x, center.y, center.z).inflate(RADIUS);

        // The owner is excluded by reference, not by UUID.
        List<LivingEntity> targets = level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != owner && e.isAlive() && !TargetFilter.isProtectedPlayer(e));

        ServerLevel serverLevel = (ServerLevel) level();

        for (LivingEntity target : targets) {
            Vec3 targetPos = target.position();
            double distance = targetPos.distanceTo(center);

            // Example: a target 3.5 blocks away gets strength 0.5*(1 - 0.5) = 0.25; the vertical
            // part is halved and raised by 0.1 to lift the target slightly.
            if (distance > 1.0) {
                Vec3 pullDir = new Vec3(center.x - targetPos.x, center.y - targetPos.y, center.z - targetPos.z).normalize();
                double pullStrength = PULL_STRENGTH * (1.0 - Math.min(1.0, distance / RADIUS));

                target.setDeltaMovement(
                        pullDir.x * pullStrength,
                        pullDir.y * pullStrength * 0.5 + 0.1,
                        pullDir.z * pullStrength
                );
                // These flags make the new velocity reach clients instead of being lost on the
                // server.
                target.hurtMarked = true;
                target.needsSync = true;
            } else {
                // Within 1 block, the target's motion is cancelled so it stays pinned at the
                // center.
                target.setDeltaMovement(0, 0, 0);
            }

            // Each effect lasts only 20 ticks but is reapplied on every tick, so it holds while
            // the target is inside and ends soon after it leaves.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 255, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 20, 200, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20, 4, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 20, 4, false, false, true));

            if (life % 20 == 0) {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, true));
            }

            // Snap distant targets halfway towards the center
            if (distance > 1.5) {
                // This uses the distance measured before the move. Example: a target 6 blocks out
                // moves to 3, then to 1.5, where the check no longer passes.
                Vec3 toCenter = new Vec3(center.x - targetPos.x, center.y - targetPos.y, center.z - targetPos.z);
                Vec3 newPos = targetPos.add(toCenter.scale(0.5));
                target.setPos(newPos.x, newPos.y, newPos.z);
                target.needsSync = true;
            }

            // Example: at 3.5 blocks, damage = 2.6*(1 - 0.5) = 1.3; near the edge it is raised to
            // the 0.5 floor.
            if (life % 10 == 0) {
                float damage = (float) (2.6 * (1.0 - Math.min(1.0, distance / RADIUS)));
                target.hurt(ModDamageTypes.gravity(level(), null), Math.max(0.5f, damage));
                Long lastPct = PERCENT_LAST_TICK.get(target.getUUID());
                long nowTick = serverLevel.getGameTime();
                // Percentage damage and irradiation at most once every 100 ticks per target
                if (lastPct == null || (nowTick - lastPct) >= 100) {
                    // Because the map is static and keyed by target UUID, a target inside several
                    // fields still gets this at most once per 100 game ticks.
                    PERCENT_LAST_TICK.put(target.getUUID(), nowTick);
                    float percent = 0.20f;
                    TrueDamage.deal(target, percent, owner);
                    // A player owner supplies its gravity_compression ability level; any other
                    // owner uses level 1.
                    int gcLv = owner instanceof ServerPlayer gsp
                            ? SkillEffectHandler.getAbilityLevel(gsp, "gravity_compression") : 1;
                    RadiationHelper.irradiate(target, owner, gcLv, 260);
                }
            }

            if (life % 4 == 0 && ModConfig.effectGravityFx) {
                serverLevel.sendParticles((SimpleParticleType) ModParticles.RADIATION_FUME.get(), target.getX(), target.getY() + 0.5, target.getZ(), 3, 0.3, 0.3, 0.3, 0.02);
            }
        }

        // A single glow particle marks the center every 5 ticks when server effects are enabled.
        if (life % 5 == 0 && ModConfig.effectGravityFx) {
            serverLevel.sendParticles((SimpleParticleType) ModParticles.RADIATION_GLOW.get(), center.x, center.y + 0.3, center.z, 1, 0.5, 0.3, 0.5, 0);
        }
    }
}
