// Stand-in for Minecraft's ItemInput: the item an item argument named, with the enchantments component it gave; makes stacks of it.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ItemInput {
    private final Item item;
    private final ItemEnchantments enchantments;

    public ItemInput(Item item, ItemEnchantments enchantments) {
        this.item = item;
        this.enchantments = enchantments;
    }

    /**
     * Unlike the game, count is not checked against the stack size.
     */
    public ItemStack createItemStack(int count) {
        ItemStack stack = new ItemStack(item, count);
        if (!enchantments.isEmpty()) stack.set(DataComponents.ENCHANTMENTS, enchantments);
        return stack;
    }
}
