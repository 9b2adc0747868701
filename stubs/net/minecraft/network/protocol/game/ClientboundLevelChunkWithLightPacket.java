// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: names the chunk (and light engine) to resend.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.server.level.ThreadedLevelLightEngine;

/**
 * Keeps the live chunk; the game copies its data when built.
 */
public record ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine light, BitSet skyChangedLightSectionFilter,
        BitSet blockChangedLightSectionFilter) implements net.minecraft.network.protocol.Packet<Object> {
}
