/*
 * Dirt that turns back into vanilla dirt when water touches it. The constructor turns on random
 * ticks, and each random tick with water above or beside the block has a 30% chance to replace it
 * and show water particles.
 */
package by.TeldeNex.pud.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class RadiationDirtBlock extends Block {
    public RadiationDirtBlock(BlockBehaviour.Properties properties) {
        // Without randomTicks() the game never calls randomTick for this block, so it would never
        // revert.
        super(properties.randomTicks());
    }

    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        if (!isWaterloggedNear(level, pos)) return;
        if (rand.nextFloat() < 0.3f) {
            // Flag 3 updates the neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
            level.sendParticles(
                ParticleTypes.FALLING_WATER,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                6, 0.2, 0.2, 0.2, 0.01
            );
        }
    }

    private static boolean isWaterloggedNear(ServerLevel level, BlockPos pos) {
        if (level.getBlockState(pos.above()).getFluidState().is(FluidTags.WATER)) return true;
        for (var d : Direction.values()) {
            // Water below does not count. Each other side is checked through the neighbour state's
            // fluid and through the level's fluid state at that spot.
            if (d == Direction.DOWN) continue;
            BlockPos np = pos.relative(d);
            BlockState ns = level.getBlockState(np);
            if (ns.getFluidState().is(FluidTags.WATER)) return true;
            if (level.getFluidState(np).is(FluidTags.WATER)) return true;
        }
        return false;
    }
}
