// Stand-in for Minecraft's ArmorItem: only a plain item here (the armour item that uses it stays out of the build).
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Properties properties) { super(properties); }
}
