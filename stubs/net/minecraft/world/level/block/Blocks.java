// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the flat world use (hardness and flags as in the game), plus water and the container blocks; registered under minecraft: ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollision()));
    public static final Block STONE = register("stone", solid(1.5F, 6.0F, MapColor.STONE));
    public static final Block GRASS_BLOCK = register("grass_block", solid(0.6F, 0.6F, MapColor.GRASS));
    public static final Block DIRT = register("dirt", solid(0.5F, 0.5F, MapColor.DIRT));
    public static final Block COARSE_DIRT = register("coarse_dirt", solid(0.5F, 0.5F, MapColor.DIRT));
    public static final Block PODZOL = register("podzol", solid(0.5F, 0.5F, MapColor.PODZOL));
    public static final Block ROOTED_DIRT = register("rooted_dirt", solid(0.5F, 0.5F, MapColor.DIRT));
    public static final Block COBBLESTONE = register("cobblestone", solid(2.0F, 6.0F, MapColor.STONE));
    public static final Block BEDROCK = register("bedrock", solid(-1.0F, 3600000.0F, MapColor.STONE));
    public static final Block GRAVEL = register("gravel", solid(0.6F, 0.6F, MapColor.STONE));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().strength(100.0F, 100.0F).replaceable().noCollision().liquid().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            Properties.of().strength(100.0F, 100.0F).replaceable().noCollision().liquid().mapColor(MapColor.FIRE)));
    public static final Block COAL_ORE = register("coal_ore", ore(3.0F, MapColor.STONE));
    public static final Block IRON_ORE = register("iron_ore", ore(3.0F, MapColor.STONE));
    public static final Block COPPER_ORE = register("copper_ore", ore(3.0F, MapColor.STONE));
    public static final Block GOLD_ORE = register("gold_ore", ore(3.0F, MapColor.STONE));
    public static final Block REDSTONE_ORE = register("redstone_ore", ore(3.0F, MapColor.STONE));
    public static final Block EMERALD_ORE = register("emerald_ore", ore(3.0F, MapColor.STONE));
    public static final Block LAPIS_ORE = register("lapis_ore", ore(3.0F, MapColor.STONE));
    public static final Block DIAMOND_ORE = register("diamond_ore", ore(3.0F, MapColor.STONE));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", ore(4.5F, MapColor.DEEPSLATE));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", ore(3.0F, MapColor.NETHER));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", ore(3.0F, MapColor.NETHER));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(Properties.of().strength(30.0F, 1200.0F)
            .requiresCorrectToolForDrops().mapColor(MapColor.COLOR_BLACK)));
    /**
     * Both fires are plain blocks here, without the game's burning of entities or light level.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().replaceable().noCollision().mapColor(MapColor.FIRE)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().replaceable().noCollision().mapColor(MapColor.COLOR_LIGHT_BLUE)));
    public static final Block CHEST = register("chest", new ContainerBlock(2.5F, 2.5F, MapColor.WOOD, ChestBlockEntity::new));
    public static final Block BARREL = register("barrel", new ContainerBlock(2.5F, 2.5F, MapColor.WOOD, BarrelBlockEntity::new));
    public static final Block FURNACE = register("furnace", new ContainerBlock(3.5F, 3.5F, MapColor.STONE, FurnaceBlockEntity::new));
    public static final Block HOPPER = register("hopper", new ContainerBlock(3.0F, 4.8F, MapColor.STONE, HopperBlockEntity::new));
    public static final Block SHULKER_BOX = register("shulker_box", new ContainerBlock(2.0F, 2.0F, MapColor.COLOR_PURPLE, ShulkerBoxBlockEntity::new));
    public static final Block ENDER_CHEST = register("ender_chest", new ContainerBlock(22.5F, 600.0F, MapColor.STONE, EnderChestBlockEntity::new));

    /**
     * Never marks a block as needing the correct tool, so stone and cobblestone lack the
     * requiresCorrectToolForDrops flag they have in the game; gravel also stays a plain block that
     * does not fall.
     */
    private static Block solid(float hardness, float resistance, MapColor color) {
        return new Block(Properties.of().strength(hardness, resistance).mapColor(color));
    }
    /**
     * Ores are plain blocks here, whereas the game makes them experience-dropping blocks and gives
     * redstone ores their own class with a lit state.
     */
    private static Block ore(float hardness, MapColor color) {
        return new Block(Properties.of().strength(hardness, 3.0F).requiresCorrectToolForDrops().mapColor(color));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    /** A block that holds a container block entity made by the given factory. */
    private static final class ContainerBlock extends Block implements EntityBlock {
        private final BlockEntityType.BlockEntitySupplier<?> factory;

        /**
         * Adds no state properties, tool requirement or ticker: the game's container blocks are
         * their own classes with facing states, its furnace, hopper and ender chest need the right
         * tool, and its furnaces and hoppers tick their block entities.
         */
        ContainerBlock(float hardness, float resistance, MapColor color, BlockEntityType.BlockEntitySupplier<?> factory) {
            super(Properties.of().strength(hardness, resistance).mapColor(color));
            this.factory = factory;
        }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    }
}
