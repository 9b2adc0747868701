/*
 * Right-click compass that, on the server only, samples a grid of loaded chunks around the player
 * for chunk radiation and reports the closest hit. use() calls findNearest, which returns a small
 * int array, then turns its chunk coordinates into a block distance, a compass direction from
 * dirKey and the chunk-centre coordinates for the chat message.
 */
package by.TeldeNex.pud.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Radiation Chunk Compass. Finds the nearest loaded chunk with non-zero
 * radiation within 8 chunks and prints direction + distance + radiation
 * level. Recharge 2 s.
 */
public class RadiationChunkCompassItem extends Item {

    /**
     * The loops step by 2 from -8 to +8, so 9 offsets per axis and 81 sampled chunks, not every
     * chunk in the square.
     */
    private static final int SEARCH_CHUNKS = 8; // ±8 chunks → 128 blocks

    public RadiationChunkCompassItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) {
            int[] best = findNearest(sp);
            if (best == null) {
                sp.sendSystemMessage(Component.translatable("message.pud.compass.none"));
            } else {
                // The cast truncates the square root before the multiply by 16: dist2 = 20
                // (offsets 2, 4) gives sqrt 4.47, then 4, then 64 blocks.
                int distBlocks = (int) Math.sqrt(best[0]) * 16;
                // Offsets run from the player's block to the target chunk's centre, block 8 of 16;
                // dirKey uses their signs.
                int dx = (best[1] << 4) + 8 - sp.getBlockX();
                int dz = (best[2] << 4) + 8 - sp.getBlockZ();
                sp.sendSystemMessage(Component.translatable("message.pud.compass.found",
                        Component.translatable(dirKey(dx, dz)),
                        distBlocks,
                        best[3],
                        (best[1] << 4) + 8,
                        (best[2] << 4) + 8));
            }
            // Both hands get the same 40-tick (2 s) cooldown on the stack that was used.
            if (hand == InteractionHand.MAIN_HAND) {
                sp.getCooldowns().addCooldown(stack, 40);
            } else {
                sp.getCooldowns().addCooldown(stack, 40);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Scans the surrounding chunks for the closest one with non-zero radiation. */
    private static int[] findNearest(ServerPlayer sp) {
        int pcx = sp.getBlockX() >> 4;
        int pcz = sp.getBlockZ() >> 4;
        // Samples every second chunk in the square around the player, probing the
        // chunk centre at the player's Y; returns {dist2, cx, cz, rad} or null.
        int[] best = null;
        for (int dx = -SEARCH_CHUNKS; dx <= SEARCH_CHUNKS; dx += 2) {
            for (int dz = -SEARCH_CHUNKS; dz <= SEARCH_CHUNKS; dz += 2) {
                int cx = pcx + dx;
                int cz = pcz + dz;
                // Unloaded chunks are skipped, so the search never forces a chunk to load.
                if (!sp.level().hasChunk(cx, cz)) continue;
                BlockPos probe = new BlockPos((cx << 4) + 8, sp.getBlockY(), (cz << 4) + 8);
                int rad = 0;
                // Any failure in the radiation lookup counts as zero radiation, which skips that
                // chunk.
                try {
                    rad = by.TeldeNex.pud.radiation.RadiationChunkHandler.getChunkRadiationAt(sp, probe);
                } catch (Throwable ignored) {}
                if (rad <= 0) continue;
                int dist2 = dx * dx + dz * dz;
                // Strict less-than keeps the first chunk found on a distance tie; dx is scanned
                // from negative to positive.
                if (best == null || dist2 < best[0]) {
                    best = new int[] { dist2, cx, cz, rad };
                }
            }
        }
        return best;
    }

    /**
     * The axis with the larger offset wins, and a tie goes to east or west. With dx = -5 and dz =
     * 3 the result is west. Positive dz maps to south, matching +Z in the world.
     */
    private static String dirKey(int dx, int dz) {
        String x = Math.abs(dx) >= Math.abs(dz)
                ? (dx >= 0 ? "message.pud.compass.dir.east" : "message.pud.compass.dir.west")
                : (dz >= 0 ? "message.pud.compass.dir.south" : "message.pud.compass.dir.north");
        return x;
    }
}
