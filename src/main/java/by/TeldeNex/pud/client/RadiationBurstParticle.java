/*
 * A burst particle reuses the glow particle's sprite, light and translucent setup. Its constructor
 * runs the glow setup first and then overrides the speed, friction, lifetime, size and colour.
 * tick lets the base advance the age and set alpha, then replaces size and alpha with its own
 * curves. The Factory only passes the registered sprite set through.
 */
package by.TeldeNex.pud.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Short glow flash that shoots outward, slows quickly and shrinks away. */
public class RadiationBurstParticle extends RadiationGlowParticle {
    /**
     * The size at spawn, kept as the base for the shrink.
     */
    private final float startSize;

    protected RadiationBurstParticle(ClientLevel level, double x, double y, double z,
                                     double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd, sprites);
        // Server bursts arrive with a small speed (e.g. 0.01-0.05); a random outward kick on top
        // makes them spread from the point of impact.
        this.xd += (this.random.nextDouble() - 0.5) * 0.2;
        this.yd += (this.random.nextDouble() - 0.5) * 0.2;
        this.zd += (this.random.nextDouble() - 0.5) * 0.2;
        // The speed falls to 0.85^8, about 0.27 of the start, by the shortest lifetime.
        this.friction = 0.85f;
        // Lives 8 to 13 ticks.
        this.lifetime = 8 + this.random.nextInt(6);
        // Starts 0.12 to 0.20 in size.
        this.startSize = 0.12f + this.random.nextFloat() * 0.08f;
        this.quadSize = this.startSize;
        // Red varies from 0.6 to 0.9 with green at 1, giving a yellow-green tint.
        this.setColor(0.6f + this.random.nextFloat() * 0.3f, 1.0f, 0.2f);
    }

    @Override
    public void tick() {
        // The base tick sets a linear alpha, which is overwritten below.
        super.tick();
        float t = (float) this.age / this.lifetime;
        // Linear shrink to zero; halfway through life the size is halved.
        this.quadSize = this.startSize * (1f - t);
        // A quadratic fade stays bright longer; at t 0.5 alpha is 0.75, not 0.5.
        this.alpha = 1f - t * t;
    }

    public record Factory(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new RadiationBurstParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
