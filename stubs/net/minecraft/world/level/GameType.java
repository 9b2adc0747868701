// Stand-in for Minecraft's GameType: the game modes (set on a player by the host).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
