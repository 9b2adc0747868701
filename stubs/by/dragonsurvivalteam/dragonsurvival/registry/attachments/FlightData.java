// Stand-in for Dragon Survival's FlightData: whether a player may fly as a dragon and has the wings spread (one per player UUID, shared by both sides).
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class FlightData {
    private static final Map<UUID, FlightData> DATA = new ConcurrentHashMap<>();

    public boolean hasFlight;
    public boolean areWingsSpread;

    public static FlightData getData(Player player) { return DATA.computeIfAbsent(player.getUUID(), k -> new FlightData()); }

    /** Sends the state to the client; here both sides already read the same object. */
    public void sync(ServerPlayer player) {}
}
