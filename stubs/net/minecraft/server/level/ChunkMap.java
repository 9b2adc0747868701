// Stand-in for Minecraft's ChunkMap: answers which players are within view distance of a chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            // This stub checks a square of fixed radius; the game uses the server's configurable
            // view distance.
            int d = Math.max(Math.abs((p.getBlockX() >> 4) - pos.x()), Math.abs((p.getBlockZ() >> 4) - pos.z()));
            if (onlyOnBoundary ? d == ServerChunkCache.VIEW_DISTANCE : d <= ServerChunkCache.VIEW_DISTANCE) out.add(p);
        }
        return out;
    }
}
