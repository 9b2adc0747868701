// Stand-in for FTB Chunks' claim manager: the claimed chunks per dimension in a map; getChunk answers a chunk's claim or null.
package dev.ftb.mods.ftbchunks.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class ClaimedChunkManager {
    private final Map<ResourceKey<Level>, Map<ChunkPos, ClaimedChunk>> claims = new ConcurrentHashMap<>();

    public ClaimedChunk getChunk(ResourceKey<Level> dimension, ChunkPos pos) {
        return claims.getOrDefault(dimension, Map.of()).get(pos);
    }

    /** The team claims the chunk; false when it is claimed already. */
    public boolean claim(ResourceKey<Level> dimension, ChunkPos pos, UUID teamId) {
        return claims.computeIfAbsent(dimension, k -> new ConcurrentHashMap<>()).putIfAbsent(pos, new ClaimedChunk(teamId)) == null;
    }

    public boolean unclaim(ResourceKey<Level> dimension, ChunkPos pos) {
        Map<ChunkPos, ClaimedChunk> claimed = claims.get(dimension);
        return claimed != null && claimed.remove(pos) != null;
    }
}
