// Stand-in for Minecraft's MenuType: only the registry's element type; the mod registers no menus.
package net.minecraft.world.inventory;

public class MenuType<T> {
}
