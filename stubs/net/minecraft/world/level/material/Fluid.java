// Stand-in for Minecraft's Fluid: a fluid kind with the tags it belongs to and the block that holds it as a source.
package net.minecraft.world.level.material;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Fluid {
    final Set<TagKey<Fluid>> tags;
    final Supplier<Block> block;
    private final FluidState state = new FluidState(this);

    Fluid(Set<TagKey<Fluid>> tags, Supplier<Block> block) { this.tags = tags; this.block = block; }

    public FluidState defaultFluidState() { return state; }
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
}
