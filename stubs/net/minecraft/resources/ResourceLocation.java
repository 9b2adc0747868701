// Stand-in for Minecraft's ResourceLocation: skeleton, members added as the mod calls them.
package net.minecraft.resources;

public class ResourceLocation {
}
