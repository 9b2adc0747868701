// Stand-in for Minecraft's MenuType: skeleton, members added as the mod calls them.
package net.minecraft.world.inventory;

public class MenuType<T> {
}
