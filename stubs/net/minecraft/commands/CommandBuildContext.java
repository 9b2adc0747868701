// Stand-in for Minecraft's CommandBuildContext: the registry context handed to argument types; items resolve via BuiltInRegistries.
package net.minecraft.commands;

public class CommandBuildContext {
}
