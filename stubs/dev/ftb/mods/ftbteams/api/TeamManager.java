// Stand-in for FTB Teams' team manager: teams by name, each player in at most one; getTeamForPlayer answers the player's team.
package dev.ftb.mods.ftbteams.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;

public final class TeamManager {
    private final Map<String, Team> teams = new ConcurrentHashMap<>();

    public Optional<Team> getTeamForPlayer(ServerPlayer player) {
        return teams.values().stream().filter(t -> t.has(player)).findFirst();
    }

    /** The player leaves its team and joins the named one (made when new). */
    public void join(String name, ServerPlayer player) {
        leave(player);
        teams.computeIfAbsent(name, Team::new).add(player);
    }

    public void leave(ServerPlayer player) { teams.values().forEach(t -> t.remove(player)); }
}
