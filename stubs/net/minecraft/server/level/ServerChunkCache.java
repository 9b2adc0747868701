// Stand-in for Minecraft's ServerChunkCache: chunk lookup without loading, chunk tickets (which load the chunks around them and keep them ticking), the light engine and the chunk map.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    /** Chunks this far (in chunks) from a player are loaded and sent to that player. */
    public static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    public final ChunkMap chunkMap;
    private final Map<Long, Integer> tickets = new ConcurrentHashMap<>();
    /** The tickets held; an identical one added again is the same ticket (the game renews its timeout). */
    private final Set<Ticket> held = ConcurrentHashMap.newKeySet();

    private record Ticket(TicketType type, ChunkPos pos, int radius) {}

    ServerChunkCache(ServerLevel level) { this.level = level; this.chunkMap = new ChunkMap(level); }

    /** The chunk if it is loaded, else null (nothing is loaded by this call). */
    public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }

    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        if (!held.add(new Ticket(type, pos, radius))) return;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                // Each chunk is loaded at once here, unlike the game, which loads ticketed chunks
                // asynchronously.
                level.getChunk(pos.x() + dx, pos.z() + dz);
                tickets.merge(ChunkPos.pack(pos.x() + dx, pos.z() + dz), 1, Integer::sum);
            }
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // A ticket stays until it is removed here; the game lets portal tickets time out.
        if (!held.remove(new Ticket(type, pos, radius))) return;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                tickets.computeIfPresent(ChunkPos.pack(pos.x() + dx, pos.z() + dz), (k, n) -> n > 1 ? n - 1 : null);
    }

    /** Whether a ticket keeps this chunk ticking. */
    public boolean hasTicket(int x, int z) { return tickets.containsKey(ChunkPos.pack(x, z)); }
}
