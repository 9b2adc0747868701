// Stand-in for Minecraft's ParticleType: a registrable particle kind (an identity; its flags only matter to drawing, which is not rebuilt).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /** The override-limiter flag only matters to the particle renderer, which is not rebuilt. */
    protected ParticleType(boolean overrideLimiter) { }
}
