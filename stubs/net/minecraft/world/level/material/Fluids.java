// Stand-in for Minecraft's Fluids: the empty fluid, water and lava (source only; no flowing states).
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of(), () -> Blocks.AIR);
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER), () -> Blocks.WATER);
    public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA), () -> Blocks.LAVA);
}
