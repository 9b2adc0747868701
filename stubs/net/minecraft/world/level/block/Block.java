// Stand-in for Minecraft's Block: properties, a state definition built from createBlockStateDefinition, the default state, global state ids, and the block's item found among the registered block items.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        // Unlike the game, a miss is not cached, so each call rescans the item registry.
        synchronized (STATE_IDS) { for (BlockState s : stateDefinition.getPossibleStates()) STATE_IDS.put(s, STATE_IDS.size()); }
        registerDefaultState(stateDefinition.any());
    }

    public float defaultDestroyTime() { return properties.destroyTime; }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }

    /** The state's number among all states made so far (stable for the run). */
    public static int getId(BlockState state) {
        synchronized (STATE_IDS) { return STATE_IDS.getOrDefault(state, 0); }
    }

    /** The registered BlockItem that places this block, or air when there is none. */
    @Override public Item asItem() {
        if (item == null) {
            for (Item i : BuiltInRegistries.ITEM) if (i instanceof BlockItem bi && bi.getBlock() == this) { item = i; break; }
        }
        return item != null ? item : Items.AIR;
    }

    /**
     * Gives the bare id, where the game gives Block{id}.
     */
    @Override public String toString() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return key != null ? key.toString() : super.toString();
    }
}
