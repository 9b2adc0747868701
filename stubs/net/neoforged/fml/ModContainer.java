// Stand-in for NeoForge's ModContainer: a loaded mod's info, its own mod event bus (IModBusEvent only) and the configs it registered.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;
    private final IEventBus eventBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public ModContainer(String modId, String version, String displayName, String description, Map<String, Object> properties) {
        this.info = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
            @Override public String getDisplayName() { return displayName; }
            @Override public String getDescription() { return description; }
            @Override public Map<String, Object> getModProperties() { return properties; }
        };
    }

    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }
    public IEventBus getEventBus() { return eventBus; }
    public List<ModConfig> getConfigs() { return configs; }

    /** Default file name: "<modid>-<type>.toml". */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, getModId(), fileName));
    }

    /** Host: loads each config under runDir and posts ModConfigEvent.Loading on this mod's bus. */
    public void loadConfigs(Path runDir) {
        for (ModConfig c : configs) {
            c.load(runDir);
            eventBus.post(new ModConfigEvent.Loading(c));
        }
    }

    /** Host: re-reads each file (after it was edited) and posts ModConfigEvent.Reloading. */
    public void reloadConfigs(Path runDir) {
        for (ModConfig c : configs) {
            c.load(runDir);
            eventBus.post(new ModConfigEvent.Reloading(c));
        }
    }
}
