// Stand-in for Minecraft's FluidState: the fluid in a block (source only), its tags, and the block that holds it.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    public BlockState createLegacyBlock() { return fluid.block.get().defaultBlockState(); }
}
