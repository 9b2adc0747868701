// Stand-in for Minecraft's BlockEntityType: one kind of block entity (an identity; its EntityBlock makes the instances); the vanilla container types used here.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", new BlockEntityType<>(ChestBlockEntity::new, Blocks.CHEST));
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", new BlockEntityType<>(BarrelBlockEntity::new, Blocks.BARREL));
    public static final BlockEntityType<FurnaceBlockEntity> FURNACE = register("furnace", new BlockEntityType<>(FurnaceBlockEntity::new, Blocks.FURNACE));
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper", new BlockEntityType<>(HopperBlockEntity::new, Blocks.HOPPER));
    public static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = register("shulker_box", new BlockEntityType<>(ShulkerBoxBlockEntity::new, Blocks.SHULKER_BOX));
    public static final BlockEntityType<EnderChestBlockEntity> ENDER_CHEST = register("ender_chest", new BlockEntityType<>(EnderChestBlockEntity::new, Blocks.ENDER_CHEST));

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> { T create(BlockPos pos, BlockState state); }

    /** Block entities are made by their EntityBlock (Level.setBlock), so the factory and valid blocks are not kept. */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Block... validBlocks) { }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType<T> type) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
