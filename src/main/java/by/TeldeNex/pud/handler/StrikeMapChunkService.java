package by.TeldeNex.pud.handler;

import by.TeldeNex.pud.network.MinimapChunkDataPayload;
import by.TeldeNex.pud.network.ModNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Terrain for the strike map: answers each request with a 64x64 grid of top-block map colours
 * around the player, sampled as MinimapRenderer samples it on the client. Cells over unloaded
 * chunks are 0 (no data). The client asks again every few seconds while the map is open.
 */
public final class StrikeMapChunkService {

    private static final int GRID = MinimapChunkDataPayload.GRID;
    /** The smallest half-range sampled, as MinimapRenderer samples it. */
    private static final double MIN_RANGE = 16.0;

    private StrikeMapChunkService() {}

    public static void handle(ServerPlayer player, boolean active, double range) {
        // The screen sends (false, 0) when it closes; nothing is pushed without a request.
        if (!active) return;
        ServerLevel level = player.level();

        // The range goes back in the payload; the client keeps a grid only if it matches its own.
        double half = Math.max(MIN_RANGE, range);
        double cx = player.getX();
        double cz = player.getZ();
        // Each cell spans this many blocks: with the minimum half-range of 16 and a 64-cell grid,
        // 32 / 64 = 0.5 blocks per cell.
        double cell = (half * 2.0) / GRID;
        int[] grid = new int[GRID * GRID];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int gz = 0; gz < GRID; gz++) {
            for (int gx = 0; gx < GRID; gx++) {
                // Samples the centre of each cell, so cell 0 at half-range 16 reads the block at
                // cx - 16 + 0.25.
                int bx = Mth.floor(cx - half + (gx + 0.5) * cell);
                int bz = Mth.floor(cz - half + (gz + 0.5) * cell);
                // Unloaded chunks are skipped, so a request never loads terrain and those cells
                // stay 0.
                if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
                // WORLD_SURFACE is the Y above the top block.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                // Clamped so an empty column, whose height is the world bottom, still reads a
                // block inside the world.
                pos.set(bx, Math.max(level.getMinY(), y - 1), bz);
                MapColor color = level.getBlockState(pos).getMapColor(level, pos);
                // The alpha bits are forced on so a coloured cell is never 0. A block with no map
                // colour stays 0, the same as no data.
                if (color != null && color.col != 0) grid[gz * GRID + gx] = 0xFF000000 | color.col;
            }
        }
        ModNetwork.sendMinimapChunkData(player, new MinimapChunkDataPayload(cx, cz, half, grid));
    }
}
