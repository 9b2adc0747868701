// Stand-in for NeoForge's ClientPacketDistributor: client -> server sends, routed through LocalNetwork as sent by the local player's server player.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.LocalNetwork;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        if (local == null || mc.getConnection() == null || server == null)
            throw new IllegalStateException("Cannot send serverbound payloads without a connection");
        ServerPlayer sender = server.getPlayerList().getPlayer(local.getUUID());
        if (sender == null) throw new IllegalStateException("The local player is not on the server");
        LocalNetwork.sendToServer(sender, payload);
        for (CustomPacketPayload p : payloads) LocalNetwork.sendToServer(sender, p);
    }
}
