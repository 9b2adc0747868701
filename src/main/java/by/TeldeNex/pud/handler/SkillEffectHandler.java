/*
 * Keeps a player's plutonium-dragon passives, on-hit skills, attribute modifiers and effects in
 * line with whether the server player is currently that dragon species. Each post-tick checks the
 * dragon capability and species, then either refreshes permanent night vision and fire resistance,
 * periodic healing and ambient particles, or strips every trace once when the player stops being
 * one. Pre-damage events apply the radiation enchantment, draw hit particles for an armored
 * victim, and run the attacker's skills in a fixed order: claws, overload, fission, siphon. Skill
 * strength comes from getAbilityLevel, which adds the growth stage to the larger of a stored
 * manual level and the dragon-magic ability level. Three maps keyed by player UUID carry state
 * between ticks and hits, and logout clears them.
 */
package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.TrueDamage;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilities;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "pu_dragon")
public class SkillEffectHandler {

    /**
     * isPlutoniumDragon compares the identifier of the species registry key against this value.
     */
    private static final Identifier PLUTONIUM_DRAGON_ID = Pu_Dragon.res("plutonium_dragon");

    /**
     * removeModifier matches on the id alone. Each id here has to equal the one its modifier was
     * added with, or the cleanup leaves that modifier in place.
     */
    private static final Identifier SCALES_ARMOR = Pu_Dragon.res("plutonium_scales_armor");
    private static final Identifier SCALES_TOUGHNESS = Pu_Dragon.res("plutonium_scales_toughness");
    private static final Identifier ATOMIC_TENACITY_KNOCKBACK =
            Pu_Dragon.res("atomic_tenacity_knockback");
    private static final Identifier PLUTONIUM_SPEED = Pu_Dragon.res("plutonium_speed");
    private static final Identifier PLUTONIUM_FLIGHT_SPEED =
            Pu_Dragon.res("plutonium_flight_speed");

    private static final Identifier PLUTONIUM_MANA = Pu_Dragon.res("plutonium_magic");
    private static final Identifier PLUTONIUM_MANA_REGEN =
            Pu_Dragon.res("plutonium_mana_regen");

    private static final Identifier FISSION_SCALE = Pu_Dragon.res("fission_scale");
    private static final Identifier FUSION_SCALE = Pu_Dragon.res("fusion_scale");

    private static final Identifier OVL_ATTACK = Pu_Dragon.res("ovl_atk");
    private static final Identifier OVL_SPEED = Pu_Dragon.res("ovl_spd");
    private static final Identifier OVL_FLIGHT = Pu_Dragon.res("ovl_flt");

    private static final Identifier GROWTH_ARMOR =
            Pu_Dragon.res("growth_armor");
    private static final Identifier GROWTH_ARMOR_TOUGH =
            Pu_Dragon.res("growth_armor_toughness");

    /**
     * Species state from the previous tick for each player. A missing entry means the player has
     * not been seen since login, so the first non-dragon tick still runs the cleanup once.
     */
    private static final Map<UUID, Boolean> LAST_DRAGON_STATE = new ConcurrentHashMap<>();

    /**
     * Game time of each attacker's last radiation siphon heal. It drives the 10-tick cooldown in
     * onLivingHurt.
     */
    private static final java.util.Map<java.util.UUID, Long> SIPHON_LAST =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Night vision state from the previous dragon tick. The arrival burst of particles fires only
     * when this goes from off or missing to on.
     */
    private static final java.util.Map<java.util.UUID, Boolean> LAST_NV_STATE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Runs after each player tick. Only server-side players get past the first check, so client
     * ticks do nothing.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uuid = player.getUUID();

        var handlerOpt = DragonStateProvider.getOptional(player);
        // A player with no dragon capability counts as not a dragon. The dragon flag and the
        // species must both match.
        boolean isDragon = handlerOpt.map(h -> h.isDragon() && isPlutoniumDragon(h)).orElse(false);
        Boolean wasDragon = LAST_DRAGON_STATE.get(uuid);

        if (isDragon) {
            // These levels include the growth stage bonus. With no manual level and stage 2, night
            // vision is level 2 and turns on.
            int nightVisionLevel = getAbilityLevel(player, "night_vision");
            int scalesLevel = getAbilityLevel(player, "plutonium_scales");

            // Duration -1 is infinite, and the three false flags hide the effect's ambient look,
            // particles and icon. Re-adding it every tick keeps it in place.
            if (nightVisionLevel >= 1) {
                player.addEffect(
                        new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, false, false, false));
            } else if (player.hasEffect(MobEffects.NIGHT_VISION)) {
                // Only an infinite night vision, the kind added above, is removed. A finite one,
                // such as from a potion, is left alone.
                MobEffectInstance nv = player.getEffect(MobEffects.NIGHT_VISION);
                if (nv != null && nv.getDuration() < 0) {
                    player.removeEffect(MobEffects.NIGHT_VISION);
                }
            }

