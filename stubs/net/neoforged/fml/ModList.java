// Stand-in for NeoForge's ModList: the loaded mods (ids, with a container for each mod the host loaded).
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, Optional<ModContainer>> mods = new ConcurrentHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** Host: marks a mod id as loaded; container may be null for mods present only by id. */
    public void add(String modId, ModContainer container) { mods.put(modId, Optional.ofNullable(container)); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return mods.getOrDefault(modId, Optional.empty()); }
}
