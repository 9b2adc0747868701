/*
 * Registers every custom entity type under the "pu_dragon" namespace through a NeoForge
 * DeferredRegister. Each field holds a lazy Supplier whose factory lambda builds an EntityType in
 * the MISC category with a constructor reference, a hitbox size and, for some types, network
 * tracking settings. The lambdas run only when the registry is populated, so the suppliers must
 * not be resolved before registration has happened. Each type is built with a ResourceKey made
 * from the same path string that is passed to register.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
    /**
     * Every entry below goes through this one register, so entity ids take the form
     * pu_dragon:<name>. The string passed to register and the one passed to Pu_Dragon.res must
     * stay identical for each entry.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "pu_dragon");

    /**
     * A 0.1 by 0.1 hitbox keeps the entity from colliding meaningfully. Tracking range and update
     * interval stay at the builder defaults because they are not set here.
     */
    public static final Supplier<EntityType<ShockwaveEntity>> SHOCKWAVE = ENTITIES.register("shockwave",
            () -> EntityType.Builder.<ShockwaveEntity>of(ShockwaveEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("shockwave"))));

    public static final Supplier<EntityType<BeamEntity>> BEAM = ENTITIES.register("beam",
            () -> EntityType.Builder.<BeamEntity>of(BeamEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("beam"))));

    public static final Supplier<EntityType<AuraEntity>> AURA = ENTITIES.register("aura",
            () -> EntityType.Builder.<AuraEntity>of(AuraEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("aura"))));

    public static final Supplier<EntityType<ShieldEntity>> SHIELD = ENTITIES.register("shield",
            () -> EntityType.Builder.<ShieldEntity>of(ShieldEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("shield"))));

    /**
     * The white hole is the only type with an 8 by 8 block hitbox, so collision and selection
     * checks that use the bounding box cover a large cube around it.
     */
    public static final Supplier<EntityType<WhiteHoleEntity>> WHITE_HOLE = ENTITIES.register("white_hole",
            () -> EntityType.Builder.<WhiteHoleEntity>of(WhiteHoleEntity::new, MobCategory.MISC)
                    .sized(8.0f, 8.0f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("white_hole"))));

    public static final Supplier<EntityType<MagicCircleEntity>> MAGIC_CIRCLE = ENTITIES.register("magic_circle",
            () -> EntityType.Builder.<MagicCircleEntity>of(MagicCircleEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("magic_circle"))));

    /**
     * clientTrackingRange is measured in chunks, so clients within about 10 chunks receive this
     * entity.
     */
    public static final Supplier<EntityType<LaserBeamEntity>> LASER_BEAM = ENTITIES.register("laser_beam",
            () -> EntityType.Builder.<LaserBeamEntity>of(LaserBeamEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("laser_beam"))));

    /**
     * The 6 wide by 0.5 tall box makes this a flat slab on the ground rather than a cube.
     */
    public static final Supplier<EntityType<GravityFieldEntity>> GRAVITY_FIELD = ENTITIES.register("gravity_field",
        () -> EntityType.Builder.<GravityFieldEntity>of(GravityFieldEntity::new, MobCategory.MISC)
            .sized(6.0f, 0.5f)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("gravity_field"))));

    public static final Supplier<EntityType<DecayZoneEntity>> DECAY_ZONE = ENTITIES.register("decay_zone",
        () -> EntityType.Builder.<DecayZoneEntity>of(DecayZoneEntity::new, MobCategory.MISC)
            .sized(0.5f, 0.5f)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("decay_zone"))));

    /**
     * The 2 by 2 hitbox is unrelated to the domain's effect radius, which PlutoniumDomainEntity
     * syncs separately and which can reach 512 blocks. The 16 chunk tracking range keeps clients
     * that are far from the centre receiving it.
     */
    public static final Supplier<EntityType<PlutoniumDomainEntity>> PLUTONIUM_DOMAIN = ENTITIES.register("plutonium_domain",
            () -> EntityType.Builder.<PlutoniumDomainEntity>of(PlutoniumDomainEntity::new, MobCategory.MISC)
                    .sized(2.0f, 2.0f)
                    .clientTrackingRange(16)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("plutonium_domain"))));

    public static final Supplier<EntityType<BreathProjectileEntity>> BREATH_PROJECTILE = ENTITIES.register("breath_projectile",
            () -> EntityType.Builder.<BreathProjectileEntity>of(BreathProjectileEntity::new, MobCategory.MISC)
                    .sized(0.1f, 0.1f)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("breath_projectile"))));

    public static final Supplier<EntityType<LaserGuidanceEntity>> LASER_GUIDANCE = ENTITIES.register("laser_guidance",
        () -> EntityType.Builder.<LaserGuidanceEntity>of(LaserGuidanceEntity::new, MobCategory.MISC)
            .sized(0.1f, 0.1f)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("laser_guidance"))));

    /**
     * updateInterval(1) sends position updates every tick, and the 32 chunk range lets distant
     * clients follow the arrow's flight.
     */
    public static final Supplier<EntityType<TacticalNukeArrowEntity>> TACTICAL_NUKE_ARROW = ENTITIES.register("tactical_nuke_arrow",
            () -> EntityType.Builder.<TacticalNukeArrowEntity>of(TacticalNukeArrowEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("tactical_nuke_arrow"))));

    /**
     * An update interval of 2 ticks syncs the fireball's position every other tick within a 10
     * chunk tracking range.
     */
    public static final Supplier<EntityType<PlutoniumFireballEntity>> PLUTONIUM_FIREBALL = ENTITIES.register("plutonium_fireball",
            () -> EntityType.Builder.<PlutoniumFireballEntity>of(PlutoniumFireballEntity::new, MobCategory.MISC)
                    .sized(0.5f, 0.5f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("plutonium_fireball"))));

    /**
     * The skill emitter uses the same tiny hitbox as the other effect entities but sets an
     * explicit 10 chunk tracking range.
     */
    public static final Supplier<EntityType<SkillEmitterEntity>> SKILL_EMITTER = ENTITIES.register("skill_emitter",
        () -> EntityType.Builder.<SkillEmitterEntity>of(SkillEmitterEntity::new, MobCategory.MISC)
            .sized(0.1f, 0.1f)
            .clientTrackingRange(10)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Pu_Dragon.res("skill_emitter"))));
}
