// Stand-in for Minecraft's EquipmentSlot: hand and armor slots.
package net.minecraft.world.entity;

/**
 * No BODY slot, unlike the game's enum.
 */
public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
