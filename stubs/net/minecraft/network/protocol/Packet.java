// Stand-in for Minecraft's Packet: marker for the vanilla packets the mod sends through a player's connection.
package net.minecraft.network.protocol;

/**
 * The game's Packet also declares type() and handle().
 */
public interface Packet<T> {
}
