/*
 * Registers three particle types that carry no extra data. Each SimpleParticleType is created with
 * overrideLimiter false, so the client's normal distance and particle-setting limits apply when
 * they are spawned. The suppliers resolve only after registration.
 */
package by.TeldeNex.pud.registry;

import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "pu_dragon");

    public static final Supplier<SimpleParticleType> RADIATION_GLOW =
            PARTICLES.register("radiation_glow", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> RADIATION_BURST =
            PARTICLES.register("radiation_burst", () -> new SimpleParticleType(false));

    public static final Supplier<SimpleParticleType> RADIATION_FUME =
            PARTICLES.register("radiation_fume", () -> new SimpleParticleType(false));
}
