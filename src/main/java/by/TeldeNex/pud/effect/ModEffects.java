/*
 * Registers the mod's mob effects in a deferred register under namespace "pu_dragon" and offers
 * two ways to reach each one. The Supplier fields only yield values after the deferred register
 * has run. Each holder method builds a registry key with Pu_Dragon.res and looks it up in the
 * built-in effect registry. Optional.orElseThrow throws when the key is absent, so holder methods
 * must not be called before registration. Each holder path must match the name passed to
 * EFFECTS.register.
 */
package by.TeldeNex.pud.effect;

import by.TeldeNex.pud.Pu_Dragon;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEffects {
    /**
     * Every effect below is added to this register; its namespace must match what Pu_Dragon.res
     * produces, or the holder lookups fail.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
        DeferredRegister.create(Registries.MOB_EFFECT, "pu_dragon");

    /**
     * Each register call pairs a registry path with a constructor reference; the effect object is
     * built lazily when the register fires.
     */
    public static final Supplier<MobEffect> RADIATION =
        EFFECTS.register("radiation", RadiationEffect::new);

    public static final Supplier<MobEffect> QUANTUMIZED =
        EFFECTS.register("quantumized", QuantumizedEffect::new);

    public static final Supplier<MobEffect> OVERLOAD = EFFECTS.register("overload", OverloadEffect::new);
    public static final Supplier<MobEffect> NUCLEAR_BLAST = EFFECTS.register("nuclear_blast", NuclearBlastEffect::new);
    public static final Supplier<MobEffect> GRAVITY_COMPRESSION = EFFECTS.register("gravity_compression", GravityCompressionEffect::new);

    /**
     * Cast by LaserGuidanceEffect itself; that class removes its own effect through
     * laserGuidanceHolder after triggering.
     */
    public static final Supplier<MobEffect> LASER_GUIDANCE = EFFECTS.register("laser_guidance", LaserGuidanceEffect::new);
    public static final Supplier<MobEffect> DECAY_NOVA = EFFECTS.register("decay_nova", DecayNovaEffect::new);

    /**
     * The holder methods resolve the key afresh on each call rather than caching the holder.
     */
    public static Holder<MobEffect> radiationHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("radiation")))
            .orElseThrow();
    }

    public static Holder<MobEffect> quantumizedHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("quantumized")))
            .orElseThrow();
    }

    public static Holder<MobEffect> overloadHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("overload")))
            .orElseThrow();
    }

    public static Holder<MobEffect> nuclearBlastHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("nuclear_blast")))
            .orElseThrow();
    }

    public static Holder<MobEffect> gravityCompressionHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("gravity_compression")))
            .orElseThrow();
    }

    /**
     * LaserGuidanceEffect calls this every time it casts, so a mismatch with the path
     * "laser_guidance" would throw at cast time.
     */
    public static Holder<MobEffect> laserGuidanceHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("laser_guidance")))
            .orElseThrow();
    }

    public static Holder<MobEffect> decayNovaHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("decay_nova")))
            .orElseThrow();
    }

    /**
     * Registration order only affects when the entry is queued, not how holder lookups find it, so
     * entries appended here work like the ones above.
     */
    public static final Supplier<MobEffect> TACTICAL_NUKE =
        EFFECTS.register("tactical_nuke", TacticalNukeEffect::new);

    public static Holder<MobEffect> tacticalNukeHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("tactical_nuke")))
            .orElseThrow();
    }

    /**
     * The beneficial ally variant of the overload effect; OverloadAllyEffect applies attribute
     * modifiers rather than one-shot actions.
     */
    public static final Supplier<MobEffect> OVERLOAD_ALLY =
        EFFECTS.register("overload_ally", OverloadAllyEffect::new);

    public static Holder<MobEffect> overloadAllyHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("overload_ally")))
            .orElseThrow();
    }

    public static final Supplier<MobEffect> PLUTONIUM_DOMAIN =
        EFFECTS.register("plutonium_domain", PlutoniumDomainEffect::new);

    public static Holder<MobEffect> plutoniumDomainHolder() {
        return BuiltInRegistries.MOB_EFFECT
            .get(ResourceKey.create(Registries.MOB_EFFECT, Pu_Dragon.res("plutonium_domain")))
            .orElseThrow();
    }
}
