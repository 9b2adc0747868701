/*
 * Grants a server player attribute boosts that scale with their "overload" ability level and with
 * a momentum count built from movement, for as long as the effect is active. The effect ticks
 * every game tick, and applyEffectTick spreads its work by the player's tickCount. Every 5 ticks
 * it samples movement and refreshes the modifiers, every 10 it strips a fixed list of harmful
 * effects, and every 20 it calls the ally-sharing handler. Every 40 ticks it spawns the circle
 * visual, and every 3 a flame particle when the config flag is set. Momentum lives in a static map
 * keyed by player UUID, and removeAll drops both the modifiers and that entry.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.handler.AbilityEffectHandler;
import by.TeldeNex.pud.handler.OverloadShareHandler;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.network.ModNetwork;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class OverloadEffect extends MobEffect {
    /**
     * Each modifier has one fixed id, so every refresh replaces the previous modifier and
     * removeModifiers can find it again. MOD_FLIGHT and MOD_FLYING are distinct because they go on
     * different attributes.
     */
    private static final Identifier MOD_ATTACK = Pu_Dragon.res("ovl_atk");
    private static final Identifier MOD_SPEED = Pu_Dragon.res("ovl_spd");
    private static final Identifier MOD_FLIGHT = Pu_Dragon.res("ovl_flt");
    private static final Identifier MOD_FLYING = Pu_Dragon.res("ovl_fly");
    private static final Identifier MOD_LAVA = Pu_Dragon.res("ovl_lava");
    private static final Identifier MOD_ABILITY = Pu_Dragon.res("ovl_ablt");
    private static final Identifier MOD_WATER = Pu_Dragon.res("ovl_water");
    private static final Identifier MOD_SNEAK = Pu_Dragon.res("ovl_sneak");
    private static final Identifier MOD_MEFF = Pu_Dragon.res("ovl_meff");

    /**
     * Boosts are fractions applied as ADD_MULTIPLIED_BASE, so at level L a stat gains BASE +
     * PER_LEVEL * (L - 1). For example, attack at level 3 is 0.25 + 0.12 * 2 = 0.49, which is +49%
     * of base.
     */
    public static final double ATTACK_BOOST_BASE = 0.25;
    public static final double ATTACK_BOOST_PER_LEVEL = 0.12;
    public static final double SPEED_BOOST_BASE = 0.20;
    public static final double SPEED_BOOST_PER_LEVEL = 0.10;
    public static final double FLIGHT_BOOST_BASE = 0.18;
    public static final double FLIGHT_BOOST_PER_LEVEL = 0.09;
    public static final double ABILITY_BOOST_BASE = 0.30;
    public static final double ABILITY_BOOST_PER_LEVEL = 0.10;

    /**
     * Momentum stacks cap at 40, and each stack adds 0.01 to the speed and flight boosts, so a
     * full stack adds 0.40.
     */
    private static final int MOMENTUM_MAX = 40;
    private static final double MOMENTUM_PER_STACK = 0.01;

    // Per-player movement tracking: stacks grow while moving and decay while standing still
    private static final class Momentum {
        /**
         * init stays false until the first sample, which only records the position so the next
         * sample has something to compare against.
         */
        boolean init = false;
        double lastX, lastY, lastZ;
        int stack = 0;
        /**
         * still counts consecutive samples without movement and is reset by any movement.
         */
        int still = 0;
    }

    public OverloadEffect() {
        super(MobEffectCategory.BENEFICIAL, -52480);
    }

    /**
     * Runs every game tick; the modulo checks in applyEffectTick do their own spacing.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        if (entity instanceof ServerPlayer p) {
            // A level of zero or below is treated as 1, so (level - 1) in applyModifiers is never
            // negative.
            int overloadLevel = SkillEffectHandler.getAbilityLevel(p, "overload");
            if (overloadLevel <= 0) overloadLevel = 1;

            // Momentum is sampled before the modifier refresh, and both fire on the same multiples
            // of 5, so the refresh sees this tick's stack count.
            updateMomentum(p);

            if (p.tickCount % 5 == 0) applyModifiers(p, overloadLevel);
            if (p.tickCount % 10 == 0) clearNegativeEffects(p);
            if (p.tickCount % 20 == 0) OverloadShareHandler.shareToAllies(p, overloadLevel);
            if (p.tickCount % 40 == 0) {
                AbilityEffectHandler.spawnOverloadCircle(p.level(), p.position());
            }

            if (p.tickCount % 3 == 0 && ModConfig.effectReflectFx) {
                ServerLevel sl = p.level();
                sl.sendParticles(ParticleTypes.FLAME, p.getX() + (sl.getRandom().nextDouble() - 0.5) * 1.5, p.getY() + sl.getRandom().nextDouble() * 2.0, p.getZ() + (sl.getRandom().nextDouble() - 0.5) * 1.5, 1, 0, 0.02, 0, 0);
            }

            return true;
        }
        return true;
    }

    @Override
    public void onEffectStarted(LivingEntity entity, int amplifier) {
        super.onEffectStarted(entity, amplifier);
        if (entity instanceof ServerPlayer p) {
            ModNetwork.broadcastParticleTrigger(p, "overload_activate",
                    p.getX(), p.getY(), p.getZ(), 64.0);

            // Applies the modifiers and shares to allies at once instead of waiting for the next
            // multiple of 5 or 20 ticks.
            int overloadLevel = SkillEffectHandler.getAbilityLevel(p, "overload");
            if (overloadLevel <= 0) overloadLevel = 1;
            applyModifiers(p, overloadLevel);
            OverloadShareHandler.shareToAllies(p, overloadLevel);
        }
    }

    /**
     * Removes every modifier this effect adds and forgets the player's momentum, so a later
     * activation starts from zero stacks with an uninitialised position.
     */
    public static void removeAll(ServerPlayer p) {
        removeModifiers(p);
        MOMENTUM_MAP.remove(p.getUUID());
    }

    /**
     * Entries are created lazily on the first sample and removed only by removeAll.
     */
    private static final Map<UUID, Momentum> MOMENTUM_MAP = new ConcurrentHashMap<>();

    private static void updateMomentum(ServerPlayer p) {
        // Sampling only every 5 ticks means the movement test compares positions taken 5 ticks
        // apart.
        if (p.tickCount % 5 != 0) return;
        Momentum m = MOMENTUM_MAP.computeIfAbsent(p.getUUID(), k -> new Momentum());

        if (!m.init) {
            m.init = true;
            m.lastX = p.getX(); m.lastY = p.getY(); m.lastZ = p.getZ();
            return;
        }

        double dx = p.getX() - m.lastX, dy = p.getY() - m.lastY, dz = p.getZ() - m.lastZ;
        double distSq = dx * dx + dy * dy + dz * dz;
        // distSq > 0.0009 means the player moved more than 0.03 blocks since the last sample.
        boolean moving = distSq > 0.0009;

        if (moving) {
            m.stack = Math.min(MOMENTUM_MAX, m.stack + 1);
            m.still = 0;
        } else {
            m.still++;
            // Stacks decay at half the rate they grow: two still samples (10 ticks) remove one
            // stack, so 10 stacks fall to 0 after 20 still samples.
            if (m.still >= 2) {
                m.still = 0;
                m.stack = Math.max(0, m.stack - 1);
            }
        }
        m.lastX = p.getX(); m.lastY = p.getY(); m.lastZ = p.getZ();
    }

    public static int getMomentum(UUID id) {
        Momentum m = MOMENTUM_MAP.get(id);
        return m == null ? 0 : m.stack;
    }

    private static void applyModifiers(ServerPlayer p, int level) {
        int momentum = getMomentum(p.getUUID());
        // Example: level 2 with 15 stacks gives speed 0.20 + 0.10 + 0.15 = 0.45 and flight 0.18 +
        // 0.09 + 0.15 = 0.42. Attack and ability damage ignore momentum.
        double momentumBonus = momentum * MOMENTUM_PER_STACK;
        double attackBoost = ATTACK_BOOST_BASE + ATTACK_BOOST_PER_LEVEL * (level - 1);
        double speedBoost = SPEED_BOOST_BASE + SPEED_BOOST_PER_LEVEL * (level - 1) + momentumBonus;
        double flightBoost = FLIGHT_BOOST_BASE + FLIGHT_BOOST_PER_LEVEL * (level - 1) + momentumBonus;
        double abilityBoost = ABILITY_BOOST_BASE + ABILITY_BOOST_PER_LEVEL * (level - 1);

        addMod(p, Attributes.ATTACK_DAMAGE, MOD_ATTACK, attackBoost);
        addMod(p, Attributes.MOVEMENT_SPEED, MOD_SPEED, speedBoost);
        addMod(p, Attributes.FLYING_SPEED, MOD_FLYING, flightBoost);

        // Each of the two dragon attributes is updated only when the player has it. Lava swim
        // speed reuses the ground speed boost.
        AttributeInstance flight = p.getAttribute(DSAttributes.FLIGHT_SPEED);
        if (flight != null) {
            flight.removeModifier(MOD_FLIGHT);
            flight.addTransientModifier(new AttributeModifier(MOD_FLIGHT, flightBoost, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        AttributeInstance lava = p.getAttribute(DSAttributes.LAVA_SWIM_SPEED);
        if (lava != null) {
            lava.removeModifier(MOD_LAVA);
            lava.addTransientModifier(new AttributeModifier(MOD_LAVA, speedBoost, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        addMod(p, DSAttributes.DRAGON_ABILITY_DAMAGE, MOD_ABILITY, abilityBoost);

        // Water and general movement efficiency use ADD_VALUE, a flat addition of 0.25 and 0.15 at
        // level 1, each rising by 0.05 per level above 1. Sneaking speed gets 60% of the speed
        // boost.
        addModValue(p, Attributes.WATER_MOVEMENT_EFFICIENCY, MOD_WATER, 0.25 + 0.05 * (level - 1));
        addModValue(p, Attributes.MOVEMENT_EFFICIENCY, MOD_MEFF, 0.15 + 0.05 * (level - 1));
        addMod(p, Attributes.SNEAKING_SPEED, MOD_SNEAK, speedBoost * 0.6);

        Pu_Dragon.LOGGER.debug("超载加成(等级{}, 滚雪球{}层): 攻击+{}% 速度+{}% 飞行+{}% 技能+{}%",
                level, momentum, (int)(attackBoost * 100), (int)(speedBoost * 100), (int)(flightBoost * 100), (int)(abilityBoost * 100));
    }

    private static void removeModifiers(ServerPlayer p) {
        removeMod(p, Attributes.ATTACK_DAMAGE, MOD_ATTACK);
        removeMod(p, Attributes.MOVEMENT_SPEED, MOD_SPEED);
        removeMod(p, Attributes.FLYING_SPEED, MOD_FLYING);
        AttributeInstance flight = p.getAttribute(DSAttributes.FLIGHT_SPEED);
        if (flight != null) flight.removeModifier(MOD_FLIGHT);
        AttributeInstance lava = p.getAttribute(DSAttributes.LAVA_SWIM_SPEED);
        if (lava != null) lava.removeModifier(MOD_LAVA);
        removeMod(p, DSAttributes.DRAGON_ABILITY_DAMAGE, MOD_ABILITY);
        removeMod(p, Attributes.WATER_MOVEMENT_EFFICIENCY, MOD_WATER);
        removeMod(p, Attributes.MOVEMENT_EFFICIENCY, MOD_MEFF);
        removeMod(p, Attributes.SNEAKING_SPEED, MOD_SNEAK);
    }

    /**
     * Removing before adding lets the new value replace the old one under the same id instead of
     * stacking; an attribute the player lacks is skipped.
     */
    private static void addMod(ServerPlayer p, net.minecraft.core.Holder<Attribute> attr, Identifier id, double val) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, val, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static void removeMod(ServerPlayer p, net.minecraft.core.Holder<Attribute> attr, Identifier id) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }

    private static void addModValue(ServerPlayer p, net.minecraft.core.Holder<Attribute> attr, Identifier id, double val) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, val, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Collects matching effects first and removes them after the loop, so the active-effect
     * collection is not changed while it is being iterated.
     */
    private void clearNegativeEffects(ServerPlayer p) {
        List<MobEffectInstance> toRemove = new ArrayList<>();
        for (MobEffectInstance effect : p.getActiveEffects()) {
            if (effect.getEffect().is(MobEffects.WEAKNESS) || effect.getEffect().is(MobEffects.SLOWNESS) || effect.getEffect().is(MobEffects.POISON) || effect.getEffect().is(MobEffects.WITHER) || effect.getEffect().is(MobEffects.BLINDNESS) || effect.getEffect().is(MobEffects.MINING_FATIGUE) || effect.getEffect().is(MobEffects.NAUSEA) || effect.getEffect().is(MobEffects.HUNGER)) toRemove.add(effect);
        }
        for (MobEffectInstance effect : toRemove) p.removeEffect(effect.getEffect());
    }
}
