// Stand-in for NeoForge's ModContainer: a loaded mod's info, its own mod event bus (IModBusEvent only) and the configs it registered, whose files it watches for edits.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import org.slf4j.LoggerFactory;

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

    /** Default file name: "<modid>-<type>.toml". */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /** Host: loads each config under runDir and posts ModConfigEvent.Loading on this mod's bus, then watches the files. */
    public void loadConfigs(Path runDir) {
        for (ModConfig c : configs) {
            c.load(runDir);
            eventBus.post(new ModConfigEvent.Loading(c));
        }
        watchConfigs(runDir);
    }

    /** NeoForge's config watcher: a file edited on disk is read again and ModConfigEvent.Reloading is posted, on the watcher's thread.
     *  An edit is taken at the second look (250 ms apart), so a writer has finished. */
    private void watchConfigs(Path runDir) {
        Thread watcher = new Thread(() -> {
            Set<ModConfig> seen = new HashSet<>();
            while (true) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                for (ModConfig c : configs) {
                    if (!c.getSpec().fileEdited() || seen.add(c)) continue;
                    seen.remove(c);
                    try {
                        c.load(runDir);
                        eventBus.post(new ModConfigEvent.Reloading(c));
                    } catch (RuntimeException e) {
                        LoggerFactory.getLogger("ConfigWatcher").error("Reloading {} failed", c.getFullPath(runDir), e);
                    }
                }
            }
        }, "Config watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Host: re-reads each file (after it was edited) and posts ModConfigEvent.Reloading. */
    public void reloadConfigs(Path runDir) {
        for (ModConfig c : configs) {
            c.load(runDir);
            eventBus.post(new ModConfigEvent.Reloading(c));
        }
    }
}
