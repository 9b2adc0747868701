// Stand-in for Minecraft's Inventory: 36 main slots (0-8 hotbar), 4 armor slots (36-39, feet..head) and the offhand (40), with a selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    private final List<ItemStack> slots = new ArrayList<>();
    private int selected;

    public Inventory() {
        for (int i = 0; i < 41; i++) slots.add(ItemStack.EMPTY);
    }

    public int getContainerSize() { return slots.size(); }
    public ItemStack getItem(int slot) { return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY; }
    public void setItem(int slot, ItemStack stack) { slots.set(slot, stack); }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }
    public ItemStack getSelectedItem() { return getItem(selected); }

    static int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39; case OFFHAND -> SLOT_OFFHAND; default -> -1;
        };
    }

    /** Merges into stacks of the same item, then fills empty main slots; the given stack is shrunk by what was taken. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Merges in slot order from 0, while the game tries the selected slot and the offhand
        // first.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack s = slots.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots.set(i, stack.copyWithCount(move));
                stack.shrink(move);
            }
        }
        return stack.isEmpty();
    }

    /** Removes that very stack object from whichever slot holds it. */
    public void removeItem(ItemStack stack) {
        for (int i = 0; i < slots.size(); i++) if (slots.get(i) == stack) slots.set(i, ItemStack.EMPTY);
    }
}
