// Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states; starts as one state per layer (the flat world) and copies to a full array on the first write; counts non-air and randomly ticking blocks.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] layers;
    private BlockState[] states;
    private int nonAir, ticking;

    public LevelChunkSection(PalettedContainerFactory factory) { this((BlockState[]) null); }

    /** A section whose layer y (0-15) holds layers[y] everywhere; null means all air. */
    LevelChunkSection(BlockState[] layers) {
        BlockState air = Blocks.AIR.defaultBlockState();
        this.layers = layers != null ? layers : filled(air);
        for (BlockState s : this.layers) {
            if (!s.isAir()) nonAir += 256;
            if (s.isRandomlyTicking()) ticking += 256;
        }
    }

    private static BlockState[] filled(BlockState s) {
        BlockState[] a = new BlockState[16];
        Arrays.fill(a, s);
        return a;
    }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState[] a = states;
        return a != null ? a[index(x, y, z)] : layers[y];
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /**
     * The useLocks flag is ignored: every write takes this section's monitor, whereas Minecraft
     * skips its lock check when the flag is false.
     */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = getBlockState(x, y, z);
        if (old == state) return old;
        if (states == null) {
            BlockState[] a = new BlockState[4096];
            for (int ly = 0; ly < 16; ly++) Arrays.fill(a, ly << 8, (ly + 1) << 8, layers[ly]);
            states = a;
        }
        states[index(x, y, z)] = state;
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        if (old.isRandomlyTicking()) ticking--;
        if (state.isRandomlyTicking()) ticking++;
        return old;
    }

    /** Whether some block of the section matches (the game asks its palette, so it may also answer for a state no longer present). */
    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) {
        for (BlockState s : states != null ? states : layers) if (predicate.test(s)) return true;
        return false;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }
    public boolean isRandomlyTicking() { return ticking > 0; }
}
