/*
 * A drifting smoke particle. The constructor sets the motion, lift, size and a random shade. tick
 * runs the base movement, advances the sprite frame by age, and scales size up and alpha down from
 * the fraction of life used. The Factory only forwards the spawn values and the sprite set.
 */
package by.TeldeNex.pud.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Murky green smoke puff that rises slowly, swells and thins out. */
public class RadiationFumeParticle extends SingleQuadParticle {
    /**
     * Kept so the frame can be chosen again each tick.
     */
    private final SpriteSet sprites;
    private final float startSize;

    protected RadiationFumeParticle(ClientLevel level, double x, double y, double z,
                                    double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.sprites = sprites;
        // Horizontal jitter of up to ±0.005 per puff stops stacked puffs from rising as one.
        this.xd = xd + (this.random.nextDouble() - 0.5) * 0.01;
        this.yd = yd;
        this.zd = zd + (this.random.nextDouble() - 0.5) * 0.01;
        // A slight lift keeps smoke drifting up even when spawned with no vertical motion.
        this.gravity = -0.002f;
        // Motion is kept at 0.95 each tick, so the spawn push dies away slowly.
        this.friction = 0.95f;
        // Lives 40 to 69 ticks.
        this.lifetime = 40 + this.random.nextInt(30);
        // Starts 0.18 to 0.28 in size.
        this.startSize = 0.18f + this.random.nextFloat() * 0.1f;
        this.quadSize = this.startSize;
        // One shade factor scales all channels, so puffs differ in darkness but not in hue; shade
        // 0.9 gives (0.36, 0.54, 0.27).
        float shade = 0.8f + this.random.nextFloat() * 0.2f;
        this.setColor(0.4f * shade, 0.6f * shade, 0.3f * shade);
        this.alpha = 0.6f;
        // Picks the first frame for age 0 before the first tick.
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        this.setSpriteFromAge(this.sprites);
        float t = (float) this.age / this.lifetime;
        // Grows linearly to twice the start size at the end of life.
        this.quadSize = this.startSize * (1f + t);
        // Fades from 0.6 to 0 linearly; at t 0.5 alpha is 0.3.
        this.alpha = 0.6f * (1f - t);
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public record Factory(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new RadiationFumeParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
