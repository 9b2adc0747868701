/*
 * Registers a sprite-set particle provider for each of the three radiation particle types on the
 * client, so each Factory constructor receives the sprites loaded for its type and can build
 * particles with them.
 */
package by.TeldeNex.pud.client;

import by.TeldeNex.pud.registry.ModParticles;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

@EventBusSubscriber(modid = "pu_dragon", value = Dist.CLIENT)
public class ModParticleFactories {

    @SubscribeEvent
    public static void registerParticleFactories(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(
                ModParticles.RADIATION_GLOW.get(),
                RadiationGlowParticle.Factory::new
        );
        event.registerSpriteSet(
                ModParticles.RADIATION_BURST.get(),
                RadiationBurstParticle.Factory::new
        );
        event.registerSpriteSet(
                ModParticles.RADIATION_FUME.get(),
                RadiationFumeParticle.Factory::new
        );
    }
}
