package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.PlutoniumDragonEvents;
import by.TeldeNex.pud.network.MinimapChunkDataPayload;
import by.TeldeNex.pud.network.ModNetwork;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Terrain for the strike map: answers each request with a 64x64 grid of top-block map colours
 * around the player, sampled as MinimapRenderer samples it on the client. Cells over unloaded
 * chunks are 0 (no data). Plutonium dragons only; the client asks again every few seconds.
 */
@EventBusSubscriber(modid = "pu_dragon")
public final class StrikeMapChunkService {

    private static final int GRID = MinimapChunkDataPayload.GRID;
    private static final double MIN_RANGE = 16.0;
    private static final double MAX_RANGE = 512.0;
    /** Requests closer together than this are dropped. */
    private static final long MIN_INTERVAL_TICKS = 5;

    private static final Map<UUID, Long> LAST_REQUEST_TICK = new ConcurrentHashMap<>();

    private StrikeMapChunkService() {}

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_REQUEST_TICK.remove(event.getEntity().getUUID());
    }

    public static void handle(ServerPlayer player, boolean active, double range) {
        // The screen sends (false, 0) when it closes.
        if (!active) {
            LAST_REQUEST_TICK.remove(player.getUUID());
            return;
        }
        if (!PlutoniumDragonEvents.isPlutoniumDragon(player)) return;
        ServerLevel level = player.level();
        long now = level.getGameTime();
        Long last = LAST_REQUEST_TICK.get(player.getUUID());
        if (last != null && now - last < MIN_INTERVAL_TICKS) return;
        LAST_REQUEST_TICK.put(player.getUUID(), now);

        // The requested range goes back unchanged (within bounds): the client matches it.
        double half = Double.isNaN(range) ? MIN_RANGE : Math.max(MIN_RANGE, Math.min(MAX_RANGE, range));
        double cx = player.getX();
        double cz = player.getZ();
        double cell = (half * 2.0) / GRID;
        int[] grid = new int[GRID * GRID];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int gz = 0; gz < GRID; gz++) {
            for (int gx = 0; gx < GRID; gx++) {
                int bx = Mth.floor(cx - half + (gx + 0.5) * cell);
                int bz = Mth.floor(cz - half + (gz + 0.5) * cell);
                if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
                // WORLD_SURFACE is the Y above the top block.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                pos.set(bx, Math.max(level.getMinY(), y - 1), bz);
                MapColor color = level.getBlockState(pos).getMapColor(level, pos);
                if (color != null && color.col != 0) grid[gz * GRID + gx] = 0xFF000000 | color.col;
            }
        }
        ModNetwork.sendMinimapChunkData(player, new MinimapChunkDataPayload(cx, cz, half, grid));
    }
}
