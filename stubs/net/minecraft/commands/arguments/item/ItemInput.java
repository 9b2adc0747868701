// Stand-in for Minecraft's ItemInput: the item an item argument named; makes stacks of it.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Item item;

    public ItemInput(Item item) { this.item = item; }

    public ItemStack createItemStack(int count) { return new ItemStack(item, count); }
}
