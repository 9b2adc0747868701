package by.TeldeNex.pud;

import by.TeldeNex.pud.block.entity.ModBlockEntities;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.effect.ModEffects;
import by.TeldeNex.pud.entity.ModEntities;
import by.TeldeNex.pud.menu.ModMenus;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.registry.ModBlocks;
import by.TeldeNex.pud.registry.ModCreativeTab;
import by.TeldeNex.pud.registry.ModItems;
import by.TeldeNex.pud.registry.ModLootModifiers;
import by.TeldeNex.pud.registry.ModParticles;
import by.TeldeNex.pud.registry.ModSounds;
import by.TeldeNex.pud.util.PudSerializers;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pu_Dragon - Main Mod Class
 * --------------------------
 * Created by {@link Launch}. Registers the configs, the network listener and
 * all DeferredRegister instances, and provides common helpers (like res).
 */
public class Pu_Dragon {
    // Mod constants
    public static final String MODID = "pu_dragon";

    /** Main logger accessible statically by other mod classes. */
    public static final Logger LOGGER = LoggerFactory.getLogger(Pu_Dragon.class);

    // Version string (populated from ModContainer)
    private static String version = "unknown";

    public static String getVersion() {
        return version;
    }

    /**
     * Create a namespaced identifier for this mod.
     */
    public static Identifier res(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }

	public Pu_Dragon(IEventBus bus, ModContainer container) {

        // Placing the server config under a subfolder gives it the file path "PU
        // Dragon/pu_dragon_server.toml" instead of the default name.
        container.registerConfig(ModConfig.Type.SERVER, by.TeldeNex.pud.config.ModConfig.SPEC, "PU Dragon/" + "pu_dragon_server.toml");
        container.registerConfig(ModConfig.Type.CLIENT, ModConfigClient.SPEC);
        // This overwrites the "unknown" placeholder. Code that reads getVersion before this
        // constructor runs still gets "unknown".
        version = container.getModInfo().getVersion().toString();
        LOGGER.info("PuDragon v{} initialized", version);

        // The payload handlers are registered through the mod event bus, so they take part in the
        // same setup phase as the registries below.
        bus.addListener(ModNetwork::register);
        // The server's update check, which tells the admins online of a newer version, starts with the server.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> ServerUpdateChecker.checkForUpdate(event.getServer()));

        // ==== Register content ====
        ModItems.ITEMS.register(bus);
        // Each DeferredRegister must be attached to the mod bus during construction, or its
        // entries are never registered.
        ModBlocks.BLOCKS.register(bus);
        ModParticles.PARTICLES.register(bus);
        ModCreativeTab.CREATIVE_MODE_TABS.register(bus);
        ModEntities.ENTITIES.register(bus);
        ModEffects.EFFECTS.register(bus);
        ModSounds.SOUNDS.register(bus);
        ModMenus.MENUS.register(bus);
        ModBlockEntities.BLOCK_ENTITIES.register(bus);
        PudSerializers.SERIALIZERS.register(bus);
        ModLootModifiers.LOOT_MODIFIERS.register(bus);

        LOGGER.info("PuDragon mod bootstrap completed (Launch -> Pu_Dragon)");
    }
}
