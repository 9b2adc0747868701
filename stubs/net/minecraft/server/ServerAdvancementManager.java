// Stand-in for Minecraft's ServerAdvancementManager: the server's advancements by id (filled by the host from the mod's data).
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new ConcurrentHashMap<>();

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
    public void add(Identifier id, AdvancementHolder holder) { advancements.put(id, holder); }
}
