// Stand-in for Minecraft's Heightmap: the height types and which blocks count for each; heights are read live from the block map (Level.getHeight), so priming has nothing to rebuild.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Heightmap {
    /** Nothing is cached per chunk here: every height query scans the current blocks. */
    public static void primeHeightmaps(LevelChunk chunk, Set<Types> types) {}

    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        /**
         * Leaves count here; Minecraft leaves them out of this type.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> s.blocksMotion() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
