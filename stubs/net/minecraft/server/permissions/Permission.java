// Stand-in for Minecraft's Permission: a permission granted from an operator level upwards.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
