package by.TeldeNex.pud.registry;

import by.TeldeNex.pud.block.RadiationDirtBlock;
import by.TeldeNex.pud.block.RadiationMonitorBlock;
import by.TeldeNex.pud.block.RadiationPortalBlock;
import by.TeldeNex.pud.block.RadiationPortalFrameBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block registrations; the names match the block items in ModItems. Every holder is only valid
 * after this register has been attached to the mod event bus.
 */
public class ModBlocks {
    /**
     * Registry names become pu_dragon:<name>, so this namespace must equal the mod id.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("pu_dragon");

    /**
     * Drops are rolled by OreDropHandler, so the ores need no loot of their own.
     */
    public static final DeferredBlock<Block> URANIUM_ORE = BLOCKS.registerBlock("uranium_ore",
            (props) -> new Block(props.mapColor(MapColor.STONE)
                    .requiresCorrectToolForDrops().strength(3.0F, 3.0F)));

    /**
     * Takes longer to mine than uranium_ore (4.5 against 3.0) with the same blast resistance of
     * 3.0.
     */
    public static final DeferredBlock<Block> DEEPSLATE_URANIUM_ORE = BLOCKS.registerBlock("deepslate_uranium_ore",
            (props) -> new Block(props.mapColor(MapColor.DEEPSLATE)
                    .requiresCorrectToolForDrops().strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE)));

    /**
     * Slightly harder to mine than uranium_ore (3.5 against 3.0); same blast resistance.
     */
    public static final DeferredBlock<Block> RADIATION_ORE = BLOCKS.registerBlock("radiation_ore",
            (props) -> new Block(props.mapColor(MapColor.COLOR_GREEN)
                    .requiresCorrectToolForDrops().strength(3.5F, 3.0F)));

    /**
     * A single strength value sets both destroy time and blast resistance to 0.5. Without
     * requiresCorrectToolForDrops, the hand mines it at full speed.
     */
    public static final DeferredBlock<RadiationDirtBlock> RADIATION_DIRT = BLOCKS.registerBlock("radiation_dirt",
            (props) -> new RadiationDirtBlock(props.mapColor(MapColor.DIRT)
                    .strength(0.5F).sound(SoundType.GRAVEL)));

    /**
     * Blast resistance 6.0 is above its destroy time of 2.0. Like the dirt, no correct tool is
     * required.
     */
    public static final DeferredBlock<RadiationMonitorBlock> RADIATION_MONITOR = BLOCKS.registerBlock("radiation_monitor",
            (props) -> new RadiationMonitorBlock(props.mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F).sound(SoundType.METAL)));

    /**
     * Bound as radiation_portal_frame by NuclearRadiationCompat.
     */
    public static final DeferredBlock<RadiationPortalFrameBlock> RADIATION_PORTAL_FRAME = BLOCKS.registerBlock("radiation_portal_frame",
            (props) -> new RadiationPortalFrameBlock(props.mapColor(MapColor.COLOR_GREEN)
                    .requiresCorrectToolForDrops().strength(5.0F, 1200.0F)));

    /**
     * Placed only by RadiationPortalFrameBlock; like a vanilla portal it cannot be mined and has
     * no item.
     */
    public static final DeferredBlock<RadiationPortalBlock> RADIATION_PORTAL = BLOCKS.registerBlock("radiation_portal",
            (props) -> new RadiationPortalBlock(props.mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .noCollision().strength(-1.0F).lightLevel(state -> 11)
                    .sound(SoundType.GLASS).noLootTable().pushReaction(PushReaction.BLOCK)));
}
