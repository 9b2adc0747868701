// Stand-in for Minecraft's ClientGamePacketListener: the client side's handler type of game packets (no handling here).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
