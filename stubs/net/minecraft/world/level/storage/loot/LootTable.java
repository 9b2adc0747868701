// Stand-in for Minecraft's LootTable: a table named by key; its pools (vanilla data, not in the tree) are not modelled, so a roll starts empty and the server's global loot modifiers then change it, as NeoForge does.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

public final class LootTable {
    private final ResourceKey<LootTable> key;

    public LootTable(ResourceKey<LootTable> key) { this.key = key; }

    /** One roll: the pools' items (none modelled), then each global loot modifier in load order, with the table's id as the queried id. */
    public ObjectArrayList<ItemStack> getRandomItems(ServerLevel level, RandomSource random) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        LootContext context = new LootContext(level, key.identifier(), random);
        for (IGlobalLootModifier m : level.getServer().getLootModifiers()) loot = m.apply(loot, context);
        return loot;
    }
}
