/*
 * Runs a long-lived circular field centred on this entity that buffs its owner and damages,
 * irradiates and strips beneficial effects from living things inside the radius. Radius, remaining
 * life, max life and the effect-owner UUID travel in synced entity data, so the client tick can
 * draw boundary and glow particles from the same radius the server uses. On the server, tick
 * counts life down and refreshes the owner's ability level every 20 ticks. It then runs each job
 * on its own tick interval, and collectDomainTargets supplies the victims. Owner identity is
 * stored as a UUID and re-resolved lazily after load. Expiry clears the owner's domain tag and
 * restores the ability cooldown before the entity is discarded.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.PudSerializers;
import by.TeldeNex.pud.util.TargetFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.UUIDUtil;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PlutoniumDomainEntity extends Entity {
    /**
     * Remaining lifetime in ticks. It is counted down by one each server tick, and the field ends
     * at 0.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(PlutoniumDomainEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(PlutoniumDomainEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Synced copy of the owner's UUID for clients. Only setOwner writes it, so after loading from
     * save it stays empty even though ownerUUID is restored.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_EFFECT_OWNER =
            SynchedEntityData.defineId(PlutoniumDomainEntity.class, PudSerializers.OPTIONAL_UUID);
    /**
     * Starting lifetime, kept separately from DATA_LIFE so that a life fraction can be derived
     * from the two.
     */
    private static final EntityDataAccessor<Integer> DATA_MAX_LIFE =
            SynchedEntityData.defineId(PlutoniumDomainEntity.class, EntityDataSerializers.INT);

    /**
     * Radius is in blocks. initFromLevel clamps it between BASE_RADIUS and MAX_RADIUS, and
     * setRadius additionally enforces a floor of 16.
     */
    public static final double BASE_RADIUS = 64.0D;
    public static final double RADIUS_PER_LEVEL = 96.0D;
    public static final double MAX_RADIUS = 512.0D;
    private static final int MAX_LIFE_BASE = 300;      // long-running damage field
    private static final int LIFE_PER_LEVEL = 100;
    private static final float BASE_DAMAGE = 2.0f;
    private static final float DAMAGE_PER_LEVEL = 2.0f;
    private static final int PURGE_INTERVAL = 40;        // remove all beneficial effects every 2 s
    /**
     * collectDomainTargets returns as soon as this many entities have been gathered.
     */
    private static final int MAX_TARGETS = 48;           // hard cap on collected living entities
    private static final int MAX_TARGETS_PER_PASS = 64;  // trim size for the distance-sorted list

    /**
     * Persisted identity of the owner. ownerResolved records whether a world lookup has already
     * been tried for it, so getOwner searches at most once per load or setOwner call.
     */
    private UUID ownerUUID;
    private boolean ownerResolved = false;
    // Cached ability level, refreshed every 20 ticks. levelRefresh counts down; at 0 we recompute.
    private int cachedLevel = 0;
    private int levelRefresh = 0;

    /**
     * Live owner reference. It is not saved and is rebuilt from ownerUUID by getOwner.
     */
    private LivingEntity owner;

    public PlutoniumDomainEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    /**
     * Passing null clears the UUID, marks the owner unresolved and empties the synced owner, which
     * makes the next server tick discard the field.
     */
    public void setOwner(LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        this.ownerResolved = owner != null;
        this.entityData.set(DATA_EFFECT_OWNER, this.ownerUUID != null
                ? Optional.of(this.ownerUUID) : Optional.empty());
    }

    /** Configure domain size and lifetime from the ability level. */
    public void initFromLevel(int abilityLevel) {
        // Ability level 1 gives lv 0, a radius of 64 and 300 ticks of life. Level 3 gives lv 2, a
        // radius of 64 + 96 × 1 = 160 and 500 ticks. Level 7 gives lv 6, a radius of 64 + 96 × 5 =
        // 544, which is clamped to 512, and 900 ticks. The radius starts growing only from level 3
        // upward because of the extra lv - 1.
        int lv = Math.max(0, abilityLevel - 1);
        double radius = Math.max(BASE_RADIUS, Math.min(MAX_RADIUS, BASE_RADIUS + RADIUS_PER_LEVEL * Math.max(0, lv - 1)));
        int maxLife = MAX_LIFE_BASE + LIFE_PER_LEVEL * lv;
        this.setRadius((float) radius);
        this.setMaxLife(maxLife);
        // Life is set after max life so that the field starts full.
        this.setLife(maxLife);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIFE, 0);
        builder.define(DATA_RADIUS, (float) BASE_RADIUS);
        builder.define(DATA_EFFECT_OWNER, Optional.empty());
        builder.define(DATA_MAX_LIFE, MAX_LIFE_BASE);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false makes the field immune to every damage source.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        // Missing keys fall back to 0, but setMaxLife and setRadius clamp that to 1 and 16. A
        // stored Life of 0 ends the field on its first server tick.
        this.setLife(tag.getIntOr("Life", 0));
        this.setMaxLife(tag.getIntOr("MaxLife", 0));
        this.setRadius(tag.getFloatOr("Radius", 0.0f));
        this.ownerUUID = tag.read("OwnerUUID", UUIDUtil.CODEC).orElse(null);
        // Forces getOwner to look the owner up again in the newly loaded level.
        if (this.ownerUUID != null) this.ownerResolved = false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        tag.putInt("Life", this.getLife());
        tag.putInt("MaxLife", this.getMaxLife());
        tag.putFloat("Radius", this.getRadius());
        if (this.ownerUUID != null) tag.store("OwnerUUID", UUIDUtil.CODEC, this.ownerUUID);
    }

    public int getLife() { return this.entityData.get(DATA_LIFE); }
    public void setLife(int life) { this.entityData.set(DATA_LIFE, life); }
    /**
     * The floor of 1 keeps any division by max life from dividing by zero.
     */
    public int getMaxLife() { return Math.max(1, this.entityData.get(DATA_MAX_LIFE)); }
    public void setMaxLife(int life) { this.entityData.set(DATA_MAX_LIFE, Math.max(1, life)); }
    public float getRadius() { return this.entityData.get(DATA_RADIUS); }
    public void setRadius(float r) { this.entityData.set(DATA_RADIUS, Math.max(16.0f, r)); }

    public UUID getEffectOwnerUUID() {
        return this.entityData.get(DATA_EFFECT_OWNER).orElse(null);
    }

    /**
     * Returns the cached owner while it is alive. Otherwise, on the server only, it tries one UUID
     * lookup. Once resolved it returns whatever reference was found, which may be null or no
     * longer alive.
     */
    public LivingEntity getOwner() {
        if (this.owner != null && this.owner.isAlive()) return this.owner;
        if (!this.ownerResolved && this.ownerUUID != null && this.level() instanceof ServerLevel sl) {
            this.owner = sl.getEntity(this.ownerUUID) instanceof LivingEntity le ? le : null;
            this.ownerResolved = true;
        }
        return this.owner;
    }

    public UUID getOwnerUuid() { return this.ownerUUID; }

    @Override
    public void tick() {
        super.tick();
        // The call runs on both sides, but the lookup branch is server-only, so on the client this
        // normally yields the cached reference or null.
        LivingEntity ownerEnt = this.getOwner();

        if (this.level().isClientSide()) {
            Minecraft mcClient = Minecraft.getInstance();
            if (mcClient.player == null) return;
            // Skips all particle work when the local player is more than 192 blocks from the
            // centre.
            if (mcClient.player.distanceToSqr(this) > 192.0D * 192.0D) return;
            if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRadiationAura) return;

            float radius = this.getRadius();
            // A radius of 64 gives (int) 7.33 = 7 fume particles. At a radius of 480 or more the
            // count caps at 16.
            int ring = (int) Math.min(16.0f, 6.0f + radius / 48.0f);
            if (this.tickCount % 4 == 0) {
                for (int i = 0; i < 4; i++) {
                    double a = this.random.nextDouble() * 2.0 * Math.PI;
                    // Glow particles are scattered from 0.1 to 1.05 times the radius, so some land
                    // just past the boundary.
                    double r = radius * (0.1 + this.random.nextDouble() * 0.95);
                    this.level().addParticle(ModParticles.RADIATION_GLOW.get(),
                            this.getX() + Math.cos(a) * r,
                            this.getY() + this.random.nextDouble() * 1.5,
                            this.getZ() + Math.sin(a) * r, 0, 0.015, 0);
                }
            }
            // outer ring of fume particles along the boundary
            if (this.tickCount % 10 == 0) {
                for (int i = 0; i < ring; i++) {
                    double a = (Math.PI * 2.0 * i) / ring;
                    this.level().addParticle(ModParticles.RADIATION_FUME.get(),
                            this.getX() + Math.cos(a) * radius, this.getY() + 0.5,
                            this.getZ() + Math.sin(a) * radius, 0, 0.01, 0);
                }
            }
            return;
        }

        // ---- server tick ----
        if (ownerEnt == null) { discard(); return; }

        int life = this.getLife() - 1;
        this.setLife(life);
        if (life <= 0) {
            // The tag is cleared and the cooldown restored before discard, while the owner
            // reference is still in use. The field never reaches this point again after discard.
            clearDomainActiveFlag(ownerEnt);
            if (ownerEnt instanceof ServerPlayer expireSp) {
                PlutoniumDragonEvents.restorePlutoniumDomainCooldown(expireSp);
            }
            discard();
            return;
        }

        ServerLevel serverLevel = (ServerLevel) this.level();
        float radius = this.getRadius();

        // Refresh the cached ability level every 20 ticks.
        if (--this.levelRefresh <= 0 || this.cachedLevel <= 0) {
            this.levelRefresh = 20;
            this.cachedLevel = (ownerEnt instanceof ServerPlayer domainSp)
                    ? Math.max(1, SkillEffectHandler.getAbilityLevel(domainSp, "plutonium_domain"))
                    : 1;
        }
        int lv = this.cachedLevel;

        // While this zone is up, keep the domain ability recastable.
        if (ownerEnt instanceof ServerPlayer recastSp && this.tickCount % 5 == 0) {
            PlutoniumDragonEvents.keepPlutoniumDomainRecastable(recastSp);
        }

        // ~ every 20 ticks (1 s): buff the owner
        if (this.tickCount % 20 == 0) {
            // lv 1 gives amp 0, lv 3 gives 1, lv 5 gives 2, and lv 9 or more gives the cap of 4.
            // Each effect then applies its own cap: Resistance up to 3, Speed up to 2,
            // Regeneration up to 2 at half of amp. Effects last 60 ticks and are reapplied every
            // 20, so they never lapse while the field runs.
            int amp = Math.min(4, (lv - 1) / 2);
            int dur = 60;
            if (ownerEnt instanceof LivingEntity) {
                ownerEnt.addEffect(new MobEffectInstance(MobEffects.STRENGTH, dur, amp));
                ownerEnt.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, dur, Math.min(3, amp)));
                ownerEnt.addEffect(new MobEffectInstance(MobEffects.SPEED, dur, Math.min(2, amp)));
                ownerEnt.addEffect(new MobEffectInstance(MobEffects.REGENERATION, dur, Math.min(2, amp / 2)));
                if (lv >= 3) {
                    ownerEnt.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, dur * 2, Math.min(3, amp)));
                }
            }
        }

        // ~ every 10 ticks (0.5 s; 1 s once radius > 256): distance-scaled damage + radiation
        int damageInterval = radius > 256f ? 20 : 10;
        if (this.tickCount % damageInterval == 0) {
            Vec3 center = this.position();
            List<LivingEntity> targets = collectDomainTargets(serverLevel, center, radius, ownerEnt);
            for (LivingEntity target : targets) {
                double dist = target.position().distanceTo(center);
                // At level 3 the base damage is 2 + 2 × 3 = 8. A target halfway out takes 8 × 0.5
                // = 4. A target at the edge takes the 30% floor, 8 × 0.3 = 2.4.
                double factor = Math.max(0.3, 1.0 - dist / radius); // never below 30%
                float dmg = (BASE_DAMAGE + DAMAGE_PER_LEVEL * lv) * (float) factor;

                target.hurt(ModDamageTypes.radiation(this.level(), ownerEnt), dmg);
                target.invulnerableTime = 0; // hit immunity must not block the next damage pass

                // Players: direct contamination build-up
                if (target instanceof ServerPlayer tPlayer && !PlutoniumDragonEvents.isPlutoniumDragon(tPlayer)) {
                    int cur = RadiationManager.getRadiationLevel(tPlayer);
                    // At lv 3 and factor 0.5 the gain is round(4 × 0.5) = 2. The result is at
                    // least 1, and the total is capped at 100.
                    int gain = Math.max(1, (int) Math.round((1 + lv) * factor));
                    if (cur < 100) {
                        RadiationManager.setRadiationLevel(tPlayer, Math.min(100, cur + gain));
                    }
                }
                // Non-players: apply the radiation effect
                if (!(target instanceof Player)) {
                    RadiationHelper.irradiate(target, ownerEnt, lv, 100);
                }
            }
        }

        // ~ every 40 ticks (2 s): purge all beneficial mob effects from enemies in the field
        int purgeInterval = radius > 256f ? PURGE_INTERVAL * 2 : PURGE_INTERVAL;
        if (this.tickCount % purgeInterval == 0) {
            Vec3 center = this.position();
            List<LivingEntity> targets = collectDomainTargets(serverLevel, center, radius, ownerEnt);
            for (LivingEntity target : targets) {
                // Effects are gathered into a separate list first, so removing them does not alter
                // the collection being iterated.
                List<net.minecraft.world.effect.MobEffectInstance> beneficial = new ArrayList<>();
                for (net.minecraft.world.effect.MobEffectInstance inst : target.getActiveEffects()) {
                    if (inst.getEffect().value().isBeneficial()) {
                        beneficial.add(inst);
                    }
                }
                for (net.minecraft.world.effect.MobEffectInstance inst : beneficial) {
                    target.removeEffect(inst.getEffect());
                }
            }
        }

        // Server-side radiation fume marker along the boundary
        if (this.tickCount % 10 == 0 && ModConfigClient.effectsMasterEnabled && ModConfigClient.effectRadiationAura) {
            // A radius of 64 gives (int) 6.4 = 6, which is raised to the floor of 8. A radius of
            // 160 or more gives 16 points.
            int n = Math.max(8, (int) Math.min(16, radius * 0.1));
            for (int i = 0; i < n; i++) {
                // Each point advances 0.02 radians per tick, so the ring slowly spins.
                double a = (Math.PI * 2.0 * i) / n + this.tickCount * 0.02;
                double px = this.getX() + Math.cos(a) * radius;
                double pz = this.getZ() + Math.sin(a) * radius;
                // only spawn if at least one player is near the visible ring (cheap culling)
                boolean visible = false;
                // A point is sent only when some player in the level is within 64 blocks of it.
                for (ServerPlayer viewer : serverLevel.players()) {
                    if (viewer.distanceToSqr(px, this.getY(), pz) <= 64.0 * 64.0) {
                        visible = true; break;
                    }
                }
                if (visible) {
                    // One particle is sent per point with a small jitter. Its height bobs by up to
                    // 1.5 blocks on a sine of tickCount.
                    serverLevel.sendParticles(ModParticles.RADIATION_FUME.get(),
                            px, this.getY() + 0.5 + Math.sin(this.tickCount * 0.05) * 1.5, pz,
                            1, 0.1, 0.1, 0.1, 0.01);
                }
            }
        }
    }

    /**
     * Collects targets around players that are within (radius + 64) of the center,
     * gathering within min(domain radius, 128) of each such player and keeping only
     * entities inside the true domain radius. Hard-capped at MAX_TARGETS.
     */
    private List<LivingEntity> collectDomainTargets(ServerLevel level, Vec3 center, float radius, LivingEntity ownerEnt) {
        List<LivingEntity> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        double r2 = (double) radius * radius;
        // For a radius of 64 each player's box reaches 64 blocks. For radii of 128 or more it
        // stops at 128.
        double gather = Math.min(radius, 128.0);
        boolean anyViewer = false;
        for (ServerPlayer viewer : level.players()) {
            // Players more than 64 blocks beyond the boundary contribute no scan box.
            if (viewer.distanceToSqr(center) > (radius + 64.0) * (radius + 64.0)) continue;
            anyViewer = true;
            AABB box = viewer.getBoundingBox().inflate(gather, gather, gather);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (e == ownerEnt || !e.isAlive() || TargetFilter.isProtectedPlayer(e)) continue;
                if (e.distanceToSqr(center) > r2) continue; // respect the true domain radius
                // Boxes of players standing close together overlap, and the UUID set stops the
                // same entity from being hit twice in one pass.
                if (seen.add(e.getUUID())) {
                    out.add(e);
                    // The early return hands back the list as it stands, without the sorting
                    // below.
                    if (out.size() >= MAX_TARGETS) return out;
                }
            }
        }
        // With no player near enough, the pass returns an empty list, so nothing is damaged or
        // purged.
        if (!anyViewer) { out.clear(); return out; }
        if (out.size() > MAX_TARGETS_PER_PASS) {
            // Keeps the entities nearest the centre when the list is cut down.
            out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(center)));
            out = new ArrayList<>(out.subList(0, MAX_TARGETS_PER_PASS));
        }
        return out;
    }

    // Always render regardless of distance.
    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // Returning true for every distance keeps a field of up to 512 blocks visible even when
        // its centre is far from the camera.
        return true;
    }

    /** Remove the domain_active tag for the owner when the field dies. */
    private void clearDomainActiveFlag(LivingEntity ownerEnt) {
        // Any exception thrown while reading or removing the tag is swallowed, so expiry continues
        // to the cooldown restore and discard.
        try {
            if (ownerEnt instanceof ServerPlayer sp && sp.entityTags().contains("pu_dragon_domain_active")) {
                sp.removeTag("pu_dragon_domain_active");
            }
        } catch (Throwable ignored) {}
    }
}
