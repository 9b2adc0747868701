// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; one process, so vanilla packets sent to the client have nothing to carry and are dropped.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {

    public void send(Packet<?> packet) { }
}
