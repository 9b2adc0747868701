// Stand-in for Minecraft's LootTable: only named by key here (loot rolls are not modelled).
package net.minecraft.world.level.storage.loot;

public final class LootTable {
    private LootTable() {}
}
