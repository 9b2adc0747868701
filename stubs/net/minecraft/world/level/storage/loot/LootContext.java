// Stand-in for Minecraft's LootContext: the level, random source and queried table id of one loot roll.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final ServerLevel level;
    private final Identifier queriedLootTableId;
    private final RandomSource random;

    public LootContext(ServerLevel level, Identifier queriedLootTableId, RandomSource random) {
        this.level = level; this.queriedLootTableId = queriedLootTableId; this.random = random;
    }

    public ServerLevel getLevel() { return level; }
    public Identifier getQueriedLootTableId() { return queriedLootTableId; }
    public RandomSource getRandom() { return random; }
}
