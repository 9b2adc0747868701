// Stand-in for Minecraft's SpellParticleOption: a spell particle type given with colour and power (not kept; nothing is drawn).
package net.minecraft.core.particles;

public class SpellParticleOption implements ParticleOptions {
    private final ParticleType<SpellParticleOption> type;

    private SpellParticleOption(ParticleType<SpellParticleOption> type) { this.type = type; }

    /** Colour and power are not kept: no particle is drawn and nothing reads them. */
    public static SpellParticleOption create(ParticleType<SpellParticleOption> type, int color, float power) {
        return new SpellParticleOption(type);
    }

    @Override public ParticleType<SpellParticleOption> getType() { return type; }
}
