// Stand-in for Dragon Survival's ServerFlightHandler: a player flies when a dragon with flight has the wings spread and is off the ground.
package by.dragonsurvivalteam.dragonsurvival.server.handlers;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.FlightData;
import net.minecraft.world.entity.player.Player;

public class ServerFlightHandler {
    public static boolean isFlying(Player player) {
        FlightData flight = FlightData.getData(player);
        return DragonStateProvider.getData(player).isDragon() && flight.hasFlight && flight.areWingsSpread && !player.onGround();
    }
}
