// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; one process, so vanilla packets sent to the client have nothing to carry and are dropped.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { }
}
