// Stand-in for Minecraft's SpellParticleOption: a spell particle type plus colour and power.
package net.minecraft.core.particles;

public class SpellParticleOption implements ParticleOptions {
    private final ParticleType<SpellParticleOption> type;
    private final int color;
    private final float power;

    private SpellParticleOption(ParticleType<SpellParticleOption> type, int color, float power) {
        this.type = type; this.color = color; this.power = power;
    }

    public static SpellParticleOption create(ParticleType<SpellParticleOption> type, int color, float power) {
        return new SpellParticleOption(type, color, power);
    }

    @Override public ParticleType<SpellParticleOption> getType() { return type; }
    public int getColor() { return color; }
}
