package by.TeldeNex.pud;

import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;

/**
 * Launch
 * -------------------------
 * Entry point for the mod.
 *
 * Responsibilities:
 *  - Register lifecycle listeners for config loading/reloading and
 *    delegate to {@link ModConfig} and {@link ModConfigClient} for actual handling.
 *  - Create the {@link Pu_Dragon} instance that performs the remaining setup.
 */
@Mod("pu_dragon")
public final class Launch {

    /**
     * Both config specs share the same Loading and Reloading events, so each listener checks the
     * spec by identity and only forwards events for its own config.
     */
    public Launch(IEventBus bus, ModContainer container) {

        bus.addListener(ModConfigEvent.Loading.class, event -> {
            if (event.getConfig().getSpec() == ModConfig.SPEC) {
                ModConfig.onLoad(event);
            }
        });

        bus.addListener(ModConfigEvent.Reloading.class, event -> {
            if (event.getConfig().getSpec() == ModConfig.SPEC) {
                ModConfig.onReload(event);
            }
        });

        // Client config loading is kept in listeners separate from the server config, so one
        // handler never sees the other's values.
        bus.addListener(ModConfigEvent.Loading.class, event -> {
            if (event.getConfig().getSpec() == ModConfigClient.SPEC) {
                ModConfigClient.onLoad(event);
            }
        });

        bus.addListener(ModConfigEvent.Reloading.class, event -> {
            if (event.getConfig().getSpec() == ModConfigClient.SPEC) {
                ModConfigClient.onReload(event);
            }
        });

        // Listeners are added before Pu_Dragon registers the configs, so the first Loading event
        // cannot be missed.
        new Pu_Dragon(bus, container);
        Pu_Dragon.LOGGER.info("PuDragon mod bootstrap completed (Launch -> Pu_Dragon)");

    }
}
