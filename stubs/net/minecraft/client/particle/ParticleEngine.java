// Stand-in for Minecraft's ParticleEngine: providers by particle type (from RegisterParticleProvidersEvent) and the live particles, ticked each client tick; no sprites are loaded, nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new ConcurrentHashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** No particle textures are loaded here, so a type's sprite set has no frames. */
    private static final SpriteSet NO_SPRITES = () -> null;

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(NO_SPRITES));
    }

    /** Spawns a particle through its type's provider; null when the type has no provider (vanilla ones are not rebuilt). */
    @SuppressWarnings("unchecked")
    public Particle createParticle(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Particle p = provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd, level.getRandom());
        // No cap here; Minecraft keeps at most 16384 particles per render group, dropping the
        // oldest.
        if (p != null) synchronized (particles) { particles.add(p); }
        return p;
    }

    public void tick() {
        synchronized (particles) {
            particles.removeIf(p -> {
                p.tick();
                return !p.isAlive();
            });
        }
    }
}
