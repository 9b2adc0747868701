// Stand-in for Minecraft's Enchantment: a data-driven entry (description and maximum level), reached through the ENCHANTMENT registry.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
}
