package by.TeldeNex.pud.util;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The one guard of every block-destruction path (blasts, carving, ore drops): blocks it names are
 * never removed. It reads only the state, since the section carvers have no level or position.
 */
public final class BlockGuard {

    private BlockGuard() {}

    /** Blocks that cannot be mined (negative destroy time), and bedrock, as the blast code tests. */
    public static boolean isUnbreakable(BlockState state) {
        // Reads the block's default destroy time, not the per-state one. Blocks registered with
        // strength(-1), such as radiation_portal, fall under the first test.
        return state.getBlock().defaultDestroyTime() < 0 || state.is(Blocks.BEDROCK);
    }
}
