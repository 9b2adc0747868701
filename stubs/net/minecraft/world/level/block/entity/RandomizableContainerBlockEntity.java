// Stand-in for Minecraft's RandomizableContainerBlockEntity: a container block entity that accepts a pending loot table and seed (no inventory, so neither is kept).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements RandomizableContainer {
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** No inventory is kept and nothing opens the container, so the pending table and seed are not kept either. */
    @Override public void setLootTable(ResourceKey<LootTable> table) { }
    @Override public void setLootTableSeed(long seed) { }
}
