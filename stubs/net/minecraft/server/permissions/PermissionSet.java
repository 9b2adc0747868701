// Stand-in for Minecraft's PermissionSet: answers permission checks; here from an operator level.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);

    static PermissionSet forLevel(int level) { return p -> level >= p.level(); }
}
