// Stand-in for Dragon Survival's DragonStateProvider: each player's DragonStateHandler, kept per player UUID (shared by the server player and the LocalPlayer).
package by.dragonsurvivalteam.dragonsurvival.common.capability;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DragonStateProvider {
    private static final Map<UUID, DragonStateHandler> HANDLERS = new ConcurrentHashMap<>();

    public static DragonStateHandler getData(Player player) { return HANDLERS.computeIfAbsent(player.getUUID(), k -> new DragonStateHandler()); }

    /** The handler of a player; empty for other entities. */
    public static Optional<DragonStateHandler> getOptional(Entity entity) {
        return entity instanceof Player player ? Optional.of(getData(player)) : Optional.empty();
    }
}