            if (scalesLevel > 0) {
                // This heals every 100 ticks. At plutonium_scales level 3 that is 1.5 health per
                // 100 ticks.
                if (player.tickCount % 100 == 0) {
                    player.heal(0.5F * scalesLevel);
                }
                // Fire resistance is re-added only when it is absent or already infinite, so a
                // finite effect from elsewhere is not replaced.
                MobEffectInstance existingFr = player.getEffect(MobEffects.FIRE_RESISTANCE);
                if (existingFr == null || existingFr.getDuration() < 0) {
                    player.addEffect(new MobEffectInstance(
                            MobEffects.FIRE_RESISTANCE,
                            -1,
                            0,
                            false,
                            false,
                            false));
                }
            } else if (player.hasEffect(MobEffects.FIRE_RESISTANCE)) {
                // Same rule as night vision: only the infinite instance this handler adds is taken
                // away.
                MobEffectInstance fr = player.getEffect(MobEffects.FIRE_RESISTANCE);
                if (fr != null && fr.getDuration() < 0) {
                    player.removeEffect(MobEffects.FIRE_RESISTANCE);
                }
            }

            // Passive ambient particles
            if (player.tickCount % 100 == 0
                    && getAbilityLevel(player, "plutonium_magic") > 0
                    && ModConfig.effectPassiveFx) {
                // This burst fires on ticks where tickCount % 100 is 0, and the athletics burst
                // below fires at remainder 50, so the two alternate every 50 ticks.
                player.level()
                        .sendParticles(
                                ParticleTypes.ENCHANT,
                                player.getX(),
                                player.getY() + 1.3,
                                player.getZ(),
                                3,
                                0.5,
                                0.5,
                                0.5,
                                0.02);
            }
            // Fires halfway between the magic bursts. It needs the athletics level above zero and
            // passive effects on in the config.
            if (player.tickCount % 100 == 50
                    && getAbilityLevel(player, "plutonium_athletics") > 0
                    && ModConfig.effectPassiveFx) {
                player.level()
                        .sendParticles(
                                ParticleTypes.END_ROD,
                                player.getX(),
                                player.getY() + 0.3,
                                player.getZ(),
                                2,
                                0.3,
                                0.15,
                                0.3,
                                0.01);
            }

