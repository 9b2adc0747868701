// Stand-in for Minecraft's BlockState: a block plus its property values (immutable; setValue returns the shared state for the new values); the rest asks the block's properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> table;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, BlockState> table) {
        this.block = block; this.values = values; this.table = table;
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    /** Tag membership is kept on the block's registry holder (vanilla tags bound by BlockTags, data tags by the host). */
    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> m = new HashMap<>(values);
        m.put(p, v);
        BlockState s = table.get(m);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + block);
        return s;
    }

    public boolean isAir() { return block.properties().isAir; }
    public boolean canBeReplaced() { return block.properties().replaceable; }
    public boolean liquid() { return block.properties().liquid; }
    /** Solid: a full, collidable, non-replaceable block (every collidable block here is a full cube). */
    public boolean isSolid() { return block.properties().hasCollision && !block.properties().replaceable; }
    /**
     * In the game, cobweb and bamboo sapling never block motion even when solid; here isSolid
     * alone decides.
     */
    public boolean blocksMotion() { return isSolid(); }
    public float getDestroySpeed(Level level, BlockPos pos) { return block.properties().destroyTime; }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public MapColor getMapColor(Level level, BlockPos pos) { return block.properties().mapColor; }
    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return block.getSignal(this, level, pos, direction); }
    /**
     * The effect applier is always null and isPrecise always true here; in the game the caller
     * passes both.
     */
    public void entityInside(Level level, BlockPos pos, Entity entity) { block.entityInside(this, level, pos, entity, null, true); }
    public boolean isRandomlyTicking() { return block.isRandomlyTicking(this); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { block.randomTick(this, level, pos, random); }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /**
     * Properties print in map form, e.g. Block{…}{lit=true}; the game prints them in square
     * brackets, as [lit=true].
     */
    @Override public String toString() {
        return values.isEmpty() ? "Block{" + block + "}" : "Block{" + block + "}" + values;
    }
}
