// Stand-in for Minecraft's ClientPacketListener: the client's connection in single-player; the tab list is the integrated server's player list.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfos = new ConcurrentHashMap<>();

    /** The tab-list entry of an online player, or null when no such player is on the server. */
    public PlayerInfo getPlayerInfo(UUID id) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(id);
        if (player == null) {
            playerInfos.remove(id);
            return null;
        }
        return playerInfos.computeIfAbsent(id, k -> new PlayerInfo(player.getGameProfile()));
    }
}