            // VFX when Night Vision turns on (once)
            Boolean lastNV = LAST_NV_STATE.put(uuid, nightVisionLevel >= 1);
            // put returns the previous value. The map is written only during dragon ticks, so it
            // keeps its last value through a non-dragon stretch; turning back into a dragon with
            // night vision still on does not repeat the burst.
            if (nightVisionLevel >= 1 && (lastNV == null || !lastNV)) {
                // The config flag only gates the particles. The state map above is updated either
                // way.
                if (ModConfig.effectPassiveFx) {
                    player.level()
                            .sendParticles(
                                    ParticleTypes.END_ROD,
                                    player.getX(),
                                    player.getY() + player.getEyeHeight() + 0.1,
                                    player.getZ(),
                                    10,
                                    0.3,
                                    0.15,
                                    0.3,
                                    0.04);
                    player.level()
                            .sendParticles(
                                    ParticleTypes.GLOW,
                                    player.getX(),
                                    player.getY() + player.getEyeHeight() + 0.1,
                                    player.getZ(),
                                    6,
                                    0.25,
                                    0.15,
                                    0.25,
                                    0.02);
                }
            }

        } else if (wasDragon == null || wasDragon) {
            // Reached on the tick the player stops being this dragon, or on the first tick after
            // login if they are not one. Later non-dragon ticks skip it because the stored state
            // is false.
            removeAllPlutoniumModifiers(player);

            // A first sighting logs at debug level. A real transition from dragon logs at info
            // level.
            if (wasDragon == null) {
                Pu_Dragon.LOGGER.debug(
                        "首次检测到非钚龙状态，清除残留效果: {}", player.getName().getString());
            } else {
                Pu_Dragon.LOGGER.info("已清除玩家 {} 的钚龙残留效果", player.getName().getString());
            }
        }

        // Stored after the branch so the next tick compares against this tick's result.
        LAST_DRAGON_STATE.put(uuid, isDragon);
    }

    @SubscribeEvent
    public static void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing all three entries frees per-player state. The next login counts as a first
        // sighting, which runs one cleanup for a non-dragon.
        UUID id = e.getEntity().getUUID();
        LAST_DRAGON_STATE.remove(id);
        SIPHON_LAST.remove(id);
        LAST_NV_STATE.remove(id);
    }

    @SubscribeEvent
    public static void onLivingHurt(
            net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        // The radiation enchantment runs before any early return, so it applies to every damage
        // type, fission and true damage included.
        DamageSource damageSource = event.getSource();
        applyRadiationEnchant(damageSource, event.getEntity());

        // Each fission hit re-enters this handler through hurt. Returning here stops those hits
        // from triggering more skills, another fission proc included, and from drawing the
        // victim's hit particles.
        if (damageSource.is(ModDamageTypes.FISSION)) {
            return;
        }

        // The victim burst needs more than 0.5 damage at this stage, a plutonium_scales level
        // above zero and hit effects on in the config. The cheap level check runs before the
        // species lookup.
        if (event.getEntity() instanceof ServerPlayer pudVictim
                && event.getNewDamage() > 0.5F
                && getAbilityLevel(pudVictim, "plutonium_scales") > 0
                && ModConfig.effectSkillHitFx) {
            Optional<DragonStateHandler> pudOpt = DragonStateProvider.getOptional(pudVictim);
            if (pudOpt.isPresent()
                    && pudOpt.get().isDragon()
                    && isPlutoniumDragon(pudOpt.get())) {
                pudVictim
                        .level()
                        .sendParticles(
                                (net.minecraft.core.particles.SimpleParticleType)
                                        ModParticles.RADIATION_BURST.get(),
                                pudVictim.getX(),
                                pudVictim.getY() + 1.0,
                                pudVictim.getZ(),
                                6,
                                0.4,
                                0.5,
                                0.4,
                                0.02);
            }
        }

        // getEntity is the causing entity, such as a projectile's owner. Ranged hits by a player
        // therefore still reach the skills, and the claws and fission checks filter them out
        // separately.
        if (damageSource.getEntity() instanceof ServerPlayer attacker) {
            // True damage and the mod's own skill damage types do not trigger on-hit skills.
            if (TrueDamage.isTrueDamage(damageSource)) {
                return;
            }
            // Fission is not listed because it already returned above.
            if (damageSource.is(ModDamageTypes.NUCLEAR_BLAST)
                    || damageSource.is(ModDamageTypes.LASER)
                    || damageSource.is(ModDamageTypes.RADIATION)
                    || damageSource.is(ModDamageTypes.DECAY)
                    || damageSource.is(ModDamageTypes.GRAVITY)) {
                return;
            }

            // Skills only apply when the attacker is a Plutonium Dragon.
            Optional<DragonStateHandler> opt = DragonStateProvider.getOptional(attacker);
            // Only a plutonium dragon attacker gets past this point. A player with no capability
            // stops here.
            if (opt.isEmpty() || !opt.get().isDragon() || !isPlutoniumDragon(opt.get())) {
                return;
            }

            // Claws and fission count only direct melee hits: the direct entity must be the
            // attacker and the source must not carry the projectile tag.
            int clawsLevel = getAbilityLevel(attacker, "atomic_claws");
            if (clawsLevel > 0) {
                boolean directEntityIsAttacker = damageSource.getDirectEntity() == attacker;
                boolean isProjectile =
                        damageSource.is(DamageTypeTags.IS_PROJECTILE);
                if (directEntityIsAttacker && !isProjectile) {
                    if (attacker.level() instanceof ServerLevel sl) {
                        LivingEntity target = event.getEntity();
                        // The release effect is centred at 40% of the target's height.
                        AbilityEffectHandler.spawnClawsReleaseEffect(
                                sl, target.position().add(0, target.getBbHeight() * 0.4, 0), 2.5f);
                        // Eight single particles sit at random angles on a ring 0.5 to 1.5 blocks
                        // from the target. The random numbers are drawn even when the config turns
                        // the particles off.
                        for (int i = 0; i < 8; i++) {
                            double a = sl.getRandom().nextDouble() * Math.PI * 2.0;
                            double r = 0.5 + sl.getRandom().nextDouble() * 1.0;
                            if (ModConfig.effectSkillHitFx) {
                            sl.sendParticles(
                                    (net.minecraft.core.particles.SimpleParticleType)
                                            ModParticles.RADIATION_BURST.get(),
                                    target.getX() + Math.cos(a) * r,
                                    target.getY() + 0.5 + sl.getRandom().nextDouble() * 0.5,
                                    target.getZ() + Math.sin(a) * r,
                                    1,
                                    0,
                                    0,
                                    0,
                                    0.01);
                            }
                        }

                        // This sets the fire timer to 60 ticks rather than adding to it, so a
                        // longer burn is cut down to 60.
                        target.setRemainingFireTicks(60);
                        // Weakness amplifier is min(3, level - 1). Level 1 gives Weakness I, and
                        // level 4 and above give Weakness IV. The base 40 ticks go through the
                        // config duration scale.
                        target.addEffect(
                                new MobEffectInstance(
                                        MobEffects.WEAKNESS,
                                        scaledDuration(40),
                                        Math.min(3, clawsLevel - 1),
                                        false,
                                        false,
                                        true));

                        // Particles trail from the attacker's eyes to the middle of the target,
                        // one every 1.5 blocks. A distance of 4 gives points at 0, 1.5 and 3; a
                        // distance of 0 gives none.
                        Vec3 start = attacker.getEyePosition();
                        Vec3 end = target.position().add(0, target.getBbHeight() / 2F, 0);
                        Vec3 dir = end.subtract(start).normalize();
                        double dist = start.distanceTo(end);
                        for (double d = 0; d < dist; d += 1.5) {
                            Vec3 p = start.add(dir.scale(d));
                            if (ModConfig.effectSkillHitFx) {
                                sl.sendParticles(
                                        ParticleTypes.END_ROD,
                                        p.x,
                                        p.y,
                                        p.z,
                                        1,
                                        0.02,
                                        0.02,
                                        0.02,
                                        0.0);
                            }
                        }
                    }
                }
            }

            // Overload works on any qualifying hit while the attacker has the overload effect,
            // ranged hits included, and does not depend on claws.
            if (attacker.hasEffect(ModEffects.overloadHolder())) {
                LivingEntity target = event.getEntity();
                if (target != attacker && target.isAlive()) {
                    if (attacker.level() instanceof ServerLevel slOverload) {
                        // The level is at least 1. The percent is 0.12 + 0.02 per level above 1,
                        // capped at 0.20, so level 1 gives 0.12, level 3 gives 0.16 and level 5 or
                        // higher gives 0.20.
                        int overloadLevel = Math.max(1, getAbilityLevel(attacker, "overload"));
                        float percent = Math.min(0.20F, 0.12F + 0.02F * (overloadLevel - 1));
                        // The task checks the target and attacker again before dealing damage.
                        // This hit may already have killed or removed the target by the time it
                        // runs.
                        slOverload.getServer().execute(() -> {
                            if (target.isAlive() && !target.isRemoved() && attacker.isAlive()) {
                                TrueDamage.deal(target, percent, attacker);
                            }
                        });
                    }
                }
            }

            int fissionLevel = getAbilityLevel(attacker, "fission");
            boolean fissionMeleeEligible =
                    fissionLevel > 0
                            && damageSource.getDirectEntity() == attacker
                            && !damageSource.is(DamageTypeTags.IS_PROJECTILE);
            // Proc chance is 0.15 + 0.05 per level above 1, with no cap: level 1 is 15%, level 3
            // is 25%, and level 18 reaches 100%.
            if (fissionMeleeEligible
                    && attacker.getRandom().nextFloat() < (0.15f + 0.05f * (fissionLevel - 1))
                    && (Object) attacker instanceof ServerPlayer fissionSp) {
                // The achievement hook is told of every proc, even if the level check below fails.
                PuDragonAchievementHandler.onFissionProc(fissionSp);
                if (attacker.level() instanceof ServerLevel slFission) {
                    LivingEntity fissionTarget = event.getEntity();

                    // Radius and damage both grow with level. At level 2, entities within 4 blocks
                    // of the target's box take 8 fission damage each.
                    double fr = 3.0 + 0.5 * fissionLevel;
                    float fdmg = 4f + 2f * fissionLevel;

                    // The victim list is fixed when the proc happens. It includes the original
                    // target and leaves out the attacker and players that TargetFilter protects.
                    java.util.List<LivingEntity> fissionVictims = slFission.getEntitiesOfClass(
                            LivingEntity.class,
                            fissionTarget.getBoundingBox().inflate(fr),
                            x ->
                                    x.isAlive()
                                            && x != attacker
                                            && !by.TeldeNex.pud.util.TargetFilter
                                                    .isProtectedPlayer(x));
                    slFission.getServer()
                            .execute(() -> {
                                for (LivingEntity fe : fissionVictims) {
                                    if (fe.isAlive() && !fe.isRemoved()) {
                                        // Clearing the invulnerability timer stops recent hits
                                        // from blocking this damage.
                                        fe.invulnerableTime = 0;
                                        // The fission damage type sends this hit back through
                                        // onLivingHurt only as far as the early return, so it
                                        // cannot chain.
                                        fe.hurt(
                                                ModDamageTypes.fission(
                                                        slFission, attacker),
                                                fdmg);
                                        if (ModConfig.effectSkillHitFx) {
                                            slFission.sendParticles(
                                                    (net.minecraft.core.particles.SimpleParticleType)
                                                            ModParticles.RADIATION_BURST.get(),
                                                    fe.getX(),
                                                    fe.getY() + 0.5,
                                                    fe.getZ(),
                                                    6,
                                                    0.3,
                                                    0.3,
                                                    0.3,
                                                    0.03);
                                        }
                                    }
                                }
                                // A single flash at the original target, drawn after the victim
                                // loop.
                                if (ModConfig.effectSkillHitFx) {
                                    slFission.sendParticles(
                                            net.minecraft.core.particles.ColorParticleOption.create(
                                                    ParticleTypes.FLASH, 0xFFFFFFFF),
                                            fissionTarget.getX(),
                                            fissionTarget.getY() + 1.0,
                                            fissionTarget.getZ(),
                                            1,
                                            0,
                                            0,
                                            0,
                                            0);
                                }
                            });
                }
            }

            int siphonLevel = getAbilityLevel(attacker, "radiation_siphon");
            if (siphonLevel > 0) {
                // The cooldown uses the level's game time: a heal needs at least 10 ticks since
                // the last one for this attacker. The timestamp is stored before healing.
                long siphonNow = attacker.level().getGameTime();
                java.lang.Long siphonLast = SIPHON_LAST.get(attacker.getUUID());
                if (siphonLast == null || siphonNow - siphonLast >= 10L) {
                    SIPHON_LAST.put(attacker.getUUID(), siphonNow);
                    // The heal is 5% of the damage per level, clamped to between 0.5 and 6. For
                    // example, 20 damage at level 2 heals 2.0, 4 damage at level 1 rises to 0.5,
                    // and 100 damage at level 3 falls to 6.
                    float steal = Math.min(6F, Math.max(0.5F, event.getNewDamage() * 0.05F * siphonLevel));
                    attacker.heal(steal);
                    if (attacker.level() instanceof ServerLevel slSiphon) {
                        if (ModConfig.effectSkillHitFx) {
                            slSiphon.sendParticles(
                                    (net.minecraft.core.particles.SimpleParticleType)
                                            ModParticles.RADIATION_GLOW.get(),
                                    attacker.getX(),
                                    attacker.getY() + 1.0,
                                    attacker.getZ(),
                                    2,
                                    0.3,
                                    0.3,
                                    0.3,
                                    0.01);
                        }
                    }
                }
            }
        }
    }

    /**
     * The growth stage is added to the base level. Any stage above zero makes every ability count
     * as learned: base 0 plus stage 3 gives 3. If the stage lookup throws, the bonus is 0.
     */
    public static int getAbilityLevel(ServerPlayer player, String abilityName) {
        if (player == null) return 0;
        int base = getManualAbilityLevel(player, abilityName);
        int stageBonus = 0;
        try {
            int stage = by.TeldeNex.pud.growth.PlutoniumDragonGrowthHandler.getStageLevel(player);
            if (stage > 0) stageBonus = stage;
        } catch (Throwable ignored2) {
        }
        return base + stageBonus;
    }

    /**
     * The manual level lives in persistent data under "pu_dragon_ability_level_" followed by the
     * ability name, and defaults to 0. The magic ability level is used only when it is at least 1,
     * and any exception falls back to the manual value.
     */
    public static int getManualAbilityLevel(ServerPlayer player, String abilityName) {
        if (player == null) return 0;

        // 取手动等级与技能等级中的较大值
        int manual = player.getPersistentData().getIntOr("pu_dragon_ability_level_" + abilityName, 0);
        try {
            MagicData magic = MagicData.getData(player);
            if (magic == null) return manual;

            ResourceKey<DragonAbility> key =
                    DragonAbilities.key(Pu_Dragon.res(abilityName));

            DragonAbilityInstance instance = magic.getAbility(key);
            if (instance == null || instance.level() < 1) return manual;

            return Math.max(instance.level(), manual);
        } catch (Throwable ignored) {
            return manual;
        }
    }

    /**
     * Negative levels are stored as 0. Magic data is not touched, so lowering the manual level
     * cannot take the result below the magic ability's level.
     */
    public static void setAbilityLevel(ServerPlayer player, String abilityName, int level) {
        player.getPersistentData()
                .putInt("pu_dragon_ability_level_" + abilityName, Math.max(0, level));
    }

    /**
     * A species holder with no registry key counts as not this dragon.
     */
    private static boolean isPlutoniumDragon(DragonStateHandler handler) {
        if (handler.species() == null) return false;
        return handler.species()
                .unwrapKey()
                .map(key -> PLUTONIUM_DRAGON_ID.equals(key.identifier()))
                .orElse(false);
    }

    /**
     * Radiation added per enchantment level, so level 2 adds 6.
     */
    private static final int RADIATION_PER_ENCHANT_LEVEL = 3;

    /**
     * Only the main-hand item is read. On the client, or when the enchantment is not in the
     * registry and getOrThrow throws, the level is 0.
     */
    private static int radiationEnchantLevel(LivingEntity le) {
        if (le == null || le.level().isClientSide()) return 0;
        try {
            Holder.Reference<Enchantment> holder = le.level().registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(ResourceKey.create(
                            Registries.ENCHANTMENT,
                            Pu_Dragon.res("radiation")));
            return EnchantmentHelper.getTagEnchantmentLevel(holder, le.getMainHandItem());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Radiation goes both ways: the attacker's enchanted weapon irradiates a victim who is a
     * player, and the victim's enchanted weapon irradiates an attacker who is a player.
     * Self-inflicted damage and attackers that are not living entities are ignored.
     */
    private static void applyRadiationEnchant(DamageSource src, LivingEntity victim) {
        try {
            net.minecraft.world.entity.Entity direct = src.getEntity();
            if (!(direct instanceof LivingEntity attacker) || attacker == victim) return;

            int atkLvl = radiationEnchantLevel(attacker);
            if (atkLvl > 0 && victim instanceof ServerPlayer vp) {
                addRadiationSafe(vp, atkLvl * RADIATION_PER_ENCHANT_LEVEL);
            }

            int defLvl = radiationEnchantLevel(victim);
            if (defLvl > 0 && attacker instanceof ServerPlayer asp) {
                addRadiationSafe(asp, defLvl * RADIATION_PER_ENCHANT_LEVEL);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Radiation is capped at 100 and written only when the value rises. Current 98 plus 6 becomes
     * 100, while a level already above 100 (for example 120) is left unchanged.
     */
    private static void addRadiationSafe(ServerPlayer p, int amount) {
        try {
            int cur = RadiationManager.getRadiationLevel(p);
            int max = 100;
            int next = Math.min(max, cur + amount);
            if (next > cur) RadiationManager.setRadiationLevel(p, next);
        } catch (Throwable ignored) {
        }
    }

    /** Scales mob effect durations by {@link ModConfig#effectDurationScale}. */
    public static int scaledDuration(int ticks) {
        // Zero and negative durations come back unchanged, so -1 stays infinite.
        if (ticks <= 0) return ticks;
        double s = ModConfig.effectDurationScale;
        // A scale of 0.05 or less, or NaN, is treated as 1.0.
        if (!(s > 0.05)) s = 1.0;
        // The result is never below one tick. 40 ticks at scale 1.5 gives 60, and 1 tick at scale
        // 0.1 would round to 0 but returns 1.
        return Math.max(1, (int) Math.round(ticks * s));
    }

    public static void applyModifier(
            ServerPlayer player,
            Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            Identifier id,
            double amount,
            AttributeModifier.Operation operation) {
        // The method does nothing if the player has no such attribute.
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;

        // Removing the id first turns the add into a replacement, since an attribute holds only
        // one modifier per id.
        instance.removeModifier(id);

        // An amount within 0.001 of zero leaves the modifier removed. A transient modifier is not
        // saved with the player.
        if (Math.abs(amount) > 0.001)
            instance.addTransientModifier(
                    new AttributeModifier(
                            id,
                            amount,
                            operation));
    }

    public static void removeModifier(
            ServerPlayer player,
            Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            Identifier id) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * Removes pu_dragon modifiers whose path contains "quantum" from six movement, attack and
     * armor attributes. An exception on one attribute is ignored and the rest are still processed.
     */
    public static void purgeQuantumModifiers(net.minecraft.server.level.ServerPlayer p) {
        purgeQuantumFrom(p, net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        purgeQuantumFrom(p, net.minecraft.world.entity.ai.attributes.Attributes.FLYING_SPEED);
        purgeQuantumFrom(p, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        purgeQuantumFrom(p, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
        purgeQuantumFrom(p, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS);
        purgeQuantumFrom(p, DSAttributes.FLIGHT_SPEED);
    }

    private static void purgeQuantumFrom(
            net.minecraft.server.level.ServerPlayer p,
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr) {
        try {
            var inst = p.getAttribute(attr);
            if (inst == null) return;
            // The loop iterates over a copy because removeModifier changes the live collection.
            for (var mod : java.util.List.copyOf(inst.getModifiers())) {
                var path = mod.id().getPath();
                if (mod.id().getNamespace().equals("pu_dragon")
                        && path.contains("quantum")) {
                    inst.removeModifier(mod.id());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * These are the attributes the namespace sweep scans. A pu_dragon modifier on any attribute
     * not listed here is removed only if its id is named explicitly.
     */
    private static final List<Holder<Attribute>> PUD_ATTRIBUTES = List.of(
            Attributes.ARMOR,
            Attributes.ARMOR_TOUGHNESS,
            Attributes.ATTACK_DAMAGE,
            Attributes.ATTACK_SPEED,
            Attributes.KNOCKBACK_RESISTANCE,
            Attributes.MOVEMENT_SPEED,
            Attributes.FLYING_SPEED,
            Attributes.SCALE,
            Attributes.MAX_HEALTH,
            Attributes.ENTITY_INTERACTION_RANGE,
            Attributes.BLOCK_INTERACTION_RANGE,
            DSAttributes.FLIGHT_SPEED,
            DSAttributes.MANA,
            DSAttributes.MANA_REGENERATION,
            DSAttributes.LAVA_SWIM_SPEED,
            DSAttributes.DRAGON_ABILITY_DAMAGE,
            DSAttributes.PENALTY_RESISTANCE_TIME
    );

    /**
     * While the quantumized effect is present, modifiers whose path contains "quantum" are kept.
     * Each attribute gets its own try block so one failure does not stop the rest.
     */
    public static void purgeNamespaceModifiers(net.minecraft.server.level.ServerPlayer player) {
        boolean keepQuantum = player.hasEffect(ModEffects.quantumizedHolder());

        for (net.minecraft.core.Holder<Attribute> holder : PUD_ATTRIBUTES) {
            if (holder == null) continue;
            try {
                purgeModifiers(player, holder, keepQuantum);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void purgeModifiers(
            net.minecraft.server.level.ServerPlayer player,
            net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
            boolean keepQuantum) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        for (AttributeModifier mod : java.util.List.copyOf(inst.getModifiers())) {
            // Modifiers from other namespaces are never touched.
            if (!"pu_dragon".equals(mod.id().getNamespace())) continue;
            if (keepQuantum && mod.id().getPath().contains("quantum")) continue;
            inst.removeModifier(mod.id());
            Pu_Dragon.LOGGER.debug("移除残留修饰符 {}", mod.id());
        }
    }

    public static void removeAllPlutoniumModifiers(ServerPlayer player) {
        removeModifier(player, Attributes.ARMOR, SCALES_ARMOR);
        removeModifier(player, Attributes.ARMOR_TOUGHNESS, SCALES_TOUGHNESS);
        removeModifier(player, Attributes.ARMOR, GROWTH_ARMOR);
        removeModifier(player, Attributes.ARMOR_TOUGHNESS, GROWTH_ARMOR_TOUGH);
        removeModifier(player, Attributes.KNOCKBACK_RESISTANCE, ATOMIC_TENACITY_KNOCKBACK);

        removeModifier(player, Attributes.MOVEMENT_SPEED, PLUTONIUM_SPEED);

        removeModifier(player, DSAttributes.FLIGHT_SPEED, PLUTONIUM_FLIGHT_SPEED);
        removeModifier(player, DSAttributes.MANA, PLUTONIUM_MANA);
        removeModifier(player, DSAttributes.MANA_REGENERATION, PLUTONIUM_MANA_REGEN);
        removeModifier(player, Attributes.SCALE, FISSION_SCALE);
        removeModifier(player, Attributes.SCALE, FUSION_SCALE);

        removeModifier(player, Attributes.ATTACK_DAMAGE, OVL_ATTACK);
        removeModifier(player, Attributes.MOVEMENT_SPEED, OVL_SPEED);
        removeModifier(player, DSAttributes.FLIGHT_SPEED, OVL_FLIGHT);
        removeModifier(player, Attributes.FLYING_SPEED, Pu_Dragon.res("ovl_fly"));
        removeModifier(player, DSAttributes.LAVA_SWIM_SPEED, Pu_Dragon.res("ovl_lava"));
        removeModifier(player, DSAttributes.DRAGON_ABILITY_DAMAGE, Pu_Dragon.res("ovl_ablt"));

        removeModifier(player, Attributes.MOVEMENT_SPEED, Pu_Dragon.res("ovl_ally_spd"));
        removeModifier(player, Attributes.ATTACK_DAMAGE, Pu_Dragon.res("ovl_ally_atk"));
        removeModifier(player, Attributes.FLYING_SPEED, Pu_Dragon.res("ovl_ally_fly"));
        removeModifier(player, DSAttributes.FLIGHT_SPEED, Pu_Dragon.res("ovl_ally_flt"));
        removeModifier(player, DSAttributes.DRAGON_ABILITY_DAMAGE, Pu_Dragon.res("ovl_ally_ablt"));

        by.TeldeNex.pud.PlutoniumDragonEvents.removeRadiationBoost(player);

        // This explicit removal catches the quantum armor modifier even when the namespace sweep
        // below keeps quantum modifiers.
        AttributeInstance achievementArmor = player.getAttribute(Attributes.ARMOR);
        if (achievementArmor != null) {
            achievementArmor.removeModifier(
                    Pu_Dragon.res("quantum_armor_removal"));
        }

        // The sweep runs before the quantumized effect is removed below, so a player who had that
        // effect keeps their quantum modifiers.
        purgeNamespaceModifiers(player);

        // Removes each of this mod's effects whatever its duration, unlike the two vanilla effects
        // below.
        player.removeEffect(ModEffects.overloadHolder());
        player.removeEffect(ModEffects.quantumizedHolder());
        player.removeEffect(ModEffects.nuclearBlastHolder());
        player.removeEffect(ModEffects.gravityCompressionHolder());
        player.removeEffect(ModEffects.laserGuidanceHolder());
        player.removeEffect(ModEffects.decayNovaHolder());
        player.removeEffect(ModEffects.radiationHolder());
        player.removeEffect(ModEffects.tacticalNukeHolder());

        // Only the infinite versions added by the tick handler are removed.
        MobEffectInstance nv = player.getEffect(MobEffects.NIGHT_VISION);
        if (nv != null && nv.getDuration() < 0) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
        MobEffectInstance fr = player.getEffect(MobEffects.FIRE_RESISTANCE);
        if (fr != null && fr.getDuration() < 0) {
            player.removeEffect(MobEffects.FIRE_RESISTANCE);
        }

        if (!player.hasEffect(ModEffects.quantumizedHolder())) {
            // Creative and spectator players keep their flight. Others lose it, and their flying
            // speed is set back to 0.05.
            if (!player.getAbilities().instabuild && !player.isSpectator()) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.getAbilities().setFlyingSpeed(0.05F);
                player.onUpdateAbilities();
            }
            // These flags are reset only when the player no longer has the quantumized effect.
            player.noPhysics = false;
            player.setInvisible(false);
            player.setInvulnerable(false);
            player.setSilent(false);
        }

        // Clears this player's tracked target and protection cache entry as well.
        TargetTrackingHandler.clearTarget(player);
        PlutoniumDragonEvents.clearProtectionCache(player.getUUID());

        Pu_Dragon.LOGGER.debug("已彻底清除玩家 {} 的所有钚龙修饰符和效果", player.getName().getString());
    }

    /**
     * Lasts 2 ticks and does not go through scaledDuration, so the config scale does not change
     * it.
     */
    public static void triggerNuclearBlast(ServerPlayer player) {
        player.addEffect(
                new MobEffectInstance(ModEffects.nuclearBlastHolder(), 2, 0, false, false, true));
    }

    /**
     * Base of 1600 ticks, scaled by the config.
     */
    public static void triggerGravityCompression(ServerPlayer player) {
        player.addEffect(
                new MobEffectInstance(
                        ModEffects.gravityCompressionHolder(), scaledDuration(1600), 0, false, false, true));
    }

    /**
     * Base of 200 ticks, scaled by the config.
     */
    public static void triggerLaserGuidance(ServerPlayer player) {
        player.addEffect(
                new MobEffectInstance(
                        ModEffects.laserGuidanceHolder(), scaledDuration(200), 0, false, false, true));
    }

}
