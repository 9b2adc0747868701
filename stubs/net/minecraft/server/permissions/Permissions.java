// Stand-in for Minecraft's Permissions: the command permissions by operator level (1 moderator .. 4 owner).
package net.minecraft.server.permissions;

public class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);
    public static final Permission COMMANDS_ADMIN = new Permission(3);
}
