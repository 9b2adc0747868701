/*
 * A glow speck keeps its spawn motion, slowed by friction, ignores gravity and collisions, renders
 * at full light, and fades linearly over its life while stepping through the sprite frames.
 * RadiationBurstParticle extends it and overrides the size, colour and fade after these steps run.
 */
package by.TeldeNex.pud.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Small full-bright green speck that drifts with its spawn motion and fades out; also the base of the burst. */
public class RadiationGlowParticle extends SingleQuadParticle {
    /**
     * Kept so the frame can follow the age on each tick.
     */
    private final SpriteSet sprites;

    protected RadiationGlowParticle(ClientLevel level, double x, double y, double z,
                                    double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.sprites = sprites;
        // The emitters' motion is kept as given (e.g. a slow 0.01-0.03 rise).
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // No gravity and no physics, so specks drift through blocks without falling or stopping.
        this.gravity = 0f;
        // Speed is kept at 0.96 each tick, so the given motion slows gradually.
        this.friction = 0.96f;
        this.hasPhysics = false;
        // Lives 20 to 39 ticks.
        this.lifetime = 20 + this.random.nextInt(20);
        // Size is 0.06 to 0.11.
        this.quadSize = 0.06f + this.random.nextFloat() * 0.05f;
        // Red varies from 0.35 to 0.55 with green at 1, so tints range from pure to slightly
        // yellow green.
        this.setColor(0.35f + this.random.nextFloat() * 0.2f, 1.0f, 0.3f);
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        this.setSpriteFromAge(this.sprites);
        // Linear fade to 0 at the end of life; subclasses overwrite it after calling this.
        this.alpha = 1f - (float) this.age / this.lifetime;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Packs the maximum block and sky light (15 << 4 | 15 << 20), so the speck glows in the
        // dark.
        return 15728880;
    }

    public record Factory(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new RadiationGlowParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
