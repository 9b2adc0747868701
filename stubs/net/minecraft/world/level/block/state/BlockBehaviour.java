// Stand-in for Minecraft's BlockBehaviour: a block's properties (hardness, collision/air/liquid/replaceable/random-tick flags, map colour) and the overridable behaviour hooks the mod uses.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Only the tick, fluid, signal, entity-inside and use hooks exist here; the game's class also has
 * hooks for shapes, drops, placement and neighbour updates, which this stub lacks.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    /** Called by the level for each entity whose box overlaps this block. */
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean isPrecise) {}

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                          InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Explosion resistance, tool requirement, sound, light, loot and piston reaction are accepted but not kept: no game rule here reads them. */
    public static class Properties {
        // Hardness: -1 is unbreakable.
        public float destroyTime;
        public boolean isRandomlyTicking, isAir, replaceable, liquid, hasCollision = true;
        public MapColor mapColor = MapColor.NONE;

        private Properties() {}

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties requiresCorrectToolForDrops() { return this; }
        /**
         * In the game this also turns off occlusion; here only the collision flag changes.
         */
        public Properties noCollision() { hasCollision = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties sound(SoundType t) { return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { return this; }
        public Properties noLootTable() { return this; }
        public Properties pushReaction(PushReaction r) { return this; }
        public Properties air() { isAir = true; return this; }
        public Properties liquid() { liquid = true; return this; }
    }
}
