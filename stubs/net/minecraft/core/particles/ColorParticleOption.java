// Stand-in for Minecraft's ColorParticleOption: a particle type given with a colour (the colour is not kept; nothing is drawn).
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;

    private ColorParticleOption(ParticleType<ColorParticleOption> type) { this.type = type; }

    /** The colour is not kept: no particle is drawn and nothing reads it. */
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) { return new ColorParticleOption(type); }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
