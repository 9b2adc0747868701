// Stand-in for FTB Teams' team: its id and its members; getOnlineMembers filters them by the server's player list.
package dev.ftb.mods.ftbteams.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import net.minecraft.server.level.ServerPlayer;

public final class Team {
    private final UUID id;
    private final Set<ServerPlayer> members = new CopyOnWriteArraySet<>();

    Team(String name) { id = UUID.nameUUIDFromBytes(("team:" + name).getBytes(StandardCharsets.UTF_8)); }

    public UUID getId() { return id; }

    public Collection<ServerPlayer> getOnlineMembers() {
        List<ServerPlayer> online = new ArrayList<>();
        for (ServerPlayer p : members) if (p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p) online.add(p);
        return online;
    }

    boolean has(ServerPlayer player) { return members.contains(player); }
    void add(ServerPlayer player) { members.add(player); }
    void remove(ServerPlayer player) { members.remove(player); }
}
