/*
 * Registers the radiation monitor block entity type under the pu_dragon namespace. The supplier
 * builds the type lazily, so ModBlocks.RADIATION_MONITOR is only read when registration runs.
 */
package by.TeldeNex.pud.block.entity;

import by.TeldeNex.pud.registry.ModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "pu_dragon");

    @SuppressWarnings("unchecked")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadiationMonitorBlockEntity>> RADIATION_MONITOR =
            BLOCK_ENTITIES.register("radiation_monitor",
                    () -> (BlockEntityType<RadiationMonitorBlockEntity>) (BlockEntityType<?>)
                            new BlockEntityType<>(RadiationMonitorBlockEntity::new,
                                    ModBlocks.RADIATION_MONITOR.get()));
}
