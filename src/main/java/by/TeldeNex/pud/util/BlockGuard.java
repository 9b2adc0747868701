package by.TeldeNex.pud.util;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The one guard of every block-destruction path (blasts, carving, ore drops): blocks it names are
 * never removed. It reads only the state, since the section carvers have no level or position.
 */
public final class BlockGuard {

    private BlockGuard() {}

    public static boolean isUnbreakable(BlockState state) {
        if (state == null) return false;
        // A negative destroy time marks blocks that cannot be mined, as bedrock, barriers, portal
        // frames and command blocks have; the named blocks are kept even if that changes.
        return state.getBlock().defaultDestroyTime() < 0
                || state.is(Blocks.BEDROCK)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.REINFORCED_DEEPSLATE);
    }
}
