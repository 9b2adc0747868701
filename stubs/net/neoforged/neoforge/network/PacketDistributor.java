// Stand-in for NeoForge's PacketDistributor: server -> client sends, routed through LocalNetwork; "all players" are those of the integrated server.
package net.neoforged.neoforge.network;

import java.util.Objects;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalNetwork.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) LocalNetwork.sendToClient(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Uses the client's integrated server, so this throws without one; NeoForge takes the
        // current server.
        MinecraftServer server = Objects.requireNonNull(Minecraft.getInstance().getSingleplayerServer(), "Cannot send clientbound payloads on the client");
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendToPlayer(p, payload, payloads);
    }
}
